/*
 * Immutable request record with eight String fields: the five session identifiers (query, host,
 * session, request, transaction id) plus link name, version and user. Each field is public final
 * and also exposed through a getter returning the same value. The no-argument constructor leaves
 * all eight null.
 */
package com.pribedex.querygrid.commons.udsmessages;

public class UDSSectionSessionInfoReq {

	public UDSSectionSessionInfoReq()
	{
		queryId = null;
		hostId = null;
		sessionId = null;
		requestId = null;
		transactionId = null;
		linkName = null;
		version = null;
		user = null;
	}

	/**
	 * Arguments are stored in declaration order without validation, so a null argument simply
	 * leaves that field null.
	 */
	public UDSSectionSessionInfoReq(String _queryId, String _hostId, String _sessionId, String _requestId, String _transactionId, String _linkName, String _version, String _user)
	{
		queryId = _queryId;
		hostId = _hostId;
		sessionId = _sessionId;
		requestId = _requestId;
		transactionId = _transactionId;
		linkName = _linkName;
		version = _version;
		user = _user;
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

	public final String getLinkName() {
		return linkName;
	}

	public final String getVersion() {
		return version;
	}

	public final String getUser() {
		return user;
	}
	
	//mandatory
	public final String queryId;
	public final String hostId;
	public final String sessionId;
	public final String requestId;
	public final String transactionId;
	public final String linkName;
	public final String version;
	public final String user;
}
