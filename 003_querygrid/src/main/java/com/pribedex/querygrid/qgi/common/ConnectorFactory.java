package com.pribedex.querygrid.qgi.common;

import java.util.Map;

/**
 * A common driver manager that will return connectors.
 */
public abstract class ConnectorFactory {

    protected QueryController queryController = null;

    /**
     * Gets the name of the driver
     * @return String of driver name
     */
    public abstract String getName();

    /**
     * Generates a hashcode for remote connection based on the config properties and Session
     * @param config Map containing configuration properties from QG
     * @param session Object containing session properties from QG
     * @return String hashcode to identify the connection
     */
    public final String getHashCode(Map<String, String> config, Session session) {
        // Uses the 17/31 combining scheme. With both inputs null the result is 31*17 = 527, giving
        // "527". Equal maps and equal sessions give the same string.
        int result = 17;
        // Relies on Map.hashCode, so entry order does not matter, only content does.
        result = 31 * result + (config != null ? config.hashCode() : 0);
        result = 31 * result + (session != null ? session.hashCode() : 0);
        return Integer.toString(result);
    }


    /**
     * Creates a remote connection connector
     * @param config Map containing configuration properties from QG
     * @param session Object containing session properties from QG
     * @return RemoteConnector to be used as an abstracted layer for the actual connection and data transformer
     */
    public abstract RemoteConnector create(Map<String, String> config, Session session) throws Exception;

    /**
     * Created lazily on first use. The check has no synchronization, so concurrent first calls may
     * each build one.
     */
    public QueryController getQueryController() {
        if(queryController == null) {
            this.queryController = new QueryController();
        }
        return this.queryController;
    }
}
