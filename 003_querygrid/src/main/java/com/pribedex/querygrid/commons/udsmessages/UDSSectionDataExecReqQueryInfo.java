/*
 * Holds the query text of a data-execution request; the no-argument constructor leaves remoteQuery
 * null, and the other stores the text as given.
 */
package com.pribedex.querygrid.commons.udsmessages;

public class UDSSectionDataExecReqQueryInfo
{
	//---- fields/properties ----
	public final String remoteQuery;

	//---- constructors ----
	public UDSSectionDataExecReqQueryInfo()
	{
		remoteQuery = null;
	}
	public UDSSectionDataExecReqQueryInfo(final String _queryText)
	{
		remoteQuery = _queryText;
	}

}
