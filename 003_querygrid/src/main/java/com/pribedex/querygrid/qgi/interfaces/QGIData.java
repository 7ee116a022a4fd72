/*
 * Declares a data transfer on a ChannelContext: a begin call given query info, a batch GUID and a
 * query id, an end call, and a stats print.
 */
package com.pribedex.querygrid.qgi.interfaces;

import com.pribedex.querygrid.qgi.common.QueryInfo;
import com.pribedex.querygrid.qgi.context.ChannelContext;

public interface QGIData
{
    void beginDataTransfer( ChannelContext context, QueryInfo queryInfo, String batchGuid, String queryId ) throws Exception;
    void endDataTransfer( ChannelContext context ) throws Exception;
    void printDataTransferStats( ChannelContext context );
}
