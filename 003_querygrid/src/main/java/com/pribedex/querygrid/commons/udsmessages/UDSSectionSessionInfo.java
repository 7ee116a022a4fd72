/*
 * Immutable set of five session identifiers: query, host, session, request and transaction id.
 * Each is a public final String, readable directly or through its getter. The no-argument
 * constructor leaves all five null; the other constructor takes them in that order without
 * checking for null.
 */
package com.pribedex.querygrid.commons.udsmessages;

public class UDSSectionSessionInfo {

	public UDSSectionSessionInfo()
	{
		queryId = null;
		hostId = null;
		sessionId = null;
		requestId = null;
		transactionId = null;
	}
	public UDSSectionSessionInfo(String _queryId, String _hostId, String _sessionId, String _requestId, String _transactionId)
	{
		queryId = _queryId;
		hostId = _hostId;
		sessionId = _sessionId;
		requestId = _requestId;
		transactionId = _transactionId;

	}

	// getters
	public final String getQueryId() {
		return queryId;
	}
	public final String getHostId() {
		return hostId;
	}

	public final String getSessionId() {
		return sessionId;
	}

	public final String getRequestId() {
		return requestId;
	}
	
	public final String getTransactionId() {
		return transactionId;
	}

	
	//mandatory
	public final String queryId;
	public final String hostId;
	public final String sessionId;
	public final String requestId;
	public final String transactionId;
}
