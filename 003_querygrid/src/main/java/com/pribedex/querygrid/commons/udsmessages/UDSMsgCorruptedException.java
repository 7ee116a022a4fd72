/*
 * Exception for a corrupted UDS message, passing its class name and the caller's message upward.
 */
package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmMessageException;

public class UDSMsgCorruptedException extends ShmMessageException
{
  public static final long serialVersionUID = 110L;

  public UDSMsgCorruptedException( String message )
  {
    super("UDSMsgCorruptedException", message);
  }
}
