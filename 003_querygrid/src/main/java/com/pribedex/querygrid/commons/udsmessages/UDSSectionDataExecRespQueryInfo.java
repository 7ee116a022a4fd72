/*
 * Holds the remote query text of a data-execution response; the no-argument constructor leaves
 * remoteQuery null, and the other stores the given text unchanged.
 */
package com.pribedex.querygrid.commons.udsmessages;

public class UDSSectionDataExecRespQueryInfo
{
	//---- fields/properties ----
	public final String remoteQuery;

	//---- constructors ----
	public UDSSectionDataExecRespQueryInfo()
	{
		remoteQuery = null;
	}
	public UDSSectionDataExecRespQueryInfo(final String _remoteQuery)
	{
		remoteQuery = _remoteQuery;
	}
}
