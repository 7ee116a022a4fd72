/*
 * Foreign-query variant that also implements the session, host-info and node-info initiator
 * interfaces, and reports type code 4. Its response path waits up to the context's response
 * timeout for a non-null read buffer and passes that buffer to acquireDataResponse.
 * QGIDataExecExport and QGIDataExecImport pass null there instead.
 */
package com.pribedex.querygrid.qgi.instances;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;
import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.QueryResponse;
import com.pribedex.querygrid.qgi.context.ChannelContext;
import com.pribedex.querygrid.qgi.context.ContextErrors;
import com.pribedex.querygrid.qgi.interfaces.QGIDataExecNonSchema;
import com.pribedex.querygrid.qgi.interfaces.QGIHostInfo;
import com.pribedex.querygrid.qgi.interfaces.QGINodeInfoInitiator;
import com.pribedex.querygrid.qgi.interfaces.QGISession;
import com.pribedex.querygrid.qgi.internal.PayloadHandler;

public class QGIDataExecForeignQuery implements QGISession, QGIDataExecNonSchema, QGIHostInfo, QGINodeInfoInitiator {

    @Override
    public void buildRequest(PayloadHandler payloadHandler, QueryRequest queryRequest)
    {
        payloadHandler.buildForeignQueryRequest(queryRequest);
    }

    @Override
    public QueryResponse fetchDataExecResponse(ChannelContext channelContext, PayloadHandler payloadHandler) throws Exception {
        try {
            // No commit is written first. The read buffer is acquired straight away, and failing
            // to get one lands in the catch below.
            ShmData readBuf = channelContext.getReadBufPtrNonNull(channelContext.getResponseTimeout());
            return acquireDataResponse(channelContext, payloadHandler, readBuf);
        } catch (Exception e) {
            channelContext.logWarn("failed to process data exec response", e);
            try {
                channelContext.setError(ContextErrors.dataExecResponse.getErrorCode(), e.getMessage(), e);
            } finally {
                throw e;
            }
        }
    }

    @Override
    public byte getDataExecType() {
        return 4;
    }
}
