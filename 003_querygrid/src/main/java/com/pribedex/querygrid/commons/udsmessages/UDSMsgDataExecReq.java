/*
 * Wraps a native execution-request message (type id 20) that holds an operation byte, a
 * credentials section, a data buffer and a monitoring section with query info. The is*Op methods
 * ask native code which operation the message holds. Credentials reach native code by one of two
 * routes, depending on whether the credentials blob is null, a direct buffer, or a heap buffer.
 * getCredentials reads them back and sets the platform byte order on any blob.
 */
package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;

import java.nio.ByteOrder;

// UDSMsgDataExecReq = UDSMsgData + Payload(UDSSectionDataExecReq) + Monitoring Section ({UDSSectionDataExecReqQueryInfo})
public class UDSMsgDataExecReq extends UDSMsgData
{
  // Message Type ID

  public static final byte  MY_MSG_ID          = (byte) 20;

  public static final byte QGC_MODE_IMPORT          = 0;
  public static final byte QGC_MODE_EXPORT          = 1;
  public static final byte QGC_MODE_HELP            = 2;
  public static final byte QGC_MODE_DYNASTATS        = 3;
  public static final byte QGC_MODE_FOREIGN_QUERY   = 4;
  public static final byte QGC_MODE_EXPLAIN         = 5;

  // Constructor for high-level type discovery

  public UDSMsgDataExecReq(ShmData dataObj)
  {
    super(_generatePtr(dataObj.getLowLevelHandler()));
  }


  // Constructor for UDSMsgDataExecReq created without  Credentials section

  public UDSMsgDataExecReq(ShmData dataObj,
                           byte            isExportOp,
                           int             dataBufSize,
                           UDSSectionDataExecReqQueryInfo queryInfo)
  {
    // Passes a freshly built default UDSSectionCredentials and always uses the five-argument
    // native overload, without inspecting a blob.
    super(_generatePtr(dataObj.getLowLevelHandler(),
                       isExportOp,
                       new UDSSectionCredentials(), 
                       dataBufSize,
                       queryInfo));
  }

  // Constructor for UDSMsgDataExecReq

  public UDSMsgDataExecReq(ShmData dataObj,
                           byte            isExportOp,
                           UDSSectionCredentials credentialsObj,
                           int             dataBufSize,
                           UDSSectionDataExecReqQueryInfo queryInfo)
  {
    // The overload is chosen inside super(...) with a nested conditional, because the superclass
    // constructor call has to come first. A null or direct blob goes through the five-argument
    // overload. A heap blob also passes its backing array and arrayOffset; for a slice taken at
    // position 8 of a heap buffer, arrayOffset is 8. array() throws on a read-only buffer, and a
    // null credentialsObj throws NullPointerException.
    super( (credentialsObj.credentialsBLOB == null) ?
            _generatePtr(dataObj.getLowLevelHandler(),
                         isExportOp,
                         credentialsObj,
                         dataBufSize,
                         queryInfo)
          : (credentialsObj.credentialsBLOB.isDirect()) ?
            _generatePtr(dataObj.getLowLevelHandler(),
                            isExportOp,
                            credentialsObj,
                            dataBufSize,
                            queryInfo)
          :
            _generatePtr(dataObj.getLowLevelHandler(),
                            isExportOp,
                            credentialsObj,
                            credentialsObj.credentialsBLOB.array(),
                            credentialsObj.credentialsBLOB.arrayOffset(),
                            dataBufSize,
                            queryInfo) );
  }


  // Methods for the payload section

  public final boolean isExportOp()
  {
    return _isExportOp(_nativePtr);
  }

  public final boolean isImportOp()
  {
    return _isImportOp(_nativePtr);
  }

  public final boolean isHelpOp()
  {
    return _isHelpOp(_nativePtr);
  }

  public final boolean isForeignQueryOp()
  {
    return _isForeignQueryOp(_nativePtr);
  }

  public final boolean isDynaStatsOp()
  {
    return _isDynaStatsOp(_nativePtr);
  }

  public final boolean isExplainOp()
  {
    return _isExplainOp(_nativePtr);
  }

  /**
   * A null result from native code would throw NullPointerException at the blob check. When a blob
   * is present, its byte order is set to the platform order before a new UDSSectionCredentials is
   * built from outObj and returned. Otherwise outObj itself is returned.
   */
  public final UDSSectionCredentials getCredentials()
  {
    UDSSectionCredentials outObj = _getCredentials(_nativePtr);

    if(outObj.credentialsBLOB != null) {
      outObj.credentialsBLOB.order(ByteOrder.nativeOrder());
      return new UDSSectionCredentials(outObj);
    }

    return outObj;

  }


  // Monitoring Section

  class MonitorSection
  {
    /**
     * Reads through the enclosing message's _nativePtr, so the result comes from the message that
     * created this view.
     */
    public final UDSSectionDataExecReqQueryInfo getQueryInfo()
    {
      return _getQueryInfo(_nativePtr);
    }
  }

  /**
   * Creates a new, stateless view on each call.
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

  // Constructor for UDSMsgDataExecReq with Credentials section

  private static final native long _generatePtr( long   lowLevelHandler,
                                                 byte          isExportOp,
                                                 UDSSectionCredentials credentialsObj,
                                                 int           dataBufSize,
                                                 UDSSectionDataExecReqQueryInfo queryInfo);

  /**
   * Used only for heap-backed blobs; native code receives their bytes as a byte[] starting at
   * credentialsArrayOffset.
   */
  private static final native long _generatePtr( long   lowLevelHandler,
                                                 byte          isExportOp,
                                                 UDSSectionCredentials credentialsObj,
                                                 byte[]        credentialsArray,
                                                 int           credentialsArrayOffset,
                                                 int           dataBufSize,
                                                 UDSSectionDataExecReqQueryInfo queryInfo);

  // Methods for the payload section

  private static final native boolean _isExportOp( long nativePtr );
  /**
   * Each check is answered separately by native code; nothing in this class decides which
   * operation a message holds.
   */
  private static final native boolean _isImportOp( long nativePtr );
  private static final native boolean _isHelpOp( long nativePtr );
  private static final native boolean _isForeignQueryOp( long nativePtr );
  private static final native boolean _isDynaStatsOp( long nativePtr );
  private static final native boolean _isExplainOp( long nativePtr );


  // JNI specific methods

  private static final native UDSSectionCredentials _getCredentials( long nativePtr );

  // Monitoring Section

  private static final native UDSSectionDataExecReqQueryInfo _getQueryInfo( long nativePtr );
}
