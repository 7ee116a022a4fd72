/*
 * Runs a SQL action inside UserGroupInformation.doAs for a Hadoop remote user created from the
 * configured name. Any failure is printed and rethrown through createSQLException with
 * SparkLauncherFailed.
 */
package com.pribedex.querygrid.qgc.spark.remote;

import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;

import org.apache.hadoop.security.UserGroupInformation;

public class SparkAuthenticator implements Authenticator {
  private final String username;

  public SparkAuthenticator(String username) {
    this.username = username;
  }

  @Override
  public <T> T doAs(SqlExceptionAction<T> action) throws SQLException {
      try {
          UserGroupInformation ugi = UserGroupInformation.createRemoteUser(username);
          // The method reference adapts the SqlExceptionAction to Hadoop's
          // PrivilegedExceptionAction, and its result is returned unchanged.
          return ugi.doAs((PrivilegedExceptionAction<T>) action::run);
      } catch (Exception e) {
          e.printStackTrace();
          throw createSQLException(SparkErrors.SparkLauncherFailed, e, getErrorMsg(e));
      }
  }
}
