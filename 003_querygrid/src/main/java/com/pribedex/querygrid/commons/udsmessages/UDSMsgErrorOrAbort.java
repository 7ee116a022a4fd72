/*
 * Shared base for error and abort messages: getCode and getMessage each pass the native handle,
 * received through the package-private constructor, to their own native reader.
 */
package com.pribedex.querygrid.commons.udsmessages;

public class UDSMsgErrorOrAbort extends UDSMsgInlineDataWUUID
{
	//---- public  methods ----
	public final int	getCode()				{	return _getCode(_nativePtr);		}
	public final String	getMessage()		{	return _getMessage(_nativePtr);		}

	//---- constructors ----
	UDSMsgErrorOrAbort(long nativePtr)
	{
		super(nativePtr);
	}


	//---------- JNI functions ----
	private static final native int		_getCode		(long nativePtr)	;
	private static final native String	_getMessage		(long nativePtr)	;


}
