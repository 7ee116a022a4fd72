/*
 * Pairs a remote query string with its statistics map; both references are stored as passed and
 * never reassigned.
 */
package com.pribedex.querygrid.commons.udsmessages;

public class UDSSectionQueryStatsOne
{
	public UDSSectionQueryStatsOne(String _remoteQuery, UDSSectionQueryStats _remoteQueryStats)
	{
		remoteQuery = _remoteQuery;
		remoteQueryStats = _remoteQueryStats;
	}

	//mandatory
	public final String remoteQuery;
	public final UDSSectionQueryStats remoteQueryStats;

}
