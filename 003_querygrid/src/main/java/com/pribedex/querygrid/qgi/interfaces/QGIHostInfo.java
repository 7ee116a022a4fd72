/*
 * Performs the target host info exchange. It writes a host info section built from the session
 * config and a debug level, commits it, and waits for a reply that must be message type 100 before
 * releasing the read buffer. Any failure is logged, recorded under the target host info request
 * code and rethrown.
 */
package com.pribedex.querygrid.qgi.interfaces;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionTargetHostInfo;
import com.pribedex.querygrid.qgi.context.ChannelContext;
import com.pribedex.querygrid.qgi.context.ContextErrors;

import java.util.Objects;

public interface QGIHostInfo  extends QGIBase
{
    default void targetHostInfoRequest( ChannelContext context, String debugLevel ) throws Exception
    {
        try
        {
            Objects.requireNonNull(debugLevel, "debugLevel is null");

            /* allocate a write buffer */
            ShmData writeBufPtr = context.getWriteBufPtrNonNull();

            UDSSectionTargetHostInfo sectionTargetHostInfo =
                    new UDSSectionTargetHostInfo(context.getSessionConfigInfo(), null, debugLevel);

            context.buildTargetHostInfo( writeBufPtr, context.getUuid(), sectionTargetHostInfo );

            context.commitWrite();
            // The reply wait uses the link handshake timeout, not the response or read timeout.
            ShmData readBufPtr = context.getReadBufPtrNonNull( context.getLinkHandshakeTimeout() );
            checkMessageType( context, readBufPtr, (byte) 100, "unable to acquire success message" );
            // Releasing is needed on success because checkMessageType keeps the buffer held when
            // the type matches.
            context.getShmChannelHandler().releaseReadBuffer();
        }
        catch ( Exception e )
        {
            context.logWarn( "failed to process target host info", e );
            // if recording the error fails, the original exception is still the one thrown
            try
            {
                context.setError( ContextErrors.targetHostInfoRequest.getErrorCode(), e.getMessage(), e );
            }
            catch ( Throwable e1 )
            {
                throw e;
            }
            throw e;
        }
    }
}
