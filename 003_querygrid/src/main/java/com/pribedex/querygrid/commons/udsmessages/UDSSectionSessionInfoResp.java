/*
 * Adds an immutable debug flag to the configuration string held by UDSConfigurationInfo; the
 * no-argument form leaves the flag null.
 */
package com.pribedex.querygrid.commons.udsmessages;

public class UDSSectionSessionInfoResp extends UDSConfigurationInfo {

	public UDSSectionSessionInfoResp()
	{
		debugFlag = null;
	}

	public UDSSectionSessionInfoResp(String _debugFlag, String configurationInfo)
	{
		super(configurationInfo);

		debugFlag = _debugFlag;
	}

	//mandatory
	public final String debugFlag;
}
