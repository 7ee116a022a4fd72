/*
 * Runs a complete metadata request and returns its decoded reply. It writes credentials, a
 * possibly shortened copy of the user query and an implementation-built payload into a
 * shared-memory buffer, then commits it. It then reads reply messages until the continuation flag
 * clears and deserializes the joined bytes into a QueryResponse through the same PayloadHandler.
 * Implementations provide the payload with buildMetadataRequest. Unlike the data exec reply path,
 * a wrong or error reply here is thrown, logged and recorded under the metadata request code
 * rather than returned.
 */
package com.pribedex.querygrid.qgi.interfaces;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgMetadataResp;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionCredentials;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionMetadataReqQueryInfo;
import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.QueryResponse;
import com.pribedex.querygrid.qgi.common.UserInfo;
import com.pribedex.querygrid.qgi.context.ChannelContext;
import com.pribedex.querygrid.qgi.context.ContextErrors;
import com.pribedex.querygrid.qgi.internal.PayloadHandler;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;

public interface QGIMeta extends QGIBase
{
    default QueryResponse executeMetadataRequest( ChannelContext context,
                                           UserInfo userInfo,
                                           QueryRequest queryRequest,
                                           String userQuery,
                                           PayloadHandler payloadHandler) throws Exception
    {
        try
        {
            Objects.requireNonNull( userInfo, "userInfo is null" );
            Objects.requireNonNull( queryRequest, "queryRequest is null" );

            /* allocate a write buffer */
            ShmData writeBufPtr = context.getWriteBufPtrNonNull();

            /* add the credentials BLOB section */
            UDSSectionCredentials credentials = getUDSSectionCredentials( userInfo );

            /* add the query info section */
            int credsLen = credentials.credentialsBLOB == null ? 0 : credentials.credentialsBLOB.position();
            credsLen += credentials.localUserName == null ? 0 : credentials.localUserName.length();

            // The query may use half of the monitor space left after the credentials. With a
            // maximum of 1000 and 40 for credentials, maxLen is 480 characters.
            int maxLen = (int)( writeBufPtr.getMaxMonitorBufSize() - credsLen ) / 2;
            if ( userQuery != null && userQuery.length() > maxLen )
            {
                userQuery = userQuery.substring( 0, maxLen );
            }

            UDSSectionMetadataReqQueryInfo queryInfo = new UDSSectionMetadataReqQueryInfo( userQuery, null );

            /*write the request to the command */
            buildMetadataRequest(payloadHandler, queryRequest);

            /* build the meta request Msg */
            context.buildMetadataReq( writeBufPtr,
                    (byte) 0,
                    credentials,
                    payloadHandler.getPayloadSize(),
                    queryInfo );

            // The payload was built before the header so that its size could be given to
            // buildMetadataReq; it is only written into the buffer now.
            payloadHandler.serialize( writeBufPtr );

            context.commitWrite();
            Queue<ByteBuffer> messageParts = new LinkedList<>();
            int messageSize = 0;
            UDSMsgMetadataResp response = null;
            do
            {
                // The first reply part is awaited straight after the commit in this same call, and
                // each part waits up to the read timeout.
                ShmData readBufPtr = context.getReadBufPtrNonNull(context.getReadTimeout());
                // A wrong message or an error packet throws out of the loop into the catch below.
                checkMessageType(context, readBufPtr, (byte) 11, "unable to acquire meta response");

                response = context.buildMetadataResp(readBufPtr);

                 ByteBuffer part = response.getDataBufPtr();
                 messageParts.add( part );
                 // Capacities add up, so parts of 4096 and 512 bytes give a 4608-byte joined
                 // buffer.
                 messageSize += part.capacity();
                context.getShmChannelHandler().releaseReadBuffer();
            } while( response.getContinuationFlag() );

            ByteBuffer fullMessage = ByteBuffer.allocate( messageSize );
            while ( !messageParts.isEmpty() )
            {
                fullMessage.put( messageParts.poll() );
            }
            fullMessage.flip();

            // The PayloadHandler that serialized the request also deserializes the joined reply,
            // and getQueryResponse returns what that deserialization produced.
            payloadHandler.deserialize( fullMessage );
            return payloadHandler.getQueryResponse();

        }
        catch ( Exception e )
        {
            context.logWarn( "failed to process metadata request", e );
            // if recording the error fails, the original exception is still the one thrown
            try
            {
                context.setError( ContextErrors.metadataRequest.getErrorCode(), e.getMessage(), e );
            }
            catch ( Throwable e1 )
            {
                throw e;
            }
            throw e;
        }
    }
    /**
     * This is called before the header is built, so the payload size is known when
     * buildMetadataReq runs.
     */
    void buildMetadataRequest( PayloadHandler payloadHandler, QueryRequest queryRequest );
}
