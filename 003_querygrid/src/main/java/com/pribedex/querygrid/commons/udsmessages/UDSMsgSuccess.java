/*
 * Success message carrying an integer code. One constructor passes the code with the ShmData
 * low-level handler to native code to build the handle; the other passes only the handler. getCode
 * reads the code back through that handle.
 */
package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;

public class UDSMsgSuccess extends UDSMsgData
{
	public static final byte MY_MSG_ID	= UDSMsgList.QGC_SUCCESS_MSG;


	//---- constructors ----
	public UDSMsgSuccess(ShmData dataObj)
	{
		super(
			_generatePtr(
				dataObj.getLowLevelHandler())
		)
		;
	}
	public UDSMsgSuccess(ShmData dataObj, int code)
	{
		super(
			_generatePtr(
				dataObj.getLowLevelHandler(),
				code )
		)
		;
	}

	//---- public  methods ----

	public final int getCode()	{	return _getCode(_nativePtr);	}
	//-------- JNI Native functions/methods ----
	private static final native long _generatePtr	( long dataObjPtr)				;
	private static final native long _generatePtr	(long dataObjPtr, int code)		;
	private static final native int  _getCode		(long nativePtr)				;
}
