package com.pribedex.querygrid.qgc.spark.remote;

/**
 * Authenticator for Thrift Server connections without Kerberos: actions run as the caller and
 * nothing is added to the JDBC URL (the user and password go to the driver).
 */
public class SparkJDBCConnectionAuthenticator implements ConnectionAuthenticator {

    /**
     * Takes the same configuration argument as SparkKRBConnectionAuthenticator but keeps none of
     * it.
     */
    public SparkJDBCConnectionAuthenticator(SparkConnectionConfig sparkConnectionConfig) {
        // Nothing from the configuration is needed without Kerberos.
    }
}
