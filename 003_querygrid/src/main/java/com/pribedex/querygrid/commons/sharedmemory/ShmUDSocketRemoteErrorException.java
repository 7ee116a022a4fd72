/*
 * Remote-error exception with code 53 that also carries the remote side's message and an error
 * number.
 */
package com.pribedex.querygrid.commons.sharedmemory;

public class ShmUDSocketRemoteErrorException extends ShmRuntimeException {
    public static final long serialVersionUID = ShmExceptionList.SHM_EXCEPTION_UDSOCKET_REMOTE_ERROR;
    public final String remoteErrMessage;

    public ShmUDSocketRemoteErrorException(String exceptionDescription, String message, String _remoteErrMessage, int errNum) {
        super(ShmExceptionList.SHM_EXCEPTION_UDSOCKET_REMOTE_ERROR, exceptionDescription, message, errNum);
        remoteErrMessage = _remoteErrMessage;
    }
}
