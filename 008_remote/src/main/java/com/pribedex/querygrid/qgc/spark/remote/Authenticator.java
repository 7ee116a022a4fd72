package com.pribedex.querygrid.qgc.spark.remote;

import java.sql.SQLException;

interface Authenticator {
    /**
     * For use during connection preparation/authentication.
     * Allows for implementations to provide their own authentication by overriding this method.
     *
     * @param action the action to be run in the context of the authentication object
     * @param <T> Can mirror the return type of values in the override of {@link SqlExceptionAction#run()}
     * @return The result of the override of {@link SqlExceptionAction#run()}
     * @throws SQLException Can be thrown by the override of {@link SqlExceptionAction#run()}
     */
    default <T> T doAs(SqlExceptionAction<T> action) throws SQLException{
        // The default performs no authentication and simply runs the action on the calling thread,
        // passing its result and any SQLException through unchanged.
        return action.run();
    }

    /**
     * Same as {@link #doAs(SqlExceptionAction)}, for a given ticket cache.
     *
     * @param action the action to be run in the context of the authentication object
     * @param ticketCache the ticket cache info
     * @param <T> Can mirror the return type of values in the override of {@link SqlExceptionAction#run()}
     * @return The result of the override of {@link SqlExceptionAction#run()}
     * @throws SQLException Can be thrown by the override of {@link SqlExceptionAction#run()}
     */
    default <T> T doAs(SqlExceptionAction<T> action, String ticketCache) throws SQLException{
        // The ticket cache is ignored by default, so this behaves exactly like the single-argument
        // doAs.
        return action.run();
    }

    default SQLException createSQLException(SparkErrors error, Throwable t, String errorMsg) {
        // The message is error text followed directly by errorMsg with no separator; a null
        // errorMsg appears as the literal "null".
        return new SQLException(error.getMessage() + errorMsg, "[ConnectorException]", error.getCode(), t);
    }

    default String getErrorMsg(Exception e) {
        // Falls back to the direct cause's message when the exception has none; it may still
        // return null if both messages are missing.
        String msg = e.getMessage();
        if (msg == null) {
            Throwable th = e.getCause();
            if (th != null)
                msg = th.getMessage();
        }
        return msg;
    }
}
