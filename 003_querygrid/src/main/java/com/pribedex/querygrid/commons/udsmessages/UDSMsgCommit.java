package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;

// UDSMsgCommit = UDSMsgData + Payload(UDSSectionWUUID)
public class UDSMsgCommit extends UDSMsgInlineDataWUUID
{
  // Message Type ID

  public static final byte  MY_MSG_ID = (byte) 28;


  // Constructor for high-level type discovery

  public UDSMsgCommit(ShmData dataObj)
  {
    // Wraps an existing commit message already in shared memory.
    super(_generatePtr(dataObj.getLowLevelHandler()));
  }


  // Constructor for UDSMsgCommit

  public UDSMsgCommit(ShmData dataObj, String uuidVal)
  {
    // Builds a new commit message carrying the given UUID.
    super(_generatePtr(dataObj.getLowLevelHandler(),
                       uuidVal));
  }


  //
  // JNI
  //

  // Constructor for high-level type discovery

  private static final native long _generatePtr( long lowLevelHandler );

  // Constructor for UDSMsgCommit

  private static final native long _generatePtr( long lowLevelHandler,
                                                 String uuidVal );
}
