/*
 * Common base for import and export requests. Subclasses pass their own message ID, and the
 * constructors build a native handle from that ID, the ShmData low-level handler and, optionally,
 * mapper info. The mapper info is read back through an inner MonitorSection that uses the
 * enclosing message's handle.
 */
package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;

public class UDSMsgImpExpMsg extends UDSMsgData
{
	/**
	 * getMonitoringSection returns a new instance on each call, and every getMapperInfo call goes
	 * to native code.
	 */
	class MonitorSection {
		//---- constructors ----
		public MonitorSection() {
		}
		//---- public  methods ----
		public final UDSSectionImpExpMapperInfo	getMapperInfo()			{	return _getMapperInfo( _nativePtr );	}
	};

	//---- constructors ----
	protected UDSMsgImpExpMsg (final byte msgID, ShmData dataObj)
	{
		// initialize own data
		super(
			_generatePtr(
				msgID,
				dataObj.getLowLevelHandler())
		);
	}
	protected UDSMsgImpExpMsg (final byte msgID, ShmData dataObj, UDSSectionImpExpMapperInfo mapperInfo)
	{
		// initialize own data
		super(
			_generatePtr(
				msgID,
				dataObj.getLowLevelHandler(),
				mapperInfo )
		);
	}

	//---- public  methods ----
	public final MonitorSection	getMonitoringSection()
	{
		return new MonitorSection();
	}


	//-------- JNI Native functions/methods ----
	private static final native long _generatePtr	(byte msgID, long dataObjPtr)						;
	private static final native long _generatePtr	(byte msgID, long dataObjPtr, UDSSectionImpExpMapperInfo mapperInfo);

	private static final native UDSSectionImpExpMapperInfo	_getMapperInfo		(long nativePtr);
}
