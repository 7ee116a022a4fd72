/*
 * Scripted test double for ShmChannelHandler that writes canned protocol messages into fresh
 * direct shared-memory buffers instead of using a real channel. The constructor picks a first
 * message type from the request flow. Each getReadBufPtr call builds the message named by
 * nextMsgType and then advances it, so callers see a fixed sequence of session, success, metadata,
 * data-exec, data and EOF messages. An ErrorType chosen at construction injects failures into the
 * read path and into getWriteBufPtr. Boolean flags check that commit, acknowledge-acquire and
 * acknowledge-release are called in that order.
 */
package com.pribedex.querygrid.qgi.context;

import com.pribedex.querygrid.commons.sharedmemory.ShmChannelDirParams;
import com.pribedex.querygrid.commons.sharedmemory.ShmChannelParams;
import com.pribedex.querygrid.commons.sharedmemory.ShmData;
import com.pribedex.querygrid.commons.sharedmemory.ShmDataDirect;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgAbort;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgDataExecResp;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgDataMsg;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgEofReq;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgEofResp;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgError;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgList;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgMetadataResp;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgSessionInfoResp;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgSuccess;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionDataExecRespQueryInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionMetadataRespQueryInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionQueryStats;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionSessionInfo;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionSessionInfoResp;
import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.QueryResponse;
import com.pribedex.querygrid.qgi.common.TableMetadata;
import com.pribedex.querygrid.qgi.internal.PayloadHandler;
import com.pribedex.querygrid.rc2.qgc.QGRowConverter;
import com.pribedex.querygrid.rc2.qgc.RCType;
import com.pribedex.querygrid.rc2.types.GlobalTypes;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The public static constants are the exact values written into the canned messages, so callers
 * can compare decoded results against them.
 */
public class MockShmChannelHandler extends ShmChannelHandler
{
    /**
     * Each value except NONE makes one read or write path behave abnormally; NONE gives the normal
     * scripted sequence.
     */
    public enum ErrorType {
        CLOSE_CHANNEL_EARLY,
        STOP_OTHER_CHANNEL_HRTBT,
        INVALID_MSG_TYPE,
        WRITE_FAIL_NO_ERR,
        WRITE_FAIL_W_ERR,
        WRITE_FAIL_W_ABRT,
        NONE,
    }
    /**
     * commitWriteBuffer and acquireReadAckBuffer form a small state machine: a commit must come
     * before an acknowledge-acquire, and an acquire must come before a release.
     */
    private boolean isOpen, aborted, isNull, haveReadBuffer, haveWriteBuffer, commitWriteBuffer, acquireReadAckBuffer;
    /**
     * Starts true so checkOtherHeartbeat reports the peer alive until STOP_OTHER_CHANNEL_HRTBT
     * clears it during the data-exec response.
     */
    private boolean otherHrtbt = true;
    private final QGIContext.RequestFlow requestFlow;
    /**
     * Cursor through the scripted sequence; only getReadBufPtr advances it, and a message type
     * with no successor is returned again on every later call.
     */
    private UDSMsgList.UDSMsgListEnum nextMsgType;
    public static final String uuid = "00000000-0000-0000-0000-000000000000";
    public static final int errorCode = 1000;
    public static final String errorMsg = "ERROR";
    public static final String sessionConfigInfo = "00000000-0000-0000-0000-000000000001;00000000-0000-0000-0000-000000000002;00000000-0000-0000-0000-000000000003;00000000-0000-0000-0000-000000000004;00000000-0000-0000-0000-000000000005;00000000-0000-0000-0000-000000000006;00000000-0000-0000-0000-000000000007;00000000-0000-0000-0000-000000000008";
    public static final String queryId = "00000000-0000-0000-0000-000000000009",
            hostId = "00000000-0000-0000-0000-000000000010",
            sessionId = "00000000-0000-0000-0000-000000000011",
            requestId = "00000000-0000-0000-0000-000000000012",
            transactionId = "00000000-0000-0000-0000-000000000013";

    public static final String remoteQuery = "describe tbl";
    public static final String remoteSelectQuery = "select col1 from tbl";
    public static final String remoteInsertQuery = "insert into tbl (col1) values (3)";
    public static final String remoteSchemaQuery = "show tables from schema";
    public static final String remoteForeignQuery = "delete from tbl where col1 = 3";
    public static final String queryStatsKey = "key";
    public static final String queryStatsValue = "value";
    public static final long insertCount = 5;
    public static final String catalog ="catalog", database = "database", schema = "schema", table="tbl";
    public static final Map<String, String> tableProperties = new HashMap<>();
    public static final String tablePropertiesKey = "key",
            tablePropertiesValue = "value";
    public static final List<Object[]>  schemaData = new ArrayList<>();
    public static final String varcharRowDataValue = "value1";
    public static final byte[] binaryRowDataValue = new byte[]{0,1,2,3};
    public static final Boolean booleanRowDataValue = true;
    public static final Object[] rowData = {varcharRowDataValue, binaryRowDataValue, booleanRowDataValue};
    public static final int importRowCount = 1;
    // expected byte count of the converted import row
    public static final int importRowBytes = varcharRowDataValue.length()*2 + binaryRowDataValue.length + 1 + 4 + 4 + (rowData.length-1)/8 + 1;
    public static final String schemaRowDataValue = "tab1;tab2;tab3";
    public static final Object[] schemaRowData = {schemaRowDataValue};
    public static final List<Column> columnList = new ArrayList<>();
    public static final List<Column> schemaColumnList = new ArrayList<>();
    /**
     * The varchar length is the UTF-16 byte count, two bytes per char, so "value1" gives 12.
     */
    public static final Column varcharColumn = new Column("col1", GlobalTypes.G_Varchar_UTF16.getVal(), 0, 0,varcharRowDataValue.length()*2);
    public static final Column binaryColumn = new Column("col2", GlobalTypes.G_Varbyte.getVal(), 0, 0,binaryRowDataValue.length);
    public static final Column booleanColumn = new Column("col3", GlobalTypes.G_Boolean.getVal(), 0, 0, 1);
    public static final Column schemaColumn = new Column("col1", GlobalTypes.G_Varchar_UTF16.getVal(), 0, 0,schemaRowDataValue.length()*2);
    public static final TableMetadata tableMetadata = new TableMetadata(catalog, database, schema, table, columnList, tableProperties);
    public static final TableMetadata schemaTableMetadata = new TableMetadata(catalog, database, schema, table, schemaColumnList, tableProperties);
    /**
     * Passed as the stats map of the data-exec QueryResponse objects, so those responses carry no
     * stats entries.
     */
    private final Map<String, String> emptyStats = new HashMap<>();
    private final UDSSectionSessionInfo remoteSessionInfo =
            new UDSSectionSessionInfo(queryId, hostId, sessionId, requestId, transactionId);
    /**
     * Static, so every instance writes the same single key/value entry that the static block adds.
     */
    private static final UDSSectionQueryStats queryStats = new UDSSectionQueryStats();
    /**
     * Counts success messages already sent in the data-exec and foreign-query flows; after the
     * first success a second one is scripted, and after that the data-exec response.
     */
    private int execCount = 0;
    private int dataExecRespCount = 0;
    private boolean finished = false;
    private final ErrorType errorType;
    /**
     * Counts read-buffer requests in the import data-message phase: calls 1 and 2 get null, call 3
     * gets the row, call 4 gets the EOF request, and any later call throws.
     */
    private int getDataCount = 0;
    /**
     * Accumulated from the data message and then reported in the EOF request, so the two messages
     * agree on the byte count.
     */
    private int totalBytesWritten = 0;


    /**
     * Only the EXPORT_DATA_EXEC flow reads this; until it is called, that flow keeps answering
     * data-exec reads with a timed wait and null.
     */
    public void finishQuery() {
        finished = true;
    }

    static {
        // Static initializers run in textual order, so this block runs after all the field
        // initializers above and fills the shared lists and map once per class load.
        columnList.add(varcharColumn);
        columnList.add(binaryColumn);
        columnList.add(booleanColumn);
        schemaColumnList.add(schemaColumn);
        tableProperties.put(tablePropertiesKey, tablePropertiesValue);
        queryStats.put(queryStatsKey, queryStatsValue);
        schemaData.add(schemaRowData);
    }

    public MockShmChannelHandler(QGIContext.RequestFlow requestFlow, ErrorType errorType) {
        this.requestFlow = requestFlow;
        this.errorType = errorType;
        // Metadata and foreign-query flows start with a session-info response; every data flow
        // starts directly with a success message.
        switch (requestFlow) {
            case SCHEMA_META_REQ:
            case META_REQ:
            case FOREIGN_QUERY_REQ:
                nextMsgType = UDSMsgList.UDSMsgListEnum.QGC_SESSION_RESP;
                break;
            case IMPORT_DATA_EXEC:
            case EXPORT_DATA_EXEC:
            case SCHEMA_DATA_EXEC:
            case INITIATOR_DATA_IMPORT:
            case REMOTE_DATA_IMPORT:
            case INITIATOR_DATA_EXPORT:
            case REMOTE_DATA_EXPORT:
                nextMsgType = UDSMsgList.UDSMsgListEnum.QGC_SUCCESS_MSG;
                break;
            default:
                // Any flow not listed, for example one added to RequestFlow later, fails fast here
                // rather than giving a handler with no starting message.
                throw new RuntimeException("invalid request flow");
        }
    }

    /**
     * Same as the two-argument constructor with ErrorType.NONE.
     */
    public MockShmChannelHandler(QGIContext.RequestFlow requestFlow) {
        this(requestFlow, ErrorType.NONE);
    }

    @Override
    public void openNewChannel(String clientName, ShmChannelParams params, ShmChannelDirParams dirParams) {
        isNull = false;
        isOpen = true;
    }

    @Override
    public boolean isNull() {
        return isNull;
    }

    @Override
    public void abort() {
        aborted = true;
    }

    @Override
    public byte acquireReadAckBufferCodeOnly() {
        // Throws unless commitWriteBuffer was called since the last acknowledge, which enforces
        // the commit-then-acknowledge order.
        if(!commitWriteBuffer) { throw new RuntimeException(); }
        acquireReadAckBuffer = true;
        // Clearing the commit flag means each commit allows exactly one untimed acknowledge; the
        // timed variant below leaves the flag set.
        commitWriteBuffer = false;
        return 0;
    }

    @Override
    public Byte acquireReadAckBufferCodeOnlyTimed(int timeoutMs) {
        if(!commitWriteBuffer) { throw new RuntimeException(); }
        acquireReadAckBuffer = true;
        return 0;
    }

    @Override
    public ShmData getReadBufPtr(int timeout) throws RuntimeException {
        // A closed channel yields null only with ErrorType.NONE; with any error type the scripted
        // sequence continues even after close, which the early-close scenario needs.
        if(!isOpen() && errorType == ErrorType.NONE) {
            return null;
        }

        // Every call returns a newly allocated buffer, so nothing written into an earlier returned
        // buffer carries over.
        ShmData shmData = new ShmDataDirect(2048);
        shmData.initializeShm(256, 256, 1024,(byte) 0);

        switch (nextMsgType) {
            case QGC_SESSION_RESP:
                UDSSectionSessionInfoResp sectionSessionInfoResp =
                        new UDSSectionSessionInfoResp("NONE", sessionConfigInfo);
                new UDSMsgSessionInfoResp(shmData, MockShmChannelHandler.uuid, sectionSessionInfoResp);
                // After the session response all three flows that start with it move on to a
                // success message.
                if(requestFlow == QGIContext.RequestFlow.META_REQ||requestFlow == QGIContext.RequestFlow.SCHEMA_META_REQ||requestFlow == QGIContext.RequestFlow.FOREIGN_QUERY_REQ) {
                    nextMsgType = UDSMsgList.UDSMsgListEnum.QGC_SUCCESS_MSG;
                }
                break;
            case QGC_SUCCESS_MSG:
                new UDSMsgSuccess(shmData, 0);
                // Metadata flows go from success straight to the metadata response, with no second
                // success.
                if(requestFlow == QGIContext.RequestFlow.META_REQ||requestFlow == QGIContext.RequestFlow.SCHEMA_META_REQ) {
                    nextMsgType = UDSMsgList.UDSMsgListEnum.QGC_META_RESP;
                } else if (requestFlow == QGIContext.RequestFlow.IMPORT_DATA_EXEC||requestFlow == QGIContext.RequestFlow.EXPORT_DATA_EXEC||requestFlow == QGIContext.RequestFlow.SCHEMA_DATA_EXEC||requestFlow == QGIContext.RequestFlow.FOREIGN_QUERY_REQ) {
                    // Example for IMPORT_DATA_EXEC: call 1 sends a success and execCount becomes
                    // 1, call 2 sends a second success and switches to the data-exec response, and
                    // call 3 onward build data-exec responses.
                    if (execCount == 0) {
                        nextMsgType = UDSMsgList.UDSMsgListEnum.QGC_SUCCESS_MSG;
                        execCount++;
                    }else if (execCount == 1) {
                        nextMsgType = UDSMsgList.UDSMsgListEnum.QGC_DATAEXEC_RESP;
                    } else {
                        throw new RuntimeException("to many success messages for data exec flow");
                    }
                } else if (QGIContext.RequestFlow.isDataImportTransferRequest(requestFlow)) {
                    nextMsgType = UDSMsgList.UDSMsgListEnum.QGC_DATA_MSG;
                } else if (QGIContext.RequestFlow.isDataExportTransferRequest(requestFlow)) {
                    nextMsgType = UDSMsgList.UDSMsgListEnum.QGC_EOF_RESP;
                }
                break;
            case QGC_META_RESP:
                PayloadHandler payloadHandler = new PayloadHandler();
                payloadHandler.buildMetadataResponse(new QueryResponse(tableMetadata, null, null, Arrays.asList(MockShmChannelHandler.remoteQuery), new HashMap<>(),null,null));
                UDSSectionMetadataRespQueryInfo queryInfo =  new UDSSectionMetadataRespQueryInfo(MockShmChannelHandler.remoteQuery);
                UDSMsgMetadataResp resp = new UDSMsgMetadataResp(shmData, payloadHandler.getPayloadSize(),
                        remoteSessionInfo,
                        queryInfo,
                        queryStats);
                // serialize returns the bytes that did not fit; the mock only supports a payload
                // that fits in one buffer, so leftover bytes set the continuation flag and then
                // throw.
                int remaining = payloadHandler.serialize(shmData.getDataBuf(), payloadHandler.getPayloadSize());

                if(remaining > 0){
                    resp.setContinuationFlag(true);
                    throw new RuntimeException("payload can't fit in one buffer");
                }
                break;
            case QGC_DATAEXEC_RESP:
                // close only clears isOpen, so any exception from it is ignored and the response
                // is still built below.
                if(this.errorType == ErrorType.CLOSE_CHANNEL_EARLY) {
                    try {
                        if(isOpen()) {
                            close();
                        }
                    } catch (Exception e) {}
                }
                if(this.errorType == ErrorType.STOP_OTHER_CHANNEL_HRTBT) {
                    this.setOtherHrtbt(false);
                }

                // Except in the schema flow, the first three data-exec reads wait for the given
                // timeout and return null, imitating a response that is not yet ready; the export
                // flow keeps doing this until finishQuery is called.
                if(this.requestFlow != QGIContext.RequestFlow.SCHEMA_DATA_EXEC &&
                        (dataExecRespCount < 3 || (this.requestFlow == QGIContext.RequestFlow.EXPORT_DATA_EXEC && !this.finished))) {
                    try {
                        // The count in the finally block is incremented on the normal return and
                        // also when an interrupt is caught; an interrupted wait falls through and
                        // builds the real response at once.
                        Thread.sleep(timeout);
                        return null;
                    } catch (InterruptedException ignored) {
                    } finally {
                        dataExecRespCount++;
                    }
                }
                payloadHandler = new PayloadHandler();
                QueryResponse queryResponse = null;
                // An error message takes the place of the data-exec response, so the caller
                // receives UDSMsgError where it expects the response.
                if(this.errorType == ErrorType.INVALID_MSG_TYPE) {
                    new UDSMsgError(shmData, uuid, errorCode, errorMsg);
                    break;
                }
                if(requestFlow == QGIContext.RequestFlow.IMPORT_DATA_EXEC) {
                    queryResponse = new QueryResponse(tableMetadata, null, null, Arrays.asList(MockShmChannelHandler.remoteSelectQuery), emptyStats, null, null);
                    payloadHandler.buildDataExecImportResponse(queryResponse);
                } else if(requestFlow == QGIContext.RequestFlow.FOREIGN_QUERY_REQ) {
                    queryResponse = new QueryResponse(tableMetadata, null, null, Arrays.asList(MockShmChannelHandler.remoteForeignQuery), emptyStats, null, null);
                    payloadHandler.buildForeignQueryResponse(queryResponse);
                } else if (requestFlow == QGIContext.RequestFlow.EXPORT_DATA_EXEC) {
                    queryResponse = new QueryResponse(tableMetadata, null, null, Arrays.asList(MockShmChannelHandler.remoteInsertQuery), emptyStats, null, null);
                    queryResponse.setInsertCount(insertCount);
                    payloadHandler.buildDataExecExportResponse(queryResponse);
                } else if (requestFlow == QGIContext.RequestFlow.SCHEMA_DATA_EXEC) {
                    queryResponse = new QueryResponse(schemaTableMetadata, null, null, Arrays.asList(MockShmChannelHandler.remoteSchemaQuery), emptyStats, null, null);
                    // Each schema row is converted to binary in its own buffer sized to the
                    // shared-memory data area; only the first converted row goes into the help
                    // response.
                    List<ByteBuffer> indicBuffers = new ArrayList<>(schemaData.size());
                    Column[] columnsList = schemaColumnList.toArray(new Column[schemaColumnList.size()]);
                    QGRowConverter qgRowConverter = new QGRowConverter(columnsList, columnsList, RCType.JAVA_TO_BINARY);
                    for (int i = 0; i < schemaData.size(); i++) {
                        ByteBuffer inputBuffer = ByteBuffer.allocate(shmData.getMaxDataBufSize());
                        qgRowConverter.ConvertJavaToBinary(inputBuffer, schemaData.get(i));
                        // flip switches the buffer from writing to reading, so remaining below is
                        // the converted row length and not the unused space.
                        inputBuffer.flip();
                        indicBuffers.add(inputBuffer);
                    }
                    ByteBuffer indicBuffer = indicBuffers.get(0);
                    byte[] indicRowBuffer = new byte[indicBuffer.remaining()];
                    indicBuffer.get(indicRowBuffer);
                    payloadHandler.buildHelpResponse(indicRowBuffer);
                }
                // The remote query list is joined with ';' into one string for the query-info
                // section; each branch above supplies a single query.
                UDSSectionDataExecRespQueryInfo queryInfo2 =  new UDSSectionDataExecRespQueryInfo(String.join(";",queryResponse.getRemoteQueryText()));
                UDSMsgDataExecResp resp2 = new UDSMsgDataExecResp(shmData, payloadHandler.getPayloadSize(),
                        remoteSessionInfo,
                        queryInfo2,
                        queryStats);
                // The schema flow uses the serialize overload that takes the ShmData, whose
                // leftover count is not returned, so remaining stays 0 and no overflow is detected
                // for it.
                remaining = 0;
                if(this.requestFlow != QGIContext.RequestFlow.SCHEMA_DATA_EXEC) {
                    remaining = payloadHandler.serialize(shmData.getDataBuf(), payloadHandler.getPayloadSize());
                } else {
                    payloadHandler.serialize(shmData);
                }

                if(remaining > 0){
                    resp2.setContinuationFlag(true);
                    throw new RuntimeException("payload can't fit in one buffer");
                }
                break;
            case QGC_DATA_MSG:
                if(this.errorType == ErrorType.INVALID_MSG_TYPE) {
                    new UDSMsgError(shmData, uuid, errorCode, errorMsg);
                    break;
                }
                getDataCount++;
                // The first two data reads return null, so callers must poll past empty reads
                // before any row arrives.
                if (getDataCount < 3) {
                    return null;
                } else if (getDataCount == 3) {

                    if (QGIContext.RequestFlow.isDataImportTransferRequest(requestFlow)) {

                        Column[] columnsList = columnList.toArray(new Column[columnList.size()]);
                        QGRowConverter qgRowConverter = new QGRowConverter(columnsList, columnsList, RCType.JAVA_TO_BINARY);
                        // The header is created first; its byte and row totals are filled in after
                        // the row has been written.
                        UDSMsgDataMsg dataMsg = new UDSMsgDataMsg(shmData, -1, 0, false, -1);
                        ByteBuffer dataBuf = shmData.getDataBuf();
                        // Measuring remaining before and after conversion gives the bytes written;
                        // for the shown row this should equal importRowBytes, 26.
                        int initBufSize = dataBuf.remaining();
                        int currentNumRows = 0;

                        qgRowConverter.ConvertJavaToBinary(dataBuf, rowData);
                        currentNumRows++;
                        int bytesWritten = initBufSize - dataBuf.remaining();
                        totalBytesWritten += bytesWritten;
                        // Shrinks the data buffer to the bytes actually written, so the receiver
                        // sees only the one converted row.
                        dataMsg.resizeDataBuf(bytesWritten);
                        dataMsg.setTotalDataBytes(bytesWritten);
                        dataMsg.setTotalRows(currentNumRows);

                    }
                } else if (getDataCount == 4) {
                    // Reports the running byte total and a row count of 1, matching the single row
                    // sent on the third call.
                    UDSMsgEofReq eofReq = new UDSMsgEofReq(shmData, totalBytesWritten, 1L);
                } else {
                    // A fifth data request means the caller kept reading after the EOF request.
                    throw new RuntimeException("EOF already sent! Why are you asking" +
                            "for another buffer");
                }
                break;

            case QGC_EOF_RESP:
                // Export transfers end with this response, and because nextMsgType never changes
                // again, every later read returns another EOF response.
                UDSMsgEofResp eofResp = new UDSMsgEofResp(shmData, 0);
                break;

            default:
                // Cannot be reached through the constructor and the transitions above; it guards
                // against a message type with no case here.
                throw new RuntimeException("invalid msg type " + nextMsgType);
        }
        return shmData;
    }

    /**
     * Also called from the STOP_OTHER_CHANNEL_HRTBT branch of getReadBufPtr, so tests can set it
     * directly or let the script clear it.
     */
    public void setOtherHrtbt(boolean otherHrtbt) {
        this.otherHrtbt = otherHrtbt;
    }

    @Override
    public boolean checkOtherHeartbeat() {
        return otherHrtbt;
    }

    /**
     * Only clears isOpen; afterwards getReadBufPtr returns null for ErrorType.NONE.
     */
    @Override
    public void close() throws Exception {
        isOpen = false;
    }

    @Override
    public void commitWriteBuffer() {
        // Arms one acknowledge; see acquireReadAckBufferCodeOnly.
        commitWriteBuffer = true;
    }

    @Override
    public int getUnacknowledgedCommitsCounter() {
        return 0;
    }

    @Override
    public byte getWriteBufPtr(AtomicReference<ShmData> shmData, int timeoutMs) throws RuntimeException {
        byte retValue = 0;

        // Return code 0 with a fresh empty buffer is the success case; error types not handled
        // here also return 0 but leave the reference as passed in.
        if (this.errorType == ErrorType.NONE) {
            shmData.set(new ShmDataDirect(1024));
            retValue = 0;
        } else if (this.errorType == ErrorType.WRITE_FAIL_NO_ERR) {
            retValue = 1;
        } else if(this.errorType == ErrorType.WRITE_FAIL_W_ERR) {
            ShmData data = new ShmDataDirect(1024);
            new UDSMsgError(data, uuid, 2000, "ERROR on the write buffer");
            shmData.set(data);
            retValue = 2;
        } else if(this.errorType == ErrorType.WRITE_FAIL_W_ABRT) {
            ShmData data = new ShmDataDirect(1024);
            new UDSMsgAbort(data, uuid, 2000, "ABORT on the write buffer");
            shmData.set(data);
            retValue = 2;
        }

        return retValue;
    }

    @Override
    public boolean haveReadBuffer() {
        return haveReadBuffer;
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    @Override
    public void releaseReadAckBuffer() {
        // Releasing without a preceding acknowledge-acquire throws, enforcing
        // acquire-before-release.
        if(!acquireReadAckBuffer) { throw new RuntimeException(); }
        acquireReadAckBuffer = false;
    }

    @Override
    public void releaseReadBuffer() {
    }

    @Override
    public void tickHeartbeat() {
    }

    @Override
    public ShmData tryAcquireWriteBuffer() {
        return null;
    }

    @Override
    public boolean waitOtherAlive(int timeoutMs) {
        return true;
    }
}
