/*
 * Holds a message's credentials: a local user name, an optional BLOB buffer, and an optional
 * remote user name, credentials user name and password, all in final fields. The two public value
 * constructors reject a null local user name with UDSMsgCorruptedException. The no-argument
 * constructor sets the local user name to an empty string and leaves the rest null. The
 * package-private copy constructor gives the copy a read-only view of the source BLOB.
 */
package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmRuntimeException;

import java.nio.ByteBuffer;

public class UDSSectionCredentials
{
	//---- fields/properties ----
	public final String localUserName;
	/**
	 * The reference is final, but a buffer passed in is stored as given, so later writes through
	 * the caller's own reference to it show up here.
	 */
	public final ByteBuffer credentialsBLOB;
	public final String remoteUserName;
	public final String credentialsUserName;
	public final String credentialsPassword;

	public UDSSectionCredentials()
	{
		localUserName = "";
		credentialsBLOB = null;
		remoteUserName = null;
		credentialsUserName = null;
		credentialsPassword = null;
	}

	public UDSSectionCredentials (final String _localUserName,
									final ByteBuffer _credentialsBLOBBuf)
		throws ShmRuntimeException
	{
		localUserName		= _localUserName;
		credentialsBLOB 	= _credentialsBLOBBuf;			// null value is allowed
        remoteUserName = null;
        credentialsUserName = null;
        credentialsPassword = null;

		// Only localUserName is checked, after all fields have been assigned; a null BLOB is
		// accepted.
		if (localUserName == null)
			throw new UDSMsgCorruptedException (
					"UDSSectionCredentials::RawData construction failed;"	+
					" invalid localUserName==NULL found"					);

	}

    public UDSSectionCredentials (final String _localUserName,
                                  final ByteBuffer _credentialsBLOB,
                                  final String _remoteUserName,
                                  final String _credentialsUserName,
                                  final String _credentialsPassword
    )
            throws ShmRuntimeException
    {
        localUserName		= _localUserName;
        credentialsBLOB 	= _credentialsBLOB;			// null value is allowed
        remoteUserName = _remoteUserName;
        credentialsUserName = _credentialsUserName;
        credentialsPassword = _credentialsPassword;

        // In this form the remote user name, credentials user name and password may also be null;
        // only the local user name is rejected.
        if (localUserName == null)
            throw new UDSMsgCorruptedException (
                    "UDSSectionCredentials::RawData construction failed;"	+
                            " invalid localUserName==NULL found"					);

    }

    UDSSectionCredentials(UDSSectionCredentials other)
	{
		localUserName 	= other.localUserName;
	    // asReadOnlyBuffer shares the source's content but has its own position and limit, and it
	    // cannot be written through; a null BLOB stays null.
	    if (other.credentialsBLOB == null) {
            credentialsBLOB = other.credentialsBLOB;
        } else {
            credentialsBLOB = other.credentialsBLOB.asReadOnlyBuffer();
        }
        remoteUserName 	= other.remoteUserName;
        credentialsUserName = other.credentialsUserName;
        credentialsPassword = other.credentialsPassword;
    }

}
