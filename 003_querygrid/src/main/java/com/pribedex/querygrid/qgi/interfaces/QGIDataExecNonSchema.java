/*
 * Reads the reply to a data exec request and decodes its payload through a PayloadHandler into a
 * QueryResponse. checkDataExecResponse waits once, up to an optional timeout, for a message. If
 * one is there, it passes that first buffer to acquireDataResponse, which keeps reading
 * continuation parts, joins them and deserializes the whole. Implementations supply
 * fetchDataExecResponse.
 */
package com.pribedex.querygrid.qgi.interfaces;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgDataExecResp;
import com.pribedex.querygrid.qgi.common.QueryResponse;
import com.pribedex.querygrid.qgi.context.ChannelContext;
import com.pribedex.querygrid.qgi.context.ContextErrors;
import com.pribedex.querygrid.qgi.internal.PayloadHandler;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;

public interface QGIDataExecNonSchema extends QGIDataExec
{
    QueryResponse fetchDataExecResponse( ChannelContext context, PayloadHandler payloadHandler ) throws Exception;
    default QueryResponse checkDataExecResponse( ChannelContext context,
                                                 Optional<Integer> timeout,
                                                 PayloadHandler payloadHandler ) throws Exception
    {
        try
        {
            // An empty Optional is allowed and means the context's response timeout; only a null
            // Optional is rejected.
            Objects.requireNonNull(timeout, "timeout is null");

            ShmData readBufPtr = context.getShmChannelHandler().getReadBufPtr(timeout.orElse(context.getResponseTimeout()));
            if ( readBufPtr == null )
            {
                // A null buffer is reported as an invalid response rather than as an exception, so
                // nothing is logged or recorded for it.
                return QueryResponse.InvalidQueryResponse();
            }
            else
            {
               return acquireDataResponse( context, payloadHandler, readBufPtr );
            }
        }
        catch ( Exception e )
        {
            context.logWarn( "failed to process data exec response", e );
            // if recording the error fails, the original exception is still the one thrown
            try
            {
                context.setError( ContextErrors.dataExecResponse.getErrorCode(), e.getMessage(), e );
            }
            catch ( Throwable e1 )
            {
                throw e;
            }
            throw e;
        }
    }

    default QueryResponse acquireDataResponse( ChannelContext context,
                                               PayloadHandler payloadHandler,
                                               ShmData readBufPtr )
    {
        Queue<ByteBuffer> messageParts = new LinkedList<>();
        int messageSize = 0;
        UDSMsgDataExecResp response = null;
        do
        {
            // The first pass uses the buffer handed in by the caller. Later passes, after
            // readBufPtr is cleared below, wait with the read timeout rather than the response
            // timeout.
            if ( readBufPtr == null )
                readBufPtr = context.getReadBufPtrNonNull( context.getReadTimeout() );
            try
            {
                checkMessageType( context, readBufPtr, (byte) 21,
                        "unable to acquire data exec response message" );
            }
            catch ( RuntimeException e )
            {
                // A wrong message or an error packet is returned inside a QueryResponse instead of
                // being thrown, and any parts already gathered are dropped.
                return new QueryResponse(e);
            }

            response = context.buildDataExecResp( readBufPtr );

            ByteBuffer part = response.getDataBufPtr();
            messageParts.add(part);
            // Capacities add up, so parts of 4096 and 200 bytes give a 4296-byte joined buffer.
            messageSize += part.capacity();
            context.getShmChannelHandler().releaseReadBuffer();

            readBufPtr = null;
        } while(response.getContinuationFlag());

        ByteBuffer fullMessage = ByteBuffer.allocate(messageSize);
        while ( !messageParts.isEmpty() )
        {
            fullMessage.put(messageParts.poll());
        }
        fullMessage.flip();
        // Deserialization runs once, on the joined buffer, so the payload handler sees the reply
        // as one message however many parts carried it.
        payloadHandler.deserialize( fullMessage );
        return payloadHandler.getQueryResponse();
    }
}
