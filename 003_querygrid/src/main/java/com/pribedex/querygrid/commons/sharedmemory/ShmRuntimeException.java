/*
 * Base unchecked exception for the shared-memory layer. It holds an int type code, a description
 * string and an error number, and passes the message to RuntimeException.
 */
package com.pribedex.querygrid.commons.sharedmemory;

public class ShmRuntimeException extends RuntimeException {
    public static final long serialVersionUID = 0;

    public final int exceptionTypeVal;
    public final String exceptionTypeString;
    public final int err;

    public ShmRuntimeException(int exceptionType, String exceptionDescription, String message) {
            super(message);

        exceptionTypeVal = exceptionType;
        exceptionTypeString = exceptionDescription;
        // Without an errNum argument the error number defaults to 0.
        err = 0;
    }

    public ShmRuntimeException(int exceptionType, String exceptionDescription, String message, int errNum) {
        super(message);

        exceptionTypeVal = exceptionType;
        exceptionTypeString = exceptionDescription;
        err = errNum;
    }

    // Look up the enum entry by its numeric code; null if the code is unknown
    public final ShmExceptionList.ShmExceptionListEnum getMyShmExceptionType() {
        for (ShmExceptionList.ShmExceptionListEnum type : ShmExceptionList.ShmExceptionListEnum.values()) {
            if (type.getValue() == exceptionTypeVal)
                return type;
        }
        return null;
    }

    /**
     * Returns the description passed as exceptionDescription, not the message that getMessage
     * returns.
     */
    public final String getMyShmException() {
        return exceptionTypeString;
    }
}
