/*
 * Immutable pair of query strings, a user query and its rewritten form; the no-argument
 * constructor leaves both null.
 */
package com.pribedex.querygrid.commons.udsmessages;

public class UDSSectionMetadataReqQueryInfo {

	public UDSSectionMetadataReqQueryInfo() {
		this.userQuery = null;
		this.rewrittenQuery = null;
	}
	public UDSSectionMetadataReqQueryInfo(String _userQuery, String _rewrittenQuery) {
		this.userQuery = _userQuery;
		this.rewrittenQuery = _rewrittenQuery;
	}
	
	//mandatory
	public final String userQuery;
	public final String rewrittenQuery;
}
