/*
 * Wraps one native shared-memory channel handle and splits it into a read side and a write side.
 * The package-private constructor asks native code for the two sub-channel handles and wraps them
 * as a ShmFileTwoReader and a ShmFileTwoWriter. Nearly every method then forwards to one of these:
 * read-buffer calls and the heartbeat tick go to the reader, while write-buffer and read-ack calls
 * go to the writer. Only close, the open check, the credentials lookup and the two combined
 * acquire calls reach the native channel handle directly. close frees the native handle once and
 * records that in a Java flag.
 */
package com.pribedex.querygrid.commons.sharedmemory;

import java.util.concurrent.atomic.AtomicReference;

public class ShmChannel implements AutoCloseable
{
	/**
	 * Native channel handle, fixed at construction; the protected constructor leaves it 0 and
	 * builds no reader or writer wrappers.
	 */
	private final long _nativePtr;
	private ShmFileTwoReader _readChannel;
	private ShmFileTwoWriter _writeChannel;
    
    /*
     * Java-Only Data Members
     */
    //Set once close() has run; isOpen then returns false without calling into native code.
    private boolean isClosed = false;
    
	
	/*
	 * Functions
	 */
	
	/*
	 * Overriding autoclosable
	 */

    public final void close() throws Exception {
        // The flag makes close idempotent, so native close and destroy run at most once. _close
        // runs before _destroyPtr, so it still gets a live handle, and a second call only rewrites
        // the flag.
        if(! this.isClosed)
        {
         	ShmChannel._close(_nativePtr);
         	ShmChannel._destroyPtr(_nativePtr);
        }
        this.isClosed = true;
    }
	
	public final boolean isOpen() {
		// After close, !isClosed is false, so the result is false without touching the destroyed
		// handle; before close, the native state decides.
		return (this.isClosed ? (! this.isClosed) : ShmChannel._isOpen(_nativePtr));
	}
	
	public final RemoteUserCredentials getRemoteUserCredentials() {
		return ShmChannel._getRemoteUserCredentials(_nativePtr);
	}
	
	public final ShmFileTwoWriter getWriteChannel() {
	    return _writeChannel;
	}
	
	//This tells the socket that this process is still alive and well.
	public final void tickHeartbeat() {
	    // A closed channel is rejected here with a RuntimeException before the reader is reached;
	    // the liveness signal itself is sent through the read channel.
	    if(this.isClosed)
	    {
	        throw new RuntimeException("Can't tick closed channel");
	    }
	    this._readChannel.tickHeartbeat();
	}
	
	//This checks if the other process is alive and well.
	public final boolean checkOtherHeartbeat() {
	    // Both directions must report the peer alive. && stops at the writer, so the reader is not
	    // checked once the writer returns false.
	    return (this._writeChannel.checkOtherHeartbeat() && this._readChannel.checkOtherHeartbeat());
	}
	    
	//This waits to see if the other process is alive and well
	public final boolean waitOtherAlive(int timeoutMs) {
	    // timeoutMs goes to the writer and then, only if that succeeds, to the reader, so the two
	    // waits run one after another. For example, 500 gives each side its own 500 rather than
	    // one shared budget.
	    return (this._writeChannel.waitOtherAlive(timeoutMs) && this._readChannel.waitOtherAlive(timeoutMs));
	}
	    
	public final void abort() {
	    // Aborts the write side first, then the read side.
	    this._writeChannel.abort();
	    this._readChannel.abort();
	}

	//Read/Export-related functions
	public final boolean wouldAcquireReadBufferSucceed() {
	    return this._readChannel.wouldAcquireBufferSucceed();
	}
	
	public final ShmData acquireReadBuffer() {
	    return this._readChannel.acquireBuffer();
	}
	
	public final ShmData acquireReadBufferTimed(int timeoutMs) {
	    return this._readChannel.acquireBufferTimed(timeoutMs);
	}
	
	public final ShmData tryAcquireReadBuffer() {
		return this._readChannel.tryAcquireBuffer();
	}
	
	public final void releaseReadBuffer() {
	    this._readChannel.releaseBuffer();
	}
	
	public final void releaseReadBufferWCode(byte code) {
	    this._readChannel.releaseBufferWCode(code);
	}
	
	public final boolean haveReadBuffer() {
	    return this._readChannel.haveBuffer();
	}
	
	public final ShmData getReadBufferPtr() {
	    return this._readChannel.getBufferPtr();
	}
	
	public final ShmFileTwoReader getReadChannel() {
	    return _readChannel;
	}
	
	//Write/Import-related functions
	public final boolean wouldAcquireWriteBufferSucceed() {
	    return this._writeChannel.wouldAcquireWriteBufferSucceed();
	}
	
	public final ShmData tryAcquireWriteBuffer() {
		return this._writeChannel.tryAcquireWriteBuffer();
	}
	
    public final byte tryAcquireWriteBufferWAcquireReadOnErr (AtomicReference<ShmData> shmData) {
    	
    	// Native code reports a buffer handle through this holder. valid starts false, so unless
    	// the native call sets it, no ShmData is built and shmData keeps whatever it held before.
    	// shmData must be non-null whenever a handle comes back, since set is called on it.
    	ConditionalLong outCondLong = new ConditionalLong();
    	
        // This goes to the native channel handle rather than through the writer. The byte result
        // is returned unchanged whether or not a buffer handle was also delivered.
        byte ret = _tryAcquireWriteBufferWAcquireReadOnErr(_nativePtr, outCondLong);
        if (outCondLong.valid) {
        	shmData.set( new ShmData(outCondLong.nativePtr) );
        }
        return ret;
    }
	
	public final ShmData acquireWriteBufferWReadAckRelease(byte expectedReadAckCode) throws ShmRuntimeException {
	    return this._writeChannel.acquireWriteBufferWReadAckRelease(expectedReadAckCode);
	}
	
	public final ShmData acquireWriteBufferWReadAckReleaseTimed(byte expectedReadAckCode, int timeoutMs) throws ShmRuntimeException {
	    return this._writeChannel.acquireWriteBufferWReadAckReleaseTimed(expectedReadAckCode, timeoutMs);
	}
	
    public final byte acquireWriteBufferWReadAckReleaseTimedWAcquireReadOnErr (byte expectedReadAckCode, int timeoutMs, AtomicReference<ShmData> shmData) throws ShmRuntimeException {
    	
    	ConditionalLong outCondLong = new ConditionalLong();
    	
        // Same holder scheme as above; the native argument order puts the ack code and timeout
        // before the channel handle.
        byte ret = _tryAcquireWriteBufferWReadAckReleaseTimedWAcquireReadOnErr(expectedReadAckCode, timeoutMs, _nativePtr, outCondLong);
        if (outCondLong.valid) {
        	shmData.set( new ShmData(outCondLong.nativePtr) );
        }
        return ret;
    }

	public final void commitWriteBuffer() {
	    this._writeChannel.commitWriteBuffer();
	}
	
    public final boolean wouldAcquireReadAckBufferSucceed() {
        return this._writeChannel.wouldAcquireReadAckBufferSucceed();
    }
	
	public final byte acquireReadAckBufferCodeOnly() {
	    return this._writeChannel.acquireReadAckBufferCodeOnly();
	}
	
	public final ShmFileTwoWriter.ShmDataWCode acquireReadAckBufferWPtr() {
	    return this._writeChannel.acquireReadAckBufferWPtr();
	}
	
	public final Byte acquireReadAckBufferCodeOnlyTimed(int timeoutMs) {
	    return this._writeChannel.acquireReadAckBufferCodeOnlyTimed(timeoutMs);
	}
	
	public final ShmFileTwoWriter.ShmDataWCode acquireReadAckBufferWPtrTimed(int timeoutMs) {
	    return this._writeChannel.acquireReadAckBufferWPtrTimed(timeoutMs);
	}
	
	public final Byte tryAcquireReadAckBufferCodeOnly() {
	    return this._writeChannel.tryAcquireReadAckBufferCodeOnly();
	}
	
	public final ShmFileTwoWriter.ShmDataWCode tryAcquireReadAckBufferWPtr() {
	    return this._writeChannel.tryAcquireReadAckBufferWPtr();
	}
	
	public final void releaseReadAckBuffer() {
	    this._writeChannel.releaseReadAckBuffer();
	}

	public final void autoReleaseReadAck(byte expectedReadAckCode) throws ShmRuntimeException {
	    this._writeChannel.autoReleaseReadAck(expectedReadAckCode);
	}
	
	public final boolean autoReleaseReadAckTimed(byte expectedReadAckCode, int timeoutMs) throws ShmRuntimeException {
	    return this._writeChannel.autoReleaseReadAckTimed(expectedReadAckCode, timeoutMs);
	}
	    
	public final boolean haveWriteBuffer() {
	    return this._writeChannel.haveWriteBuffer();
	}
	    
	public final boolean haveReadAckBuffer() {
	    return this._writeChannel.haveReadAckBuffer();
	}
	    
	public final ShmData getWriteBufferPtr() {
	    return this._writeChannel.getWriteBufferPtr();
	}
	        
	public final ShmData getReadAckBufferPtr() {
	    return this._writeChannel.getReadAckBufferPtr();
	}
	    
	public final byte getReadAckBufferCode() {
	    return this._writeChannel.getReadAckBufferCode();
	}
	    
	public final int getUnacknowledgedCommitsCounter() {
	    return this._writeChannel.getUnacknowledgedCommitsCounter();
	}
	    
	public final int getAvailableWriteSlotsCounter() {
	    return this._writeChannel.getAvailableWriteSlotsCounter();
	}

	/*
	 * Restricted constructors; channels are created from native pointers within this package
	 */
	
	protected ShmChannel() {
		// Leaves the handle 0 and does not build the reader or writer wrappers.
		this._nativePtr = 0;
	}
	
	ShmChannel(long nativePtr) {
		this._nativePtr = nativePtr;
		// Both sub-channel handles come from the channel handle here, reader first, and each is
		// wrapped once; every forwarding method reuses these two objects.
		long readChannelPtr = ShmChannel._getReadChannel(_nativePtr);
		this._readChannel = new ShmFileTwoReader(readChannelPtr);
		long writeChannelPtr = ShmChannel._getWriteChannel(_nativePtr);
		this._writeChannel = new ShmFileTwoWriter(writeChannelPtr);
	}
	
	
	/*
	 * Native-facing Functions
	 */
	
	private static final native void _destroyPtr(long nativePtr);
	
	private static final native void _close(long nativePtr);
	
	private static final native boolean _isOpen(long nativePtr);
	
	private static final native long _getWriteChannel(long nativePtr);
	
	private static final native long _getReadChannel(long uxChannelPtr);
	
	private static final native RemoteUserCredentials _getRemoteUserCredentials(long nativePtr);
	
	//Java-Specific Functions
	private static final native byte _tryAcquireWriteBufferWAcquireReadOnErr (long nativePtr, ConditionalLong outCondLong);
	private static final native byte _tryAcquireWriteBufferWReadAckReleaseTimedWAcquireReadOnErr (byte expectedReadAckCode, int timeoutMs, long nativePtr, ConditionalLong outCondLong);
	
    /*
     * Constants
     */

    public static final byte ACK_CODE_SUCCESS = 0;
    public static final byte ACK_CODE_CORRUPTED = 121;
    public static final byte ACK_CODE_ABANDONED = 122;
    public static final byte ACQ_WR_SUCCESS = 0;
    public static final byte ACQ_WR_FAIL_W_NO_ERR = 1;
    public static final byte ACQ_WR_FAIL_W_ERR = 2;
    /**
     * ShmChannelParams.dataTransDir defaults to 0, which equals QGC_DATA_DIR_UNKNOWN.
     */
    public static final byte QGC_DATA_DIR_UNKNOWN = 0;
    public static final byte QGC_DATA_DIR_IMPORT = 1;
    public static final byte QGC_DATA_DIR_EXPORT = 2;

    /*
     * Enums equivalent
     */
    
    private class ConditionalLong {
    	/**
    	 * One holder is created per call and read right after the native call returns; nativePtr
    	 * only counts when valid is true.
    	 */
    	public boolean valid = false;
    	public long nativePtr = 0;
    	public ConditionalLong() {
    		//NOP
    	};
    }
    
}
