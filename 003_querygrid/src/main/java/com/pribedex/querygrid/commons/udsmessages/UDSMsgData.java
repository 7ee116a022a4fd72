/*
 * Base wrapper around a message object owned by native code. Each subclass builds that object with
 * its own native _generatePtr and passes the returned handle to the package-private constructor.
 * Every accessor here forwards _nativePtr to a static native method, and finalize releases the
 * native object when the wrapper is collected. discoverType reads a message's type id from
 * shared-memory data before any wrapper exists.
 */
package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// UDSMsgData = UDSSectionMsgHeader + UDSDataBuf + [0..4] ControlBufs
public class UDSMsgData
{
  // Constants

  public static final int MAX_BUFFER_SIZE = -1;


  /**
   * Works on the ShmData low-level handler rather than on a wrapper, so it can run before a
   * subclass is chosen; UDSMsgDataFactory switches on its result.
   */
  public static final byte discoverType(ShmData dataObj)
  {
    return _discoverType(dataObj.getLowLevelHandler());
  }


  // Methods for the base data class

  public final byte getType()
  {
    return _getType(_nativePtr);
  }

  public final String getName()
  {
    return _getName(_nativePtr);
  }

  public final boolean getContinuationFlag()
  {
    return _getContinuationFlag(_nativePtr);
  }

  public final void setContinuationFlag(boolean continuationFlag)
  {
    _setContinuationFlag(_nativePtr, continuationFlag);
  }

  public final int getTotalSize()
  {
    return _getTotalSize(_nativePtr);
  }

  public final int getReservedControlBufSize()
  {
    return _getReservedControlBufSize(_nativePtr);
  }

  public final int getAdditionalControlBufSize()
  {
    return _getAdditionalControlBufSize(_nativePtr);
  }

  public final int getMonitorBufSize()
  {
    return _getMonitorBufSize(_nativePtr);
  }

  public final byte getDataBufType()
  {
    return _getDataBufType(_nativePtr);
  }

  public final int getDataBufSize()
  {
    return _getDataBufSize(_nativePtr);
  }

  /**
   * The buffer comes from native code and is switched to the platform's byte order, so multi-byte
   * reads match what native code wrote. A null result is returned unchanged.
   */
  public final ByteBuffer getDataBufPtr()
  {
    ByteBuffer buf = _getDataBufPtr(_nativePtr);
    if((buf != null))
    	buf.order(ByteOrder.nativeOrder());
    return buf;
  }

  public final void resizeDataBuf( int dataBufSize )
  {
    _resizeDataBuf(_nativePtr, dataBufSize);
  }

  public final int getMaxDataBufSize()
  {
    return _getMaxDataBufSize(_nativePtr);
  }

  /**
   * Frees the native object through _destroyPtr when the garbage collector finalizes this wrapper.
   */
  protected void finalize()
  {
    _destroyPtr(_nativePtr);
  }

  // Wraps an already-built native object
  UDSMsgData(long nativePtr)
    {
    _nativePtr = nativePtr;
    }

  /**
   * Set once at construction and read by every subclass accessor and by the inner MonitorSection
   * classes.
   */
  protected final long _nativePtr;



  //
  // JNI
  //

  private static final native void _destroyPtr( long nativePtr );

  private static final native byte _discoverType( long lowLevelHandler );

  private static final native byte _getType( long nativePtr );

  private static final native String _getName( long nativePtr );

  private static final native boolean _getContinuationFlag( long nativePtr );

  private static final native void _setContinuationFlag( long nativePtr, boolean continuationFlag );

  private static final native int _getTotalSize( long nativePtr );

  private static final native int _getReservedControlBufSize( long nativePtr );

  private static final native int _getAdditionalControlBufSize( long nativePtr );

  private static final native int _getMonitorBufSize( long nativePtr );

  private static final native byte _getDataBufType( long nativePtr );

  private static final native int _getDataBufSize( long nativePtr );

  private static final native ByteBuffer _getDataBufPtr( long nativePtr );

  private static final native void _resizeDataBuf( long nativePtr, int dataBufSize );

  private static final native int _getMaxDataBufSize( long nativePtr );
}
