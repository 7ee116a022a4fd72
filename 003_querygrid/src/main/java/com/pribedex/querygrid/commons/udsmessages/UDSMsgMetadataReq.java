/*
 * Metadata request message. The constructors obtain a native handle from the ShmData low-level
 * handler together with a diagnostic flag, credentials, a data buffer size and query info; the
 * one-argument form passes only the handler. The full constructor chooses a native overload by the
 * kind of credentials buffer, and a heap buffer's backing array and offset are passed explicitly.
 * getCredentials sets native byte order on any BLOB it receives and returns a copy whose BLOB is a
 * read-only view. Query info is read through the inner MonitorSection.
 */
package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;

import java.nio.ByteOrder;

public class UDSMsgMetadataReq extends UDSMsgData
{
	public static final byte MY_MSG_ID	= UDSMsgList.QGC_META_REQ;

	/**
	 * Diagnostic flag values; the three-argument constructor always sends DIAGNOSTIC_MESSAGE_NOT.
	 */
	public static final byte    DIAGNOSTIC_MESSAGE_NOT =  0	;
	public static final byte    DIAGNOSTIC_MESSAGE_DEFAULT = 1	;
	public static final byte    DIAGNOSTIC_MESSAGE_INSTALL = 2	;


	class MonitorSection {
		//---- constructors ----
		public MonitorSection() {
		}
		//---- public  methods ----
		public final UDSSectionMetadataReqQueryInfo getQueryInfo()	{	return _getQueryInfo( _nativePtr );		}
	};

	//---- constructors ----
	public UDSMsgMetadataReq(ShmData dataObj)
	{
		// initialize own data
		super(
			_generatePtr(
				dataObj.getLowLevelHandler())
		);
	}

	/**
	 * Sends DIAGNOSTIC_MESSAGE_NOT and a new no-argument UDSSectionCredentials whose BLOB is null,
	 * and calls the plain five-argument native overload directly.
	 */
	public UDSMsgMetadataReq(ShmData dataObj, int dataBufSize, UDSSectionMetadataReqQueryInfo queryInfo)
	{
		// initialize own data
		super(
			_generatePtr(
				dataObj.getLowLevelHandler(),
				DIAGNOSTIC_MESSAGE_NOT, new UDSSectionCredentials(),
				dataBufSize,
				queryInfo)
		);
	}

	/**
	 * The overload depends on the BLOB. If it is null or direct, the plain overload is used.
	 * Otherwise the heap array() and arrayOffset() are passed as well, and array() throws
	 * ReadOnlyBufferException for a read-only heap buffer or UnsupportedOperationException if
	 * there is no accessible array. A null credentialsObj fails with NullPointerException before
	 * any native call.
	 */
	public UDSMsgMetadataReq(ShmData dataObj,
                             byte diagnosticFlag,
                             UDSSectionCredentials credentialsObj,
		                     int dataBufSize, UDSSectionMetadataReqQueryInfo queryInfo)
	{
		// initialize own data; a heap credentials buffer is passed to native code as its backing array
		super(
                credentialsObj.credentialsBLOB == null ?  _generatePtr(dataObj.getLowLevelHandler(),
                diagnosticFlag, credentialsObj,
                dataBufSize ,queryInfo) :
                credentialsObj.credentialsBLOB.isDirect() ? _generatePtr(dataObj.getLowLevelHandler(),
                    diagnosticFlag, credentialsObj,
                    dataBufSize, queryInfo) :
                    _generatePtr(dataObj.getLowLevelHandler(),
                    diagnosticFlag, credentialsObj,
                    credentialsObj.credentialsBLOB.array(),credentialsObj.credentialsBLOB.arrayOffset(),
                    dataBufSize ,queryInfo) )
		;
	}

	//---- public  methods ----
	public final byte getDiagnosticFlag()	{
        return  _getDiagnosticFlag( _nativePtr );
    }
	public final UDSSectionCredentials getCredentials()	{
        // ByteBuffer.order changes the buffer returned by the native getter, and that buffer is
        // then wrapped by the copy constructor, which stores a read-only view of it. Callers
        // therefore cannot write into the credentials buffer through the returned object.
        UDSSectionCredentials outObj = _getCredentials( _nativePtr );
        if (outObj.credentialsBLOB != null ) {
            outObj.credentialsBLOB.order(ByteOrder.nativeOrder());
            return  new UDSSectionCredentials(outObj);
        } else
		    return  outObj;
    }



	/**
	 * Returns a new MonitorSection on each call; its getQueryInfo reads the enclosing message's
	 * handle.
	 */
	public final MonitorSection getMonitoringSection() {
	return new MonitorSection();
	}

	//-------- JNI Native functions/methods ----
	private static final native long _generatePtr	( long dataObjPtr)	;
	private static final native long _generatePtr	( long dataObjPtr,
                                                    byte diagnosticFlag,
                                                    UDSSectionCredentials credentialsObj,
                                                    int dataBufSize,
                                                    UDSSectionMetadataReqQueryInfo queryInfo);
    /**
     * Overload used only for non-direct BLOBs; it receives the heap array and its offset alongside
     * the credentials object.
     */
    private static final native long _generatePtr	( long dataObjPtr,
                                                      byte diagnosticFlag,
                                                      UDSSectionCredentials credentialsObj,
                                                      byte[] credentialsBLOBArray, int credentialsBLOBOffset,
                                                    int dataBufSize,
                                                    UDSSectionMetadataReqQueryInfo queryInfo);

    private static final native byte _getDiagnosticFlag    (long nativePtr)	;
    private static final native UDSSectionCredentials _getCredentials    (long nativePtr)	;
	private static final native UDSSectionMetadataReqQueryInfo _getQueryInfo    (long nativePtr)	;
}
