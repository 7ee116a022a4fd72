/*
 * Immutable holder of one remote query string; the no-argument constructor leaves it null.
 */
package com.pribedex.querygrid.commons.udsmessages;

public class UDSSectionMetadataRespQueryInfo {

	public UDSSectionMetadataRespQueryInfo() {
		this.remoteQuery = null;
	}
	
	public UDSSectionMetadataRespQueryInfo(String _remoteQuery) {
		this.remoteQuery = _remoteQuery;
	}
	
	//mandatory
	public final String remoteQuery;
}
