package com.pribedex.querygrid.qgi.interfaces;

import com.pribedex.querygrid.commons.udsmessages.UDSSectionTargetNodesInfo;
import com.pribedex.querygrid.qgi.context.ChannelContext;
import com.pribedex.querygrid.qgi.context.ContextErrors;

import java.util.Objects;

public interface QGINodeInfoRemote extends QGINodeInfo
{
    /**
     * Builds the nodes section of a remote data transfer from the session config and delegates.
     */
    default void targetNodeInfoRequest( ChannelContext context, String targetNodes, String debugLevel ) throws Exception
    {
        try
        {
            // A null debugLevel fails here, before the section is built. The failure is recorded
            // like any other, as a targetNodeInfoRequest error.
            Objects.requireNonNull( debugLevel, "debugLevel is null" );
            targetNodeInfoRequest( context,
                    new UDSSectionTargetNodesInfo( context.getSessionConfigInfo(), targetNodes, debugLevel ) );
        }
        catch ( Exception e )
        {
            context.logWarn( "failed to process remote target node info", e );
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
