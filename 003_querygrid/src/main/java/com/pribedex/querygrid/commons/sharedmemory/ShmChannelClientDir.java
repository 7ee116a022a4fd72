/*
 * Client-side entry into a channel directory. The constructors create one native directory handle
 * from a client name, request parameters, directory parameters and an optional user list. The open
 * methods use that handle to create channels or reverse sockets. Every open method turns a zero
 * native handle into null and otherwise wraps it in a new ShmChannel or
 * ShmChannelClientReverseSocket, each with its own handle and close. close destroys the directory
 * handle once, guarded by a Java flag.
 */
package com.pribedex.querygrid.commons.sharedmemory;

public class ShmChannelClientDir implements AutoCloseable
{
	/**
	 * Native directory handle; it is 0 only through the protected constructor.
	 */
	private final long _nativePtr;
	/**
	 * Starts false; close sets it so the handle is destroyed at most once.
	 */
	private boolean isClosed;
	
	/*
	 * Java-Specific Constants
	 */
	
	public static final ShmChannelDirParams STANDARD_DIR_PARAMS = new ShmChannelDirParams(ShmChannelDirParams.STANDARD_DIR_PATH, ShmChannelDirParams.STANDARD_FILE_PREFIX); 
	public static final ShmChannelDirParams TEST_DIR_PARAMS = new ShmChannelDirParams(ShmChannelDirParams.TEST_DIR_PATH, ShmChannelDirParams.STANDARD_FILE_PREFIX);
	
	/*
	 * Functions
	 */
	
	protected ShmChannelClientDir() {
		this._nativePtr = 0L;
	}
	
	/**
	 * The shorter constructors fill the gaps with new ShmChannelParams() (handshake 30000 ms, all
	 * else 0), STANDARD_DIR_PARAMS, a false whitelist flag and an empty user array.
	 */
	public ShmChannelClientDir(String clientName) {
		this._nativePtr = ShmChannelClientDir._generatePtr(clientName,
						new ShmChannelParams(),
						STANDARD_DIR_PARAMS,
						false,
						new int[0]);
	}
	
	public ShmChannelClientDir(String clientName, ShmChannelDirParams dirParams) {
		this._nativePtr = ShmChannelClientDir._generatePtr(clientName,
						new ShmChannelParams(),
						dirParams,
						false,
						new int[0]);
	}
	
	public ShmChannelClientDir(String clientName, ShmChannelParams channelRequestParams) {
		this._nativePtr = ShmChannelClientDir._generatePtr(clientName,
						channelRequestParams,
						STANDARD_DIR_PARAMS,
						false,
						new int[0]);
	}
	
	public ShmChannelClientDir(String clientName, ShmChannelParams channelRequestParams, ShmChannelDirParams dirParams) {
		this._nativePtr = ShmChannelClientDir._generatePtr(clientName,
						channelRequestParams,
						dirParams,
						false,
						new int[0]);
	}
	
	/**
	 * Passes the whitelist flag and the user array to native code as given; the other constructors
	 * always pass false and an empty array.
	 */
	public ShmChannelClientDir(String clientName, ShmChannelParams channelRequestParams, ShmChannelDirParams dirParams, boolean isUserListWhitelist, int[] authorizedUsersList) {
		this._nativePtr = ShmChannelClientDir._generatePtr(clientName,
						channelRequestParams,
						dirParams,
						isUserListWhitelist,
						authorizedUsersList);
	}
	
	/*
	 * Overriding for autoclosable
	 */
    
    @Override
    public void close() {
        // Destroys only the directory handle; channels and reverse sockets opened earlier hold
        // separate handles and are closed through their own objects.
        if(! this.isClosed)
        {
     	  ShmChannelClientDir._destroyPtr(_nativePtr);
        }
        this.isClosed = true;
    }
	
	//Open a new channel with default parameters
	public final ShmChannel openNewChannel() {
		// A zero handle becomes null rather than a wrapper, so callers must check the result
		// before use.
		long channelPtr = ShmChannelClientDir._openNewChannel(_nativePtr);
		if (channelPtr == 0) {
			return null;
		} else {
			return new ShmChannel(channelPtr);
		}
	}
	
	//Open a new channel with the given parameters
	public final ShmChannel openNewChannel(ShmChannelParams channelRequestParams) {
		// Passes channelRequestParams with the directory handle for this open; a zero result again
		// becomes null.
		long channelPtr = ShmChannelClientDir._openNewChannel(_nativePtr, channelRequestParams);
		if (channelPtr == 0L) {
			return null;
		} else {
			return new ShmChannel(channelPtr);
		}
	}
	
	//Open a channel at the given path
	public final ShmChannel openChannel(String filePath) {
		// filePath goes to native code as given; a zero handle maps to null.
		long channelPtr = ShmChannelClientDir._openChannel(_nativePtr, filePath);
		if (channelPtr == 0L) {
			return null;
		} else {
			return new ShmChannel(channelPtr);
		}
	}
	
	//Open a channel at the given path with the given parameters
	public final ShmChannel openChannel(String filePath, ShmChannelParams channelRequestParams) {
		long channelPtr = ShmChannelClientDir._openChannel(_nativePtr, filePath, channelRequestParams);
		if (channelPtr == 0L) {
			return null;
		} else {
			return new ShmChannel(channelPtr);
		}
	}
	
	//Reverse ShmChannels:
	//Open a Reverse Socket Connection
	public final ShmChannelClientReverseSocket openNewReverseSocket() {
		// Same zero-to-null rule, but the wrapper is a reverse socket, from which channels are
		// accepted rather than opened.
		long clientReverseSocketPtr = ShmChannelClientDir._openNewReverseSocket(_nativePtr);
		if (clientReverseSocketPtr == 0L) {
			return null;
		} else {
			return new ShmChannelClientReverseSocket(clientReverseSocketPtr);
		} 
	}
	
	//Open a reverse socket with the given parameters
	public final ShmChannelClientReverseSocket openNewReverseSocket(ShmChannelParams channelRequestParams) {
		long clientReverseSocketPtr = ShmChannelClientDir._openNewReverseSocket(_nativePtr, channelRequestParams);
		if (clientReverseSocketPtr == 0L) {
			return null;
		} else {
			return new ShmChannelClientReverseSocket(clientReverseSocketPtr);
		} 
	}
	
	//Open a reverse socket at the given path
	public final ShmChannelClientReverseSocket openReverseSocket(String filePath) {
		long clientReverseSocketPtr = ShmChannelClientDir._openReverseSocket(_nativePtr, filePath);
		if (clientReverseSocketPtr == 0L) {
			return null;
		} else {
			return new ShmChannelClientReverseSocket(clientReverseSocketPtr);
		} 
	}
	
	//Open a reverse socket at the given path with the given parameters
	public final ShmChannelClientReverseSocket openReverseSocket(String filePath, ShmChannelParams channelRequestParams) {
		long clientReverseSocketPtr = ShmChannelClientDir._openReverseSocket(_nativePtr, filePath, channelRequestParams);
		if (clientReverseSocketPtr == 0L) {
			return null;
		} else {
			return new ShmChannelClientReverseSocket(clientReverseSocketPtr);
		} 
	}
	
	/**
	 * The timeout lives on the native directory handle, not in Java, so every get and set goes
	 * back to native code.
	 */
	public final int getTimeoutMs() {
	    return _getTimeoutMs(_nativePtr);
	}
	
	public final void setTimeoutMs(int timeoutMs) {
	    _setTimeoutMs(_nativePtr, timeoutMs);
	}
	
	/*
	 * Native-facing Functions
	 */
	
    private static final native long _generatePtr(String clientName, ShmChannelParams channelSettings, ShmChannelDirParams dirParams, boolean isUserListWhitelist, int[] authorizedUsersList);
	
	private static final native void _destroyPtr(long nativePtr);
	
	private static final native long _openNewChannel(long nativePtr);
	private static final native long _openNewChannel(long nativePtr, ShmChannelParams channelRequestParams);
	
	private static final native long _openChannel(long nativePtr, String filePath);
	private static final native long _openChannel(long nativePtr, String filePath, ShmChannelParams channelRequestParams);
	
	private static final native long _openNewReverseSocket(long nativePtr);
	private static final native long _openNewReverseSocket(long nativePtr, ShmChannelParams channelRequestParams);
	
	private static final native long _openReverseSocket(long nativePtr, String filePath);
	private static final native long _openReverseSocket(long nativePtr, String filePath, ShmChannelParams channelRequestParams);
	
	private static final native int _getTimeoutMs(long nativePtr);
	private static final native void _setTimeoutMs(long nativePtr, int timeoutMs);	
}
