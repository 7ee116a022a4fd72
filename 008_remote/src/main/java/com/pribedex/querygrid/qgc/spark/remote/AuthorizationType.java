package com.pribedex.querygrid.qgc.spark.remote;

/**
 * The available authorization mechanisms
 */
public enum AuthorizationType {
    /**
     * No authentication is applied.
     */
    NONE,
    /**
     * Authentication uses Kerberos.
     */
    KERBEROS;
}
