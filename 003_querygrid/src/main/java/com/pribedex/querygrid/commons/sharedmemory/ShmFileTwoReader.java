package com.pribedex.querygrid.commons.sharedmemory;

// ShmFileTwoReader: Reader interface for two file implementation
public class ShmFileTwoReader {
    /**
     * Acknowledge codes sent back to the writer through releaseBufferWCode; the writer class
     * defines the same values and both must agree.
     */
    public static final byte ACK_CODE_SUCCESS = 0x00;
    public static final byte ACK_CODE_CORRUPTED = 0x79;
    public static final byte ACK_CODE_ABANDONED = 0x7A;

    // Check if an acquireBuffer call would be successful
    public final boolean wouldAcquireBufferSucceed() {
        return _wouldAcquireBufferSucceed(_nativePtr);
    }

    // Acquire a buffer
    public final ShmData acquireBuffer() {
        long bufferPtr = _acquireBuffer(_nativePtr);
        return new ShmData(bufferPtr);
    }

    // Try to acquire a buffer, but would time out
    // Returns null if no buffer was acquired
    public final ShmData acquireBufferTimed(int timeoutMs) {
        // Native code fills this holder; valid stays false when no buffer was obtained, so null is
        // returned.
        ConditionalLong outConditionalLong = new ConditionalLong();
        _acquireBufferTimed(_nativePtr, timeoutMs, outConditionalLong);
        ShmData outObj = null;
        if (outConditionalLong.valid)
            outObj = new ShmData(outConditionalLong.nativePtr);
        return outObj;
    }

    // Try to acquire a buffer, but return immediately
    // Returns null if no buffer was acquired
    public final ShmData tryAcquireBuffer() {
        ConditionalLong outConditionalLong = new ConditionalLong();
        _tryAcquireBuffer(_nativePtr, outConditionalLong);
        ShmData outObj = null;
        if (outConditionalLong.valid)
            outObj = new ShmData(outConditionalLong.nativePtr);
        return outObj;
    }

    // Release the currently acquired buffer
    public final void releaseBuffer() {
        _releaseBuffer(_nativePtr);
    }

    // Release the currently acquired buffer with an acknowledge code
    public final void releaseBufferWCode(byte code) {
        _releaseBufferWCode(_nativePtr, code);
    }

    // Indicates on whether there is a buffer currently acquired
    public final boolean haveBuffer() {
        return _haveBuffer(_nativePtr);
    }

    // Returned ShmData will be only valid during one acquire-release iteration
    public final ShmData getBufferPtr() {
        long bufferPtr = _getBufferPtr(_nativePtr);
        return new ShmData(bufferPtr);
    }

    // Periodically running work thread will need to tick the heartbeat to notify the other side
    public final void tickHeartbeat() {
        _tickHeartbeat(_nativePtr);
    }

    // Read and update heartbeat value. If there is increase compared to previous access, return true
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

    // Semantically similar to destructor function, use to release underlying shared memory
    public final void close() {
        _close(_nativePtr);
    }

    /**
     * Output holder for native calls, avoiding a sentinel pointer value to mean "nothing
     * acquired".
     */
    private class ConditionalLong {
        public boolean valid = false;
        public long nativePtr = 0;

        public ConditionalLong() {
        }
    }

    private final long _nativePtr;

    ShmFileTwoReader(long nativePtr) {
        _nativePtr = nativePtr;
    }

    private static final native boolean _wouldAcquireBufferSucceed(long nativePtr);

    private static final native long _acquireBuffer(long nativePtr);

    private static final native void _acquireBufferTimed(long nativePtr, int timeoutMs, ConditionalLong outConditionalLong);

    private static final native void _tryAcquireBuffer(long nativePtr, ConditionalLong outConditionalLong);

    private static final native void _releaseBuffer(long nativePtr);

    private static final native void _releaseBufferWCode(long nativePtr, byte code);

    private static final native boolean _haveBuffer(long nativePtr);

    private static final native long _getBufferPtr(long nativePtr);

    private static final native void _tickHeartbeat(long nativePtr);

    private static final native void _close(long nativePtr);

    private static final native boolean _checkOtherHeartbeat(long nativePtr);

    private static final native boolean _waitOtherAlive(long nativePtr, int timeoutMs);

    private static final native void _abort(long nativePtr);

}
