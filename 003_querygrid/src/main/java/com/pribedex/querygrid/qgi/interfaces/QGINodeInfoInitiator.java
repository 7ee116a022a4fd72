/*
 * Builds a target nodes section from the session config, an array of node names and a debug level,
 * then hands it to the inherited QGINodeInfo exchange.
 */
package com.pribedex.querygrid.qgi.interfaces;

import com.pribedex.querygrid.commons.udsmessages.UDSSectionTargetNodesInfo;
import com.pribedex.querygrid.qgi.context.ChannelContext;
import com.pribedex.querygrid.qgi.context.ContextErrors;

import java.util.Objects;

public interface QGINodeInfoInitiator extends QGINodeInfo
{
    default void targetNodeInfoRequest( ChannelContext context, String[] targetNodes, String debugLevel ) throws Exception
    {
        try
        {
            Objects.requireNonNull( targetNodes, "targetNodes is null" );
            Objects.requireNonNull( debugLevel, "debugLevel is null" );
            targetNodeInfoRequest( context,
                    new UDSSectionTargetNodesInfo( context.getSessionConfigInfo(), targetNodes, debugLevel ) );
        }
        catch ( Exception e )
        {
            // A failure inside the inner exchange has already been logged and recorded there under
            // the same code. This catch logs it once more and records it again before rethrowing
            // the same exception.
            context.logWarn( "failed to process initiator target node info", e );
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
