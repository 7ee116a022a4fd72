package com.pribedex.querygrid.qgi.instances;

import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.interfaces.QGIHostInfo;
import com.pribedex.querygrid.qgi.interfaces.QGIMeta;
import com.pribedex.querygrid.qgi.interfaces.QGISession;
import com.pribedex.querygrid.qgi.internal.PayloadHandler;

/*
    This class implements Session, Meta and Host Info interfaces
    Specifically for metadata exchanges
 */
public class QGISchemaMeta implements QGIMeta, QGISession, QGIHostInfo
{
    /*
            formats the buffer for a help meta request
         */
    @Override
    public void buildMetadataRequest( PayloadHandler payload, QueryRequest queryRequest )
    {
        // Only the help meta payload differs; sending and reading the reply come from
        // QGIMeta.executeMetadataRequest.
        payload.buildHelpMetaRequest( queryRequest );
    }
}
