/*
 * Unchecked error carrying only a message, with no code or cause.
 */
package com.pribedex.querygrid.qgi.common;

public class QGILogicError extends RuntimeException {
    public QGILogicError(String msg) {
        super(msg);
    }
}
