/*
 * Holds the remote query text for a data-execution acknowledgement; the no-argument constructor
 * leaves it null.
 */
package com.pribedex.querygrid.commons.udsmessages;

public class UDSSectionDataExecAckQueryInfo
{
	//---- fields/properties ----
	public final String remoteQuery;

	public UDSSectionDataExecAckQueryInfo()
	{
		remoteQuery = null;
	}
	public UDSSectionDataExecAckQueryInfo (final String _remoteQuery)
	{
		remoteQuery	= _remoteQuery;
	}

}
