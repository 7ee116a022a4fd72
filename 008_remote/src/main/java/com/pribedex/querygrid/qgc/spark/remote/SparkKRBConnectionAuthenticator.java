package com.pribedex.querygrid.qgc.spark.remote;

import java.sql.SQLException;
import java.util.Map;

/**
 * Runs Thrift Server work as a kerberos user (login as in SparkKRBAuthenticator) and adds the
 * Thrift Server's principal from hive-site.xml to the JDBC URL.
 */
public class SparkKRBConnectionAuthenticator implements ConnectionAuthenticator {
    private final SparkKRBAuthenticator login;
    private final SparkConnectionConfig sparkConnectionConfig;

    public SparkKRBConnectionAuthenticator(String userprincipal,
                                           String pwd,
                                           String keytab,
                                           SparkConnectionConfig sparkConnectionConfig,
                                           Map<String, String> config) {
        // Throws a RuntimeException with KerberosPasswordKeytab's message when neither a password
        // nor a keytab is set.
        this.login = new SparkKRBAuthenticator(userprincipal, pwd, keytab, sparkConnectionConfig, config);
        this.sparkConnectionConfig = sparkConnectionConfig;
    }

    @Override
    public String getJdbcUrlExtension() throws SQLException {
        // Added after the SSL settings, e.g. ;principal=x/y@z, the format the
        // KerberosPrincipal3Parts hint asks for.
        return ";principal=" + sparkConnectionConfig.kerberosPrincipal;
    }

    /**
     * Login failures are KerberosAuthentication errors; failures of the action itself are
     * QueryFailed errors.
     */
    @Override
    public <T> T doAs(SqlExceptionAction<T> action) throws SQLException {
        // A null ticket cache means no cache file outlives the login.
        return login.doAs(action, null, SparkErrors.QueryFailed);
    }
}
