/*
 * Base for messages that carry a UUID string alongside their data: getUUID and setUUID read and
 * write it through the native handle given to the package-private constructor.
 */
package com.pribedex.querygrid.commons.udsmessages;

public class UDSMsgInlineDataWUUID extends UDSMsgData
{
	//---- fields/properties ----
	static  public final int UUID_STRING_SIZE = 36;
	/**
	 * A textual UUID, 32 hex digits plus 4 hyphens, is 36 characters long, which matches
	 * UUID_STRING_SIZE above.
	 */
	static  public final int UUID_RESERVED_CONTROL_BUF_RAW_SIZE = 16;

	//---- public  methods ----
	public final String	getUUID()						{	return _getUUID( _nativePtr );		}
	public final void	setUUID(final String uuidVal)	{	   _setUUID( _nativePtr, uuidVal );	}

	//---- constructors ----
	UDSMsgInlineDataWUUID (long nativePtr)
	{
		super (nativePtr);
	}


	//-------------------- JNI functions ----------------
	private static final native String	_getUUID			(long nativePtr)						;
	private static final native void	_setUUID			(long nativePtr, final String uuidVal)	;
}
