/*
 * Import request: both constructors forward the fixed QGC_IMPORT_REQ ID, 31, to UDSMsgImpExpMsg,
 * which builds the native handle with or without mapper info.
 */
package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;

public class UDSMsgImportReq extends UDSMsgImpExpMsg
{
	public static final byte MY_MSG_ID	= UDSMsgList.QGC_IMPORT_REQ;


	//---- constructors ----
	public UDSMsgImportReq(ShmData dataObj)
	{
		super(MY_MSG_ID, dataObj);
	}
	public UDSMsgImportReq(ShmData dataObj, UDSSectionImpExpMapperInfo mapperInfo)
	{
		super(MY_MSG_ID, dataObj, mapperInfo);
	}

}
