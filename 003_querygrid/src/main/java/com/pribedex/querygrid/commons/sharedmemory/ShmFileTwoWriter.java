package com.pribedex.querygrid.commons.sharedmemory;

// ShmFileTwoWriter: Writer interface for two file implementation
public class ShmFileTwoWriter {
    public static final byte ACK_CODE_SUCCESS = 0x00;
    public static final byte ACK_CODE_CORRUPTED = 0x79;
    public static final byte ACK_CODE_ABANDONED = 0x7A;

    /**
     * Pairs the read acknowledge code with the acknowledge buffer it came from.
     */
    public class ShmDataWCode {
        public final ShmData shmData;
        public final byte code;
        public ShmDataWCode(ShmData inShmData, byte inCode) {
            shmData = inShmData;
            code = inCode;
        }
    };

    // Acknowledge buffer related
    public final boolean wouldAcquireReadAckBufferSucceed() {
        return _wouldAcquireReadAckBufferSucceed(_nativePtr);
    }

    /**
     * Blocks until the reader's acknowledge buffer is available and returns only its code; release
     * it with releaseReadAckBuffer.
     */
    public final byte acquireReadAckBufferCodeOnly() {
        return _acquireReadAckBufferCodeOnly(_nativePtr);
    }

    public final ShmDataWCode acquireReadAckBufferWPtr() {
        // The code is acquired first so the acknowledge buffer is held when its pointer is read.
        byte code = _acquireReadAckBufferCodeOnly(_nativePtr);
        ShmData shmDataObj = getReadAckBufferPtr();
        return new ShmDataWCode(shmDataObj, code);
    }

    /**
     * Returns null on timeout; a Byte is used so a valid code of 0 can be told apart from no
     * result.
     */
    public final Byte acquireReadAckBufferCodeOnlyTimed(int timeoutMs){
        ConditionalCode outConditionalCode = new ConditionalCode();
        _acquireReadAckBufferCodeOnlyTimed(_nativePtr, timeoutMs, outConditionalCode);
        Byte outval = null;
        if (outConditionalCode.valid)
            outval = new Byte(outConditionalCode.code);
        return outval;
    }

    public final ShmDataWCode acquireReadAckBufferWPtrTimed(int timeoutMs){
        ConditionalCode outConditionalCode = new ConditionalCode();
        _acquireReadAckBufferCodeOnlyTimed(_nativePtr, timeoutMs, outConditionalCode);
        ShmDataWCode outObj = null;
        if (outConditionalCode.valid) {
            // The pointer is taken only after a successful acquire, while the acknowledge buffer
            // is held.
            ShmData shmDataObj = getReadAckBufferPtr();
            outObj = new ShmDataWCode(shmDataObj, outConditionalCode.code);
        }
        return outObj;
    }

    public final Byte tryAcquireReadAckBufferCodeOnly(){
        ConditionalCode outConditionalCode = new ConditionalCode();
        _tryAcquireReadAckBufferCodeOnly(_nativePtr, outConditionalCode);
        Byte outval = null;
        if (outConditionalCode.valid)
            outval = new Byte(outConditionalCode.code);
        return outval;
    }

    public final ShmDataWCode tryAcquireReadAckBufferWPtr(){
        ConditionalCode outConditionalCode = new ConditionalCode();
        _tryAcquireReadAckBufferCodeOnly(_nativePtr, outConditionalCode);
        ShmDataWCode outObj = null;
        if (outConditionalCode.valid) {
            ShmData shmDataObj = getReadAckBufferPtr();
            outObj = new ShmDataWCode(shmDataObj, outConditionalCode.code);
        }
        return outObj;
    }

    public final void releaseReadAckBuffer() {
        // false selects the acknowledge buffer rather than the write buffer in the shared native
        // call.
        _releaseBuffer(_nativePtr, false);
    }

    // Automatically acquiring ReadAckBuffer, check acknowledge code, and release the Ack buffer
    // Any exception generated in this process will be thrown
    public final void autoReleaseReadAck(byte expectedReadAckCode) throws ShmRuntimeException {
        _autoReleaseReadAck(_nativePtr, expectedReadAckCode);
    }

    /**
     * Returns false if the acknowledge buffer could not be obtained within the timeout.
     */
    public final boolean autoReleaseReadAckTimed(byte expectedReadAckCode, int timeoutMs ) throws ShmRuntimeException {
        return _autoReleaseReadAckTimed(_nativePtr, expectedReadAckCode, timeoutMs );
    }

    // Write buffer related

    // Check if a tryAcquireWriteBuffer call would be successful
    public final boolean wouldAcquireWriteBufferSucceed() {
        return _wouldAcquireWriteBufferSucceed(_nativePtr);
    }

    // Try to acquire a buffer, but would return immediately
    // Returns null if no buffer was acquired
    public final ShmData tryAcquireWriteBuffer() {
        ConditionalLong outConditionalLong = new ConditionalLong();
        _tryAcquireWriteBuffer(_nativePtr, outConditionalLong);
        ShmData outObj = null;
        if (outConditionalLong.valid)
            outObj = new ShmData(outConditionalLong.nativePtr);
        return outObj;
    }

    // Acquire a write buffer, checking the read acknowledge code against the expected one
    // Block with no timeout
    public final ShmData acquireWriteBufferWReadAckRelease(byte expectedReadAckCode) {
        ConditionalLong outConditionalLong = new ConditionalLong();
        // A timeout of -1 makes the shared timed native call wait indefinitely.
        _acquireWriteBufferWReadAckReleaseTimed(_nativePtr, expectedReadAckCode, outConditionalLong, -1);
        return new ShmData(outConditionalLong.nativePtr);
    }

    // Same to above, but need to obtain buffer within a timeout
    // Returns null if no buffer was acquired
    public final ShmData acquireWriteBufferWReadAckReleaseTimed(byte expectedReadAckCode, int timeoutMs) {
        ConditionalLong outConditionalLong = new ConditionalLong();
        _acquireWriteBufferWReadAckReleaseTimed(_nativePtr, expectedReadAckCode, outConditionalLong, timeoutMs);
        ShmData outObj = null;
        if (outConditionalLong.valid)
            outObj = new ShmData(outConditionalLong.nativePtr);
        return outObj;
    }

    // Commit the filled buffer, and relinquish to reader, but not wait for ack
    public final void commitWriteBuffer() {
        // true selects the write buffer; it is handed to the reader without waiting for its
        // acknowledge.
        _releaseBuffer(_nativePtr, true);
    }

    // Indicates on whether there is a buffer currently acquired
    public final boolean haveWriteBuffer() {
        return _haveBuffer(_nativePtr, true);
    }

    // Indicates on whether there is a read acknowledge code buffer currently acquired
    public final boolean haveReadAckBuffer() {
        return _haveBuffer(_nativePtr, false);
    }

    // Returned ShmData will be only valid during one acquire-release iteration
    public final ShmData getWriteBufferPtr() {
        long bufferPtr = _getBufferPtr(_nativePtr, true);
        return new ShmData(bufferPtr);
    }

    // Returned ShmData will be only valid during one acquire-release iteration
    public final ShmData getReadAckBufferPtr() {
        long bufferPtr = _getBufferPtr(_nativePtr, false);
        return new ShmData(bufferPtr);
    }

    public final byte getReadAckBufferCode() {
        return _getReadAckBufferCode(_nativePtr);
    }

    /**
     * Number of commits the reader has not acknowledged yet.
     */
    public final int getUnacknowledgedCommitsCounter() {
        return _getCounter(_nativePtr, true);
    }

    /**
     * Number of write slots that can still be acquired.
     */
    public final int getAvailableWriteSlotsCounter() {
        return _getCounter(_nativePtr, false);
    }


    // Periodically running work thread will need to tick the heartbeat to notify the other side
    public final void tickHeartbeat() {
        _tickHeartbeat(_nativePtr);
    }

    // Read and update heartbeat value. If there is increase compared to previous _access, return true
    public final boolean checkOtherHeartbeat() {
        return _checkOtherHeartbeat(_nativePtr);
    }

    // Wait until heartbeat increased, indicating that the other side is alive, or until the timeout expires
    public final boolean waitOtherAlive(int timeoutMs) {
        return _waitOtherAlive(_nativePtr, timeoutMs);
    }

    // Signal abort to the other side
    public final void abort() {
        _abort(_nativePtr);
    }

    // Semantically similar to destructor function, use to release underlying shared memory for writer
    public final void close() {
        _close(_nativePtr);
    }

    private class ConditionalLong {
        public boolean valid = false;
        public long nativePtr = 0;

        public ConditionalLong() {
        }
    }

    /**
     * Fields are final, so native code must construct a new instance or set them through JNI field
     * access.
     */
    class ConditionalCode {
        public final boolean valid;
        public final byte code;

        /**
         * Default state means "no code obtained"; the callers use it to return null.
         */
        public ConditionalCode() {
            valid = false;
            code = 0;
        }
        public ConditionalCode(byte inCode) {
            valid = true;
            code = inCode;
        }
    }

    private final long _nativePtr;

    ShmFileTwoWriter(long nativePtr) {
        _nativePtr = nativePtr;
    }

    private static final native boolean _wouldAcquireReadAckBufferSucceed(long nativePtr);

    private static final native byte _acquireReadAckBufferCodeOnly(long nativePtr);

    private static final native void _acquireReadAckBufferCodeOnlyTimed(long nativePtr, int timeoutMs, ConditionalCode outConditionalCode);

    private static final native void _tryAcquireReadAckBufferCodeOnly(long nativePtr, ConditionalCode outConditionalCode);

    private static final native boolean _wouldAcquireWriteBufferSucceed(long nativePtr);

    private static final native void _tryAcquireWriteBuffer(long nativePtr, ConditionalLong outConditionalLong);

    private static final native void _acquireWriteBufferWReadAckReleaseTimed(long nativePtr, byte expectedReadAckCode, ConditionalLong outConditionalLong, int timeoutMs);

    private static final native void _releaseBuffer(long nativePtr, boolean isWriteBuffer);

    private static final native boolean _haveBuffer(long nativePtr, boolean isWriteBuffer);

    private static final native long _getBufferPtr(long nativePtr, boolean isWriteBuffer);

    private static final native byte _getReadAckBufferCode(long nativePtr);

    private static final native void _tickHeartbeat(long nativePtr);

    private static final native void _close(long nativePtr);

    private static final native boolean _checkOtherHeartbeat(long nativePtr);

    private static final native boolean _waitOtherAlive(long nativePtr, int timeoutMs);

    private static final native void _abort(long nativePtr);

    private static final native void _autoReleaseReadAck(long nativePtr, byte expectedReadAckCode);

    private static final native boolean _autoReleaseReadAckTimed(long nativePtr, byte expectedReadAckCode, int timeoutMs);

    private static final native int _getCounter(long nativePtr, boolean unacknowledged);
}
