package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;

// UDSMsgEofReq = UDSMsgData + UDSSectionEof
public class UDSMsgEofReq extends UDSMsgData
{
  // Message Type ID

  public static final byte  MY_MSG_ID = (byte) 91;


  // Constructor for high-level type discovery

  public UDSMsgEofReq(ShmData dataObj)
  {
    super(_generatePtr(dataObj.getLowLevelHandler()));
  }


  // Constructor for UDSMsgEofReq

  public UDSMsgEofReq(ShmData dataObj,
                      long            totalBytes,
                      long            totalRows)
  {
    // Totals are long here, unlike the int totals of UDSMsgDataMsg.
    super(_generatePtr(dataObj.getLowLevelHandler(),
                       totalBytes,
                       totalRows));
  }


  // Methods for the type-specific section

  public final long getTotalBytes()
  {
    // true selects bytes, false selects rows.
    return _getTotal(_nativePtr, true);
  }

  public final long getTotalRows()
  {
    return _getTotal(_nativePtr, false);
  }


  //
  // JNI
  //

  // Constructor for high-level type discovery

  private static final native long _generatePtr( long lowLevelHandler );

  // Constructor for UDSMsgEofReq

  private static final native long _generatePtr( long    lowLevelHandler,
                                                 long    totalBytes,
                                                 long    totalRows );

  // Methods for the type-specific section

  private static final native long _getTotal( long    nativePtr,
                                              boolean bytes );
}
