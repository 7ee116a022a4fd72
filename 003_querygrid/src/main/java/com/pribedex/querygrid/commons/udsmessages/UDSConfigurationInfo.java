/*
 * Parses a configuration string into read-only link, policy, connection, network and fabric ids,
 * plus an optional array of bridge hops. The string is cut on the letter 'x': the first segment
 * must hold exactly eight ';'-separated fields, and each later segment becomes one BridgeHops. The
 * no-argument constructor leaves every field null.
 */
package com.pribedex.querygrid.commons.udsmessages;

public class UDSConfigurationInfo 
{
	public static class BridgeHops {
		public final String bridgeVerId;
		public final String initNetworkVerId;
		public final String targetNetworkVerId;
		public final String commPolicyVerId;

		BridgeHops(String _bridgeVerId, String _initNetworkVerId, String _targetNetworkVerId, String _commPolicyVerId){
			bridgeVerId = _bridgeVerId;
			initNetworkVerId = _initNetworkVerId;
			targetNetworkVerId = _targetNetworkVerId;
			commPolicyVerId = _commPolicyVerId;
		}
	}
	/**
	 * Null when nothing follows the first 'x' segment; otherwise there is one entry per extra
	 * segment.
	 */
	public final BridgeHops[] hops;
	public final String configStr;

	public final String linkId;
	public final String linkVerId;
	public final String commPolicyVerId;
	public final String initConnVerId;
	public final String targetConnVerId;
	public final String initNetworkVerId;
	public final String targetNetworkVerId;
	public final String fabricVerId;
	
	public UDSConfigurationInfo(){
		configStr = null;
		fabricVerId = null;
		targetNetworkVerId = null;
		initNetworkVerId = null;
		targetConnVerId = null;
		initConnVerId = null;
		commPolicyVerId = null;
		linkVerId = null;
		linkId = null;
		hops = null;
	}

	public UDSConfigurationInfo(String configurationInfo)
		throws IllegalArgumentException
	{
		this.configStr = configurationInfo;
		// Example: "a;b;c;d;e;f;g;hxB;N1;N2;P" yields the main fields a..h and one hop (B, N1, N2,
		// P).
		String[] hopsInfo = configurationInfo.split("x");
		
		if(hopsInfo.length > 1) {
			this.hops = new BridgeHops[hopsInfo.length - 1];
			for(int i = 1; i < hopsInfo.length; i ++){
				String hopsI[] = hopsInfo[i].split(";");
				// A hop segment with fewer than four fields throws ArrayIndexOutOfBoundsException;
				// fields past the fourth are ignored.
				this.hops[i-1] = new BridgeHops(hopsI[0], hopsI[1], hopsI[2], hopsI[3]);
			}				
		} else {
			this.hops = null;
		}
		String[] configurationInfoStrs = hopsInfo[0].split(";");
		// String.split drops trailing empty strings, so an empty eighth field leaves seven entries
		// and fails here.
		if (configurationInfoStrs.length != 8) {
			throw new IllegalArgumentException("configurationInfo does not contain exactly 8 strings delimted by ';'.");
		}
		this.linkId = configurationInfoStrs[0];
		this.linkVerId = configurationInfoStrs[1];
		this.commPolicyVerId = configurationInfoStrs[2];
		this.initConnVerId = configurationInfoStrs[3];
		this.targetConnVerId = configurationInfoStrs[4];
		this.initNetworkVerId = configurationInfoStrs[5];
		this.targetNetworkVerId = configurationInfoStrs[6];
		this.fabricVerId = configurationInfoStrs[7];
	}
	
	public String getConfigurationStr() { return configStr; }
	
}
