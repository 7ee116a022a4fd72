/*
 * Supplies fixed string settings and a connector name for the channel config that
 * MockChannelContext builds. getParameters puts each of the ten constants into a new HashMap under
 * its key, and getConnectorName returns a constant name. A new map is created on every call, so
 * one caller changing its map does not affect later calls. The private constructor blocks
 * instantiation, leaving only the static members in use.
 */
package com.pribedex.querygrid.qgi.context;

import java.util.HashMap;
import java.util.Map;

public class MockQGIChannelConfigParameters {

    public static final String mockReadTimeout = "300000";
    public static final String mockWriteTimeout = "300000";
    public static final String mockLinkHeartbeatInterval = "30000";
    public static final String mockResponseTimeout = "1800000";
    public static final String mockLinkBufferCount = "4";
    public static final String mockLinkHandshakeTimeout = "30000";
    public static final String mockLinkBufferSize = "73728";
    public static final String mockShmPath = "/shm/path";
    public static final String mockConnectorPath = "/connector/path";
    public static final String mockLogfilePath = "/log/file/path";

    static Map<String, String> getParameters() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("writeTimeout", mockWriteTimeout);
        parameters.put("readTimeout", mockReadTimeout);
        parameters.put("linkHeartbeatInterval", mockLinkHeartbeatInterval);
        parameters.put("responseTimeout", mockResponseTimeout);
        parameters.put("linkBufferCount", mockLinkBufferCount);
        parameters.put("linkHandshakeTimeout", mockLinkHandshakeTimeout);
        parameters.put("linkBufferSize", mockLinkBufferSize);
        parameters.put("shmPath", mockShmPath);
        parameters.put("connectorPath", mockConnectorPath);
        parameters.put("logfilePath", mockLogfilePath);
        return parameters;
    }

    static String getConnectorName() {
        return "mock_connector";
    }

    private MockQGIChannelConfigParameters() {
    }
}
