/*
 * Target host message carrying a UUID: the constructors build a native handle from the ShmData
 * low-level handler and, optionally, a UUID string and a UDSSectionTargetHostInfo, and hand it to
 * UDSMsgInlineDataWUUID, which provides the UUID accessors. getTargetHost reads the host section
 * back directly through that handle.
 */
package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;

public class UDSMsgTargetHostInfo extends UDSMsgInlineDataWUUID
{
	public static final byte MY_MSG_ID	= UDSMsgList.QGC_TARGET_HOSTINFO_MSG;


	//---- constructors ----
	public UDSMsgTargetHostInfo(ShmData dataObj)
	{
		// initialize own data
		super(
			_generatePtr(
				dataObj.getLowLevelHandler())
		);
	}
	public UDSMsgTargetHostInfo(ShmData dataObj,
									final String uuid,
									UDSSectionTargetHostInfo targetHost)
	{
		// initialize own data
		super(
			_generatePtr(
				dataObj.getLowLevelHandler(),
				uuid,
				targetHost )
		);
	}

	//---- public  methods ----
	public final UDSSectionTargetHostInfo	getTargetHost()	{	return _getTargetHost( _nativePtr );	}


	//-------- JNI Native functions/methods ----
	private static final native long _generatePtr		(
		long shmDataPtr)	;
	private static final native long _generatePtr		(
		long shmDataPtr, final String uuid, UDSSectionTargetHostInfo targetHostInfo)	;

	private static final native UDSSectionTargetHostInfo _getTargetHost	(long nativePtr);
}
