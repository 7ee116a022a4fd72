/*
 * Holds a peer's process, user and group ids as plain mutable int fields.
 */
package com.pribedex.querygrid.commons.sharedmemory;

public class RemoteUserCredentials
{
	public int pid = 0;
	public int uid = 0;
	public int gid = 0;
	
	public RemoteUserCredentials(int _pid, int _uid, int _gid)
	{
		this.pid = _pid;
		this.uid = _uid;
		this.gid = _gid;
	}
}
