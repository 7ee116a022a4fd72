/*
 * Wraps a native data message (type id 81) that carries total data bytes, total rows, a
 * continuation flag and a data buffer of a given type. Reads and writes of both totals share one
 * native getter and one native setter, each picking its field with a boolean: true selects bytes
 * and false selects rows. The static getMaxDataBufSize asks about the size limit without needing a
 * message instance.
 */
package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;

// UDSMsgDataMsg = UDSMsgData + Payload([0..*] DataBuf)
public class UDSMsgDataMsg extends UDSMsgData
{
  // Message Type ID

  public static final byte  MY_MSG_ID = (byte) 81;


  // Constructor for high-level type discovery

  public UDSMsgDataMsg(ShmData dataObj)
  {
    super(_generatePtr(dataObj.getLowLevelHandler()));
  }


  // Constructor for UDSMsgDataMsg with DataBufType 0

  public UDSMsgDataMsg(ShmData dataObj,
                       int             totalDataBytes,
                       int             totalRows,
                       boolean		   continuationFlag,
                       int             messageDataBytes)
  {
    // Calls native code directly with dataBufType 0, matching the six-argument constructor given
    // (byte) 0.
    super(_generatePtr(dataObj.getLowLevelHandler(),
                       totalDataBytes,
                       totalRows,
                       continuationFlag,
                       messageDataBytes,
                       (byte) 0));
  }


  // Constructor for UDSMsgDataMsg

  public UDSMsgDataMsg(ShmData dataObj,
                       int             totalDataBytes,
                       int             totalRows,
                       boolean		   continuationFlag,
                       int             messageDataBytes,
                       byte            dataBufType)
  {
    super(_generatePtr(dataObj.getLowLevelHandler(),
                       totalDataBytes,
                       totalRows,
                       continuationFlag,
                       messageDataBytes,
                       dataBufType));
  }


  // Public methods

  public static final int getMaxDataBufSize(ShmData dataObj)
  {
    // Static, and reads from the ShmData handler rather than from a message, so it can run before
    // any UDSMsgDataMsg exists.
    return _getMyMaxDataBufSize(dataObj.getLowLevelHandler());
  }

  public final int getTotalDataBytes()
  {
    // Passes true, which selects the bytes total; getTotalRows passes false for the rows total.
    return _getTotal(_nativePtr, true);
  }

  public final int getTotalRows()
  {
    return _getTotal(_nativePtr, false);
  }

  public final void setTotalDataBytes(int totalDataBytes)
  {
    // Writes into the native message. The value is an int, so totals above Integer.MAX_VALUE
    // cannot be stored through this class.
    _setTotal(_nativePtr, true, totalDataBytes);
  }

  public final void setTotalRows(int totalRows)
  {
    _setTotal(_nativePtr, false, totalRows);
  }


  //
  // JNI
  //

  // Constructor for high-level type discovery

  private static final native long _generatePtr( long lowLevelHandler );

  // Constructor for UDSMsgDataMsg

  private static final native long _generatePtr( long    lowLevelHandler,
                                                 int            totalDataBytes,
                                                 int            totalRows,
                                                 boolean		continuationFlag,
                                                 int            messageDataBytes,
                                                 byte           dataBufType );

  // Public methods

  private static final native int _getMyMaxDataBufSize( long lowLevelHandler );

  /**
   * bytes = true reads the data-byte total and false reads the row total; _setTotal uses the same
   * flag for writing.
   */
  private static final native int _getTotal( long    nativePtr,
                                             boolean bytes );

  private static final native void _setTotal( long    nativePtr,
                                              boolean bytes,
                                              int     total );
}
