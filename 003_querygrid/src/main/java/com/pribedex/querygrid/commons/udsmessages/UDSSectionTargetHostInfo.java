/*
 * Adds a config id, a debug level and an optional SHMBufferSz to the configuration string held by
 * UDSConfigurationInfo. All three are immutable Strings. The no-argument constructor leaves all
 * three null.
 */
package com.pribedex.querygrid.commons.udsmessages;

public class UDSSectionTargetHostInfo extends UDSConfigurationInfo {

	public UDSSectionTargetHostInfo()
	{
		configId = null;
		debugLevel = null;
		SHMBufferSz = null;
	}
		
	/**
	 * This three-argument form always leaves SHMBufferSz null, so getSHMBufferSz returns null
	 * unless the four-argument constructor is used.
	 */
	public UDSSectionTargetHostInfo(String configurationInfo, String _configId, String _debugLevel)
	{
		super(configurationInfo);

		configId = _configId;
		debugLevel = _debugLevel;
		SHMBufferSz = null;
	}
		
	public UDSSectionTargetHostInfo(String configurationInfo, String _configId, String _debugLevel, String _shmBufferSz)
	{
		super(configurationInfo);

		configId = _configId;
		debugLevel = _debugLevel;
		SHMBufferSz = _shmBufferSz;
	}
	
	// getters
	public final String getConfigId() {
		return configId;
	}

	public final String getDebugLevel() {
		return debugLevel;
	}
	
	public final String getSHMBufferSz() {
		return SHMBufferSz;
	}

	//mandatory
	public final String configId;
	public final String debugLevel;
	//optional
	public final String SHMBufferSz;
}
