/*
 * Unchecked exception that carries a numeric error code. Constructors given no code use the
 * user-defined error code from ContextErrors, and those given a Throwable keep it as the cause.
 */
package com.pribedex.querygrid.qgi.common;

import com.pribedex.querygrid.qgi.context.ContextErrors;

public class QGIException
    extends RuntimeException
{
    private final int errorCode;

    public QGIException(String message) {
        super(message);
        errorCode = ContextErrors.userDefinedError.getErrorCode();
    }

    public QGIException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public QGIException(int errorCode, String message, Throwable t) {
        super(message, t);
        this.errorCode = errorCode;
    }

    public QGIException(String message, Throwable t) {
        super(message, t);
        errorCode = ContextErrors.userDefinedError.getErrorCode();
    }

    public int getErrorCode() {
        return errorCode;
    }
}
