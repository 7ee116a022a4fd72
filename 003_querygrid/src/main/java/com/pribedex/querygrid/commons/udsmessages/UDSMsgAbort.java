package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;

// UDSMsgAbort = UDSMsgData + Payload(UDSSectionWUUID|UDSSectionErrAbort)
public class UDSMsgAbort extends UDSMsgErrorOrAbort
{
  // Message Type ID

  public static final byte  MY_MSG_ID          = 120;


  // Constructor for high-level type discovery

  public UDSMsgAbort(ShmData dataObj)
  {
    // Wraps an existing message found in shared memory rather than building a new one.
    super(_generatePtr(dataObj.getLowLevelHandler()));
  }


  // Constructor for UDSMsgAbort 

  public UDSMsgAbort(ShmData dataObj, String uuid,
                     int abortCode, String abortMessage)
  {
    // Builds a new abort message in the shared-memory region owned by dataObj.
    super(_generatePtr(dataObj.getLowLevelHandler(),
                       uuid, abortCode, abortMessage));
  }


  //
  // JNI
  //

  // Constructor for high-level type discovery

  private static final native long _generatePtr( long lowLevelHandler );

  // Constructor for UDSMsgAbort

  private static final native long _generatePtr( long lowLevelHandler,
                                                 String uuid,
                                                 int abortCode,
                                                 String abortMessage );
}
