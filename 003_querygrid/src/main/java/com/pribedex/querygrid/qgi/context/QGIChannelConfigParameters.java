/*
 * Holds the map keys that QGIChannelConfigBuilder looks up, the client name used when none is
 * given, and the LogLevel enum with its default value.
 */
package com.pribedex.querygrid.qgi.context;

/**
 * Container for string constants used by the QGIChannelConfigBuilder.
 */
public final class QGIChannelConfigParameters {

    /**
     * Each level carries a text equal to its constant name, which getLevelStr returns and
     * QGIChannelConfig.getEnableLogging passes on.
     */
    public enum LogLevel {
        NONE("NONE"),
        WARN("WARN"),
        INFO("INFO"),
        DEBUG("DEBUG"),
        VERBOSE("VERBOSE");

        private String levelStr;
        LogLevel(String level) {
            this.levelStr = level;
        }

        public String getLevelStr() {
            return levelStr;
        }

    }
    /**
     * Used by the channel builder whenever a null log level is given.
     */
    public static final LogLevel defaultLogLevel = LogLevel.NONE;

    /**
     * The class holds only constants, and the private constructor keeps it from being
     * instantiated.
     */
    private QGIChannelConfigParameters() {}

    /**
     * These camel-case constants hold the same strings as the upper-case keys below, so either
     * spelling finds the same map entry.
     */
    @SuppressWarnings("unused")
    @Deprecated
    public static final String readTimeoutKey = "readTimeout";
    @SuppressWarnings("unused")
    @Deprecated
    public static final String writeTimeoutKey = "writeTimeout";
    @SuppressWarnings("unused")
    @Deprecated
    public static final String linkHeartbeatIntervalKey = "linkHeartbeatInterval";
    @SuppressWarnings("unused")
    @Deprecated
    public static final String responseTimeoutKey = "responseTimeout";
    @SuppressWarnings("unused")
    @Deprecated
    public static final String linkBufferCountKey = "linkBufferCount";
    @SuppressWarnings("unused")
    @Deprecated
    public static final String linkHandshakeTimeoutKey = "linkHandshakeTimeout";
    @SuppressWarnings("unused")
    @Deprecated
    public static final String linkBufferSizeKey = "linkBufferSize";
    @SuppressWarnings("unused")
    @Deprecated
    public static final String shmPathKey = "shmPath";
    @SuppressWarnings("unused")
    @Deprecated
    public static final String connectorPathKey = "connectorPath";
    @SuppressWarnings("unused")
    @Deprecated
    public static final String logfilePathKey = "logfilePath";
    @SuppressWarnings("unused")
    @Deprecated
    public static final String clientNameKey = "clientName";

    /**
     * The seven timing and buffer keys must be present and are parsed with parseIntegerValue, and
     * the three path keys must map to non-null values. CLIENT_NAME_KEY is the only optional key.
     */
    public static final String READ_TIMEOUT_KEY = "readTimeout";
    public static final String WRITE_TIMEOUT_KEY = "writeTimeout";
    public static final String LINK_HEARTBEAT_INTERVAL_KEY = "linkHeartbeatInterval";
    public static final String RESPONSE_TIMEOUT_KEY = "responseTimeout";
    public static final String LINK_BUFFER_COUNT_KEY = "linkBufferCount";
    public static final String LINK_HANDSHAKE_TIMEOUT_KEY = "linkHandshakeTimeout";
    public static final String LINK_BUFFER_SIZE_KEY = "linkBufferSize";
    public static final String SHM_PATH_KEY = "shmPath";
    public static final String CONNECTOR_PATH_KEY = "connectorPath";
    public static final String LOGFILE_PATH_KEY = "logfilePath";
    public static final String CLIENT_NAME_KEY = "clientName";

    /**
     * Used as the client name when the map has no CLIENT_NAME_KEY entry at all.
     */
    @SuppressWarnings("unused")
    public static final String DEFAULT_CLIENT_NAME = "CLIENT_";
}
