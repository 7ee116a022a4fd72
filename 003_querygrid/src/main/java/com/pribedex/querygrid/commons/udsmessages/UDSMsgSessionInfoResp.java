/*
 * Session response message carrying a UUID: the constructors build a native handle from the
 * ShmData low-level handler and, optionally, a UUID string and a UDSSectionSessionInfoResp, and
 * hand it to UDSMsgInlineDataWUUID, which provides getUUID and setUUID. getSessionInfoResp reads
 * the section directly through the handle, with no monitoring section involved.
 */
package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;

public class UDSMsgSessionInfoResp extends UDSMsgInlineDataWUUID
{
	public static final byte MY_MSG_ID	= UDSMsgList.QGC_SESSION_RESP;


	//---- constructors ----
	public UDSMsgSessionInfoResp(ShmData dataObj)
	{
		// initialize own data
		super(
			_generatePtr(
				dataObj.getLowLevelHandler())
		);
	}
	public UDSMsgSessionInfoResp(ShmData dataObj,
									final String uuid,
									UDSSectionSessionInfoResp sessionInfoResp)
	{
		// initialize own data
		super(
			_generatePtr(
				dataObj.getLowLevelHandler(),
				uuid,
				sessionInfoResp)
		);
	}

	//---- public  methods ----
	public final UDSSectionSessionInfoResp	getSessionInfoResp()	{	return _getSessionInfoResp( _nativePtr );	}


	//-------- JNI Native functions/methods ----
	private static final native long _generatePtr		(
		long shmDataPtr)	;
	private static final native long _generatePtr		(
		long shmDataPtr, final String uuid, UDSSectionSessionInfoResp sessionInfoResp)	;

	private static final native UDSSectionSessionInfoResp _getSessionInfoResp	(long nativePtr);
}
