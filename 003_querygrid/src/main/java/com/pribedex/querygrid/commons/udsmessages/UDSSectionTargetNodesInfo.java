/*
 * Adds a target node list, a debug level and a convertFlag to the configuration string held by
 * UDSConfigurationInfo. convertFlag shows how the list arrived: it is passed in explicitly, set to
 * "0" when a ready-made string is given, or set to "1" when an array is joined.
 */
package com.pribedex.querygrid.commons.udsmessages;

public class UDSSectionTargetNodesInfo extends UDSConfigurationInfo {

	public UDSSectionTargetNodesInfo()
	{
		convertFlag = null;
		targetNodes = null;
		debugLevel = null;
	}
	public UDSSectionTargetNodesInfo(String configurationInfo, String _convertFlag, String _targetNodes, String _debugLevel)
	{
		super(configurationInfo);

		convertFlag = _convertFlag;
		targetNodes = _targetNodes;
		debugLevel = _debugLevel;
	}
	
	public UDSSectionTargetNodesInfo(String configurationInfo, String _targetNodes, String _debugLevel)
	{
		super(configurationInfo);

		convertFlag = "0";	
		targetNodes = _targetNodes;
		debugLevel = _debugLevel;
	}
		
	// joins the node list into one comma-separated string
	public UDSSectionTargetNodesInfo(String configurationInfo, String[] _targetNodes, String _debugLevel)
	{
		super(configurationInfo);

		// A null or empty array is rejected with IllegalArgumentException before any field is set.
		// For example, {"a","b","c"} yields targetNodes "a,b,c" and convertFlag "1". String
		// concatenation turns a null element into the text "null".
		if (_targetNodes != null && _targetNodes.length > 0) {
			convertFlag = "1";	
			String targetNodesStr = "";
			for (int i = 0; i < _targetNodes.length; i++) {
				if (i != 0) {
					targetNodesStr += ",";
				}
				targetNodesStr += _targetNodes[i];
			}
			targetNodes = targetNodesStr;	
			debugLevel = _debugLevel;
		} else {
			throw new IllegalArgumentException("_targetNodes doesn't contain any nodes (length is 0 or it's null).");
		}
	}
	//getters
	public final String getConvertFlag() {
		return convertFlag;
	}
	public final String getTargetNodes() {
		return targetNodes;
	}
	public final String getDebugLevel() {
		return debugLevel;
	}

	//mandatory	
	public final String convertFlag;
	public final String targetNodes;
	public final String debugLevel;
}
