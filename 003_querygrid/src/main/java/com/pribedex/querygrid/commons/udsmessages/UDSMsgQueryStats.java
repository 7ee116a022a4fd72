/*
 * Query statistics message holding an array of per-query entries. One constructor hands the array,
 * together with the ShmData low-level handler, to native code to obtain a handle; the other passes
 * only the handler. getQueryStatsArr reads the array back through that handle.
 */
package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;

public class UDSMsgQueryStats extends UDSMsgData
{
	public static final byte MY_MSG_ID	= UDSMsgList.QGC_QUERYSTATS;


	//---- constructors ----
	public UDSMsgQueryStats(ShmData dataObj)
	{
		// initialize own data
		super(
			_generatePtr(
				dataObj.getLowLevelHandler())
		);
	}
	public UDSMsgQueryStats(ShmData dataObj, UDSSectionQueryStatsOne[] querysArr)
	{
		// initialize own data
		super(
			_generatePtr(
				dataObj.getLowLevelHandler(),
				querysArr)
		);
	}

	/**
	 * Package-private, so only code in this package can read the entries.
	 */
	UDSSectionQueryStatsOne[]	getQueryStatsArr()	{	return _getQueryStatsArr( _nativePtr );	}

	//-------- JNI Native functions/methods ----
	private static final native long _generatePtr(long shmDataPtr)	;
	private static final native long _generatePtr(long shmDataPtr,  UDSSectionQueryStatsOne[] querysArr)	;

	private static final native UDSSectionQueryStatsOne[]	_getQueryStatsArr	(long nativePtr);
}
