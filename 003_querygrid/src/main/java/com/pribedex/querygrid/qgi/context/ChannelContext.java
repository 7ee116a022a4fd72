/*
 * Wraps one shared-memory channel for a client thread. It exposes the channel settings held in
 * QGIChannelConfig, logs through a LogResolver tagged with a per-instance client name, and
 * forwards message construction to UDSMsgBuilder. Writers call getWriteBufPtrNonNull for a buffer,
 * fill it through a build method, then call commitWrite, which blocks until the peer acknowledges.
 * When the peer answers with an error (type 110) or an abort (type 120),
 * handleErrorOrAbrtFromChannel decodes it, records the code and message through
 * setErrorFromChannel or setAbortFromChannel, and releases the read buffer. The first recorded
 * failure is kept in errorCode, errorMsg and t.
 */
package com.pribedex.querygrid.qgi.context;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;
import com.pribedex.querygrid.commons.sharedmemory.ShmHeartBeatException;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgAbort;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgCommit;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgData;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgDataExecReq;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgDataExecResp;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgEofReq;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgEofResp;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgError;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgErrorOrAbort;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgExportReq;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgImportReq;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgMetadataReq;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgMetadataResp;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgSessionInfoReq;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgSessionInfoResp;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgTargetHostInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgTargetNodesInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionCredentials;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionDataExecReqQueryInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionImpExpMapperInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionMetadataReqQueryInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionSessionInfoReq;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionTargetHostInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionTargetNodesInfo;
import com.pribedex.querygrid.qgi.common.QGIException;
import com.pribedex.querygrid.qgi.common.QGILogger;
import com.pribedex.querygrid.qgi.internal.DataTransferStats;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

public class ChannelContext {
    /**
     * Chooses how setError formats messages: foreign requests keep the raw text, and all other
     * flows get a host and flow prefix.
     */
    private final QGIContext.RequestFlow requestFlow;
    private final LogResolver log;
    private final boolean ownLogger;
    private final String internalClientName;
    /**
     * Every build method below passes its arguments to this builder unchanged.
     */
    protected final UDSMsgBuilder udsMsgBuilder;

    private QGIChannelConfig qgiChannelConfig;
    private ShmChannelHandler shmChannelHandler;
    /**
     * Zero means nothing has been recorded yet. setError and setAbort store a new failure only
     * while this is zero, so the first failure wins and later ones are only logged.
     */
    private int errorCode;
    /**
     * Starts as an empty string rather than null, so the += in setError and setAbort never
     * produces the text "null".
     */
    private String errorMsg = "";
    /**
     * Set by the FromChannel variants before recording, and never cleared afterwards.
     */
    private boolean fromChannel = false;
    private Throwable t;

    public ChannelContext(QGIContextConfig qgiContextConfig, ShmChannelHandler shmChannelHandler, UDSMsgBuilder udsMsgBuilder) {
        this.qgiChannelConfig = qgiContextConfig.getQgiChannelConfig();
        this.shmChannelHandler = shmChannelHandler;
        // The name is the client name, the thread id, an underscore and a number from 1000 to
        // 9999, since nextInt(9000) yields 0 to 8999. Example: client name c, thread 17 and a draw
        // of 234 give "c17_1234".
        this.internalClientName = qgiChannelConfig.getClientName() + Thread.currentThread().getId() + "_"
                + (new Random().nextInt(9000) + 1000);
        // The logger name is the connector path followed directly by this class's name, with no
        // separator added. The uuid and logging flag come from the same channel config.
        this.log = new LogResolver(
                new QGILogger(
                        new StringBuilder(qgiChannelConfig.getConnectorPath()).append(this.getClass().getName()).toString(), qgiChannelConfig.getUuid(),
                        qgiChannelConfig.getEnableLogging()),
                internalClientName);
        this.ownLogger = false;
        this.requestFlow = qgiContextConfig.getRequestFlow();
        this.udsMsgBuilder = udsMsgBuilder;
    }

    public void closeChannelContext() {
        if (ownLogger) {
            log.getLog().finishLogging();
        }
    }

    public String getUuid() {
        return qgiChannelConfig.getUuid();
    }

    public void setUuid(String uuid) {
        qgiChannelConfig.setUuid(uuid);
    }

    public int getWriteTimeout() {
        return qgiChannelConfig.getWriteTimeout();
    }

    public int getReadTimeout() {
        return qgiChannelConfig.getReadTimeout();
    }

    public int getResponseTimeout() {
        return qgiChannelConfig.getResponseTimeout();
    }

    public int getInternalErrorAckTimeout() {
        return qgiChannelConfig.getInternalErrorAckTimeout();
    }

    public String getEnableLogging() {
        return qgiChannelConfig.getEnableLogging();
    }

    public String getShmPath() {
        return qgiChannelConfig.getShmPath();
    }

    public int getLinkHandshakeTimeout() {
        return qgiChannelConfig.getLinkHandshakeTimeout();
    }

    public int getLinkBufferCount() {
        return qgiChannelConfig.getLinkBufferCount();
    }

    public int getLinkBufferSize() {
        return qgiChannelConfig.getLinkBufferSize();
    }

    public int getLinkHeartbeatInterval() {
        return qgiChannelConfig.getLinkHeartbeatInterval();
    }

    /**
     * A fixed 30000, not read from the channel config.
     */
    public int getWaitChannelDelay() {
        return 30000;
    }

    public String getSessionConfigInfo() {
        return qgiChannelConfig.getSessionConfigInfo();
    }

    public void setSessionConfigInfo(String configInfo) {
        qgiChannelConfig.setSessionConfigInfo(configInfo);
    }

    String configsToString() {
        return qgiChannelConfig.toString();
    }

    public LogResolver getLog() {
        return log;
    }

    public void logInfo(String logMsg) {
        log.info(logMsg);
    }

    public void logInfo(String logMsg, Object... params) {
        log.info(logMsg, params);
    }

    public void logInfo(String logMsg, Supplier<?> obj) {
        log.info(logMsg, obj);
    }

    public void logInfo(String logMsg, Throwable t) {
        log.info(logMsg, t);
    }

    public void logDebug(String logMsg) {
        log.debug(logMsg);
    }

    public void logDebug(String logMsg, Object... params) {
        log.debug(logMsg, params);
    }

    public void logDebug(String logMsg, Supplier<?> obj) {
        log.debug(logMsg, obj);
    }

    public void logDebug(String logMsg, Throwable t) {
        log.debug(logMsg, t);
    }

    public void logWarn(String logMsg) {
        log.warn(logMsg);
    }

    public void logWarn(String logMsg, Object... params) {
        log.warn(logMsg, params);
    }

    public void logWarn(String logMsg, Supplier<?> obj) {
        log.debug(logMsg, obj);
    }

    public void logWarn(String logMsg, Throwable t) {
        log.warn(logMsg, t);
    }

    @Deprecated
    public void logTrace(String logMsg) {
        log.trace(logMsg);
    }

    @Deprecated
    public void logTrace(String logMsg, Object... params) {
        log.trace(logMsg, params);
    }

    @Deprecated
    public void logTrace(String logMsg, Supplier<?> obj) {
        log.debug(logMsg, obj);
    }

    @Deprecated
    public void logTrace(String logMsg, Throwable t) {
        log.trace(logMsg, t);
    }

    public ShmChannelHandler getShmChannelHandler() {
        return shmChannelHandler;
    }

    public ShmData getWriteBufPtrNonNull() {
        return getWriteBufPtrNonNull(null);
    }

    /**
     * Loops on handshake-sized waits until the handler returns a buffer, the peer reports an error
     * or abort, or the summed waits reach the write timeout. A non-null dataTransferStats counts
     * each handshake timeout.
     */
    public ShmData getWriteBufPtrNonNull(DataTransferStats dataTransferStats) {
        byte result;
        // Acts as an out parameter that getWriteBufPtr fills when it hands over a buffer.
        AtomicReference<ShmData> shmData = new AtomicReference<>();
        int timeoutCounter = 0;
        // Example: a write timeout of 10000 and a handshake timeout of 3000 allow tries with the
        // counter at 0, 3000, 6000 and 9000. At 12000 the loop ends and the method throws.
        while (timeoutCounter < getWriteTimeout()) {
            result = shmChannelHandler.getWriteBufPtr(shmData, getLinkHandshakeTimeout());
            if (result == 0) {
                // buffer acquired
                return shmData.get();
            } else if (result == 1) {
                // handshake timed out, try again
                timeoutCounter += getLinkHandshakeTimeout();
                if (dataTransferStats != null) {
                    dataTransferStats.incrementWaitCount();
                }
                continue;
            } else if (result == 2) {
                /*
                 * See if we have received an error or abort message from the
                 * other side.
                 */
                ShmData lShmData = shmData.get();
                UDSMsgData.discoverType(lShmData);
                // The handler releases the read buffer and records the peer's failure. It throws
                // QGIException itself if the message is neither an error nor an abort.
                UDSMsgErrorOrAbort udsMsgErrorOrAbort = handleErrorOrAbrtFromChannelWException(shmData.get(), "AcqWB");
                // errorMsg holds the first recorded message. If a failure was stored earlier, that
                // earlier text is used with the peer's code.
                throw new QGIException(udsMsgErrorOrAbort.getCode(), errorMsg);
            } else {
                // Any result other than 0, 1 or 2 ends the call at once instead of retrying.
                throw new QGIException(ContextErrors.userDefinedError.getErrorCode(),
                        "Invalid return value when getting write buffer : " + result);
            }
        }
        // Reached only after the handshake timeouts have used up the write timeout. This path
        // throws NullPointerException, not QGIException.
        throw new NullPointerException(
                "Hit write timeout (" + getWriteTimeout() + "ms) getting write buffer");
    }

    /**
     * Commits the filled write buffer and then waits for the peer's acknowledgement. The
     * acknowledgement buffer is released only when that wait succeeds.
     */
    public void commitWrite() {
        shmChannelHandler.commitWriteBuffer();

        /*
         * Block until the message just committed has been acknowledged.
         */
        try {
            shmChannelHandler.acquireReadAckBufferCodeOnly();
        } catch (ShmHeartBeatException shmEx) {

            // On a heartbeat failure, a waiting read buffer is fetched with timeout 0 and passed
            // through the error and abort handler. This records the peer's code and message before
            // the heartbeat exception is rethrown. A message of any other type is released and
            // ignored.
            if (getShmChannelHandler().wouldAcquireReadBufferSucceed()) {
                handleErrorOrAbrtFromChannel(getReadBufPtrNonNull(0), "commitWrite");
            }
            throw shmEx;
        }
        shmChannelHandler.releaseReadAckBuffer();
    }

    /**
     * Turns a null read buffer from the handler into a NullPointerException whose message names
     * the timeout.
     */
    public ShmData getReadBufPtrNonNull(int timeout) {
        return Objects.requireNonNull(shmChannelHandler.getReadBufPtr(timeout),
                "Hit timeout (" + timeout + "ms) getting read buffer");
    }

    /**
     * This is for logging, to see which thread this uuid call relate to
     */
    public String getInternalClientName() {
        return internalClientName;
    }

    /**
     * Build methods taking writeBufPtr expect a buffer from getWriteBufPtrNonNull. Those taking
     * readBufPtr (DataExecResp, SessionInfoResp, MetadataResp) decode a received buffer.
     */
    public UDSMsgTargetHostInfo buildTargetHostInfo(ShmData writeBufPtr, String uuid,
            UDSSectionTargetHostInfo targetHostInfo) {
        return udsMsgBuilder.buildTargetHostInfo(writeBufPtr, uuid, targetHostInfo);
    }

    public UDSMsgTargetNodesInfo buildTargetNodesInfo(ShmData writeBufPtr, String uuid,
            UDSSectionTargetNodesInfo targetNodesInfo) {
        return udsMsgBuilder.buildTargetNodesInfo(writeBufPtr, uuid, targetNodesInfo);
    }

    public UDSMsgDataExecReq buildDataExecReq(ShmData writeBufPtr, byte transferMode,
            UDSSectionCredentials sectionCredentials, int dataBufSize,
            UDSSectionDataExecReqQueryInfo queryInfo) {
        return udsMsgBuilder.buildDataExecReq(writeBufPtr, transferMode, sectionCredentials,
                dataBufSize, queryInfo);
    }

    public UDSMsgDataExecResp buildDataExecResp(ShmData readBufPtr) {
        return udsMsgBuilder.buildDataExecResp(readBufPtr);
    }

    public UDSMsgCommit buildCommit(ShmData writeBufPtr, String uuid) {
        return udsMsgBuilder.buildCommit(writeBufPtr, uuid);
    }

    public UDSMsgExportReq buildExportReq(ShmData writeBufPtr, UDSSectionImpExpMapperInfo mapperInfo) {
        return udsMsgBuilder.buildExportReq(writeBufPtr, mapperInfo);
    }

    public UDSMsgImportReq buildImportReq(ShmData writeBufPtr, UDSSectionImpExpMapperInfo mapperInfo) {
        return udsMsgBuilder.buildImportReq(writeBufPtr, mapperInfo);
    }

    public UDSMsgEofReq buildEofReq(ShmData writeBufPtr, long totalBytes, long totalRows) {
        return udsMsgBuilder.buildEofReq(writeBufPtr, totalBytes, totalRows);
    }

    public UDSMsgEofResp buildEofResp(ShmData writeBufPtr, int code) {
        return udsMsgBuilder.buildEofResp(writeBufPtr, code);
    }

    public UDSMsgSessionInfoReq buildSessionInfoReq(ShmData writeBufPtr,
            UDSSectionSessionInfoReq sessionInfo) {
        return udsMsgBuilder.buildSessionInfoReq(writeBufPtr, sessionInfo);
    }

    public UDSMsgSessionInfoResp buildSessionInfoResp(ShmData readBufPtr) {
        return udsMsgBuilder.buildSessionInfoResp(readBufPtr);
    }

    public UDSMsgMetadataReq buildMetadataReq(ShmData writeBufPtr, byte diagnosticFlag,
            UDSSectionCredentials credentials, int payloadSize,
            UDSSectionMetadataReqQueryInfo queryInfo) {
        return udsMsgBuilder.buildMetadataReq(writeBufPtr, diagnosticFlag, credentials, payloadSize,
                queryInfo);
    }

    public UDSMsgMetadataResp buildMetadataResp(ShmData readBufPtr) {
        return udsMsgBuilder.buildMetadataResp(readBufPtr);
    }

    public UDSMsgError buildErrorMsg(ShmData writeBufPtr, String uuid, int errorCode,
            String errorMessage, String stackTrace) {
        return udsMsgBuilder.buildErrorMsg(writeBufPtr, uuid, errorCode, errorMessage, stackTrace);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public Throwable getException() {
        return this.t;
    }

    public void setError(int errorCode, String errorMsg, Throwable t) {
        // Any exception raised while recording or logging is caught and dropped, so setError never
        // throws.
        try {
            if (this.errorCode == 0) {
                this.errorCode = errorCode;
                // Foreign requests store the message exactly as given, without a host or flow
                // prefix.
                if (QGIContext.RequestFlow.isForeignReq(requestFlow)) {
                    this.errorMsg = errorMsg;
                } else {
                    // If the local host name cannot be resolved, the message simply has no host
                    // prefix. Example: host h1, flow X and message m give "h1 : X : m", and
                    // without a host they give "X : m".
                    String hostname = null;
                    try {
                        hostname = InetAddress.getLocalHost().getHostName();
                    } catch (UnknownHostException e) {
                        // ignore
                    }
                    if (hostname != null) {
                        this.errorMsg = hostname + " : ";
                    }
                    this.errorMsg += requestFlow.toString() + " : " + errorMsg;
                }
                this.t = t;
            } else {
                // A later failure only logs the passed code and the message of t; the stored code,
                // message and exception stay as they were.
                logWarn("Secondary error occurred module {} fromChannel {} errorCode {} errorMsg '{}'",
                        requestFlow, fromChannel, errorCode, t.getMessage());
            }
        } catch (Throwable ignore) {
            ;
        }
    }

    /**
     * Same first-failure-wins rule as setError, but the message is appended raw with no host or
     * flow prefix, whatever the request flow.
     */
    public void setAbort(int errorCode, String errorMsg, Throwable t) {
        try {
            // Catches and drops any exception, so setAbort never throws either.
            if (this.errorCode == 0) {
                this.errorCode = errorCode;
                this.errorMsg += errorMsg;
                this.t = t;
            } else {
                logWarn("Abort: Secondary error occurred module {} fromChannel {} errorCode {} errorMsg '{}'",
                        requestFlow, fromChannel, errorCode, t.getMessage());
            }
        } catch (Throwable ignore) {
            ;
        }
    }

    public boolean isFromChannel() {
        return fromChannel;
    }

    public void setErrorFromChannel(int errorCode, String errorMsg) {
        // fromChannel is set even when setError then ignores this as a secondary failure. The
        // message is also wrapped in a QGIException so getException has a value.
        fromChannel = true;
        setError(errorCode, errorMsg, new QGIException(errorCode, errorMsg));
    }

    public void setAbortFromChannel(int errorCode, String errorMsg) {
        // Like setErrorFromChannel but goes through setAbort, so the peer's text is stored without
        // a prefix.
        fromChannel = true;
        setAbort(errorCode, errorMsg, new QGIException(errorCode, errorMsg));
    }

    /**
     * Handle an error or abort message received from the channel and release
     * the read buffer. Returns null for any other message type.
     */
    public UDSMsgErrorOrAbort handleErrorOrAbrtFromChannel(ShmData shmData, String module) {
        byte msgType = UDSMsgData.discoverType(shmData);
        UDSMsgErrorOrAbort udsMsgErrorOrAbort = null;

        // Type 110 is decoded as UDSMsgError and type 120 as UDSMsgAbort. Any other type leaves
        // the result null and records nothing.
        if (msgType == 110) {
            udsMsgErrorOrAbort = new UDSMsgError(shmData);
            setErrorFromChannel(udsMsgErrorOrAbort.getCode(), udsMsgErrorOrAbort.getMessage());
            logWarn("Error caught in {} : ({}) '{}'", module, udsMsgErrorOrAbort.getCode(),
                    udsMsgErrorOrAbort.getMessage());
        } else if (msgType == 120) {
            udsMsgErrorOrAbort = new UDSMsgAbort(shmData);
            setAbortFromChannel(udsMsgErrorOrAbort.getCode(), udsMsgErrorOrAbort.getMessage());
            logWarn("Abort caught in {} : ({}) '{}'", module, udsMsgErrorOrAbort.getCode(),
                    udsMsgErrorOrAbort.getMessage());
        }
        // The read buffer is released for every message type, so callers must not read shmData
        // after this returns.
        getShmChannelHandler().releaseReadBuffer();

        return udsMsgErrorOrAbort;
    }

    public UDSMsgErrorOrAbort handleErrorOrAbrtFromChannelWException(ShmData shmData, String module)
            throws QGIException {
        // The type is read before the handler runs, so it can still be reported in the exception
        // once the buffer has been released.
        byte msgType = UDSMsgData.discoverType(shmData);
        UDSMsgErrorOrAbort udsMsgErrorOrAbort;
        if ((udsMsgErrorOrAbort = handleErrorOrAbrtFromChannel(shmData, module)) == null) {
            // Thrown only when the message was neither an error nor an abort. By then the buffer
            // is already released and nothing was recorded.
            throw new QGIException(module + ": Received unexpected msg type " + msgType);
        }
        return udsMsgErrorOrAbort;
    }
}
