/*
 * Import variant that builds its request through PayloadHandler's import builder and reports type
 * code 0. Fetching a response writes nothing and acquires no buffer, calling acquireDataResponse
 * directly with a null read buffer.
 */
package com.pribedex.querygrid.qgi.instances;

import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.QueryResponse;
import com.pribedex.querygrid.qgi.context.ChannelContext;
import com.pribedex.querygrid.qgi.context.ContextErrors;
import com.pribedex.querygrid.qgi.interfaces.QGIDataExecNonSchema;
import com.pribedex.querygrid.qgi.internal.PayloadHandler;

public class QGIDataExecImport implements QGIDataExecNonSchema {

    @Override
    public void buildRequest(PayloadHandler payloadHandler, QueryRequest queryRequest)
    {
        payloadHandler.buildDataExeImportRequest(queryRequest);
    }

    @Override
    public byte getDataExecType() {
        return 0;
    }

    @Override
    public QueryResponse fetchDataExecResponse(ChannelContext channelContext, PayloadHandler payloadHandler) throws Exception {
        try {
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
