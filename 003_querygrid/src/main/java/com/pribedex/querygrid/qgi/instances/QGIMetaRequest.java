/*
 * Chooses which metadata request the payload handler builds for a query request, based only on the
 * request's type.
 */
package com.pribedex.querygrid.qgi.instances;

import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.RequestType;
import com.pribedex.querygrid.qgi.interfaces.QGIHostInfo;
import com.pribedex.querygrid.qgi.interfaces.QGIMeta;
import com.pribedex.querygrid.qgi.interfaces.QGISession;
import com.pribedex.querygrid.qgi.internal.PayloadHandler;

public class QGIMetaRequest implements QGIMeta, QGISession, QGIHostInfo {
    @Override
    public void buildMetadataRequest(PayloadHandler handler, QueryRequest request) {
        // Only an Insert request builds export metadata; a null request type, like any other type,
        // takes the import branch.
        if(request.getRequestType() != null && request.getRequestType() == RequestType.Insert) {
            handler.buildExportMetadataRequest(request);
        } else {
            handler.buildImportMetadataRequest(request);
        }
    }
}
