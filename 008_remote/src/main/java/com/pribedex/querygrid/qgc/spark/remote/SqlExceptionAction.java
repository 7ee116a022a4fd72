/*
 * Defines a single-method action that returns a value or throws SQLException.
 */
package com.pribedex.querygrid.qgc.spark.remote;

import java.sql.SQLException;

public interface SqlExceptionAction<T> {
  T run() throws SQLException;
}
