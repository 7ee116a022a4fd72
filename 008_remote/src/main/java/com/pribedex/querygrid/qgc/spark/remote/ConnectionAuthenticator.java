package com.pribedex.querygrid.qgc.spark.remote;

import java.sql.SQLException;

public interface ConnectionAuthenticator extends Authenticator{

    /**
     * This method allows for the authentication process to append an extension to the JDBC URL during connection creation
     */
    default String getJdbcUrlExtension() throws SQLException{
        // A null return means nothing is appended to the JDBC URL.
        return null;
    }
}
