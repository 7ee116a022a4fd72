/*
 * Target nodes message carrying a UUID: the constructors build a native handle from the ShmData
 * low-level handler and, optionally, a UUID string and a UDSSectionTargetNodesInfo, and hand it to
 * UDSMsgInlineDataWUUID, which provides the UUID accessors. getTargetNodes reads the nodes section
 * back directly through that handle, with no monitoring section.
 */
package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;

public class UDSMsgTargetNodesInfo extends UDSMsgInlineDataWUUID
{
	//---- fields/properties ----
	public static final byte MY_MSG_ID	= UDSMsgList.QGC_TARGET_NODESINFO_MSG;

	//---- constructors ----
	public UDSMsgTargetNodesInfo(ShmData dataObj)
	{
		// initialize own data
		super(
			_generatePtr(
				dataObj.getLowLevelHandler())
		);
	}
	public UDSMsgTargetNodesInfo(ShmData dataObj,
									final String uuid,
									UDSSectionTargetNodesInfo targetNodes)
	{
		// initialize own data
		super(
			_generatePtr(
				dataObj.getLowLevelHandler(),
				uuid,
				targetNodes )
		);
	}

	//---- public  methods ----
	public final UDSSectionTargetNodesInfo	getTargetNodes()	{	return _getTargetNodes( _nativePtr );	}


	//-------- JNI Native functions/methods ----
	private static final native long _generatePtr		(
		long shmDataPtr)	;
	private static final native long _generatePtr		(
		long shmDataPtr, final String uuid, UDSSectionTargetNodesInfo targetNodesInfo)	;
    private static final native UDSSectionTargetNodesInfo _getTargetNodes	(long nativePtr);
}
