package com.pribedex.querygrid.qgi.internal;

import com.pribedex.querygrid.qgi.common.RemoteConnector;

/**
 * The connector that serves one request, handed to every QueryController call.
 */
public class ConnectorContext {
    private final RemoteConnector remoteConnector;

    /**
     * The connector is kept as given, without a null check.
     */
    public ConnectorContext(RemoteConnector remoteConnector) {
        this.remoteConnector = remoteConnector;
    }

    public RemoteConnector getRemoteConnector() {
        return remoteConnector;
    }
}
