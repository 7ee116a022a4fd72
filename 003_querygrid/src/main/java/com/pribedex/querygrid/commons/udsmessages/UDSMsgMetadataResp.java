/*
 * Metadata response message. The full constructor builds a native handle from the ShmData
 * low-level handler, a data buffer size, the remote session info, the query info and the query
 * stats; the one-argument constructor passes only the handler. The three sections are read back
 * through the inner MonitorSection, and each getter passes the enclosing message's handle to its
 * own native reader.
 */
package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;

public class UDSMsgMetadataResp extends UDSMsgData
{
	public static final byte MY_MSG_ID	= UDSMsgList.QGC_META_RESP;


	/**
	 * Inner rather than static, so a MonitorSection cannot exist without a message and always
	 * reads that message's _nativePtr. It caches nothing, so every getter call goes to native
	 * code.
	 */
	class MonitorSection {
		//---- constructors ----
		public MonitorSection() {
		}
		//---- public  methods ----
		public final UDSSectionSessionInfo getRemoteSessionInfo()	{	return _getRemoteSessionInfo( _nativePtr );	}
		public final UDSSectionMetadataRespQueryInfo getQueryInfo()	{	return _getQueryInfo( _nativePtr );			}
		public final UDSSectionQueryStats getQueryStats()			{	return _getQueryStats( _nativePtr );		}
	};

	//---- constructors ----
	public UDSMsgMetadataResp(ShmData dataObj)
	{
		// initialize own data
		super(
			_generatePtr(
				dataObj.getLowLevelHandler())
		);
	}
	public UDSMsgMetadataResp(ShmData dataObj,
		int dataBufSize,
		UDSSectionSessionInfo remoteSessionInfo,
		UDSSectionMetadataRespQueryInfo queryInfo,
		UDSSectionQueryStats queryStats)
	{
		// initialize own data
		super(
			_generatePtr(
				dataObj.getLowLevelHandler(),
				dataBufSize,
				remoteSessionInfo,
				queryInfo,
				queryStats)
		);
	}

	//---- public  methods ----
	public final MonitorSection getMonitoringSection() {
	return new MonitorSection();
	}

	//-------- JNI Native functions/methods ----
	private static final native long   _generatePtr			(
		long dataObjPtr)	;
	private static final native long   _generatePtr			(
		long dataObjPtr,
		int dataBufSize,
		UDSSectionSessionInfo remoteSessionInfo,
		UDSSectionMetadataRespQueryInfo queryInfo
		, UDSSectionQueryStats queryStats
		);

	private static final native UDSSectionSessionInfo             _getRemoteSessionInfo   (long nativePtr);
	private static final native UDSSectionMetadataRespQueryInfo   _getQueryInfo           (long nativePtr);
	private static final native UDSSectionQueryStats              _getQueryStats          (long nativePtr);
}
