package com.pribedex.querygrid.qgc.hive.remote;

import java.sql.SQLException;

/**
 * Hook for running JDBC work under a chosen identity; the default runs the action directly as the
 * current caller.
 */
public interface ConnectionAuthenticator
{
    /**
     * Runs action, honoring the current logged-in user
     */
    default <T> T doAs(SqlExceptionAction<T> action) throws SQLException
    {
        // Exceptions from the action reach the caller unchanged.
        return action.run();
    }
}
