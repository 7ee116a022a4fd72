/*
 * Wraps a native handle to a shared-memory region that is split into three sub-buffers (control,
 * monitor and data) plus a data-type byte, and forwards every call to a static native method with
 * that handle as its first argument. Callers size the region with initializeShm and the resize
 * methods, then read it through ByteBuffers that the getters switch to the platform's native byte
 * order. getSubBufPointers bundles the three buffers and the type byte into one SubBufferDescript.
 * The constructor is package-private, so instances come from this package, such as ShmDataDirect
 * or the reader and writer.
 */
package com.pribedex.querygrid.commons.sharedmemory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// ShmData: refers to a portion of shared memory region which can be used in reader/writer.
// Note that ShmData doesn't manage the lifetime of underlying shared memory.
public class ShmData {
    /**
     * Data-buffer type codes, passed as dataBufType to initializeShm and returned by
     * getDataBufType.
     */
    public static final byte DATA_TYPE_INLINE = 0x00;
    public static final byte DATA_TYPE_INLINE_FIXED = 0x02;

    public static final byte DATA_TYPE_REF = (byte)0x50;

    /**
     * Static and takes no handle, so a total region size can be computed from the three sub-buffer
     * sizes before any ShmData exists.
     */
    public static final native int calcRequiredShmBufSize(int controlBufSize, int monitorBufSize, int dataBufSize);

    /**
     * The sizes and the type byte go straight to native code, with no checks on the Java side.
     */
    public final void initializeShm(int controlBufSize, int monitorBufSize, int dataBufSize, byte dataBufType) {
        _initializeShm(_nativePtr, controlBufSize, monitorBufSize, dataBufSize, dataBufType);
    }

    public final void resizeControlBuf(int controlBufSize) {
        _resizeControlBuf(_nativePtr, controlBufSize);
    }

    public final void resizeMonitorBuf(int monitorBufSize) {
        _resizeMonitorBuf(_nativePtr, monitorBufSize);
    }

    public final void resizeDataBuf(int dataBufSize) {
        _resizeDataBuf(_nativePtr, dataBufSize);
    }

    /**
     * Returns whatever the native check reports for the region behind this handle.
     */
    public final boolean checkShmIntegrity() {
        return _checkShmIntegrity(_nativePtr);
    }

    /**
     * Holds plain references to the buffers as returned by the getters, so any of them may be
     * null.
     */
    public class SubBufferDescript {
        public ByteBuffer controlBuf;
        public ByteBuffer monitorBuf;
        public ByteBuffer dataBuf;
        public byte dataBufType;

        SubBufferDescript(ByteBuffer inControlBuf, ByteBuffer inMonitorBuf, ByteBuffer inDataBuf, byte inDataBufType) {
            controlBuf = inControlBuf;
            monitorBuf = inMonitorBuf;
            dataBuf = inDataBuf;
            dataBufType = inDataBufType;
        }
    }

    /**
     * Makes four separate native calls through the public getters, so each buffer already has
     * native byte order applied.
     */
    public final SubBufferDescript getSubBufPointers() {
        ByteBuffer controlBuf = getControlBuf();
        ByteBuffer monitorBuf = getMonitorBuf();
        ByteBuffer dataBuf = getDataBuf();
        byte dataBufType = getDataBufType();

        return new SubBufferDescript(controlBuf, monitorBuf, dataBuf, dataBufType);
    }

    /**
     * A ByteBuffer starts out big-endian, so without the order call a multi-byte read on a
     * little-endian host would disagree with what native code wrote. A null result is returned
     * unchanged.
     */
    public final ByteBuffer getControlBuf() {
        ByteBuffer returnObj = _getControlBuf(_nativePtr);
        if (returnObj != null)
            returnObj.order(ByteOrder.nativeOrder());
        return returnObj;
    }

    public final ByteBuffer getMonitorBuf() {
        ByteBuffer returnObj = _getMonitorBuf(_nativePtr);
        if (returnObj != null)
            returnObj.order(ByteOrder.nativeOrder());
        return returnObj;
    }

    public final ByteBuffer getDataBuf() {
        ByteBuffer returnObj = _getDataBuf(_nativePtr);
        if (returnObj != null)
            returnObj.order(ByteOrder.nativeOrder());
        return returnObj;
    }

    public final byte getDataBufType() {
        return _getDataBufType(_nativePtr);
    }

    public final int getShmBufSize(){
        return _getShmBufSize(_nativePtr);
    }

    public final int getMaxMonitorBufSize(){
        return _getMaxMonitorBufSize(_nativePtr);
    }

    public final int getMaxDataBufSize(){
        return _getMaxDataBufSize(_nativePtr);
    }

    /**
     * Protected so that ShmDataDirect can pass the same handle to its own native release.
     */
    protected final long _nativePtr;

    /**
     * Exposes the raw handle, for example so another native call can reach the same region.
     */
    public final long getLowLevelHandler() {
        return _nativePtr;
    }

    ShmData(long nativePtr) {
        _nativePtr = nativePtr;
    }

    private static final native void _initializeShm(long nativePtr, int controlBufSize, int monitorBufSize, int dataBufSize, byte dataBufType);
    public static final native void _resizeControlBuf(long nativePtr, int controlBufSize);
    public static final native void _resizeMonitorBuf(long nativePtr, int monitorBufSize);
    public static final native void _resizeDataBuf(long nativePtr, int dataBufSize);
    private static final native boolean _checkShmIntegrity(long nativePtr);

    private static final native ByteBuffer _getControlBuf(long nativePtr);
    private static final native ByteBuffer _getMonitorBuf(long nativePtr);
    private static final native ByteBuffer _getDataBuf(long nativePtr);
    private static final native byte _getDataBufType(long nativePtr);

    private static final native int _getShmBufSize(long nativePtr);
    private static final native int _getMaxMonitorBufSize(long nativePtr);
    private static final native int _getMaxDataBufSize(long nativePtr);
}
