/*
 * Defines the request side of a data exec operation. startDataExecRequest packs the user's
 * credentials, a possibly shortened copy of the remote query and an implementation-built payload
 * into one shared-memory write buffer, then commits it. Implementations supply the payload through
 * buildRequest and tag the message through getDataExecType. The host info and target node info
 * exchanges are inherited as well, so one implementation can run them on the same ChannelContext.
 */
package com.pribedex.querygrid.qgi.interfaces;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgDataExecReq;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionCredentials;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionDataExecReqQueryInfo;
import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.UserInfo;
import com.pribedex.querygrid.qgi.context.ChannelContext;
import com.pribedex.querygrid.qgi.context.ContextErrors;
import com.pribedex.querygrid.qgi.internal.PayloadHandler;

import java.util.Objects;

/**
 *
 * This would be the parent of all data exec operations
 */
public interface QGIDataExec extends QGIBase, QGIHostInfo, QGINodeInfoInitiator {

    default void startDataExecRequest( ChannelContext context,
                                      UserInfo userInfo,
                                      QueryRequest queryRequest,
                                      String remoteQuery,
                                      PayloadHandler payloadHandler ) throws Exception {
        try
        {
            // Nulls are rejected here, so they are recorded by the catch below under the data exec
            // request code.
            Objects.requireNonNull( userInfo, "userInfo is null" );
            Objects.requireNonNull( queryRequest, "queryRequest is null" );

            /* allocate a write buffer */
            ShmData writeBufPtr = context.getWriteBufPtrNonNull();

            /* add the credentials BLOB section */
            UDSSectionCredentials credentials = getUDSSectionCredentials( userInfo );

            /* add the query info section */
            int credsLen = credentials.credentialsBLOB == null ? 0 : credentials.credentialsBLOB.position();
            // The credentials length is the blob's position, taken as the bytes written, plus the
            // local user name length in characters.
            credsLen += credentials.localUserName == null ? 0 : credentials.localUserName.length();

            // The query may use half of the monitor buffer space left after the credentials. With
            // a maximum of 2000 and 100 for credentials, maxLen is 950, and a longer query is cut
            // to its first 950 characters.
            int maxLen = (int)( writeBufPtr.getMaxMonitorBufSize() - credsLen ) / 2;
            if ( remoteQuery != null && remoteQuery.length() > maxLen )
            {
                remoteQuery = remoteQuery.substring( 0, maxLen );
            }
            UDSSectionDataExecReqQueryInfo reqQueryInfo = new UDSSectionDataExecReqQueryInfo( remoteQuery );

            /* build the dataExecRequest Msg */
            UDSMsgDataExecReq dataExecReq = context.buildDataExecReq( writeBufPtr, getDataExecType(),
                    credentials, -1, reqQueryInfo );

            /*write the request to the command */
            buildRequest( payloadHandler, queryRequest );

            // The payload is written after the header was built, and only then is its size
            // compared with the buffer's data limit. checkBufferSize throws a QGIException when
            // the payload is larger.
            payloadHandler.serialize( writeBufPtr );

            checkBufferSize( context, writeBufPtr.getMaxDataBufSize(), payloadHandler.getPayloadSize() );
            // The data section is trimmed to the real payload size before the buffer is committed.
            dataExecReq.resizeDataBuf( payloadHandler.getPayloadSize() );
            context.commitWrite();
        }
        catch ( Exception e )
        {
            context.logWarn( "failed to process data exec request", e );
            // if recording the error fails, the original exception is still the one thrown
            try
            {
                context.setError( ContextErrors.dataExecRequest.getErrorCode(), e.getMessage(), e );
            }
            catch ( Throwable e1 )
            {
                throw e;
            }
            throw e;
        }
    }

    void buildRequest( PayloadHandler payload, QueryRequest queryRequest );
    public byte getDataExecType();
}
