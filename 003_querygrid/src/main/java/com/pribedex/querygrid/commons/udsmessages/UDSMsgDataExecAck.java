/*
 * Wraps a native acknowledgement message (type id 22) that holds a query status byte, data buffers
 * and a monitoring section of session info, query info and query stats. One constructor attaches
 * to an existing message in shared memory for type discovery; the other builds a new one from a
 * buffer size, a status and the three section objects. MonitorSection reads those sections back
 * through the outer object's native pointer.
 */
package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;

// UDSMsgDataExecAck = UDSMsgData + Payload([1..*] DataBuf) + Monitoring Section({UDSSectionSessionInfo:UDSSectionCredentials:UDSSectionDataExecAckQueryInfo:UDSSectionQueryStats})
public class UDSMsgDataExecAck extends UDSMsgData
{
  // Message Type ID

  public static final byte  MY_MSG_ID = (byte) 22;

  // Query status values

  public static final byte  QUERY_QUEUED    = 11;
  public static final byte  QUERY_SUBMITTED = 21;
  public static final byte  QUERY_RUNNING   = 31;
  public static final byte  QUERY_COMPLETED = 41;


  // Constructor for high-level type discovery

  public UDSMsgDataExecAck(ShmData dataObj)
  {
    super(_generatePtr(dataObj.getLowLevelHandler()));
  }


  // Constructor for UDSMsgDataExecAck

  public UDSMsgDataExecAck(ShmData dataObj,
                           int             dataBufSize,
                           byte            queryStatus,
                           UDSSectionSessionInfo        remoteSessionInfo,
                           UDSSectionDataExecAckQueryInfo queryInfo,
                           UDSSectionQueryStats         queryStats)
  {
    // The status byte and the three section objects are handed to native code as given, with no
    // check in Java.
    super(_generatePtr(dataObj.getLowLevelHandler(),
                       dataBufSize, queryStatus,
                       remoteSessionInfo, queryInfo,
                       queryStats));
  }


  // Constants

  public static enum QueryStatus {
		/**
		 * Each constant carries the byte of the same name, so QUERY_RUNNING.getValue() returns 31.
		 */
		QUERY_QUEUED(UDSMsgDataExecAck.QUERY_QUEUED), 
		QUERY_SUBMITTED(UDSMsgDataExecAck.QUERY_SUBMITTED), 
		QUERY_RUNNING(UDSMsgDataExecAck.QUERY_RUNNING), 
		QUERY_COMPLETED(UDSMsgDataExecAck.QUERY_COMPLETED);
		private byte value;
		
		/**
		 * Takes an int and narrows it to a byte; the four values 11, 21, 31 and 41 all fit, so
		 * none change.
		 */
		private QueryStatus(int value) {this.value = (byte) value;}
		public byte getValue() { return value; }
	};


  // Public methods

  public final byte getQueryStatus()
  {
    // Returns the raw byte rather than a QueryStatus; compare it against the byte constants or
    // against getValue().
    return _getQueryStatus(_nativePtr);
  }


  // Monitoring Section

  class MonitorSection
  {
    /**
     * As a non-static inner class, it reads the enclosing message's _nativePtr, and each call
     * fetches a new result from native code.
     */
    public final UDSSectionSessionInfo getRemoteSessionInfo()
    {
      return _getRemoteSessionInfo(_nativePtr);
    }

    public final UDSSectionDataExecAckQueryInfo getQueryInfo()
    {
      return _getQueryInfo(_nativePtr);
    }

    public final UDSSectionQueryStats getQueryStats()
    {
      return _getQueryStats(_nativePtr);
    }
  }

  /**
   * Returns a new view on each call; these views hold no state of their own, so all of them see
   * the same native message.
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

  // Constructor for UDSMsgDataExecAck

  private static final native long _generatePtr( long   lowLevelHandler,
                                                 int           dataBufSize,
                                                 byte          queryStatus,
                                                 UDSSectionSessionInfo      remoteSessionInfo,
                                                 UDSSectionDataExecAckQueryInfo queryInfo,
                                                 UDSSectionQueryStats       queryStats );

  // Public methods

  private static final native byte _getQueryStatus( long nativePtr );

  // Monitoring Section

  private static final native UDSSectionSessionInfo _getRemoteSessionInfo( long nativePtr );

  private static final native UDSSectionDataExecAckQueryInfo _getQueryInfo( long nativePtr );

  private static final native UDSSectionQueryStats _getQueryStats( long nativePtr );
}
