/*
 * Export request: both constructors forward the fixed QGC_EXPORT_REQ ID, 41, to UDSMsgImpExpMsg,
 * which builds the native handle with or without mapper info.
 */
package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;

public class UDSMsgExportReq extends UDSMsgImpExpMsg
{
	public static final byte MY_MSG_ID	= UDSMsgList.QGC_EXPORT_REQ;


	//---- constructors ----
	public UDSMsgExportReq(ShmData dataObj)
	{
		super(MY_MSG_ID, dataObj);
	}
	public UDSMsgExportReq(ShmData dataObj, UDSSectionImpExpMapperInfo mapperInfo)
	{
		super(MY_MSG_ID, dataObj, mapperInfo);
	}

}
