/*
 * Sends a help data request as the payload of a data exec request and reads the reply back as
 * rows. buildRequest and getDataExecType plug into the default startDataExecRequest inherited from
 * QGIDataExec, which builds and commits the request. fetchSchemaDataExecResponse is then called on
 * the same context to collect the reply. The reply may arrive split over several shared-memory
 * messages, which are joined and then decoded row by row with a QGRowConverter into an
 * ImportDataHandle.
 */
package com.pribedex.querygrid.qgi.instances;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgDataExecResp;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgList;
import com.pribedex.querygrid.qgi.common.ImportDataHandle;
import com.pribedex.querygrid.qgi.common.QGIException;
import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.context.ChannelContext;
import com.pribedex.querygrid.qgi.context.ContextErrors;
import com.pribedex.querygrid.qgi.interfaces.QGIDataExec;
import com.pribedex.querygrid.qgi.internal.PayloadHandler;
import com.pribedex.querygrid.rc2.qgc.QGRowConverter;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;

/**
 *
 *         This class is used to send over the schema to remote target.
 *         Schema in data exec is in the form of executing a query itself that generates metadata.
 */
public class QGISchemaDataExec implements QGIDataExec
{
    /*
            formats the buffer for a help data request
         */
    @Override
    public void buildRequest( PayloadHandler payload, QueryRequest queryRequest )
    {
        // startDataExecRequest calls this after the message header is in place and before the
        // payload is serialized into the write buffer.
        payload.buildHelpDataRequest( queryRequest );
    }

    /**
     * The returned code is what startDataExecRequest passes to buildDataExecReq to tag the
     * request.
     */
    @Override
    public byte getDataExecType()
    {
        return 2;
    }

    public ImportDataHandle fetchSchemaDataExecResponse(ChannelContext context,
                                                        QGRowConverter rowConverter,
                                                        PayloadHandler payloadHandler) throws Exception
    {
        try
        {
            ImportDataHandle importDataHandle = new ImportDataHandle();
            int totalRows = 0;
            int totalBytes = 0;
            int messageSize = 0;
            Queue<ByteBuffer> messageParts = new LinkedList<>();
            UDSMsgDataExecResp dataExecResp;
            do
            {
                // Each part of the reply is read with the context's response timeout.
                ShmData readBufPtr = context.getReadBufPtrNonNull( context.getResponseTimeout() );
                try
                {
                    checkMessageType( context, readBufPtr, UDSMsgList.QGC_DATAEXEC_RESP, "unable to acquire help data response" );
                }
                catch ( RuntimeException e )
                {
                    // A wrong message or an error packet ends the fetch with a handle that carries
                    // the exception instead of throwing it, so the catch blocks below are not
                    // reached for it, and any parts already read are dropped.
                    return ImportDataHandle.ReceivedException( e );
                }

                // The payload is deserialized from each part's data buffer, and its indicator row
                // data is what gets queued. The data exec response header is read here only for
                // its continuation flag.
                payloadHandler.deserialize( readBufPtr.getDataBuf() );
                dataExecResp = context.buildDataExecResp( readBufPtr );

                ByteBuffer part = Objects.requireNonNull( ByteBuffer.wrap( payloadHandler.getIndicrowdata() ),
                        "data buffer for schema response is null" );
                messageParts.add( part );
                messageSize += part.capacity();
                // The shared read buffer is released once per part, after that part's data has
                // been wrapped.
                context.getShmChannelHandler().releaseReadBuffer();
            } while ( dataExecResp.getContinuationFlag() );

            // Sizes are summed from each part's capacity, so parts of 4096 and 1500 bytes give a
            // 5596-byte buffer. The flip then limits reading to the bytes actually put.
            ByteBuffer fullMessage = ByteBuffer.allocate( messageSize );
            while ( !messageParts.isEmpty() )
            {
                fullMessage.put(messageParts.poll());
            }
            fullMessage.flip();
            totalBytes += fullMessage.remaining();

            // The loop ends only because ConvertBinaryToJava advances the buffer position by one
            // row per call. An empty reply yields zero rows, and each row gets a fresh array sized
            // to the converter's column count.
            while ( fullMessage.remaining() > 0 )
            {
                Object[] dataObjs = new Object[rowConverter.getColumnSize()];
                rowConverter.ConvertBinaryToJava( fullMessage, dataObjs );
                importDataHandle.addRow( dataObjs );
                totalRows++;
            }

            importDataHandle.setTotalBytes( totalBytes );
            importDataHandle.setTotalRows( totalRows );
            return importDataHandle;
        }
        catch ( QGIException e)
        {
            // A QGIException is recorded with its own error code, while any other exception is
            // recorded below under the data exec response code.
            context.logWarn("Failed to process schema data exec request",e);
            // if recording the error fails, the original exception is still the one thrown
            try
            {
                context.setError( e.getErrorCode(), e.getMessage(), e );
            }
            catch ( Throwable e1 )
            {
                throw e;
            }
            throw e;
        }
        catch ( Exception e )
        {
            context.logWarn( "failed to process schema data execution request", e );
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
}
