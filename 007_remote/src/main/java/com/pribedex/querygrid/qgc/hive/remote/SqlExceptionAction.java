package com.pribedex.querygrid.qgc.hive.remote;

import java.sql.SQLException;

/**
 * Sql Action can throw SQL Exception
 *
 * @param <T>  return type
 */
public interface SqlExceptionAction<T> {

    /**
     * This lets JDBC work run inside a privileged action without wrapping SQLException.
     */
    T run() throws SQLException;
}
