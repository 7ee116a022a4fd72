package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;

// UDSMsgEofResp = UDSMsgData + UDSSectionEof
public class UDSMsgEofResp extends UDSMsgData
{
  // Message Type ID

  public static final byte  MY_MSG_ID = (byte) 92;


  // Constructor for high-level type discovery

  public UDSMsgEofResp(ShmData dataObj)
  {
    super(_generatePtr(dataObj.getLowLevelHandler()));
  }


  // Constructor for UDSMsgEofResp

  public UDSMsgEofResp(ShmData dataObj,
                       int             code)
  {
    // Builds a new EOF response carrying the given code.
    super(_generatePtr(dataObj.getLowLevelHandler(),
                       code));
  }


  // Methods for the common section

  public final int getCode()
  {
    return _getCode(_nativePtr);
  }


  //
  // JNI
  //

  // Constructor for high-level type discovery

  private static final native long _generatePtr( long lowLevelHandler );

  // Constructor for UDSMsgEofResp

  private static final native long _generatePtr( long    lowLevelHandler,
                                                 int     code );

  // Methods for the type-specific section

  private static final native int _getCode( long    nativePtr );
}
