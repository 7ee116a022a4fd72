/*
 * Declares a public ConnectionAuthenticator implementation that adds no members of its own.
 */
package com.pribedex.querygrid.qgc.hive.remote;

public class HiveJDBCConnectionAuthenticator implements ConnectionAuthenticator {
}
