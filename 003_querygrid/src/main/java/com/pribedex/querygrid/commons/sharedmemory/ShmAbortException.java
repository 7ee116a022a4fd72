/*
 * Runtime exception that always passes the code 92, with a description and a message, to the
 * ShmRuntimeException constructor.
 */
package com.pribedex.querygrid.commons.sharedmemory;

public class ShmAbortException extends ShmRuntimeException
{
	public static final long serialVersionUID = 92L;

	public ShmAbortException(String exceptionDescription, String message)
	{
		super(92, exceptionDescription, message);
	}
}
