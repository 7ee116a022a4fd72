/*
 * Wraps a native execution-response message (type id 21) made of data buffers and a monitoring
 * section with session info, query info and query stats. One constructor attaches to an existing
 * shared-memory message for type discovery; the other builds a new one from a buffer size and the
 * three section objects. Reads go through the MonitorSection view, which uses the outer object's
 * native pointer.
 */
package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;

// UDSMsgDataExecResp = UDSMsgData + Payload([0..*] DataBuf) + Monitoring Section({UDSSectionSessionInfo:UDSSectionCredentials:UDSSectionDataExecRespQueryInfo:UDSSectionQueryStats})
public class UDSMsgDataExecResp extends UDSMsgData
{
  // Message Type ID

  public static final byte  MY_MSG_ID = (byte) 21;


  // Constructor for high-level type discovery

  public UDSMsgDataExecResp(ShmData dataObj)
  {
    super(_generatePtr(dataObj.getLowLevelHandler()));
  }


  // Constructor for UDSMsgDataExecResp

  public UDSMsgDataExecResp(ShmData dataObj,
                            int             dataBufSize,
                            UDSSectionSessionInfo         remoteSessionInfo,
                            UDSSectionDataExecRespQueryInfo queryInfo,
                            UDSSectionQueryStats          queryStats)
  {
    // The three section objects go to native code as given; Java does no null check or copy.
    super(_generatePtr(dataObj.getLowLevelHandler(),
                       dataBufSize,
                       remoteSessionInfo,
                       queryInfo,
                       queryStats));
  }


  // Monitoring Section

  class MonitorSection
  {
    /**
     * A non-static inner class, so every getter uses the enclosing message's _nativePtr and
     * fetches a new result on each call.
     */
    public final UDSSectionSessionInfo getRemoteSessionInfo()
    {
      return _getRemoteSessionInfo(_nativePtr);
    }

    public final UDSSectionDataExecRespQueryInfo getQueryInfo()
    {
      return _getQueryInfo(_nativePtr);
    }

    public final UDSSectionQueryStats getQueryStats()
    {
      return _getQueryStats(_nativePtr);
    }
  }

  /**
   * Returns a new view on each call; views hold no state of their own.
   */
  public final MonitorSection getMonitoringSection()
  {
    return new MonitorSection();
  }


  //
  // JNI
  //

  // Constructor for high-level type discovery

  private static final native long _generatePtr( long lowLevelHandler );

  // Constructor for UDSMsgDataExecResp

  private static final native long _generatePtr( long   lowLevelHandler,
                                                 int           dataBufSize,
                                                 UDSSectionSessionInfo         remoteSessionInfo,
                                                 UDSSectionDataExecRespQueryInfo queryInfo,
                                                 UDSSectionQueryStats          queryStats );

  // Monitoring Section

  private static final native UDSSectionSessionInfo _getRemoteSessionInfo( long nativePtr );

  private static final native UDSSectionDataExecRespQueryInfo _getQueryInfo( long nativePtr );

  private static final native UDSSectionQueryStats _getQueryStats( long nativePtr );
}
