/*
 * Runtime exception whose type code and serialVersionUID are both the heartbeat code, 91.
 */
package com.pribedex.querygrid.commons.sharedmemory;

public class ShmHeartBeatException extends ShmRuntimeException {
    public static final long serialVersionUID = ShmExceptionList.SHM_EXCEPTION_HEARTBEAT;

    public ShmHeartBeatException(String exceptionDescription, String message) {
        super(ShmExceptionList.SHM_EXCEPTION_HEARTBEAT, exceptionDescription, message);
    }

}
