package com.pribedex.querygrid.qgc.spark.remote;

import com.pribedex.querygrid.qgi.common.QGILogger;

import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;
import java.util.Map;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Runs Thrift Server work as a kerberos user (login as in SparkKRBAuthenticator) and adds the
 * Thrift Server's principal from hive-site.xml to the JDBC URL.
 */
public class SparkKRBConnectionAuthenticator implements ConnectionAuthenticator {
    private final SparkKRBAuthenticator login;
    private final SparkConnectionConfig sparkConnectionConfig;
    private QGILogger log;

    public SparkKRBConnectionAuthenticator(String userprincipal,
                                           String pwd,
                                           String keytab,
                                           SparkConnectionConfig sparkConnectionConfig,
                                           Map<String, String> config) {
        this.login = new SparkKRBAuthenticator(userprincipal, pwd, keytab, sparkConnectionConfig, config);
        this.sparkConnectionConfig = sparkConnectionConfig;
        this.log = QGILogger.getRCLogger(SparkKRBConnectionAuthenticator.class, "spark", config);
    }

    @Override
    public String getJdbcUrlExtension() throws SQLException {
        return ";principal=" + sparkConnectionConfig.kerberosPrincipal;
    }

    /**
     * Login failures are KerberosAuthentication errors; failures of the action itself are
     * QueryFailed errors.
     */
    @Override
    public <T> T doAs(SqlExceptionAction<T> action) throws SQLException {
        UserGroupInformation ugi;
        try {
            ugi = login.getKerberosUGI(null);
        } catch (Exception e) {
            log.error("Exception thrown in getKerberosUGI", e);
            throw createSQLException(SparkErrors.KerberosAuthentication, e, getErrorMsg(e));
        }
        try {
            return ugi.doAs((PrivilegedExceptionAction<T>) action::run);
        } catch (Exception e) {
            log.error("Exception thrown in ugi.doAs", e);
            throw createSQLException(SparkErrors.QueryFailed, e, getErrorMsg(e));
        }
    }
}
