/*
 * Sends a caller-built target nodes section, tagged with the context's UUID. It then waits, with
 * the link handshake timeout, for a reply of message type 100 and releases the read buffer once
 * the type matches. Errors are logged, recorded under the target node info request code and
 * rethrown.
 */
package com.pribedex.querygrid.qgi.interfaces;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionTargetNodesInfo;
import com.pribedex.querygrid.qgi.context.ChannelContext;
import com.pribedex.querygrid.qgi.context.ContextErrors;

import java.util.Objects;

public interface QGINodeInfo extends QGIBase
{
    default void targetNodeInfoRequest( ChannelContext context, UDSSectionTargetNodesInfo nodesInfo ) throws Exception
    {
        try
        {
            Objects.requireNonNull( nodesInfo, "node info section cannot be null" );
            ShmData writeBufPtr = context.getWriteBufPtrNonNull();

            // The write and the commit come before the read, so the reply is awaited only after
            // the request has been committed.
            context.buildTargetNodesInfo( writeBufPtr, context.getUuid(), nodesInfo );

            context.commitWrite();

            ShmData readBufPtr = context.getReadBufPtrNonNull( context.getLinkHandshakeTimeout() );
            checkMessageType( context, readBufPtr, (byte) 100, "unable to acquire success message" );
            context.getShmChannelHandler().releaseReadBuffer();
        }
        catch ( Exception e )
        {
            context.logWarn( "failed to process target node info", e );
            // if recording the error fails, the original exception is still the one thrown
            try
            {
                context.setError( ContextErrors.targetNodeInfoRequest.getErrorCode(), e.getMessage(), e );
            }
            catch ( Throwable e1 )
            {
                throw e;
            }
            throw e;
        }
    }
}
