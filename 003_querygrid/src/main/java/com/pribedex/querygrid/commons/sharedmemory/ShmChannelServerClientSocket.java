/*
 * Wraps the native handle of a server-side reverse connection, handed out by
 * ShmChannelServerSocket, and opens new channels over it; a zero channel handle becomes null.
 */
package com.pribedex.querygrid.commons.sharedmemory;

public class ShmChannelServerClientSocket implements AutoCloseable
{
	private final long _nativePtr;
	
	/*
	 * Functions
	 */
	
	@Override
	public void close() throws Exception {
		// Only closes the socket; the native object is destroyed in finalize at garbage
		// collection.
		ShmChannelServerClientSocket._close(_nativePtr);
	}
	
	public final boolean isOpen() {
		return ShmChannelServerClientSocket._isOpen(_nativePtr);
	}
	
	public final ShmChannel openNewChannel() {
		long channelPtr = ShmChannelServerClientSocket._openNewChannel(_nativePtr);
		if (channelPtr == 0L) {
			return null;
		}
		return new ShmChannel(channelPtr);
	}
	
	/*
	 * Package-private constructor; these sockets are created by ShmChannelServerSocket
	 */
	
	@Override
	protected void finalize() {
		_destroyPtr(_nativePtr);
	}
	
	ShmChannelServerClientSocket(long nativePtr) {
		this._nativePtr = nativePtr;
	}
	
	/*
	 * Native-facing Functions
	 */

	
	private static final native void _destroyPtr(long nativePtr);
	
	private static final native void _close(long nativePtr);
	
	private static final native boolean _isOpen(long nativePtr);
	
	private static final native long _openNewChannel(long nativePtr);
}
