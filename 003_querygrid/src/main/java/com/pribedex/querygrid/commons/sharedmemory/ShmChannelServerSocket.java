/*
 * Server end of the channel system, built on one native handle created from a version string.
 * Through that handle the server prepares directories, opens and closes its socket, and accepts
 * connections. Accepted channel handles become ShmChannel objects, accepted reverse handles become
 * ShmChannelServerClientSocket objects, and a zero handle is returned as null. close only closes
 * the socket, while the native object is destroyed in finalize.
 */
package com.pribedex.querygrid.commons.sharedmemory;

public class ShmChannelServerSocket implements AutoCloseable
{
    private final long _nativePtr;
    
    /*
     * Function Definitions
     */
    
    //Constructor
    public ShmChannelServerSocket (String versionStr)
    {
        // versionStr goes straight to native code and is not kept in Java.
        this._nativePtr = ShmChannelServerSocket._generatePtr(versionStr);
    }
    
    //Releases the native object on garbage collection
    @Override
    protected void finalize()
    {
        ShmChannelServerSocket._destroyPtr(this._nativePtr);
    }
    
    //Socket Commands
    public void initializeDirs()
    {
    	ShmChannelServerSocket._initializeDirs(_nativePtr);
    }
    
    public void open()
    {
        ShmChannelServerSocket._open(_nativePtr);
    }
    
    @Override
    public void close() throws Exception
    {
        ShmChannelServerSocket._close(_nativePtr);
    }
    
    public String getSocketName()
    {
        return ShmChannelServerSocket._getSocketName(_nativePtr);
    }
    
    //Actual Server Behavior
    public ShmChannel acceptConnectionTimed(int timeoutMs)
    {
        // timeoutMs applies to this call; a zero handle becomes null.
        long channelPtr = ShmChannelServerSocket._acceptConnectionTimed(_nativePtr, timeoutMs);
        if (channelPtr == 0L) {
            return null;
        } else {
            return new ShmChannel(channelPtr);
        }
    }
    
    /**
     * The returned socket lets the server open new channels toward the client through its
     * openNewChannel.
     */
    public ShmChannelServerClientSocket acceptReverseConnectionTimed(int timeoutMs)
    {
        long channelPtr = ShmChannelServerSocket._acceptReverseConnectionTimed(_nativePtr, timeoutMs);
        if (channelPtr == 0L) {
            return null;
        } else {
            return new ShmChannelServerClientSocket(channelPtr);
        }
    }
    
    public void setTimeoutMs(int timeoutMs)
    {
        ShmChannelServerSocket._setTimeoutMs(_nativePtr, timeoutMs);
    }
    
    /*
     * Native Members
     */
    
    private static native long _generatePtr (String versionStr);
    
    private static native void _destroyPtr (long nativePtr);
    
    private static native void _initializeDirs (long nativePtr);
    
    private static native void _open (long nativePtr);
    
    private static native void _close (long nativePtr);
    
    private static native String _getSocketName (long nativePtr);
    
    private static native long _acceptConnectionTimed (long nativePtr, int timeoutMs);
    
    private static native long _acceptReverseConnectionTimed (long nativePtr, int timeoutMs);
    
    private static native void _setTimeoutMs (long nativePtr, int timeoutMs);
    
    /*
     * Definitions of Std Parameters
     */
    
    public static final ShmChannelDirParams STANDARD_DIR_PARAMS = new ShmChannelDirParams(ShmChannelDirParams.STANDARD_DIR_PATH, ShmChannelDirParams.STANDARD_FILE_PREFIX); 
    public static final ShmChannelDirParams TEST_DIR_PARAMS = new ShmChannelDirParams(ShmChannelDirParams.TEST_DIR_PATH, ShmChannelDirParams.STANDARD_FILE_PREFIX);
}
