/*
 * Export variant of a non-schema data exec, which builds its request through PayloadHandler's
 * export builder and reports type code 1. Fetching a response first writes a commit message
 * carrying the context uuid into a write buffer and commits it. It then hands off to
 * acquireDataResponse with no read buffer.
 */
package com.pribedex.querygrid.qgi.instances;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;
import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.QueryResponse;
import com.pribedex.querygrid.qgi.context.ChannelContext;
import com.pribedex.querygrid.qgi.context.ContextErrors;
import com.pribedex.querygrid.qgi.interfaces.QGIDataExecNonSchema;
import com.pribedex.querygrid.qgi.internal.PayloadHandler;

public class QGIDataExecExport implements QGIDataExecNonSchema {

    @Override
    public void buildRequest(PayloadHandler payloadHandler, QueryRequest queryRequest)
    {
        payloadHandler.buildDataExeExportRequest(queryRequest);
    }

    @Override
    public byte getDataExecType() {
        return 1;
    }

    @Override
    public QueryResponse fetchDataExecResponse(ChannelContext channelContext, PayloadHandler payloadHandler) throws Exception {
        try {
            ShmData writeBuf = channelContext.getWriteBufPtrNonNull();
            channelContext.buildCommit(writeBuf, channelContext.getUuid());
            channelContext.commitWrite();
            return acquireDataResponse(channelContext, payloadHandler, null);
        } catch (Exception e) {
            channelContext.logWarn("failed to fetch data exec response", e);
            try {
                channelContext.setError(ContextErrors.dataExecResponse.getErrorCode(), e.getMessage(), e);
            } finally {
                throw e;
            }
        }
    }

}
