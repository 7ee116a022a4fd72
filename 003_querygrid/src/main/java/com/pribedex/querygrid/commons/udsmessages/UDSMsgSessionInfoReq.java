/*
 * Session request message: the constructors build a native handle from the ShmData low-level
 * handler and, optionally, a UDSSectionSessionInfoReq, and pass it to UDSMsgData. The session info
 * has no direct getter; it is read through the MonitorSection returned by getMonitoringSection,
 * which uses the enclosing message's handle.
 */
package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;

public class UDSMsgSessionInfoReq extends UDSMsgData
{
	public static final byte MY_MSG_ID	= UDSMsgList.QGC_SESSION_REQ;


	class MonitorSection {
		//---- constructors ----
		public MonitorSection() {
		}
		//---- public  methods ----
		public final UDSSectionSessionInfoReq	getSessionInfo()			{	return _getSessionInfo( _nativePtr );	}
	};


	//---- constructors ----
	public UDSMsgSessionInfoReq(ShmData dataObj)
	{
		super(
			_generatePtr(
				dataObj.getLowLevelHandler())
		);
	}

	public UDSMsgSessionInfoReq(ShmData dataObj, UDSSectionSessionInfoReq sessionInfo)
	{
		super(
			_generatePtr(
				dataObj.getLowLevelHandler(),
				sessionInfo )
		)
		;
	}

	//---- public  methods ----
	public final MonitorSection	getMonitoringSection()
	{
        // A new instance is returned on each call; all instances read the same message handle and
        // hold no state.
        return new MonitorSection();
	}
	//-------- JNI Native functions/methods ----
	private static final native long _generatePtr	( long dataObjPtr)						;
	private static final native long _generatePtr	( long dataObjPtr, UDSSectionSessionInfoReq sessionInfo);

	private static final native UDSSectionSessionInfoReq	_getSessionInfo		(long nativePtr);
}
