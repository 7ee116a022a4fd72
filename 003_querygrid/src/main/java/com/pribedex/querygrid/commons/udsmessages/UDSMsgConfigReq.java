package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;

// Message = UDSMsgData + Payload(UDSSectionConfigReq)
public class UDSMsgConfigReq extends UDSMsgData
{
  // Sizes

  public static final int UUID_STRING_SIZE = 72;
  /**
   * 72 - 40 = 32 bytes.
   */
  public static final int UUID_RESERVED_CONTROL_BUF_RAW_SIZE = UUID_STRING_SIZE - 40;

  // Message Type ID

  public static final byte  MY_MSG_ID = (byte) 50;


  // Constructor for high-level type discovery

  public UDSMsgConfigReq(ShmData dataObj)
  {
    // Wraps an existing config request found in shared memory.
    super(_generatePtr(dataObj.getLowLevelHandler()));
  }


  // Constructor for UDSMsgConfigReq

  public UDSMsgConfigReq(ShmData dataObj,
                           String   configID)
  {
    // Builds a new config request carrying configID.
    super(_generatePtr(dataObj.getLowLevelHandler(),
                       configID));
  }
  
  public final String getConfigID()
  {
    // Reads the ID from the native message on every call.
    return _getConfigID(_nativePtr);
  }
  
  //
  // JNI
  //

  // Constructor for high-level type discovery

  private static final native long _generatePtr( long lowLevelHandler );

  // Constructor for UDSMsgConfigReq

  private static final native long _generatePtr( long lowLevelHandler,
                                                 String configID );

  private static final native String _getConfigID( long nativePtr );

}
