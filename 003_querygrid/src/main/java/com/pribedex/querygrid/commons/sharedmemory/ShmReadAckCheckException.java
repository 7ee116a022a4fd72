/*
 * Runtime exception for the read-ack check, code 101, which records both acknowledge bytes that
 * were compared.
 */
package com.pribedex.querygrid.commons.sharedmemory;

public class ShmReadAckCheckException extends ShmRuntimeException {
    public static final long serialVersionUID =  ShmExceptionList.SHM_EXCEPTION_READACK_CHECK;

    /**
     * The code that was expected, as opposed to observedCode, the one actually seen.
     */
    public final byte expectedCode;
    public final byte observedCode;

    public ShmReadAckCheckException(String exceptionDescription, String message, byte _expectedCode, byte _observedCode) {
        super(ShmExceptionList.SHM_EXCEPTION_READACK_CHECK, exceptionDescription, message);
        expectedCode = _expectedCode;
        observedCode = _observedCode;
    }
}
