/*
 * Defines the numeric exception type codes as int constants and mirrors each one in an enum that
 * carries the same value. ShmRuntimeException stores only the int, and getMyShmExceptionType scans
 * the enum to map that int back to an entry. The subclasses in this package use these codes both
 * as their type value and as their serialVersionUID.
 */
package com.pribedex.querygrid.commons.sharedmemory;

public class ShmExceptionList{
    /**
     * Codes are sparse, so nothing may rely on them being contiguous or usable as array indexes.
     */
    public static final int SHM_EXCEPTION_LOGICAL = 1;
    public static final int SHM_EXCEPTION_FILE                = 41;
    public static final int SHM_EXCEPTION_SEMAPHORE           = 42;
    public static final int SHM_EXCEPTION_UDSOCKET_SECURITY   = 51;
    public static final int SHM_EXCEPTION_UDSOCKET_HANDSHAKE  = 52;
    public static final int SHM_EXCEPTION_UDSOCKET_REMOTE_ERROR = 53;
    public static final int SHM_EXCEPTION_CORRUPTED           = 81;
    public static final int SHM_EXCEPTION_HEARTBEAT           = 91;
    public static final int SHM_EXCEPTION_ABORT               = 92;
    public static final int SHM_EXCEPTION_READACK_CHECK       = 101;
    public static final int SHM_EXCEPTION_FILE_LIMIT          = 102; 
    public static final int SHM_EXCEPTION_MESSAGE             = 110;

    /**
     * Each entry reads its value from the matching int constant. A new code therefore needs both a
     * constant and an enum entry, or getMyShmExceptionType returns null for it.
     */
    public enum ShmExceptionListEnum {
        SHM_EXCEPTION_LOGICAL(ShmExceptionList.SHM_EXCEPTION_LOGICAL),
        SHM_EXCEPTION_FILE(ShmExceptionList.SHM_EXCEPTION_FILE),
        SHM_EXCEPTION_SEMAPHORE(ShmExceptionList.SHM_EXCEPTION_SEMAPHORE),
        SHM_EXCEPTION_UDSOCKET_SECURITY(ShmExceptionList.SHM_EXCEPTION_UDSOCKET_SECURITY),
        SHM_EXCEPTION_UDSOCKET_HANDSHAKE(ShmExceptionList.SHM_EXCEPTION_UDSOCKET_HANDSHAKE),
        SHM_EXCEPTION_UDSOCKET_REMOTE_ERROR(ShmExceptionList.SHM_EXCEPTION_UDSOCKET_REMOTE_ERROR),
        SHM_EXCEPTION_CORRUPTED(ShmExceptionList.SHM_EXCEPTION_CORRUPTED),
        SHM_EXCEPTION_HEARTBEAT(ShmExceptionList.SHM_EXCEPTION_HEARTBEAT),
        SHM_EXCEPTION_ABORT(ShmExceptionList.SHM_EXCEPTION_ABORT),
        SHM_EXCEPTION_READACK_CHECK(ShmExceptionList.SHM_EXCEPTION_READACK_CHECK),
        SHM_EXCEPTION_FILE_LIMIT(ShmExceptionList.SHM_EXCEPTION_FILE_LIMIT),
	SHM_EXCEPTION_MESSAGE(ShmExceptionList.SHM_EXCEPTION_MESSAGE);

        /**
         * Set once by the constructor and read through getValue.
         */
        private int value;
        ShmExceptionListEnum(int value){
            this.value = value;
        }
        public int getValue(){
            return this.value;
        }
    };
}
