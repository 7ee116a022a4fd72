/*
 * Client end of a reverse connection. It wraps a native handle and accepts channels from it,
 * turning each accepted handle into a new ShmChannel, or into null when the handle is zero.
 */
package com.pribedex.querygrid.commons.sharedmemory;

public class ShmChannelClientReverseSocket implements AutoCloseable
{
	private final long _nativePtr;
	
	/*
	 * Functions
	 */
	
	@Override
	public void close() throws Exception {
		// Only closes the native socket; the handle itself is destroyed in finalize, and no Java
		// flag stops repeated calls.
		ShmChannelClientReverseSocket._close(_nativePtr);
	}
	
	public final boolean isOpen() {
		return ShmChannelClientReverseSocket._isOpen(_nativePtr);
	}
	
	public final RemoteUserCredentials getRemoteUserCredentials() {
		return ShmChannelClientReverseSocket._getRemoteUserCredentials(_nativePtr);
	}
	
	public final ShmChannel acceptConnection() {
		long channelPtr = ShmChannelClientReverseSocket._acceptConnection(_nativePtr);
		if (channelPtr == 0L) {
			return null;
		}
		return new ShmChannel(channelPtr);
	}
	
	public final ShmChannel acceptConnectionTimed(int timeoutMs) {
		// Timed variant; a zero handle yields null the same way.
		long channelPtr = ShmChannelClientReverseSocket._acceptConnectionTimed(_nativePtr, timeoutMs);
		if (channelPtr == 0L) {
			return null;
		}
		return new ShmChannel(channelPtr);
	}
	
	public final int getTimeoutMs() {
	    return _getTimeoutMs(_nativePtr);
	}
	
	public final void setTimeoutMs(int timeoutMs) {
	    _setTimeoutMs(_nativePtr, timeoutMs);
	}
	
	/*
	 * Package-private constructor; reverse sockets are created by ShmChannelClientDir
	 */
	
	@Override
	protected void finalize() {
		// Destroys the native object when the wrapper is garbage-collected, so the handle stays
		// valid after close until then.
		_destroyPtr(_nativePtr);
	}
	
	ShmChannelClientReverseSocket(long nativePtr) {
		this._nativePtr = nativePtr;
	}

	
	/*
	 * Native-facing Functions
	 */
	
	private static final native void _destroyPtr(long nativePtr);
	
	private static final native void _close(long nativePtr);
	
	private static final native boolean _isOpen(long nativePtr);
	
	private static final native long _acceptConnection(long nativePtr);
	private static final native long _acceptConnectionTimed(long nativePtr, int timeoutMs);
	
	private static final native int _getTimeoutMs(long nativePtr);
	private static final native void _setTimeoutMs(long nativePtr, int timeoutMs);
	
	private static final native RemoteUserCredentials _getRemoteUserCredentials(long nativePtr);
}
