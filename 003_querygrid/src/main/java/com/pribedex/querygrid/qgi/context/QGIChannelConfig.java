/*
 * Holds the settings for one QGI channel: seven integer timing and buffer values parsed from a
 * string map, three required paths, a client name, a log level, and per-request link, session and
 * user details. The nested builder reads the map once, in its constructor. Optional add* calls
 * then set node, mapper, user and query values. One of the build* methods sets the
 * request-specific fields and copies the builder's whole current state into a new config. Because
 * the builder keeps its fields, values set for one build stay visible in later builds from the
 * same builder, and after construction only uuid and sessionConfigInfo can change, through their
 * setters.
 */
package com.pribedex.querygrid.qgi.context;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;

/**
 * Package-private and final, with a private constructor, so instances come only from
 * QGIChannelConfigBuilder's build methods.
 */
final class QGIChannelConfig {
    // Lengths of time
    // Channel
    private final int readTimeout;
    private final int writeTimeout;
    private final int linkHeartbeatInterval;
    private final int responseTimeout;
    // RC
    private final int linkBufferCount;
    private final int linkHandshakeTimeout;
    private final int linkBufferSize;
    // Data Link Info
    private final String clientName;
    private final String shmPath;
    private final String connectorPath;
    private final String logfilePath;
    private final String linkName;
    private final String linkVersion;
    private final QGIChannelConfigParameters.LogLevel enableLogging;
    // Link info
    private final String userName;
    private final String nodeId;
    private final String mapperId;
    private final String remoteInitiatorNodes;
    /**
     * Set by the data-exec and foreign-query builds; remoteInitiatorNodes above is the
     * single-string form that remote data transfer builds set instead.
     */
    private final String[] initiatorNodes;
    private final String userQuery;
    private final String connectorName;
    /**
     * uuid and sessionConfigInfo are the only non-final fields; their setters below can replace
     * them after the config is built.
     */
    private String uuid;
    private String sessionConfigInfo;

    public String getLogfilePath() {
        return logfilePath;
    }

    protected int getLinkHandshakeTimeout() {
        return linkHandshakeTimeout;
    }

    protected int getLinkBufferSize() {
        return linkBufferSize;
    }

    protected int getLinkBufferCount() {
        return linkBufferCount;
    }

    protected int getResponseTimeout() {
        return responseTimeout;
    }

    protected int getLinkHeartbeatInterval() {
        return linkHeartbeatInterval;
    }

    protected int getReadTimeout() {
        return readTimeout;
    }

    protected int getWriteTimeout() {
        return writeTimeout;
    }

    protected String getClientName() {
        return clientName;
    }

    protected String getConnectorPath() {
        return connectorPath;
    }

    protected String getShmPath() {
        return shmPath;
    }

    /**
     * Never null here, because the builder replaces a null log level with defaultLogLevel, so this
     * always returns a level text such as "NONE".
     */
    protected String getEnableLogging() {
        return enableLogging.getLevelStr();
    }

    /**
     * Fixed at 10000 and not read from the config map, so no key can change it.
     */
    protected int getInternalErrorAckTimeout() {
        return 10000;
    }

    protected String getLinkName() {
        return linkName;
    }

    protected String getLinkVersion() {
        return linkVersion;
    }

    protected void setUuid(String uuid) {
        this.uuid = uuid;
    }

    protected String getUuid() {
        return this.uuid;
    }

    protected void setSessionConfigInfo(String sessionConfigInfo) {
        this.sessionConfigInfo = sessionConfigInfo;
    }

    protected String getSessionConfigInfo() {
        return this.sessionConfigInfo;
    }

    protected String getUserName() {
        return userName;
    }

    protected String getNodeId() {
        return nodeId;
    }

    protected String getMapperId() {
        return mapperId;
    }

    protected String getRemoteInitiatorNodes() {
        return remoteInitiatorNodes;
    }

    /**
     * Returns the array the builder was given, with no copy, so changes a caller makes to its
     * elements show through this config.
     */
    protected String[] getInitiatorNodes() {
        return initiatorNodes;
    }

    protected String getUserQuery() {
        return userQuery;
    }

    /**
     * Copies every builder field, including nulls for values the chosen build method did not set;
     * the null check guards only the builder itself.
     */
    private QGIChannelConfig(QGIChannelConfigBuilder builder) {
        Objects.requireNonNull(builder, "QGIChannelConfig can't be created with a null builder");

        this.writeTimeout = builder.writeTimeout;
        this.readTimeout = builder.readTimeout;
        this.linkHeartbeatInterval = builder.linkHeartbeatInterval;
        this.responseTimeout = builder.responseTimeout;
        this.linkBufferCount = builder.linkBufferCount;
        this.linkHandshakeTimeout = builder.linkHandshakeTimeout;
        this.linkBufferSize = builder.linkBufferSize;
        this.clientName = builder.clientName;
        this.shmPath = builder.shmPath;
        this.connectorPath = builder.connectorPath;
        this.logfilePath = builder.logfilePath;
        this.enableLogging = builder.enableLogging;
        this.linkName = builder.linkName;
        this.linkVersion = builder.linkVersion;
        this.uuid = builder.uuid;
        this.sessionConfigInfo = builder.sessionConfigInfo;
        this.userName = builder.userName;
        this.nodeId = builder.nodeId;
        this.mapperId = builder.mapperId;
        this.remoteInitiatorNodes = builder.remoteInitiatorNodes;
        this.initiatorNodes = builder.initiatorNodes;
        this.userQuery = builder.userQuery;
        this.connectorName = builder.connectorName;
    }

    /**
     * Mutable: the map-derived fields are fixed at construction, while the optional and
     * per-request fields change with each add* or build* call and carry over to later builds.
     */
    protected static class QGIChannelConfigBuilder {
        // Lengths of time
        // Channel
        private final int readTimeout;
        private final int writeTimeout;
        private final int linkHeartbeatInterval;
        private final int responseTimeout;
        // RC
        private final int linkBufferCount;
        private final int linkHandshakeTimeout;
        private final int linkBufferSize;
        // Data Link Info
        private final String clientName;
        private final String shmPath;
        private final String connectorPath;
        private final String logfilePath;
        private final QGIChannelConfigParameters.LogLevel enableLogging;
        private String linkName;
        private String linkVersion;
        // Link info
        private String userName;
        private String nodeId;
        private String mapperId;
        private String remoteInitiatorNodes;
        private String[] initiatorNodes;
        private String userQuery;
        private String connectorName;

        private String uuid;
        private String sessionConfigInfo;

        /**
         * Reads the map in a fixed order: the three paths first, so a missing path fails with
         * NullPointerException before any integer is parsed. Then come the seven integers, each of
         * which must be present and parse. A null config map also ends in NullPointerException at
         * the first get.
         */
        QGIChannelConfigBuilder(Map<String, String> config, String connectorName, QGIChannelConfigParameters.LogLevel logLevel) {
            this.shmPath = Objects.requireNonNull(config.get(QGIChannelConfigParameters.SHM_PATH_KEY), "Shared Memory Path can't be null");
            this.connectorPath = Objects.requireNonNull(config.get(QGIChannelConfigParameters.CONNECTOR_PATH_KEY), "Connector Path can't be null");
            this.logfilePath = Objects.requireNonNull(config.get(QGIChannelConfigParameters.LOGFILE_PATH_KEY), "Logfile Path can't be null");
            // A null logLevel falls back to defaultLogLevel, which is NONE.
            this.enableLogging = (logLevel == null) ? QGIChannelConfigParameters.defaultLogLevel : logLevel;

            this.writeTimeout = parseIntegerValue(config, QGIChannelConfigParameters.WRITE_TIMEOUT_KEY);
            this.readTimeout = parseIntegerValue(config, QGIChannelConfigParameters.READ_TIMEOUT_KEY);
            this.linkHeartbeatInterval = parseIntegerValue(config, QGIChannelConfigParameters.LINK_HEARTBEAT_INTERVAL_KEY);
            this.responseTimeout = parseIntegerValue(config, QGIChannelConfigParameters.RESPONSE_TIMEOUT_KEY);
            this.linkBufferCount = parseIntegerValue(config, QGIChannelConfigParameters.LINK_BUFFER_COUNT_KEY);
            this.linkHandshakeTimeout = parseIntegerValue(config, QGIChannelConfigParameters.LINK_HANDSHAKE_TIMEOUT_KEY);
            this.linkBufferSize = parseIntegerValue(config, QGIChannelConfigParameters.LINK_BUFFER_SIZE_KEY);
            // A present key wins even when its value is null; only an absent key gives
            // DEFAULT_CLIENT_NAME.
            if (config.containsKey(QGIChannelConfigParameters.CLIENT_NAME_KEY)) {
                this.clientName = config.get(QGIChannelConfigParameters.CLIENT_NAME_KEY);
            } else {
                this.clientName = QGIChannelConfigParameters.DEFAULT_CLIENT_NAME;
            }
            this.connectorName = connectorName;
        }

        /**
         * Sets only the link fields; uuid, session info and nodes keep whatever an earlier build
         * on this builder left, or null.
         */
        QGIChannelConfig buildMetadataConfig(String linkName, String linkVersion) {
            this.linkName = linkName;
            this.linkVersion = linkVersion;
            return new QGIChannelConfig(this);
        }

        QGIChannelConfig buildDataExecConfig(String uuid, String sessionConfigInfo, String[] initiatorNodes) {
            this.uuid = uuid;
            this.sessionConfigInfo = sessionConfigInfo;
            this.initiatorNodes = initiatorNodes;
            return new QGIChannelConfig(this);
        }

        QGIChannelConfig buildForeignQueryReqConfig(String linkName, String linkVersion, String[] initiatorNodes) {
            this.linkName = linkName;
            this.linkVersion = linkVersion;
            this.initiatorNodes = initiatorNodes;
            return new QGIChannelConfig(this);
        }

        /**
         * Stores the nodes in the single-string remoteInitiatorNodes field, not in the array that
         * buildDataExecConfig fills.
         */
        QGIChannelConfig buildRemoteDataTransferConfig(String uuid, String sessionConfigInfo, String initiatorNodes) {
            this.uuid = uuid;
            this.sessionConfigInfo = sessionConfigInfo;
            this.remoteInitiatorNodes = initiatorNodes;
            return new QGIChannelConfig(this);
        }

        /**
         * Behaves like build below, setting only uuid and session info before copying the builder.
         */
        QGIChannelConfig buildInitDataTransferConfig(String uuid, String sessionConfigInfo) {
            this.uuid = uuid;
            this.sessionConfigInfo = sessionConfigInfo;
            return new QGIChannelConfig(this);
        }

        protected QGIChannelConfig build(String uuid, String sessionConfigInfo) {
            this.uuid = uuid;
            this.sessionConfigInfo = sessionConfigInfo;
            return new QGIChannelConfig(this);
        }

        /**
         * Each add* method sets one field and returns this same builder, so calls can be chained
         * before a build.
         */
        QGIChannelConfigBuilder addNodeId(String nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        QGIChannelConfigBuilder addMapperId(String mapperId) {
            this.mapperId = mapperId;
            return this;
        }

        QGIChannelConfigBuilder addUserName(String userName) {
            this.userName = userName;
            return this;
        }

        QGIChannelConfigBuilder addUserQuery(String userQuery) {
            this.userQuery = userQuery;
            return this;
        }

        /**
         * Example: "5000" gives 5000. "5s", or "99999999999" (beyond int range), makes parseInt
         * fail and ends in a RuntimeException naming the key and value, and an absent key throws
         * too. Any value parseInt accepts, including a negative one, is kept as is.
         */
        private int parseIntegerValue(Map<String, String> config, String parameterName) throws RuntimeException{
            String parameterValue = config.get(parameterName);
            if (parameterValue != null) {
                try {
                    return Integer.parseInt(parameterValue);
                } catch (Exception ex) {
                    throw new RuntimeException("Failed to parse key: '" + parameterName + "' with integer value: '" + parameterValue + "'");
                }
            } else {
                throw new RuntimeException("Parameter '" + parameterName + "' must have value in map.");
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if(obj.getClass()!=com.pribedex.querygrid.qgi.context.QGIChannelConfig.class)
            return false;
        // Compares the field values one by one, arrays by content.
        java.lang.reflect.Field[] f1 = this.getClass().getDeclaredFields();
        java.lang.reflect.Field[] f2 = obj.getClass().getDeclaredFields();
        // Reads each Field from both objects through f1; this works because the class test above
        // has made sure obj is of this exact class.
        for(int i=0;i< f1.length;i++){
            try {
                if(!Objects.deepEquals(f1[i].get(this), f1[i].get(obj))){
                    return false;
                }
            } catch (IllegalAccessException e) {
                return false;
            }
        }
        return true;
    }

    public String getConnectorName() {
        return connectorName;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        // Lists each declared field as name=value, in the order getDeclaredFields returns, which
        // the platform does not fix. Arrays print through their default toString, not by content.
        // A field that fails to read is left as "name=" with no value.
        Field[] fields = this.getClass().getDeclaredFields();
        StringBuilder sb = new StringBuilder();
        sb.append(" [QGI configurations] -- ");
        for (Field field : fields) {
            try {
                sb.append(" ");
                sb.append(field.getName());
                sb.append("=");
                sb.append(field.get(this));
            } catch (Exception ignored) {}
        }
        return sb.toString();
    }
}
