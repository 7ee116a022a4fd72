/*
 * Immutable record that pairs a node identifier and a mapper identifier with five optional session
 * identifiers: query, host, session, request and transaction id. Each field is public final and
 * set once by one of three constructors. Each field can be read directly or through its getter,
 * which returns the same value.
 */
package com.pribedex.querygrid.commons.udsmessages;

public class UDSSectionImpExpMapperInfo{

	// constructors
	public UDSSectionImpExpMapperInfo()
	{
		nodeID = null;
		mapperID = null;
		queryId = null;
		hostId = null;
		sessionId = null;
		requestId = null;
		transactionId = null;
	}
	/**
	 * Only the first two fields are filled, the first argument being stored as nodeID; the five
	 * session fields stay null.
	 */
	public UDSSectionImpExpMapperInfo(String _remoteQuery, String _mapperID)
	{
		nodeID = _remoteQuery;
		mapperID = _mapperID;
		queryId = null;
		hostId = null;
		sessionId = null;
		requestId = null;
		transactionId = null;
	}

	/**
	 * Arguments fill every field in declaration order: nodeID, mapperID, then queryId, hostId,
	 * sessionId, requestId, transactionId.
	 */
	public UDSSectionImpExpMapperInfo(String _remoteQuery, String _mapperID,
			String _queryId, String _hostId, String _sessionId, String _requestId,
			String _transactionId)
	{
		nodeID = _remoteQuery;
		mapperID = _mapperID;
		queryId = _queryId;
		hostId = _hostId;
		sessionId = _sessionId;
		requestId = _requestId;
		transactionId = _transactionId;
	}
	
	//getters
	public final String getNodeID() {
		return nodeID;
	}
	public final String getMapperID() {
		return mapperID;
	}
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
	public final String nodeID;
	/**
	 * Both this and nodeID are null after the no-argument constructor, even though they are marked
	 * mandatory.
	 */
	public final String mapperID;

	// optional
	public final String queryId;
	public final String hostId;
	public final String sessionId;
	public final String requestId;
	public final String transactionId;
}
