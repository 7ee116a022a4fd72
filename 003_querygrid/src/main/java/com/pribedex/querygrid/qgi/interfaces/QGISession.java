/*
 * Provides the default session handshake over the shared-memory channel. The request is built into
 * the write buffer and committed, then the reply is read within the link handshake timeout,
 * type-checked, parsed, and its read buffer released. The reply's uuid and configuration string
 * are stored on the ChannelContext for later calls and also returned in a SessionResponse.
 */
package com.pribedex.querygrid.qgi.interfaces;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgSessionInfoResp;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionSessionInfoReq;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionSessionInfoResp;
import com.pribedex.querygrid.qgi.common.QueryInfo;
import com.pribedex.querygrid.qgi.common.SessionResponse;
import com.pribedex.querygrid.qgi.context.ChannelContext;
import com.pribedex.querygrid.qgi.context.ContextErrors;

public interface QGISession extends QGIBase
{
    /**
     * Asks the fabric for a session on the link: the reply (type 2) gives the uuid and the
     * configuration string that the channel uses from then on.
     */
    default SessionResponse sessionInfoRequest( ChannelContext context, String linkName, String linkVersion,
                                                QueryInfo queryInfo, String userName ) throws Exception
    {
        try
        {
            ShmData writeBufPtr = context.getWriteBufPtrNonNull();
            // Carries the ids of the query info together with the link name, link version and user
            // name.
            context.buildSessionInfoReq( writeBufPtr, new UDSSectionSessionInfoReq( queryInfo.getQueryId(),
                    queryInfo.getHostId(), queryInfo.getSessionId(), queryInfo.getRequestId(),
                    queryInfo.getTransactionId(), linkName, linkVersion, userName ) );
            context.commitWrite();

            // Waits no longer than the link handshake timeout; checkMessageType fails unless the
            // reply has type 2.
            ShmData readBufPtr = context.getReadBufPtrNonNull( context.getLinkHandshakeTimeout() );
            checkMessageType( context, readBufPtr, (byte) 2, "unable to acquire session info response" );
            UDSMsgSessionInfoResp sessionInfoResp = context.buildSessionInfoResp( readBufPtr );
            String uuid = sessionInfoResp.getUUID();
            UDSSectionSessionInfoResp section = sessionInfoResp.getSessionInfoResp();
            // Released once the uuid and the configuration section have been taken out of the
            // reply.
            context.getShmChannelHandler().releaseReadBuffer();

            context.setUuid( uuid );
            context.setSessionConfigInfo( section.getConfigurationStr() );
            return new SessionResponse( uuid, section.getConfigurationStr(), section.debugFlag );
        }
        catch ( Exception e )
        {
            // Every failure is logged and recorded on the context under the sessionInfoRequest
            // error code, then rethrown unchanged.
            context.logWarn( "failed to process session info", e );
            // if recording the error fails, the original exception is still the one thrown
            try
            {
                context.setError( ContextErrors.sessionInfoRequest.getErrorCode(), e.getMessage(), e );
            }
            catch ( Throwable e1 )
            {
                throw e;
            }
            throw e;
        }
    }
}
