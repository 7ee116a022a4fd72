/*
 * Wraps an error message whose data lives behind a native handle: each constructor asks a native
 * _generatePtr overload for a handle built from the ShmData low-level handler and passes it up to
 * UDSMsgErrorOrAbort, which supplies code, message and UUID getters. The stack trace is read
 * through the inner MonitorSection, which uses the enclosing message's handle.
 * getMonitoringSection does not consult haveMonitoringSection before returning a section.
 */
package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;

public class UDSMsgError extends UDSMsgErrorOrAbort
{
	/**
	 * Fixed ID from UDSMsgList, 110, identifying this message type.
	 */
	public static final byte MY_MSG_ID	= UDSMsgList.QGC_ERROR_MSG;


	/**
	 * Non-static inner class, so each instance reads through the _nativePtr of the message that
	 * created it and holds no state of its own.
	 */
	class MonitorSection {
		//---- constructors ----
		public MonitorSection() {
		}
		//---- public  methods ----
		public final String getErrorStackTrace() {
			return _getErrorStackTrace( _nativePtr );
		}
	};

	//---- constructors ----
	public UDSMsgError(ShmData dataObj) {
		// initialize own data
		super(
			_generatePtr(
				dataObj.getLowLevelHandler())
		);

	}
	/**
	 * Builds a message without a stack trace: null is passed for it to the same native overload
	 * that the five-argument constructor uses.
	 */
	public UDSMsgError(ShmData dataObj,
						final String		uuid,
						final int			code,
						final String		message	)
	{
		// initialize own data
		super(
			_generatePtr(
				dataObj.getLowLevelHandler(),
				uuid,
				code,
				message,
				null		)
		);
;
	}
	public UDSMsgError(ShmData dataObj,
					final String uuid,
				    final int code,
				    final String message,
				    final String errorStackTrace )
	{
		// initialize own data
		super(
			_generatePtr(
				dataObj.getLowLevelHandler(),
				uuid,
				code,
				message,
				errorStackTrace )
		);

	}

	//---- public  methods ----
	public final boolean haveMonitoringSection()	{	return _haveMonitoringSection( _nativePtr );	}
	public final MonitorSection getMonitoringSection() {
	return new MonitorSection();
	}

	//-------- JNI Native functions/methods ----
	private static final native long _generatePtr	(long dataObjPtr)					;
	private static final native long _generatePtr	(
		long dataObjPtr,
		final String uuid,
		final int code,
		final String message,
		final String errorStackTrace  );

	private static final native boolean _haveMonitoringSection( long nativePtr )	;

	private static final native String _getErrorStackTrace		(long nativePtr);
}
