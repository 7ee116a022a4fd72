/*
 * Runtime exception whose type code and serialVersionUID are both the message code, 110.
 */
package com.pribedex.querygrid.commons.sharedmemory;

public class ShmMessageException extends ShmRuntimeException {
    public static final long serialVersionUID = ShmExceptionList.SHM_EXCEPTION_MESSAGE;

    public ShmMessageException(String exceptionDescription, String message) {
        super(ShmExceptionList.SHM_EXCEPTION_MESSAGE, exceptionDescription, message);
    }

}
