package com.pribedex.querygrid.qgi.context;

import com.pribedex.querygrid.commons.sharedmemory.ShmChannel;
import com.pribedex.querygrid.commons.sharedmemory.ShmChannelDirParams;
import com.pribedex.querygrid.commons.sharedmemory.ShmChannelParams;
import com.pribedex.querygrid.qgi.common.ExportDataHandle;
import com.pribedex.querygrid.qgi.common.ImportDataHandle;
import com.pribedex.querygrid.qgi.common.QGIException;
import com.pribedex.querygrid.qgi.common.QGILogicError;
import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.QueryResponse;
import com.pribedex.querygrid.qgi.common.SessionResponse;
import com.pribedex.querygrid.qgi.instances.QGIDataExecExport;
import com.pribedex.querygrid.qgi.instances.QGIDataExecForeignQuery;
import com.pribedex.querygrid.qgi.instances.QGIDataExecImport;
import com.pribedex.querygrid.qgi.instances.QGIDataExport;
import com.pribedex.querygrid.qgi.instances.QGIDataImport;
import com.pribedex.querygrid.qgi.instances.QGIDataTransfer;
import com.pribedex.querygrid.qgi.instances.QGIInitiatorDataExport;
import com.pribedex.querygrid.qgi.instances.QGIInitiatorDataImport;
import com.pribedex.querygrid.qgi.instances.QGIMetaRequest;
import com.pribedex.querygrid.qgi.instances.QGIRemoteDataExport;
import com.pribedex.querygrid.qgi.instances.QGIRemoteDataImport;
import com.pribedex.querygrid.qgi.instances.QGISchemaDataExec;
import com.pribedex.querygrid.qgi.instances.QGISchemaMeta;
import com.pribedex.querygrid.qgi.interfaces.QGIBase;
import com.pribedex.querygrid.qgi.interfaces.QGIData;
import com.pribedex.querygrid.qgi.interfaces.QGIDataExec;
import com.pribedex.querygrid.qgi.interfaces.QGIDataExecNonSchema;
import com.pribedex.querygrid.qgi.interfaces.QGIHostInfo;
import com.pribedex.querygrid.qgi.interfaces.QGIMeta;
import com.pribedex.querygrid.qgi.interfaces.QGINodeInfoInitiator;
import com.pribedex.querygrid.qgi.interfaces.QGINodeInfoRemote;
import com.pribedex.querygrid.qgi.interfaces.QGISession;
import com.pribedex.querygrid.qgi.internal.JNILoader;
import com.pribedex.querygrid.qgi.internal.PayloadHandler;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.MDC;

public class QGIContext
{
    private TickShmChannelHandler tickShmChannelHandler;
    private ChannelContext channelContext;
    private final QGIContextConfig qgiContextConfig;
    private QGIBase qgiInstance;
    // debug level returned by session initialization
    private String sessionDebugLevel;

    private long totalRows;
    private long totalBytes;

    /**
     * Each request flow carries a short code name that toString returns, so error messages show
     * that code name. The static sets group the flows for the type checks made before each
     * operation.
     */
    public enum RequestFlow
    {
        META_REQ             ("Meta"),
        SCHEMA_META_REQ      ("SMeta"),
        IMPORT_DATA_EXEC     ("ImpDE"),
        EXPORT_DATA_EXEC     ("ExpDE"),
        SCHEMA_DATA_EXEC     ("SDE"),
        FOREIGN_QUERY_REQ    ("FQ"),
        INITIATOR_DATA_IMPORT("IImp"),
        INITIATOR_DATA_EXPORT("IExp"),
        REMOTE_DATA_IMPORT   ("RImp"),
        REMOTE_DATA_EXPORT   ("RExp");

        private final String codeName;
        private static final EnumSet<RequestFlow> initSessionEnumSet;
        private static final EnumSet<RequestFlow> metadataEnumSet;
        private static final EnumSet<RequestFlow> dataExecNonSchemaEnumSet;
        private static final EnumSet<RequestFlow> dataExecEnumSet;
        private static final EnumSet<RequestFlow> dataImportEnumSet;
        private static final EnumSet<RequestFlow> dataExportEnumSet;
        private static final EnumSet<RequestFlow> dataTransferEnumSet;
        private static final EnumSet<RequestFlow> foreignReqEnumSet;

        static
        {
            initSessionEnumSet = EnumSet.of(META_REQ, SCHEMA_META_REQ, FOREIGN_QUERY_REQ);
            metadataEnumSet = EnumSet.of(META_REQ, SCHEMA_META_REQ);
            dataExecNonSchemaEnumSet = EnumSet.of(IMPORT_DATA_EXEC, EXPORT_DATA_EXEC, FOREIGN_QUERY_REQ);
            // The data exec set is built by copying the non-schema set, so it contains every
            // non-schema flow plus SCHEMA_DATA_EXEC.
            dataExecEnumSet = EnumSet.copyOf(dataExecNonSchemaEnumSet);
            dataExecEnumSet.add(SCHEMA_DATA_EXEC);
            dataImportEnumSet = EnumSet.of(INITIATOR_DATA_IMPORT, REMOTE_DATA_IMPORT);
            dataExportEnumSet = EnumSet.of(INITIATOR_DATA_EXPORT, REMOTE_DATA_EXPORT);
            dataTransferEnumSet = EnumSet.copyOf(dataImportEnumSet);
            dataTransferEnumSet.addAll(dataExportEnumSet);
            foreignReqEnumSet = EnumSet.of(FOREIGN_QUERY_REQ);
        }

        RequestFlow(String codeName)
        {
            this.codeName = codeName;
        }

        public static boolean isInitializeSessionRequest(final RequestFlow requestFlow)
        {
            return initSessionEnumSet.contains(requestFlow);
        }

        public static boolean isMetadataRequest(final RequestFlow requestFlow)
        {
            return metadataEnumSet.contains(requestFlow);
        }

        public static boolean isDataExecRequest(RequestFlow requestFlow)
        {
            return dataExecEnumSet.contains(requestFlow);
        }

        public static boolean isDataExecNonSchemaRequest(final RequestFlow requestFlow)
        {
            return dataExecNonSchemaEnumSet.contains(requestFlow);
        }

        public static boolean isDataImportTransferRequest(RequestFlow requestFlow)
        {
            return dataImportEnumSet.contains(requestFlow);
        }

        public static boolean isDataExportTransferRequest(RequestFlow requestFlow)
        {
            return dataExportEnumSet.contains(requestFlow);
        }

        public static boolean isDataTransferRequest(RequestFlow requestFlow)
        {
            return isDataExportTransferRequest(requestFlow) || isDataImportTransferRequest(requestFlow);
        }

        public static boolean isForeignReq(RequestFlow requestFlow)
        {
            return foreignReqEnumSet.contains(requestFlow);
        }

        @Override
        public String toString()
        {
            return this.codeName;
        }
    }

    // state of container.
    private boolean isClosed = true;

    /**
     * The native library is loaded once, when the class is first initialised, before any context
     * is built.
     */
    static
    {
        JNILoader.loadJNI();
    }

    protected QGIContext(QGIContextConfig contextConfig, ShmChannelHandler shmChannelHandler, UDSMsgBuilder udsMsgBuilder)
    {
        Objects.requireNonNull(contextConfig, "Can't create a QGIContext with null QGIContextConfig");
        qgiContextConfig = contextConfig;
        channelContext = new ChannelContext(qgiContextConfig, shmChannelHandler, udsMsgBuilder);

        // Each request flow creates a different instance type. Later methods cast qgiInstance to
        // the interface that matches the flow, so this mapping and the RequestFlow sets must stay
        // consistent.
        switch (qgiContextConfig.getRequestFlow())
        {
            case META_REQ:
                qgiInstance = new QGIMetaRequest();
                break;
            case SCHEMA_META_REQ:
                qgiInstance = new QGISchemaMeta();
                break;
            case SCHEMA_DATA_EXEC:
                qgiInstance = new QGISchemaDataExec();
                break;
            case IMPORT_DATA_EXEC:
                qgiInstance = new QGIDataExecImport();
                break;
            case EXPORT_DATA_EXEC:
                qgiInstance = new QGIDataExecExport();
                break;
            case FOREIGN_QUERY_REQ:
                qgiInstance = new QGIDataExecForeignQuery();
                break;
            case INITIATOR_DATA_IMPORT:
                qgiInstance = new QGIInitiatorDataImport(qgiContextConfig.getRowConverter());
                break;
            case INITIATOR_DATA_EXPORT:
                qgiInstance = new QGIInitiatorDataExport(qgiContextConfig.getRowConverter());
                break;
            case REMOTE_DATA_IMPORT:
                qgiInstance = new QGIRemoteDataImport(qgiContextConfig.getRowConverter());
                break;
            case REMOTE_DATA_EXPORT:
                qgiInstance = new QGIRemoteDataExport(qgiContextConfig.getRowConverter());
                break;
            default:
                throw new QGIException("Invalid request flow");
        }
    }

    /**
     * This constructor leaves the config and qgiInstance null, so every method that reads the
     * request flow would throw a NullPointerException.
     */
    protected QGIContext(ChannelContext channelContext)
    {
        this.channelContext = channelContext;
        this.qgiContextConfig = null;
    }

    /**
     * @param contextConfig
     * @deprecated Use {@link #initializeContext(QGIContextConfig)} instead
     */
    @Deprecated
    public static QGIContext InitializeContext(QGIContextConfig contextConfig)
    {
        return initializeContext(contextConfig);
    }

    /**
     * Creates a QGIContext for the given contextConfig.
     *
     * @param contextConfig
     */
    public static QGIContext initializeContext(QGIContextConfig contextConfig)
    {
        return new QGIContext(contextConfig, new ShmChannelHandler(), new UDSMsgBuilder());
    }

    /**
     * @param contextConfig
     * @throws QGIException
     * @return
     * @deprecated Use {@link #openContext(QGIContextConfig)} instead
     */
    @Deprecated
    public static QGIContext OpenContext(QGIContextConfig contextConfig) throws QGIException
    {
        return openContext(contextConfig);
    }

    /**
     * Create a QGI context and open its link.
     * Any failure is reported as a QGI exception.
     *
     * @param contextConfig
     * @throws QGIException
     */
    public static QGIContext openContext(QGIContextConfig contextConfig) throws QGIException
    {
        // Initialize QGIContext
        final QGIContext context = initializeContext(contextConfig);
        // Any failure is recorded on the channel context and rethrown as a QGIException. An
        // existing QGIException keeps its error code; other exceptions get the open error code.
        try
        {
            context.openLink();
            return context;
        }
        catch(Exception e)
        {
            final int errorCode;
            if(e instanceof QGIException)
            {
                errorCode = ((QGIException) e).getErrorCode();
            }
            else
            {
                errorCode = ContextErrors.open.getErrorCode();
            }
            context.channelContext.setError(errorCode, e.getMessage(), e);
            final QGIException qgiException = new QGIException(
                    context.channelContext.getErrorCode(),
                    context.channelContext.getErrorMsg(), e);
            try
            {
                context.closeLink();
            }
            catch(QGIException ignored)
            {
                // the original failure is reported below
            }
            throw qgiException;
        }
    }

    /**
     * To open an empty QGIContext and then call set and initialize session, openSetLink combines openLink and setLink together.
     *
     * @throws QGIException
     * @deprecated Use {@link #openLink()} instead
     */
    @Deprecated
    public void OpenLink() throws QGIException
    {
        openLink();
    }

    /**
     * To open an empty QGIContext and then call set and initialize session, openSetLink combines openLink and setLink together.
     *
     * @throws QGIException
     */
    public void openLink() throws QGIException
    {
        // A context can be opened once per close. A second open is recorded as an error on the
        // context before it is thrown.
        if(!isClosed)
        {
            final QGILogicError e = new QGILogicError("Tried to call openLink more than once");
            channelContext.setError(ContextErrors.open.getErrorCode(), e.getMessage(), e);
            throw e;
        }

        try
        {
            openChannel();
        }
        catch(NullPointerException e)
        {
            throw handleException(e, ContextErrors.open.getErrorCode());
        }
    }

    /**
     * To open an empty QGIContext and then call set and initialize session, openSetLink combines openLink and setLink together.
     *
     * @throws QGIException
     * @throws QGILogicError
     * @deprecated Use {@link #setLink()} instead
     */
    @Deprecated
    public void SetLink() throws QGIException, QGILogicError
    {
        setLink();
    }

    /**
     * To open an empty QGIContext and then call set and initialize session, openSetLink combines openLink and setLink together.
     *
     * @throws QGIException
     * @throws QGILogicError
     */
    public void setLink() throws QGIException, QGILogicError
    {
        verifyOpen();

        final RequestFlow requestFlow = qgiContextConfig.getRequestFlow();
        // Remote transfer flows ask for node info only. Every other flow first asks for host info,
        // and the data exec and foreign query flows then also ask for initiator node info.
        if(requestFlow == RequestFlow.REMOTE_DATA_IMPORT
                || requestFlow == RequestFlow.REMOTE_DATA_EXPORT)
        {
            final QGINodeInfoRemote targetNodeRemote = (QGINodeInfoRemote) qgiInstance;
            try
            {
                targetNodeRemote.targetNodeInfoRequest(
                        channelContext,
                        qgiContextConfig.getTargetNodes(),
                        qgiContextConfig.getDebugLevel());
            }
            catch(Exception e)
            {
                throw handleException(e, ContextErrors.targetNodeInfoRequest.getErrorCode());
            }
        }
        else
        {
            final String debugLevel;
            // Session flows use the debug level returned by initializeSession. If that was not
            // called first, the value is still null.
            if(requestFlow == RequestFlow.META_REQ
                    || requestFlow == RequestFlow.SCHEMA_META_REQ
                    || requestFlow == RequestFlow.FOREIGN_QUERY_REQ)
            {
                debugLevel = sessionDebugLevel;
            }
            else
            {
                debugLevel = qgiContextConfig.getDebugLevel();
            }

            final QGIHostInfo targetHostInfo = (QGIHostInfo) qgiInstance;
            try
            {
                targetHostInfo.targetHostInfoRequest(
                        channelContext,
                        debugLevel);
            }
            catch(Exception e)
            {
                throw handleException(e, ContextErrors.targetHostInfoRequest.getErrorCode());
            }
        }

        if(requestFlow == RequestFlow.IMPORT_DATA_EXEC
                || requestFlow == RequestFlow.EXPORT_DATA_EXEC
                || requestFlow == RequestFlow.SCHEMA_DATA_EXEC
                || requestFlow == RequestFlow.FOREIGN_QUERY_REQ)
        {
            final QGINodeInfoInitiator targetNodeInit = (QGINodeInfoInitiator) qgiInstance;
            try
            {
                targetNodeInit.targetNodeInfoRequest(
                        channelContext,
                        qgiContextConfig.getTargetNodesList(),
                        qgiContextConfig.getDebugLevel());
            }
            catch(Exception e)
            {
                throw handleException(e, ContextErrors.targetNodeInfoRequest.getErrorCode());
            }
        }
    }

    /**
     * Combines open and set link in one step so the context can be
     * initialized and opened.
     *
     * @throws QGIException
     * @deprecated Use {@link #openSetLink()}
     */
    @Deprecated
    public void OpenSetLink() throws QGIException
    {
        openSetLink();
    }

    /**
     * Combines open and set link in one step so the context can be
     * initialized and opened.
     *
     * @throws QGIException
     */
    public void openSetLink() throws QGIException
    {
        openLink();
        setLink();
    }

    /**
     * If the request flow requires session initialization, requests the session info from the other side.
     *
     * @return
     * @throws QGIException
     * @throws QGILogicError
     * @deprecated Use {@link #initializeSession()} instead
     */
    @Deprecated
    public SessionResponse InitializeSession() throws QGIException, QGILogicError
    {
        return initializeSession();
    }

    public SessionResponse initializeSession() throws QGIException, QGILogicError
    {
        verifyOpen();
        if(RequestFlow.isInitializeSessionRequest(qgiContextConfig.getRequestFlow()))
        {
            final QGISession session = (QGISession) qgiInstance;
            try
            {
                SessionResponse sessionResponse = session.sessionInfoRequest(
                        channelContext,
                        qgiContextConfig.getLinkName(),
                        qgiContextConfig.getLinkVersion(),
                        qgiContextConfig.getQueryInfo(),
                        qgiContextConfig.getUserName());
                sessionDebugLevel = sessionResponse.getDebugLevel();

                return sessionResponse;
            }
            catch(Exception e)
            {
                throw handleException(e, ContextErrors.sessionInfoRequest.getErrorCode());
            }
        }

        // Reached only for flows that do not need a session, and it always throws a logic error.
        throw handleBadRequestFlow(
                "' does not require session initialization",
                ContextErrors.sessionInfoRequest.getErrorCode());
    }

    /**
     * Allow UDF code to execute a metadata request to the back-end.
     *
     * @param req
     * @return
     * @throws QGIException
     * @throws QGILogicError
     * @deprecated Use {@link #executeMetaDataRequest(QueryRequest)} instead
     */
    @Deprecated
    public QueryResponse ExecuteMetaDataRequest(QueryRequest req) throws QGIException, QGILogicError
    {
        return executeMetaDataRequest(req);
    }

    /**
     * Allow UDF code to execute a metadata request to the back-end.
     *
     * @param req
     * @return
     * @throws QGIException
     * @throws QGILogicError
     */
    public QueryResponse executeMetaDataRequest(QueryRequest req) throws QGIException, QGILogicError
    {
        verifyOpen();
        if(RequestFlow.isMetadataRequest(qgiContextConfig.getRequestFlow()))
        {
            final QGIMeta qgiMeta = (QGIMeta) qgiInstance;
            try
            {
                return qgiMeta.executeMetadataRequest(
                        channelContext,
                        qgiContextConfig.getUserInfo(),
                        req,
                        qgiContextConfig.getUserQuery(),
                        new PayloadHandler());
            }
            catch(Exception e)
            {
                throw handleException(e, ContextErrors.metadataRequest.getErrorCode());
            }
        }

        throw handleBadRequestFlow(
                "' does not require metadata request.",
                ContextErrors.metadataRequest.getErrorCode());
    }

    /**
     * Call the startDataExecRequest to begin execution of the request. Then call checkDataExecResponse
     * to see whether the UDF code was successfully executed (completed) or still executing. When the UDF is
     * running then the handle data functions should be called. This data function would handle the data movement.
     * The data movement is controlled by the caller of the UDF code.
     *
     * @param req
     * @throws QGIException
     * @throws QGILogicError
     * @deprecated Use {@link #startDataExecRequest(QueryRequest)} instead
     */
    @Deprecated
    public void StartDataExecRequest(QueryRequest req) throws QGIException, QGILogicError
    {
        startDataExecRequest(req);
    }

    /**
     * Call the startDataExecRequest to begin execution of the request. Then call checkDataExecResponse
     * to see whether the UDF code was successfully executed (completed) or still executing. When the UDF is
     * running then the handle data functions should be called. This data function would handle the data movement.
     * The data movement is controlled by the caller of the UDF code.
     *
     * @param req
     * @throws QGIException
     * @throws QGILogicError
     */
    public void startDataExecRequest(QueryRequest req) throws QGIException, QGILogicError
    {
        verifyOpen();
        if(RequestFlow.isDataExecRequest(qgiContextConfig.getRequestFlow()))
        {
            final QGIDataExec qgiDataExec = (QGIDataExec) qgiInstance;
            try
            {
                qgiDataExec.startDataExecRequest(
                        channelContext,
                        qgiContextConfig.getUserInfo(),
                        req,
                        qgiContextConfig.getUserQuery(),
                        new PayloadHandler());
            }
            catch(Exception e)
            {
                throw handleException(e, ContextErrors.dataExecRequest.getErrorCode());
            }

            // Schema data exec has no check or fetch response step that would stop the heartbeat,
            // so it is never started for that flow.
            if(qgiContextConfig.getRequestFlow() != RequestFlow.SCHEMA_DATA_EXEC)
            {
                startTickingShmChannel();
            }
        }
        else
        {
            throw handleBadRequestFlow(
                    "' does not require data exec request.",
                    ContextErrors.dataExecRequest.getErrorCode());
        }
    }

    /**
     * Checks whether the UDF completed or is still in execution.
     *
     * @param timeout
     * @return
     * @throws QGIException
     * @throws QGILogicError
     * @deprecated Use {@link #checkDataExecResponse(Optional)} instead
     */
    @Deprecated
    public QueryResponse CheckDataExecResponse(Optional<Integer> timeout) throws QGIException, QGILogicError
    {
        return checkDataExecResponse(timeout);
    }

    /**
     * Checks whether the UDF completed or is still in execution.
     *
     * @param timeout
     * @return
     * @throws QGIException
     * @throws QGILogicError
     */
    public QueryResponse checkDataExecResponse(Optional<Integer> timeout) throws QGIException, QGILogicError
    {
        verifyOpen();
        if(RequestFlow.isDataExecNonSchemaRequest(qgiContextConfig.getRequestFlow()))
        {
            final QGIDataExecNonSchema dataExecNonSchema = (QGIDataExecNonSchema) qgiInstance;

            try
            {
                QueryResponse queryResponse = dataExecNonSchema.checkDataExecResponse(
                        channelContext,
                        timeout,
                        new PayloadHandler());
                // The heartbeat thread stops as soon as a response arrives. The later fetch then
                // only logs a warning when it calls stop again.
                if(queryResponse.wasReceived())
                {
                    stopTickingShmChannel();
                }

                return queryResponse;
            }
            catch(Exception e)
            {
                throw handleException(e, ContextErrors.dataExecResponse.getErrorCode());
            }
        }

        throw handleBadRequestFlow(
                "' does not have data exec response.",
                ContextErrors.dataExecResponse.getErrorCode());
    }

    /**
     * When the CheckDataExecResponse call is done, then call this function to fetch the response packet.
     *
     * @return
     * @throws QGIException
     * @throws QGILogicError
     * @deprecated call {@link #fetchDataExecResponse()} instead.
     */
    @Deprecated
    public QueryResponse FetchDataExecResponse() throws QGIException, QGILogicError
    {
        return fetchDataExecResponse();
    }

    /**
     * When the CheckDataExecResponse call is done, then call this function to fetch the response packet.
     *
     * @return
     * @throws QGIException
     * @throws QGILogicError
     */
    public QueryResponse fetchDataExecResponse() throws QGIException, QGILogicError
    {
        verifyOpen();
        if(RequestFlow.isDataExecNonSchemaRequest(qgiContextConfig.getRequestFlow()))
        {
            final QGIDataExecNonSchema dataExecNonSchema = (QGIDataExecNonSchema) qgiInstance;
            try
            {
                QueryResponse queryResponse = dataExecNonSchema.fetchDataExecResponse(
                        channelContext,
                        new PayloadHandler());
                stopTickingShmChannel();

                return queryResponse;
            }
            catch(Exception e)
            {
                throw handleException(e, ContextErrors.dataExecResponse.getErrorCode());
            }
        }

        throw handleBadRequestFlow(
                "' does not have data exec response.",
                ContextErrors.dataExecResponse.getErrorCode());
    }

    /**
     * This fetches the schema data exec response. Call this function after the CheckDataExecResponse returns as completed.
     *
     * @return
     * @throws QGIException
     * @throws QGILogicError
     * @deprecated use {@link #fetchSchemaDataExecResponse()} instead.
     */
    @Deprecated
    public ImportDataHandle FetchSchemaDataExecResponse() throws QGIException, QGILogicError
    {
        return fetchSchemaDataExecResponse();
    }

    /**
     * This fetches the schema data exec response. Call this function after the CheckDataExecResponse returns as completed.
     *
     * @return
     * @throws QGIException
     * @throws QGILogicError
     */
    public ImportDataHandle fetchSchemaDataExecResponse() throws QGIException, QGILogicError
    {
        verifyOpen();
        if(qgiContextConfig.getRequestFlow().equals(RequestFlow.SCHEMA_DATA_EXEC))
        {
            final QGISchemaDataExec schemaDataExec = (QGISchemaDataExec) qgiInstance;
            try
            {
                return schemaDataExec.fetchSchemaDataExecResponse(
                        channelContext,
                        qgiContextConfig.getRowConverter(),
                        new PayloadHandler());
            }
            catch(Exception e)
            {
                throw handleException(e, ContextErrors.dataExecResponse.getErrorCode());
            }
        }

        throw handleBadRequestFlow(
                "' does not have schema data exec response.",
                ContextErrors.dataExecResponse.getErrorCode());
    }

    /**
     * Begins the transfer of the data and starts ticking the channel heartbeat.
     * If this function is not successful then the caller must call closeLinkWithError and exit.
     *
     * @throws QGIException
     * @throws QGILogicError
     * @deprecated Call {@link #beginDataTransfer()} instead.
     */
    @Deprecated
    public void BeginDataTransfer() throws QGIException, QGILogicError
    {
        beginDataTransfer();
    }

    /**
     * Begins the transfer of the data and starts ticking the channel heartbeat.
     * If this function is not successful then the caller must call closeLinkWithError and exit.
     *
     * @throws QGIException
     * @throws QGILogicError
     */
    public void beginDataTransfer() throws QGIException, QGILogicError
    {
        verifyOpen();
        if(RequestFlow.isDataTransferRequest(qgiContextConfig.getRequestFlow()))
        {
            final QGIData qgiData = (QGIData) qgiInstance;
            try
            {
                qgiData.beginDataTransfer(
                        channelContext,
                        qgiContextConfig.getQueryInfo(),
                        qgiContextConfig.getNodeId(),
                        qgiContextConfig.getMapperId());
                // The heartbeat starts only after the begin request succeeds. If begin fails, no
                // thread is left running.
                startTickingShmChannel();
            }
            catch(Exception e)
            {
                throw handleException(e, ContextErrors.beginDataTransferRequest.getErrorCode());
            }
        }
        else
        {
            throw handleBadRequestFlow(
                    "' does not require data transfer.",
                    ContextErrors.beginDataTransferRequest.getErrorCode());
        }
    }

    /**
     * Imports data from data import calls.
     *
     * @param timeout in msec
     * @return
     * @throws QGIException
     * @throws QGILogicError
     * @deprecated use {@link #importData(int)} or {@link #importData(int, int)} instead.
     */
    @Deprecated
    public ImportDataHandle ImportData(int timeout) throws QGIException, QGILogicError
    {
        return importData(timeout);
    }

    /**
     * Imports data from data import calls.
     *
     * @param timeout in msec
     * @return Returns a list of column values which are in the same order as the column defined in meta data.
     * @throws QGIException
     * @throws QGILogicError
     */
    public ImportDataHandle importData(int timeout) throws QGIException, QGILogicError
    {
        verifyOpen();
        if(RequestFlow.isDataImportTransferRequest(qgiContextConfig.getRequestFlow()))
        {
            // Passing -1 asks for all rows.
            return importData(timeout, -1);
        }
        throw handleBadRequestFlow(
                "' does not require data import.",
                ContextErrors.importData.getErrorCode());
    }

    /**
     * Import rows from the data channel, waiting at most the specified timeout.
     *
     * @param timeout in msec
     * @param rowsRequested -1 for all rows
     * @return Returns a list of column values which are in the same order as the column defined in meta data.
     * @throws QGIException
     * @throws QGILogicError
     * @deprecated use {@link #importData(int)} or {@link #importData(int, int)} instead.
     */
    @Deprecated
    public ImportDataHandle ImportData(
            int timeout,
            int rowsRequested)
            throws QGIException, QGILogicError
    {
        return importData(timeout, rowsRequested);
    }

    /**
     * Import rows from the data channel, waiting at most the specified timeout.
     *
     * @param timeout in msec
     * @param rowsRequested -1 for all rows
     * @return Returns a list of column values which are in the same order as the column defined in meta data.
     * @throws QGIException
     * @throws QGILogicError
     */
    public ImportDataHandle importData(
            int timeout,
            int rowsRequested)
            throws QGIException, QGILogicError
    {
        verifyOpen();
        if(RequestFlow.isDataImportTransferRequest(qgiContextConfig.getRequestFlow()))
        {
            final QGIDataImport dataImport = (QGIDataImport) qgiInstance;
            try
            {
                return dataImport.readRows(
                        channelContext,
                        false,
                        timeout,
                        qgiContextConfig.getColumnSize(),
                        rowsRequested);
            }
            catch(Exception e)
            {
                throw handleException(e, ContextErrors.importData.getErrorCode());
            }
        }

        throw handleBadRequestFlow(
                "' does not require data import.",
                ContextErrors.importData.getErrorCode());
    }

    /**
     * Reads from the data channel returning only the statistics.
     *
     * @param timeout in msec
     * @return
     * @throws QGIException
     * @throws QGILogicError
     * @deprecated use {@link #importDataWithOnlyStatstics(int)} instead.
     */
    @Deprecated
    public ImportDataHandle ImportDataWithOnlyStatstics(int timeout) throws QGIException, QGILogicError
    {
        return importDataWithOnlyStatstics(timeout);
    }

    /**
     * Reads from the data channel returning only the statistics.
     *
     * @param timeout in msec
     * @return
     * @throws QGIException
     * @throws QGILogicError
     */
    public ImportDataHandle importDataWithOnlyStatstics(int timeout) throws QGIException, QGILogicError
    {
        verifyOpen();
        if(RequestFlow.isDataImportTransferRequest(qgiContextConfig.getRequestFlow()))
        {
            final QGIDataImport dataImport = (QGIDataImport) qgiInstance;
            try
            {
                // Passing true asks readRows to return statistics only, with no row values.
                return dataImport.readRows(
                        channelContext,
                        true,
                        timeout,
                        qgiContextConfig.getColumnSize(),
                        -1);
            }
            catch(Exception e)
            {
                throw handleException(e, ContextErrors.importData.getErrorCode());
            }
        }

        throw handleBadRequestFlow(
                "' does not require data import.",
                ContextErrors.importData.getErrorCode());
    }

    /**
     * Exports all rows of the handle on the data channel.
     * There is another function that allows the user to specify how many rows to write.
     *
     * @param exportDataHandle
     * @throws QGIException
     * @throws QGILogicError
     * @deprecated use {@link #exportData(ExportDataHandle)} instead.
     */
    @Deprecated
    public void ExportData(ExportDataHandle exportDataHandle) throws QGIException, QGILogicError
    {
        exportData(exportDataHandle);
    }

    /**
     * Exports all rows of the handle on the data channel.
     * There is another function that allows the user to specify how many rows to write.
     *
     * @param exportDataHandle
     * @throws QGIException
     * @throws QGILogicError
     */
    public void exportData(ExportDataHandle exportDataHandle) throws QGIException, QGILogicError
    {
        verifyOpen();
        if(RequestFlow.isDataExportTransferRequest(qgiContextConfig.getRequestFlow()))
        {
            exportData(exportDataHandle, -1);
        }
        else
        {
            throw handleBadRequestFlow(
                    "' does not require data export.",
                    ContextErrors.exportData.getErrorCode());
        }
    }

    /**
     * Exports rows of the handle on the data channel.
     *
     * @param exportDataHandle
     * @param rowsToWrite
     * @throws QGIException
     * @throws QGILogicError
     * @deprecated use {@link #exportData(ExportDataHandle, int)} instead.
     */
    @Deprecated
    public void ExportData(ExportDataHandle exportDataHandle, int rowsToWrite)
            throws QGIException, QGILogicError
    {
        exportData(exportDataHandle, rowsToWrite);
    }

    /**
     * Exports rows of the handle on the data channel.
     *
     * @param exportDataHandle
     * @param rowsToWrite
     * @throws QGIException
     * @throws QGILogicError
     */
    public void exportData(ExportDataHandle exportDataHandle, int rowsToWrite) throws QGIException, QGILogicError
    {
        verifyOpen();
        if(RequestFlow.isDataExportTransferRequest(qgiContextConfig.getRequestFlow()))
        {
            final QGIDataExport dataExport = (QGIDataExport) qgiInstance;
            try
            {
                dataExport.writeRows(
                        channelContext,
                        exportDataHandle,
                        false,
                        rowsToWrite);
                // Totals are overwritten, not summed. The handle's running totals are what
                // commitExport sends at the end.
                totalRows = exportDataHandle.getTotalRows();
                totalBytes = exportDataHandle.getTotalBytes();
            }
            catch(Exception e)
            {
                throw handleException(e, ContextErrors.exportData.getErrorCode());
            }
        }
        else
        {
            throw handleBadRequestFlow(
                    "' does not require data export.",
                    ContextErrors.exportData.getErrorCode());
        }
    }

    /**
     * Ends the data transfer; exports are committed first.
     *
     * @throws QGIException
     * @throws QGILogicError
     * @deprecated Use {@link #endDataTransfer()} instead.
     */
    @Deprecated
    public void EndDataTransfer() throws QGIException, QGILogicError
    {
        endDataTransfer();
    }

    /**
     * Ends the data transfer; exports are committed first.
     *
     * @throws QGIException
     * @throws QGILogicError
     */
    public void endDataTransfer() throws QGIException, QGILogicError
    {
        // The heartbeat is stopped before the commit and the end message are sent. Exports are
        // committed with the totals from the last exportData call; they are 0 if nothing was
        // exported.
        verifyOpen();

        if(RequestFlow.isDataTransferRequest(qgiContextConfig.getRequestFlow()))
        {
            try
            {
                stopTickingShmChannel();
                if(qgiContextConfig.getRequestFlow() == RequestFlow.INITIATOR_DATA_EXPORT
                        || qgiContextConfig.getRequestFlow() == RequestFlow.REMOTE_DATA_EXPORT)
                {
                    final QGIDataExport dataExport = (QGIDataExport) qgiInstance;
                    dataExport.commitExport(
                            channelContext,
                            totalRows,
                            totalBytes);
                }

                final QGIData qgiData = (QGIData) qgiInstance;
                qgiData.endDataTransfer(channelContext);
            }
            catch(Exception e)
            {
                throw handleException(e, ContextErrors.endDataTransferRequest.getErrorCode());
            }
        }
        else
        {
            throw handleBadRequestFlow(
                    "' does not require data transfer.",
                    ContextErrors.endDataTransferRequest.getErrorCode());
        }
    }

    /**
     * Closes the channel if it is open.
     *
     * @throws QGIException
     * @deprecated use {@link #closeLink()} instead.
     */
    @Deprecated
    public void CloseLink() throws QGIException
    {
        closeLink();
    }

    /**
     * Closes the channel if it is open.
     *
     * @throws QGIException
     */
    public void closeLink() throws QGIException
    {
        // Does nothing if the context was never opened or has already been closed, so calling it
        // twice is harmless.
        if(!isClosed && isChannelOpen())
        {
            closeChannel(false);
        }
    }

    /**
     * To be used by the caller in various states
     * to ensure handles and memory is totally clean up.
     *
     * @throws QGIException
     * @deprecated use {@link #closeLinkOnError()}.
     */
    @Deprecated
    public void CloseLinkOnError() throws QGIException
    {
        closeLinkOnError();
    }

    /**
     * To be used by the caller in various states
     * to ensure handles and memory is totally clean up.
     *
     * @throws QGIException
     */
    public void closeLinkOnError() throws QGIException
    {
        // Sends the error already recorded on the context, unless that error came from the channel
        // itself. An error received from the other side is not echoed back.
        if(!isClosed)
        {
            if(isChannelOpen())
            {
                if(!channelContext.isFromChannel())
                {
                    qgiInstance.buildErrorMessage(
                            channelContext,
                            channelContext.getErrorCode(),
                            channelContext.getErrorMsg(),
                            channelContext.getException());
                }
                closeChannel(true);
            }
            else
            {
                channelContext.logWarn("closeLinkOnError failed. Channel not open.");
            }
        }
    }

    /**
     * @param errorMsg
     * @param thr
     * @throws QGIException
     * @deprecated use closeLinkWithError(String errorMsg, Throwable thr) instead.
     */
    @Deprecated
    public void CloseLinkWithError(String errorMsg, Throwable thr) throws QGIException
    {
        closeLinkWithError(errorMsg, thr);
    }

    /**
     * @param errorMsg
     * @param thr
     * @throws QGIException
     */
    public void closeLinkWithError(String errorMsg, Throwable thr) throws QGIException
    {
        // The same test as closeLink, but it also reports the error to the other side before
        // closing. When the channel is not open, nothing is sent and only a warning is logged.
        if(!isClosed)
        {
            if(isChannelOpen())
            {
                try
                {
                    // sleep allows other side to do something before checking its output
                    Thread.sleep(1000);
                }
                catch(final InterruptedException e)
                {
                    // ignore errors
                }

                ShmChannelHandler shmChannelHandler = channelContext.getShmChannelHandler();
                // If the other side has already put an error or abort on the channel, that message
                // is picked up first. When it is, isFromChannel becomes true and no error of our
                // own is sent back.
                if(shmChannelHandler.wouldAcquireReadBufferSucceed())
                {
                    channelContext.getReadBufPtrNonNull(0);
                    channelContext.handleErrorOrAbrtFromChannel(
                            channelContext.getReadBufPtrNonNull(0),
                            "closeLinkWithError");
                }

                if(!channelContext.isFromChannel())
                {
                    // The error code is taken from thr when it is a QGIException. Otherwise the
                    // user-defined error code is used.
                    channelContext.setError(
                            getErrorCode(
                                    thr,
                                    ContextErrors.userDefinedError.getErrorCode()),
                            errorMsg,
                            thr);
                    qgiInstance.buildErrorMessage(
                            channelContext,
                            channelContext.getErrorCode(),
                            channelContext.getErrorMsg(),
                            channelContext.getException());
                }
                closeChannel(true);
            }
            else
            {
                channelContext.logWarn("closeLinkWithError failed. Channel not open.");
            }
        }
    }

    /**
     * The returned exception is meant to be thrown by the caller. An error code carried by a
     * QGIException takes precedence over the default code passed in.
     */
    private QGIException handleException(Exception e, int errorCode)
    {
        channelContext.setError(
                getErrorCode(e, errorCode),
                e.getMessage(),
                e);
        return new QGIException(channelContext.getErrorCode(), channelContext.getErrorMsg(), e);
    }

    /**
     * The message is built as the flow's code name followed by msg. That is why each msg begins
     * with a closing quote.
     */
    private QGILogicError handleBadRequestFlow(String msg, int errorCode)
    {
        final QGILogicError e =
                new QGILogicError("QGIContext with request flow '"
                        + qgiContextConfig.getRequestFlow() + msg);
        channelContext.setError(errorCode, e.getMessage(), e);
        return e;
    }

    private void verifyOpen() throws QGILogicError
    {
        if(isClosed)
        {
            throw new QGILogicError(ContextErrors.closed.getErrorMessage());
        }
    }

    private int getErrorCode(Throwable t, int errorCode)
    {
        int returnCode;
        if(t instanceof QGIException)
        {
            returnCode = ((QGIException) t).getErrorCode();
        }
        else
        {
            returnCode = errorCode;
        }

        return returnCode;
    }

    /**
     * Opens the control channel. It is marked open only after openNewChannel returns. If opening
     * throws, isClosed stays true and the context can be opened again. After opening, one
     * heartbeat is ticked and the call waits for the other side to be alive.
     */
    private void openChannel() throws NullPointerException
    {
        ShmChannelDirParams dirParms = new ShmChannelDirParams(
                channelContext.getShmPath(),
                "control_");
        ShmChannelParams params = new ShmChannelParams();

        // A negative handshake timeout leaves the channel default in place.
        if(channelContext.getLinkHandshakeTimeout() >= 0)
        {
            params.setHandshakeTimeout(channelContext.getLinkHandshakeTimeout());
        }
        params.setShmValues(
                channelContext.getLinkBufferCount(),
                channelContext.getLinkBufferSize());
        // set the requested heartbeat interval
        params.setHeartbeat(channelContext.getLinkHeartbeatInterval());
        // Import, metadata and data exec flows get direction 1 (import), export flows 2 (export). Any
        // other flow keeps 0.
        int dataTransDir = 0;
        if(RequestFlow.isDataImportTransferRequest(qgiContextConfig.getRequestFlow())
                || RequestFlow.isMetadataRequest(qgiContextConfig.getRequestFlow())
                || RequestFlow.isDataExecRequest(qgiContextConfig.getRequestFlow()))
        {
            dataTransDir = 1;
        }
        else if(RequestFlow.isDataExportTransferRequest(qgiContextConfig.getRequestFlow()))
        {
            dataTransDir = ShmChannel.QGC_DATA_DIR_EXPORT;
        }
        params.setDataTransDir(dataTransDir);

        ShmChannelHandler shmChannelHandler = channelContext.getShmChannelHandler();

        try
        {
            shmChannelHandler.openNewChannel(
                    channelContext.getInternalClientName(),
                    params,
                    dirParms);
        }
        catch(NullPointerException e)
        {
            channelContext.logWarn("exception thrown when trying to openChannel channel", e);
            throw e;
        }

        isClosed = false;

        channelContext.logInfo("Channel opened");
        shmChannelHandler.tickHeartbeat();
        shmChannelHandler.waitOtherAlive(channelContext.getWaitChannelDelay());
    }

    /**
     * Tears down the channel. Transfer statistics are printed first, then the heartbeat thread is
     * stopped before the channel is closed, so the thread cannot tick a closed channel. The
     * finally block always releases the channel context and marks the context closed, even when an
     * error is thrown.
     */
    private void closeChannel(boolean onError) throws QGIException
    {
        try
        {
            if(RequestFlow.isDataTransferRequest(qgiContextConfig.getRequestFlow()))
            {
                final QGIDataTransfer qgiDataTransfer = (QGIDataTransfer) qgiInstance;
                qgiDataTransfer.printDataTransferStats(channelContext);
            }

            // With onError set, a failure from the ticking thread is logged rather than thrown, so
            // the close itself goes on.
            if(tickShmChannelHandler != null && tickShmChannelHandler.isTicking(onError))
            {
                tickShmChannelHandler.stopTicking(onError);
            }

            ShmChannelHandler shmChannelHandler = channelContext.getShmChannelHandler();

            if(!shmChannelHandler.isNull())
            {
                // Shares its lock with the ticking thread, so close never runs in the middle of a
                // heartbeat tick.
                synchronized(shmChannelHandler)
                {
                    if(shmChannelHandler.isOpen())
                    {
                        shmChannelHandler.close();
                        channelContext.logInfo("Channel closed");
                    }
                    else
                    {
                        channelContext.logWarn("closing communication channel that has been closed already");
                    }
                }
            }
            else
            {
                channelContext.logWarn("closing communication channel that is not initialized");
            }
        }
        catch(QGIException e)
        {
            channelContext.logWarn("fatal error when closing channel", e);
            channelContext.setError(e.getErrorCode(), e.getMessage(), e);
            throw e;
        }
        catch(Throwable t)
        {
            channelContext.logWarn("fatal error when closing channel", t);
            channelContext.setError(
                    ContextErrors.close.getErrorCode(),
                    t.getMessage(),
                    t);
            throw new QGIException(
                    channelContext.getErrorCode(),
                    t.getMessage(),
                    t);
        }
        finally
        {
            // release the channel context
            // even if exception is thrown in the try clause
            channelContext.closeChannelContext();
            isClosed = true;
        }
    }

    private boolean isChannelOpen()
    {
        ShmChannelHandler shmChannelHandler = channelContext.getShmChannelHandler();

        if(!shmChannelHandler.isNull())
        {
            synchronized(shmChannelHandler)
            {
                return shmChannelHandler.isOpen();
            }
        }

        return false;
    }

    /**
     * Starts the heartbeat thread. It reuses the existing handler if there is one. The tick period
     * is half the configured heartbeat interval, for example 2000 ms becomes 1000 ms between
     * ticks, so the other side sees at least two ticks per interval.
     */
    private void startTickingShmChannel()
    {
        // Returns with only a warning when a handler exists and is already ticking. The second
        // null test in the condition never changes the result. The isTicking call may also rethrow
        // a failure left by an earlier thread.
        if(tickShmChannelHandler != null
                && (tickShmChannelHandler == null || tickShmChannelHandler.isTicking(false)))
        {
            channelContext.logWarn("error: wrong usage of startTickingShmChannel");
            return;
        }

        ShmChannelHandler shmChannelHandler = channelContext.getShmChannelHandler();

        // Without an initialised channel there is nothing to tick, so the call does nothing.
        if(!shmChannelHandler.isNull())
        {
            if(tickShmChannelHandler == null)
            {
                tickShmChannelHandler = new TickShmChannelHandler(
                        new TickShmChannelTask(
                                shmChannelHandler,
                                channelContext.getLog(),
                                channelContext.getUuid(),
                                channelContext.getLinkHeartbeatInterval() / 2));
            }

            tickShmChannelHandler.startTicking();
        }
    }

    /**
     * A stop with no live ticking thread is only logged. This happens, for example, when
     * fetchDataExecResponse follows a checkDataExecResponse that has already stopped it.
     */
    private void stopTickingShmChannel()
    {
        if(tickShmChannelHandler != null && tickShmChannelHandler.isTicking(false))
        {
            tickShmChannelHandler.stopTicking(false);
        }
        else
        {
            channelContext.logWarn("error: wrong usage of stopTickingShmChannel");
        }
    }

    /**
     * Owns the background heartbeat thread. At most one thread exists at a time; startTicking
     * refuses a second, and stopTicking always clears the thread and resets the task, so the
     * handler can be started again after a stop.
     */
    private class TickShmChannelHandler implements AutoCloseable
    {
        private TickShmChannelTask task;
        private Thread thread;

        TickShmChannelHandler(TickShmChannelTask task)
        {
            this.task = task;
        }

        void startTicking() throws QGILogicError
        {
            if(thread != null)
            {
                throw new QGILogicError("Already a thread ticking, can't start another one");
            }

            thread = new Thread(task);
            thread.start();
        }

        /**
         * Sets the stop flag first and then interrupts, so the sleeping loop wakes and exits
         * without waiting out a full interval. join ensures the task's exception fields are final
         * before they are read.
         */
        void stopTicking(boolean onError) throws RuntimeException
        {
            task.stopTicking();
            try
            {
                thread.interrupt();
                thread.join();

                if(task.wasException())
                {
                    RuntimeException e = task.getException();
                    // can't throw the exception if we are closing on an error because we are already in the middle of an exception
                    if(onError)
                    {
                        channelContext.logWarn("Close on error exception caught", e);
                    }
                    else
                    {
                        throw e;
                    }
                }
            }
            catch(InterruptedException ignored)
            {
            }
            catch(RuntimeException e)
            {
                throw e;
            }
            finally
            {
                thread = null;
                task.resetTask();
            }
        }

        /**
         * Checking the state also consumes a failure from the ticking thread. The stored exception
         * is cleared and the thread reference dropped before it is rethrown, so a later call
         * returns false instead of throwing again. With onError set, the failure is only logged,
         * so an error close is not interrupted.
         */
        boolean isTicking(boolean onError) throws RuntimeException
        {
            if(task.wasException())
            {
                RuntimeException re = task.getException();
                thread = null;
                task.resetTask();
                if(!onError)
                {
                    throw re;
                }
                channelContext.logWarn("Close on error exception caught", re);
            }
            // The thread counts as ticking only while it is still alive. A loop that ended by
            // itself reports false even though the thread field is still set.
            return thread != null && thread.isAlive();
        }

        @Override
        public void close()
        {
            stopTicking(false);
        }
    }

    /**
     * Body of the heartbeat thread. It ticks the channel heartbeat every tickInterval milliseconds
     * until stopped. Any RuntimeException ends the loop and is kept for the owning handler to
     * report.
     */
    private class TickShmChannelTask implements Runnable
    {
        private final ShmChannelHandler shmChannelHandler;
        private final LogResolver log;
        private final String uuid;
        private final long tickInterval;
        /**
         * These flags are atomic because they are written by the caller's thread and read by the
         * ticking thread. runtimeException is read only after join or after wasException is seen
         * as true.
         */
        private AtomicBoolean shouldTick;
        private RuntimeException runtimeException;
        private AtomicBoolean wasException;

        TickShmChannelTask(ShmChannelHandler shmChannelHandler, LogResolver log, String uuid, long tickInterval)
        {
            this.shmChannelHandler = shmChannelHandler;
            this.log = log;
            this.uuid = uuid;
            this.tickInterval = tickInterval;
            this.shouldTick = new AtomicBoolean(true);
            this.wasException = new AtomicBoolean(false);
        }

        public void stopTicking()
        {
            shouldTick.set(false);
        }

        /**
         * Puts the task back into its startable state so the same task instance can be run on a
         * new thread.
         */
        public void resetTask()
        {
            shouldTick.set(true);
            runtimeException = null;
            wasException.set(false);
        }

        public boolean wasException()
        {
            return wasException.get();
        }

        public RuntimeException getException()
        {
            if(wasException.get())
            {
                return runtimeException;
            }
            else
            {
                return null;
            }
        }

        @Override
        public void run()
        {
            try
            {
                MDC.put("uuid", uuid);
                while(shouldTick.get())
                {
                    // Locks on the same handler object that closeChannel and isChannelOpen lock
                    // on. A close then cannot happen between the isOpen check and the heartbeat
                    // tick.
                    synchronized(shmChannelHandler)
                    {
                        if(shmChannelHandler.isOpen())
                        {
                            shmChannelHandler.tickHeartbeat();
                        }
                        else
                        {
                            handleError("channel has been closed");
                        }
                    }

                    try
                    {
                        Thread.sleep(tickInterval);
                    }
                    catch(InterruptedException e)
                    {
                        stopTicking();
                    }
                }
            }
            catch(RuntimeException e)
            {
                // The exception is stored before the flag is set, so a reader that sees
                // wasException as true also finds the exception present.
                runtimeException = e;
                wasException.set(true);
                // have to stop the loop if an exception occurred
                stopTicking();
            }
        }

        /**
         * Called when the channel is found closed while ticking, and it always throws. An error
         * already recorded on the context wins over an error or abort message read from the
         * channel, and that wins over the generic error built from errorMsg.
         */
        private void handleError(String errorMsg)
        {
            // an error already recorded on the context takes precedence
            if(channelContext.getErrorCode() != 0)
            {
                throw new QGIException(
                        channelContext.getErrorCode(),
                        channelContext.getErrorMsg(),
                        channelContext.getException());
            }

            // otherwise check whether the other side sent an error or abort
            if(shmChannelHandler.wouldAcquireReadBufferSucceed())
            {
                if(channelContext.handleErrorOrAbrtFromChannel(
                        channelContext.getReadBufPtrNonNull(0),
                        "TickHrtbtThread") != null)
                {
                    throw new QGIException(
                            channelContext.getErrorCode(),
                            channelContext.getErrorMsg());
                }
            }
            throw ErrorResolver.getError(errorMsg, log);
        }
    }
}
