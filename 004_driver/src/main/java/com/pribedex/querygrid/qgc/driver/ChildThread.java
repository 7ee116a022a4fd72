package com.pribedex.querygrid.qgc.driver;

import com.pribedex.querygrid.commons.sharedmemory.ShmChannel;
import com.pribedex.querygrid.commons.sharedmemory.ShmData;
import com.pribedex.querygrid.commons.sharedmemory.ShmHeartBeatException;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgAbort;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgCommit;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgConfigReq;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgConfigResp;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgData;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgDataExecReq;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgDataExecResp;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgError;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgErrorOrAbort;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgMetadataReq;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgMetadataResp;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgSuccess;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgTargetHostInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgTargetNodesInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionCredentials;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionDataExecRespQueryInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionMetadataRespQueryInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionQueryStats;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionSessionInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionTargetHostInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionTargetNodesInfo;
import com.pribedex.querygrid.qgi.common.ConnectorFactory;
import com.pribedex.querygrid.qgi.common.Constants;
import com.pribedex.querygrid.qgi.common.QGILogger;
import com.pribedex.querygrid.qgi.common.QueryController;
import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.QueryResponse;
import com.pribedex.querygrid.qgi.common.RemoteConnector;
import com.pribedex.querygrid.qgi.common.Session;
import com.pribedex.querygrid.qgi.context.ErrorResolver;
import com.pribedex.querygrid.qgi.context.LogResolver;
import com.pribedex.querygrid.qgi.internal.ConnectorContext;
import com.pribedex.querygrid.qgi.internal.Credentials;
import com.pribedex.querygrid.qgi.internal.PayloadHandler;
import com.pribedex.querygrid.qgi.messages.QGCM;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

/**
 * Serves one channel that the fabric opened to the driver: the target host info, the optional
 * target nodes info and then one metadata or data execution request, answered by the connector
 * that the connector configuration names. The channel is closed when the answer or an error has
 * been sent.
 */
class ChildThread implements Runnable {
    /**
     * Channel served by this thread.
     */
    private final ShmChannel shmChannel;
    /**
     * Log folder of the driver.
     */
    private final String logFilePath;
    /**
     * Logger object for {@link ChildThread}.
     */
    private final QGILogger log;
    /**
     * Held by the heartbeat timer, by close and while the running state changes, so that the
     * timer never ticks a closed channel and only one thread reads the channel at a time.
     */
    private final Object channelLock = new Object();
    /**
     * Ticks the heartbeat and watches the fabric while a request runs.
     */
    private ScheduledExecutorService timer;

    /**
     * Per connection state, set by the preamble.
     */
    private String uuid;
    private UDSSectionTargetHostInfo hostInfo;
    private UDSSectionTargetNodesInfo nodesInfo;
    private Map<String, String> connectorConfig;
    /**
     * Stays at the default until the target host info sets it from the configuration.
     */
    private int readTimeout = DriverConstants.BUFFER_TIMEOUT;
    private int responseTimeout = DriverConstants.BUFFER_TIMEOUT;
    /**
     * 0 turns off the check for a silent fabric in onTimer.
     */
    private int heartbeatInterval = 0;
    /**
     * Request being answered; a second copy of its request is built for the statistics of an
     * import metadata request.
     */
    private PayloadHandler requestPayload;
    /**
     * Write buffer acquired and not yet committed; an error is built into it if the answer fails.
     */
    private ShmData writeBuf;

    /**
     * State shared with the heartbeat timer.
     */
    private boolean executing = false;
    private QueryController runningController;
    private ConnectorContext runningContext;
    private long lastPeerBeat;
    /**
     * Written by the timer thread and read by the serving thread outside the lock.
     */
    private volatile boolean commitReceived = false;
    private volatile boolean peerFailure = false;
    /**
     * Keeps sendError to a single message per channel.
     */
    private boolean errorSent = false;

    /**
     * Constructor. The timer starts in run, so a rejected instance holds no thread.
     *
     * @param shmChannel  accepted channel
     * @param logFilePath log folder
     */
    ChildThread(ShmChannel shmChannel, String logFilePath) {
        this.shmChannel = Objects.requireNonNull(shmChannel, "shmChannel is null");
        this.logFilePath = Objects.requireNonNull(logFilePath, "logFilePath is null");
        this.log = QGILogger.getCustomLogger(ChildThread.class, logFilePath, DriverConstants.DRIVER_LOG_FILE, "INFO");
    }

    /**
     * Reads the channel until the request is answered. The pool runs this inside a FutureTask,
     * which would hide anything thrown, so every failure ends here as one error message.
     */
    @Override
    public void run() {
        try {
            // Started before the first read, so the heartbeat ticks during the preamble as well.
            // Outside a request, onTimer only ticks.
            startTimer();
            boolean done = false;
            while (!done) {
                ShmData buf = shmChannel.acquireReadBufferTimed(readTimeout);
                // Null means a timeout or a closed channel. Only a timeout on an open channel is
                // an error.
                if (buf == null) {
                    if (!shmChannel.isOpen()) {
                        break;
                    }
                    throw new DriverFailure(DriverErrors.DR_EC_21001, "No message within " + readTimeout + " ms.", null);
                }
                byte type = UDSMsgData.discoverType(buf);
                // The preamble messages keep the loop going; a request, or the fabric's error or
                // abort, ends it.
                switch (type) {
                    case UDSMsgTargetHostInfo.MY_MSG_ID:
                        handleTargetHostInfo(buf);
                        break;
                    case UDSMsgTargetNodesInfo.MY_MSG_ID:
                        handleTargetNodesInfo(buf);
                        break;
                    case UDSMsgMetadataReq.MY_MSG_ID:
                        handleMetadataRequest(buf);
                        done = true;
                        break;
                    case UDSMsgDataExecReq.MY_MSG_ID:
                        handleDataExecRequest(buf);
                        done = true;
                        break;
                    case UDSMsgError.MY_MSG_ID:
                    case UDSMsgAbort.MY_MSG_ID:
                        recordPeerFailure(buf);
                        done = true;
                        break;
                    default:
                        shmChannel.releaseReadBuffer();
                        throw new DriverFailure(DriverErrors.DR_EC_21000, "Message type " + type + ".", null);
                }
            }
        } catch (DriverFailure f) {
            // A DriverFailure carries its own code; anything else is reported as 21001.
            log.warn("Request {} failed with {}", uuid, f.error.getCode(), f);
            sendError(f.error, f.detail, f.getCause());
        } catch (ShmHeartBeatException e) {
            // The fabric has left, so no error message is sent.
            log.warn("Fabric left the channel of request {}", uuid, e);
        } catch (Throwable t) {
            log.error("Request {} failed", uuid, t);
            sendError(DriverErrors.DR_EC_21001, String.valueOf(t.getMessage()), t);
        } finally {
            // The timer stops before the channel closes. closeChannel also takes the lock, in case
            // a tick is still running after the wait.
            stopTimer();
            closeChannel();
        }
    }

    /**
     * Answers a channel that the pool had no thread for. Runs on the accepting thread of
     * DriverMain, whose catch ends the process, so it never throws.
     *
     * @param e rejection by the pool
     */
    void handleRejected(RejectedExecutionException e) {
        try {
            log.warn("Driver is at its concurrency limit, rejecting a channel", e);
            sendError(DriverErrors.DR_EC_21001, "Driver is at its concurrency limit, retry later.", e);
        } catch (Throwable t) {
            // nothing may reach the accepting thread
        } finally {
            closeChannel();
        }
    }

    /**
     * Keeps the request's uuid, gets the connector configuration and answers with success.
     */
    private void handleTargetHostInfo(ShmData buf) {
        try {
            UDSMsgTargetHostInfo msg = new UDSMsgTargetHostInfo(buf);
            uuid = msg.getUUID();
            hostInfo = msg.getTargetHost();
            // The read buffer is released before requestConfig writes and reads on this channel.
            shmChannel.releaseReadBuffer();

            // The initiator sends no config ID, so the configuration string stands in for it.
            String configId = hostInfo.getConfigId();
            if (configId == null || configId.isEmpty()) {
                configId = hostInfo.getConfigurationStr();
            }
            Map<String, String> config = CacheManager.getConnectorConfig(configId);
            if (config == null) {
                CacheManager.setConnectorConfig(configId, requestConfig(configId));
                // If the cache still holds nothing after the fabric's answer, this fails with
                // 21004.
                config = Objects.requireNonNull(CacheManager.getConnectorConfig(configId), "No configuration for " + configId);
            }
            // Connector loggers need a log folder and take the link buffer size from the host info.
            config.putIfAbsent("logfilePath", logFilePath);
            if (hostInfo.getSHMBufferSz() != null) {
                config.put("linkBufferSize", hostInfo.getSHMBufferSz());
            }
            String enableLogging = LogResolver.setLogLevel(hostInfo.getDebugLevel(), config.get(Constants.ENABLE_LOGGING));
            if (enableLogging != null) {
                config.put(Constants.ENABLE_LOGGING, enableLogging);
            }
            // A value that is not a number throws, which is reported as 21004.
            readTimeout = intValue(config, "readTimeout", readTimeout);
            // The default is the readTimeout just set, not the buffer timeout. For example,
            // readTimeout "5000" with no responseTimeout gives 5000.
            responseTimeout = intValue(config, "responseTimeout", readTimeout);
            heartbeatInterval = intValue(config, "linkHeartbeatInterval", 0);
            connectorConfig = config;
            log.info("Request {} uses configuration {}", uuid, configId);

            // Success is sent only once the whole configuration is in place; any earlier failure
            // sends an error instead.
            sendSuccess();
        } catch (DriverFailure f) {
            // Rethrown as it is, so that codes such as 21000 from requestConfig are not turned
            // into 21004.
            throw f;
        } catch (Exception e) {
            throw new DriverFailure(DriverErrors.DR_EC_21004, String.valueOf(e.getMessage()), e);
        }
    }

    /**
     * Keeps the target nodes and answers with success.
     */
    private void handleTargetNodesInfo(ShmData buf) {
        try {
            UDSMsgTargetNodesInfo msg = new UDSMsgTargetNodesInfo(buf);
            nodesInfo = msg.getTargetNodes();
            shmChannel.releaseReadBuffer();
            sendSuccess();
        } catch (DriverFailure f) {
            throw f;
        } catch (Exception e) {
            throw new DriverFailure(DriverErrors.DR_EC_21005, String.valueOf(e.getMessage()), e);
        }
    }

    /**
     * Asks the fabric for the connector configuration that the cache does not hold.
     */
    private Map<String, String> requestConfig(String configId) {
        // Building the message writes it into the acquired buffer, and commit sends it.
        new UDSMsgConfigReq(acquireWriteBuffer(), configId);
        commit();
        ShmData buf = shmChannel.acquireReadBufferTimed(readTimeout);
        if (buf == null) {
            throw new DriverFailure(DriverErrors.DR_EC_21004, "No configuration from the fabric within " + readTimeout + " ms.", null);
        }
        byte type = UDSMsgData.discoverType(buf);
        // peerFailure is now set, so the DriverFailure below ends the request but sendError sends
        // nothing.
        if (type == UDSMsgError.MY_MSG_ID || type == UDSMsgAbort.MY_MSG_ID) {
            recordPeerFailure(buf);
            throw new DriverFailure(DriverErrors.DR_EC_21004, "The fabric has no configuration " + configId + ".", null);
        }
        if (type != UDSMsgConfigResp.MY_MSG_ID) {
            shmChannel.releaseReadBuffer();
            throw new DriverFailure(DriverErrors.DR_EC_21000, "Message type " + type + " in place of the configuration.", null);
        }
        Map<String, String> config = new UDSMsgConfigResp(buf).getConfigMap();
        shmChannel.releaseReadBuffer();
        return config;
    }

    private void handleMetadataRequest(ShmData buf) {
        UDSMsgMetadataReq msg = new UDSMsgMetadataReq(buf);
        // The flag and credentials are read before readPayload, which releases the message's
        // buffer.
        byte diagnosticFlag = msg.getDiagnosticFlag();
        UDSSectionCredentials credentials = msg.getCredentials();
        requestPayload = readPayload(msg);
        byte payloadType = requestPayload.getMessageType();

        Job job;
        // The install flag takes precedence over the payload type.
        if (diagnosticFlag == UDSMsgMetadataReq.DIAGNOSTIC_MESSAGE_INSTALL) {
            job = new Job(DriverErrors.DR_EC_21020, (qc, rq, ctx) -> { qc.installConnector(ctx); return new QueryResponse(); },
                    (ph, resp) -> ph.buildValidateConnectionResponse());
        } else {
            switch (payloadType) {
                case QGCM.QG_VAL_CONN_REQ:
                    // A false result becomes a SQLException, so the error goes out with code
                    // 21006.
                    job = new Job(DriverErrors.DR_EC_21006, (qc, rq, ctx) -> confirm(qc.validateConnection(ctx), "Connection not valid."),
                            (ph, resp) -> ph.buildValidateConnectionResponse());
                    break;
                case QGCM.QG_META_IMP_REQ:
                    job = new Job(DriverErrors.DR_EC_21007, this::importMetadata, PayloadHandler::buildMetadataResponse);
                    break;
                case QGCM.QG_META_IMP_WITH_EXP_REQ:
                    job = new Job(DriverErrors.DR_EC_21007, QueryController::importWExportQueryMetadataRequest, PayloadHandler::buildMetadataResponse);
                    break;
                case QGCM.QG_META_EXP_REQ:
                    job = new Job(DriverErrors.DR_EC_21008, QueryController::exportQueryMetadataRequest, PayloadHandler::buildMetadataResponse);
                    break;
                case QGCM.QG_HELP_META_REQ:
                    job = new Job(DriverErrors.DR_EC_21012, QueryController::schemaDiscoveryMetadataRequest, PayloadHandler::buildHelpMetadataResponse);
                    break;
                case QGCM.QG_META_FFE_REQ:
                    job = new Job(DriverErrors.DR_EC_21016, QueryController::foreignFunctionQueryMetadataRequest, PayloadHandler::buildMetadataResponse);
                    break;
                default:
                    job = explainOrStatsJob(payloadType, DriverErrors.DR_EC_21017);
            }
        }
        execute(job, credentials, true, false);
    }

    private void handleDataExecRequest(ShmData buf) {
        UDSMsgDataExecReq msg = new UDSMsgDataExecReq(buf);
        // The payload type chooses the call; only the export mode changes the flow, by the commit
        // the initiator sends before it reads the answer.
        boolean export = msg.isExportOp();
        UDSSectionCredentials credentials = msg.getCredentials();
        requestPayload = readPayload(msg);
        byte payloadType = requestPayload.getMessageType();

        Job job;
        switch (payloadType) {
            case QGCM.QG_EXECQ_IMP_REQ:
                job = new Job(DriverErrors.DR_EC_21013, QueryController::importRequest, PayloadHandler::buildDataExecImportResponse);
                break;
            case QGCM.QG_EXEC_IMP_WITH_EXP_REQ:
                job = new Job(DriverErrors.DR_EC_21013, QueryController::importwithExportRequest, PayloadHandler::buildDataExecImportResponse);
                break;
            case QGCM.QG_EXECQ_EXP_REQ:
                job = new Job(DriverErrors.DR_EC_21014, QueryController::exportRequest, PayloadHandler::buildDataExecExportResponse);
                break;
            case QGCM.QG_EXEC_EXP_WITH_CT_REQ:
                job = new Job(DriverErrors.DR_EC_21014, QueryController::importwithExportRequest, PayloadHandler::buildDataExecExportResponse);
                break;
            case QGCM.QG_HELP_EXEC_REQ:
                // Rows are sent as they are, one answer per buffer, so there is no builder.
                job = new Job(DriverErrors.DR_EC_21015, QueryController::schemaDiscoveryRequest, null);
                break;
            case QGCM.QG_EXEC_FFE_REQ:
                job = new Job(DriverErrors.DR_EC_21016, QueryController::foreignFunctionRequest, PayloadHandler::buildDataExecForeignFunctionResponse);
                break;
            case QGCM.QG_EXEC_QUERY_REQ:
                job = new Job(DriverErrors.DR_EC_21016, QueryController::passThruRequest, PayloadHandler::buildForeignQueryResponse);
                break;
            default:
                job = explainOrStatsJob(payloadType, DriverErrors.DR_EC_21018);
        }
        execute(job, credentials, false, export);
    }

    /**
     * Explain and statistics requests come as metadata requests, or as data execution requests
     * in the explain and dynamic statistics modes.
     */
    private Job explainOrStatsJob(byte payloadType, DriverErrors unknown) {
        switch (payloadType) {
            case QGCM.QG_EXPLAIN_IMP_REQ:
            case QGCM.QG_EXPLAIN_IMP_WITH_EXP_REQ:
            case QGCM.QG_EXPLAIN_FFE_REQ:
                return new Job(DriverErrors.DR_EC_21009, QueryController::explainRequest, PayloadHandler::buildExplainResponse);
            case QGCM.QG_EXPLAIN_EXP_REQ:
                return new Job(DriverErrors.DR_EC_21010, QueryController::explainRequest, PayloadHandler::buildExplainResponse);
            case QGCM.QG_STATIC_STATS_REQ:
                return new Job(DriverErrors.DR_EC_21011, QueryController::staticStatsRequest, PayloadHandler::buildStatsResponse);
            case QGCM.QG_CT_DYNAMIC_STATS_REQ:
                return new Job(DriverErrors.DR_EC_21011, QueryController::dynamicStatsRequest, PayloadHandler::buildStatsResponse);
            default:
                throw new DriverFailure(unknown, "Payload type " + payloadType + ".", null);
        }
    }

    /**
     * Import metadata, with the static statistics when the initiator asks for them and the
     * connector has them. The statistics get their own copy of the request, because each call
     * moves the request's names to the connector's schema hierarchy.
     */
    private QueryResponse importMetadata(QueryController qc, QueryRequest request, ConnectorContext ctx) throws Exception {
        QueryResponse response = qc.importQueryMetadataRequest(request, ctx);
        if (request.isGetStatistics() && ctx.getRemoteConnector().canSupportStaticStats(request)) {
            response.setStatistics(qc.staticStatsRequest(prepare(requestPayload.getQueryRequest()), ctx).getStatistics());
        }
        return response;
    }

    private static QueryResponse confirm(boolean result, String failure) throws SQLException {
        if (!result) {
            throw new SQLException(failure);
        }
        return new QueryResponse();
    }

    /**
     * Loads the connector for the request, makes the job's call and writes the answer.
     */
    private void execute(Job job, UDSSectionCredentials credentials, boolean metadata, boolean export) {
        try {
            QueryRequest request = prepare(requestPayload.getQueryRequest());
            // The copy keeps the per-request overrides out of connectorConfig.
            Map<String, String> config = new HashMap<>(connectorConfig);
            // Overrides come before the session and the connector lookup, so overridden auth,
            // security and connector values reach both.
            Map<String, String> overridden = applyOverrides(config, request.getOverridePropertyNVPs());
            Session session = buildSession(credentials, config);

            // Closing the lease gives back the cache uses, on failure as well.
            try (Lease lease = acquireConnector(config, session)) {
                QueryController qc = lease.factory.getQueryController();
                ConnectorContext ctx = new ConnectorContext(lease.connector);
                QueryResponse response = monitored(job.call, qc, request, ctx);
                // An exception that the connector returned inside the response is rethrown, so it
                // maps to the job's code.
                if (response.wasException()) {
                    throw response.getException();
                }
                // After the fabric's error or abort, nothing more is written on the channel.
                if (peerFailure) {
                    return;
                }
                if (export) {
                    // Export waits for the commit only after the call and before any answer is
                    // written.
                    awaitCommit();
                    if (peerFailure) {
                        return;
                    }
                }
                if (job.builder == null) {
                    writeRows(response);
                    return;
                }
                // The connector's list fills in only when the response brings none.
                if (response.getConditionList() == null) {
                    response.setConditionList(lease.connector.getConditionList());
                }
                response.setRemoteOverriddenProperties(overridden);
                PayloadHandler answer = new PayloadHandler();
                job.builder.accept(answer, response);
                writeAnswer(metadata, answer, response);
            }
        } catch (DriverFailure f) {
            throw f;
        } catch (SQLException e) {
            // The SQL error code goes in brackets ahead of the message; code 42 gives "[42] "
            // followed by the text.
            throw new DriverFailure(job.error, "[" + e.getErrorCode() + "] " + e.getMessage(), e);
        } catch (Exception e) {
            throw new DriverFailure(job.error, String.valueOf(e.getMessage()), e);
        }
    }

    /**
     * Adds what the connectors need beyond the payload: the uuid (temporary table names, abort),
     * the target nodes and the configuration string that the remote tasks send back.
     */
    private QueryRequest prepare(QueryRequest request) {
        // Requires the target host info: hostInfo is read below, so a request must follow that
        // message.
        request.setUUID(uuid);
        if (nodesInfo != null) {
            request.setNodeInfo(nodesInfo.getTargetNodes());
        }
        // Created when missing, so the put below never meets null.
        if (request.getSessionProperties() == null) {
            request.setSessionProperties(new HashMap<>());
        }
        // Always replaces any NODE_CONFIG value the payload carried.
        request.getSessionProperties().put(Constants.NODE_CONFIG, hostInfo.getConfigurationStr());
        return request;
    }

    /**
     * Applies the overrides whose names the configuration lists as overridable, matched without
     * regard to case, and returns the pairs applied.
     */
    private static Map<String, String> applyOverrides(Map<String, String> config, Map<String, String> overrides) {
        Map<String, String> applied = new HashMap<>();
        String names = config.get(DriverConstants.OVERRIDABLE_PROPERTY_NAMES);
        if (names == null || overrides == null) {
            return applied;
        }
        Map<String, String> byLowerCase = new HashMap<>();
        // Names are separated by semicolons. With names "a;B", the override key " b" sets config
        // key "B". When two names differ only in case, the last one wins.
        for (String name : names.split(";")) {
            byLowerCase.put(name.trim().toLowerCase(), name.trim());
        }
        for (Map.Entry<String, String> override : overrides.entrySet()) {
            String name = byLowerCase.get(override.getKey().trim().toLowerCase());
            // An override with a null value is skipped.
            if (name != null && override.getValue() != null) {
                config.put(name, override.getValue());
                applied.put(name, override.getValue());
            }
        }
        return applied;
    }

    /**
     * The proxy user and password come from the credentials BLOB, then from the credentials
     * section, then from the configuration.
     */
    private static Session buildSession(UDSSectionCredentials credentials, Map<String, String> config) {
        String proxyUser = config.get(Constants.AUTH_USER_NAME);
        String password = config.get(Constants.AUTH_PASSWORD);
        // The BLOB wins even when it holds nulls, and a null there replaces the configured value.
        if (credentials.credentialsBLOB != null) {
            Credentials blob = Credentials.deserialize(credentials.credentialsBLOB);
            proxyUser = blob.getAuthUserName();
            password = blob.getAuthPassword();
        } else if (credentials.credentialsUserName != null) {
            proxyUser = credentials.credentialsUserName;
            // Once a section user name is set, its password is used even if it is null.
            password = credentials.credentialsPassword;
        }
        return new Session(credentials.localUserName, proxyUser, password, credentials.remoteUserName,
                config.get(Constants.SECURITY));
    }

    /**
     * Loads the factory and the connector through the cache. Each loader that returned holds one
     * use, which closing the lease gives back.
     */
    private Lease acquireConnector(Map<String, String> config, Session session) throws Exception {
        Lease lease = new Lease();
        try {
            String factoryId = CacheManager.getFactoryId(config);
            lease.factory = CacheManager.factoryLoader(config, factoryId);
            // The id is set only after the loader returns, so a failed load leaves nothing for
            // close to give back.
            lease.factoryId = factoryId;
        } catch (Throwable t) {
            throw new DriverFailure(DriverErrors.DR_EC_21003,
                    config.get(Constants.REMOTE_CONNECTOR_CLASS_NAME) + " from " + config.get(Constants.CONNECTOR_PATH) + ".", t);
        }
        try {
            String connectorId = CacheManager.getConnectorId(config, lease.factory, session);
            lease.connector = CacheManager.connectorLoader(lease.factory, config, session, connectorId);
            lease.connectorId = connectorId;
        } catch (Exception e) {
            // The caller gets no lease to close, so the factory use is given back here.
            lease.close();
            throw e;
        }
        return lease;
    }

    /**
     * Makes the connector call while the timer watches the channel for the fabric's commit,
     * error or abort.
     */
    private QueryResponse monitored(JobCall call, QueryController qc, QueryRequest request, ConnectorContext ctx) throws Exception {
        // executing and the running pair change together under the lock, so the timer never sees
        // executing with a null controller.
        synchronized (channelLock) {
            runningController = qc;
            runningContext = ctx;
            executing = true;
        }
        try {
            return call.run(qc, request, ctx);
        } finally {
            // Cleared in finally, so a tick after the call cannot abort a finished request.
            synchronized (channelLock) {
                executing = false;
                runningController = null;
                runningContext = null;
            }
        }
    }

    /**
     * The initiator of an export sends a commit before it reads the answer.
     */
    private void awaitCommit() {
        // The timer may have taken the commit during the call already; reading again would wait
        // for a message that never comes.
        if (commitReceived) {
            return;
        }
        ShmData buf = shmChannel.acquireReadBufferTimed(responseTimeout);
        if (buf == null) {
            throw new DriverFailure(DriverErrors.DR_EC_21014, "No commit within " + responseTimeout + " ms.", null);
        }
        byte type = UDSMsgData.discoverType(buf);
        if (type == UDSMsgError.MY_MSG_ID || type == UDSMsgAbort.MY_MSG_ID) {
            recordPeerFailure(buf);
            return;
        }
        // Released before the type check, so an unexpected message leaves no buffer held.
        shmChannel.releaseReadBuffer();
        if (type != UDSMsgCommit.MY_MSG_ID) {
            throw new DriverFailure(DriverErrors.DR_EC_21014, "Message type " + type + " in place of the commit.", null);
        }
    }

    /**
     * Copies the request payload, which may span several messages, before each buffer is
     * released.
     */
    private PayloadHandler readPayload(UDSMsgData first) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        UDSMsgData part = first;
        while (true) {
            ByteBuffer data = part.getDataBufPtr();
            byte[] chunk = new byte[data.remaining()];
            data.get(chunk);
            bytes.write(chunk, 0, chunk.length);
            // The flag is read before release, while the message is still valid.
            boolean more = part.getContinuationFlag();
            shmChannel.releaseReadBuffer();
            if (!more) {
                break;
            }
            ShmData buf = shmChannel.acquireReadBufferTimed(readTimeout);
            if (buf == null) {
                throw new DriverFailure(DriverErrors.DR_EC_21001, "Request part missing after " + readTimeout + " ms.", null);
            }
            byte type = UDSMsgData.discoverType(buf);
            // A continuation may be of either request type; only other types fail.
            if (type == UDSMsgMetadataReq.MY_MSG_ID) {
                part = new UDSMsgMetadataReq(buf);
            } else if (type == UDSMsgDataExecReq.MY_MSG_ID) {
                part = new UDSMsgDataExecReq(buf);
            } else {
                shmChannel.releaseReadBuffer();
                throw new DriverFailure(DriverErrors.DR_EC_21000, "Message type " + type + " inside a request.", null);
            }
        }
        PayloadHandler payload = new PayloadHandler();
        payload.deserialize(bytes.toByteArray());
        return payload;
    }

    /**
     * Writes the answer in as many messages as it needs, each but the last with the continuation
     * flag.
     */
    private void writeAnswer(boolean metadata, PayloadHandler answer, QueryResponse response) {
        UDSSectionSessionInfo sessionInfo = sessionInfo(response);
        String remoteQuery = remoteQuery(response);
        UDSSectionQueryStats stats = queryStats(response);
        int unprocessed = answer.getPayloadSize();
        // do-while, so an empty payload still sends one message.
        do {
            ShmData buf = acquireWriteBuffer();
            UDSMsgData msg = metadata
                    ? new UDSMsgMetadataResp(buf, UDSMsgData.MAX_BUFFER_SIZE, sessionInfo, new UDSSectionMetadataRespQueryInfo(remoteQuery), stats)
                    : new UDSMsgDataExecResp(buf, UDSMsgData.MAX_BUFFER_SIZE, sessionInfo, new UDSSectionDataExecRespQueryInfo(remoteQuery), stats);
            ByteBuffer data = buf.getDataBuf();
            int room = data.remaining();
            unprocessed = answer.serialize(data, unprocessed);
            // Room minus what remains is the bytes written; for example, room 4000 with 1500 left
            // gives 2500.
            msg.resizeDataBuf(room - data.remaining());
            // The last message carries the flag only when DEFAULT_CONTINUATION_FLAG is true.
            msg.setContinuationFlag(unprocessed > 0 || DriverConstants.DEFAULT_CONTINUATION_FLAG);
            commit();
        } while (unprocessed > 0);
    }

    /**
     * Writes schema discovery rows, one answer per row buffer; a buffer that does not fit into
     * one message cannot be split.
     */
    private void writeRows(QueryResponse response) {
        UDSSectionSessionInfo sessionInfo = sessionInfo(response);
        UDSSectionDataExecRespQueryInfo queryInfo = new UDSSectionDataExecRespQueryInfo(remoteQuery(response));
        UDSSectionQueryStats stats = queryStats(response);
        List<ByteBuffer> rows = response.getSchemaDiscovery();
        int count = rows == null ? 0 : rows.size();
        int i = 0;
        // do-while, so zero rows still send one answer with an empty part.
        do {
            byte[] part = new byte[0];
            if (i < count) {
                // The duplicate leaves the position of the connector's buffer untouched.
                ByteBuffer row = rows.get(i).duplicate();
                part = new byte[row.remaining()];
                row.get(part);
            }
            PayloadHandler answer = new PayloadHandler();
            answer.buildHelpResponse(part);
            ShmData buf = acquireWriteBuffer();
            UDSMsgDataExecResp msg = new UDSMsgDataExecResp(buf, UDSMsgData.MAX_BUFFER_SIZE, sessionInfo, queryInfo, stats);
            // Checked before writing, because serialize(buf) writes the whole payload in one go.
            if (answer.getPayloadSize() > buf.getMaxDataBufSize()) {
                throw new DriverFailure(DriverErrors.DR_EC_21019, answer.getPayloadSize() + " > " + buf.getMaxDataBufSize() + ".", null);
            }
            answer.serialize(buf);
            msg.resizeDataBuf(answer.getPayloadSize());
            // ++i flags every row but the last. For example, 3 rows give true, true, and then the
            // default.
            msg.setContinuationFlag(++i < count || DriverConstants.DEFAULT_CONTINUATION_FLAG);
            commit();
        } while (i < count);
    }

    private static UDSSectionSessionInfo sessionInfo(QueryResponse response) {
        Map<String, String> info = response.getSessionInfo();
        if (info == null) {
            return new UDSSectionSessionInfo();
        }
        return new UDSSectionSessionInfo(info.get(Constants.SESSION_INFO_QUERY_ID), info.get(Constants.SESSION_INFO_HOST_ID),
                info.get(Constants.SESSION_INFO_SESSION_ID), info.get(Constants.SESSION_INFO_REQUEST_ID),
                info.get(Constants.SESSION_INFO_TRANSACTION_ID));
    }

    private static String remoteQuery(QueryResponse response) {
        if (response.getRemoteQueryText() == null) {
            return null;
        }
        String query = String.join(";", response.getRemoteQueryText());
        // The joined text is cut to MAX_QUERYTEXT_SIZE characters.
        return query.length() > DriverConstants.MAX_QUERYTEXT_SIZE ? query.substring(0, DriverConstants.MAX_QUERYTEXT_SIZE) : query;
    }

    private static UDSSectionQueryStats queryStats(QueryResponse response) {
        UDSSectionQueryStats stats = new UDSSectionQueryStats();
        if (response.getQueryInfo() != null) {
            stats.putAll(response.getQueryInfo());
        }
        return stats;
    }

    private void sendSuccess() {
        new UDSMsgSuccess(acquireWriteBuffer(), DriverConstants.SUCCESS_CODE);
        commit();
    }

    /**
     * Takes a write buffer, or records the fabric's error that is waiting instead.
     */
    private ShmData acquireWriteBuffer() {
        AtomicReference<ShmData> ref = new AtomicReference<>();
        byte result = shmChannel.acquireWriteBufferWReadAckReleaseTimedWAcquireReadOnErr(ShmChannel.ACK_CODE_SUCCESS,
                DriverConstants.BUFFER_TIMEOUT, ref);
        if (result == ShmChannel.ACQ_WR_SUCCESS) {
            // Kept so that sendError can build an error in this buffer instead of taking a second
            // one.
            writeBuf = ref.get();
            return writeBuf;
        }
        if (result == ShmChannel.ACQ_WR_FAIL_W_ERR) {
            // The fabric's error takes the place of the buffer. Because it is recorded, sendError
            // sends nothing afterwards.
            recordPeerFailure(ref.get());
            throw new DriverFailure(DriverErrors.DR_EC_21001, "The fabric reported an error.", null);
        }
        throw new DriverFailure(DriverErrors.DR_EC_21001, "No write buffer within " + DriverConstants.BUFFER_TIMEOUT + " ms.", null);
    }

    /**
     * Commits the write buffer and waits for its acknowledgement.
     */
    private void commit() {
        shmChannel.commitWriteBuffer();
        // Cleared once committed, so sendError never writes into a committed buffer.
        writeBuf = null;
        shmChannel.acquireReadAckBufferCodeOnly();
        shmChannel.releaseReadAckBuffer();
    }

    /**
     * Sends one error message, unless one was sent already or the fabric reported an error
     * itself. Never throws.
     */
    private void sendError(DriverErrors error, String detail, Throwable cause) {
        if (errorSent || peerFailure) {
            return;
        }
        // Set before the attempt, so a failed send is not tried again.
        errorSent = true;
        try {
            // A read buffer still held when the failure struck is released first.
            if (shmChannel.haveReadBuffer()) {
                shmChannel.releaseReadBuffer();
            }
            ShmData buf = writeBuf != null ? writeBuf : acquireWriteBuffer();
            String stackTrace = null;
            if (cause != null) {
                // As QGIBase does, the trace leaves 128 bytes of the buffer to the message header.
                stackTrace = ErrorResolver.getStackTraceString(cause);
                // For example, a 65536-byte buffer leaves 65408 characters for the trace. Math.max
                // gives an empty trace for buffers under 128 bytes.
                int available = buf.getShmBufSize() - 128;
                if (stackTrace.length() > available) {
                    stackTrace = stackTrace.substring(0, Math.max(0, available));
                }
            }
            new UDSMsgError(buf, uuid, error.getCode(), error.getMessage() + detail, stackTrace);
            shmChannel.commitWriteBuffer();
            writeBuf = null;
            // Timed here, so a missing acknowledgement only gets logged.
            Byte ack = shmChannel.acquireReadAckBufferCodeOnlyTimed(DriverConstants.BUFFER_TIMEOUT);
            if (ack == null) {
                log.warn("No acknowledgement of error {} for request {}", error.getCode(), uuid);
            } else {
                shmChannel.releaseReadAckBuffer();
            }
        } catch (Throwable t) {
            log.warn("Failed to send error {} for request {}", error.getCode(), uuid, t);
        }
    }

    /**
     * Logs and releases the fabric's error or abort; no answer follows it.
     */
    private void recordPeerFailure(ShmData buf) {
        byte type = UDSMsgData.discoverType(buf);
        // Any type other than abort is read as an error message.
        UDSMsgErrorOrAbort msg = type == UDSMsgAbort.MY_MSG_ID ? new UDSMsgAbort(buf) : new UDSMsgError(buf);
        // Set before release. It stops sendError, and it stops the timer's checks on later ticks.
        peerFailure = true;
        log.warn("Fabric sent message type {} with code {} for request {}: {}", type, msg.getCode(), uuid, msg.getMessage());
        shmChannel.releaseReadBuffer();
    }

    private void startTimer() {
        lastPeerBeat = System.currentTimeMillis();
        timer = Executors.newScheduledThreadPool(DriverConstants.NUM_TIMER_THREAD);
        // Initial delay 0, so the first tick comes at once.
        timer.scheduleAtFixedRate(this::onTimer, 0, DriverConstants.TIMER_PERIOD, TimeUnit.MILLISECONDS);
    }

    private void stopTimer() {
        if (timer == null) {
            return;
        }
        // shutdownNow interrupts a running tick. The wait is bounded at two periods.
        timer.shutdownNow();
        try {
            timer.awaitTermination(2L * DriverConstants.TIMER_PERIOD, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Ticks the heartbeat and, while a request runs, aborts it when the fabric falls silent or
     * sends an error or abort, and notes the initiator's commit.
     */
    private void onTimer() {
        synchronized (channelLock) {
            try {
                if (!shmChannel.isOpen()) {
                    return;
                }
                shmChannel.tickHeartbeat();
                long now = System.currentTimeMillis();
                if (shmChannel.checkOtherHeartbeat()) {
                    // Only a beat that was seen moves lastPeerBeat forward.
                    lastPeerBeat = now;
                }
                // Outside a call, the serving thread reads the channel itself, so the timer only
                // ticks.
                if (!executing || peerFailure) {
                    return;
                }
                // The limit is twice the interval: an interval of 1000 ms aborts after more than
                // 2000 ms without a beat.
                if (heartbeatInterval > 0 && now - lastPeerBeat > 2L * heartbeatInterval) {
                    log.warn("Fabric silent for {} ms, aborting request {}", now - lastPeerBeat, uuid);
                    peerFailure = true;
                } else if (shmChannel.wouldAcquireReadBufferSucceed()) {
                    ShmData buf = shmChannel.tryAcquireReadBuffer();
                    if (buf != null) {
                        byte type = UDSMsgData.discoverType(buf);
                        if (type == UDSMsgError.MY_MSG_ID || type == UDSMsgAbort.MY_MSG_ID) {
                            recordPeerFailure(buf);
                        } else {
                            if (type == UDSMsgCommit.MY_MSG_ID) {
                                commitReceived = true;
                            } else {
                                // Other messages are dropped while the call runs.
                                log.warn("Ignoring message type {} while request {} runs", type, uuid);
                            }
                            shmChannel.releaseReadBuffer();
                        }
                    }
                }
                if (peerFailure) {
                    // This runs once per request, because later ticks return early at the
                    // peerFailure check.
                    runningController.abortRequest(uuid, runningContext);
                }
            } catch (Throwable t) {
                // A periodic task that throws is never run again.
                log.warn("Heartbeat timer of request {} failed", uuid, t);
            }
        }
    }

    /**
     * Closes the channel under the timer's lock, because ticking a closed channel throws.
     */
    private void closeChannel() {
        synchronized (channelLock) {
            try {
                if (shmChannel.isOpen()) {
                    shmChannel.close();
                }
            } catch (Throwable t) {
                log.warn(DriverErrors.DR_EC_21002.getCode() + " " + DriverErrors.DR_EC_21002.getMessage(), t);
            }
        }
    }

    private static int intValue(Map<String, String> config, String key, int defaultValue) {
        String value = config.get(key);
        // Surrounding spaces are allowed; a value that is not a number throws
        // NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    /**
     * A QueryController call of one request kind.
     */
    private interface JobCall {
        QueryResponse run(QueryController qc, QueryRequest request, ConnectorContext ctx) throws Exception;
    }

    /**
     * One request kind: its error code, its call and the builder of its answer.
     */
    private static final class Job {
        final DriverErrors error;
        final JobCall call;
        /**
         * Null for row answers, which execute writes with writeRows.
         */
        final BiConsumer<PayloadHandler, QueryResponse> builder;

        Job(DriverErrors error, JobCall call, BiConsumer<PayloadHandler, QueryResponse> builder) {
            this.error = error;
            this.call = call;
            this.builder = builder;
        }
    }

    /**
     * Uses of the cached factory and connector held by one request.
     */
    private static final class Lease implements AutoCloseable {
        String factoryId;
        String connectorId;
        ConnectorFactory factory;
        RemoteConnector connector;

        @Override
        public void close() {
            if (connectorId != null) {
                CacheManager.setInUse(connectorId, false);
            }
            if (factoryId != null) {
                CacheManager.setInUse(factoryId, false);
            }
        }
    }

    /**
     * A failure answered with one of the driver's error codes.
     */
    private static final class DriverFailure extends RuntimeException {
        final DriverErrors error;
        /**
         * Kept apart from the message because sendError puts the error's own message in front of
         * it again.
         */
        final String detail;

        DriverFailure(DriverErrors error, String detail, Throwable cause) {
            super(error.getMessage() + detail, cause);
            this.error = error;
            this.detail = detail;
        }
    }
}
