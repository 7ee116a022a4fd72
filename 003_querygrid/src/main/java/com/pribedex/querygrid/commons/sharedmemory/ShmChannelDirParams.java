/*
 * Pairs a socket directory path with a file-name prefix; the constants give production and test
 * directories under /dev/shm and one shared prefix.
 */
package com.pribedex.querygrid.commons.sharedmemory;

public class ShmChannelDirParams
{
	public String _uxDirPath;
	public String _uxFilePrefix;
	
	public static final String STANDARD_DIR_PATH = "/dev/shm/td_qg_ipc/uds/prod";
	public static final String TEST_DIR_PATH = "/dev/shm/td_qg_ipc/uds/test";
	public static final String STANDARD_FILE_PREFIX = "control_";
	
	public ShmChannelDirParams(String uxDirPath, String uxFilePrefix)
	{
		this._uxDirPath = uxDirPath;
		this._uxFilePrefix = uxFilePrefix;
	}
}
