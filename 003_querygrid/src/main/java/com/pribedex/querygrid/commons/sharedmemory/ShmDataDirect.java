/*
 * Creates a native handle over a direct ByteBuffer, either one the caller supplies or one freshly
 * allocated with bufSize bytes, and destroys that handle in finalize.
 */
package com.pribedex.querygrid.commons.sharedmemory;

import java.nio.ByteBuffer;

public class ShmDataDirect extends ShmData {
    public ShmDataDirect(ByteBuffer buffer) {
        super(_generatePtr(buffer));
    }

    public ShmDataDirect(int bufSize) {
        super(_generatePtr(ByteBuffer.allocateDirect(bufSize)));
    }

    @Override
    protected void finalize() {
        _destroyPtr(_nativePtr);
    }

    private static final native long _generatePtr(ByteBuffer buffer);
    private static final native void _destroyPtr(long nativePtr);
}
