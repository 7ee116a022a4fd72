/*
 * Tests each Hive connector job end to end. @BeforeAll creates the tables through HiveStand.sql
 * and waits for the driver, and each test sends one kind of request and checks what comes back.
 * Most calls go through QGIContext in the order open, initializeSession, setLink, request, then
 * closeLink in finally. Requests that QGIContext has no call for go through send(), which builds a
 * ChannelContext and a QGIMetaRequest whose payload a lambda writes. Data transfers combine a
 * metadata answer, an exec context on its session and a data context with mapper id "m_1#m" that
 * streams rows.
 */
package com.pribedex.querygrid.qgc.hive.remote;

import com.pribedex.querygrid.commons.sharedmemory.ShmChannelDirParams;
import com.pribedex.querygrid.commons.sharedmemory.ShmChannelParams;
import com.pribedex.querygrid.commons.sharedmemory.ShmData;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgMetadataReq;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionCredentials;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionMetadataReqQueryInfo;
import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.ExportDataHandle;
import com.pribedex.querygrid.qgi.common.ImportDataHandle;
import com.pribedex.querygrid.qgi.common.QGIException;
import com.pribedex.querygrid.qgi.common.QueryInfo;
import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.QueryResponse;
import com.pribedex.querygrid.qgi.common.RequestType;
import com.pribedex.querygrid.qgi.common.SchemaType;
import com.pribedex.querygrid.qgi.common.SessionResponse;
import com.pribedex.querygrid.qgi.common.StatsFields;
import com.pribedex.querygrid.qgi.common.TableMetadata;
import com.pribedex.querygrid.qgi.common.UserInfo;
import com.pribedex.querygrid.qgi.context.ChannelContext;
import com.pribedex.querygrid.qgi.context.QGIContext;
import com.pribedex.querygrid.qgi.context.QGIContext.RequestFlow;
import com.pribedex.querygrid.qgi.context.ShmChannelHandler;
import com.pribedex.querygrid.qgi.context.UDSMsgBuilder;
import com.pribedex.querygrid.qgi.instances.QGIMetaRequest;
import com.pribedex.querygrid.qgi.internal.PayloadHandler;
import com.pribedex.querygrid.qgi.messages.QGCM;
import com.pribedex.querygrid.rc2.qgc.ColumnFactory;
import com.pribedex.querygrid.rc2.qgc.QGRowConverter;
import com.pribedex.querygrid.rc2.qgc.RCType;
import com.pribedex.querygrid.rc2.types.GlobalTypes;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each job of the Hive connector, sent from an initiator's classes (QGIContext, or the channel classes it uses where
 * it has no call for the request) through the fabric stand-in and the driver to HiveServer2 (HiveStand).
 */
@ExtendWith(HiveStand.class)
class HiveConnectorTest {
    /**
     * emp holds three rows, and the third has null amt and d, so null handling is checked in both
     * directions. emp_part is partitioned by region, and emp_utf8 sets the UTF-8 serialization
     * encoding.
     */
    @BeforeAll
    static void tables() throws Exception {
        HiveStand.sql("create table emp(id int, name varchar(20), amt decimal(10,2), d date)",
                "insert into emp values (1,'ann',10.50,'2020-01-01'),(2,'bob',20.25,'2021-02-03'),(3,'cy',null,null)",
                "create table emp_copy(id int, name varchar(20), amt decimal(10,2), d date)",
                "create table emp_part(id int, name varchar(20)) partitioned by (region string)",
                "create table emp_utf8(code char(5)) row format serde 'org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe'"
                        + " with serdeproperties ('serialization.encoding'='UTF-8')");
        HiveStand.awaitDriver();
    }

    /** One answer: the session of the metadata request and its response. */
    private record Meta(SessionResponse session, QueryResponse response) {
        /**
         * Every request here names exactly one table or one query, so the first TableMetadata
         * holds all the columns.
         */
        Column[] columns() {
            return response.getTableMetadata().get(0).getColumnList().toArray(new Column[0]);
        }

        /**
         * Names are joined with spaces, so each assertion also checks the column order.
         */
        String names() {
            return Arrays.stream(columns()).map(Column::getName).collect(Collectors.joining(" "));
        }
    }

    /**
     * Only the database "default" and the table name are set. The column list is empty and the
     * other fields are null.
     */
    private static TableMetadata table(String name) {
        return new TableMetadata(null, null, "default", name, new ArrayList<>(), null);
    }

    /**
     * When a query is given, both table lists are empty and the query text carries the SQL.
     * Otherwise the table goes into the export list for Insert or ExplainInsert and into the
     * import list for anything else, a null type included. For example, request(Insert,
     * "emp_part", null) gives export [emp_part], import [] and empty text.
     */
    private static QueryRequest request(RequestType type, String table, String query) {
        QueryRequest request = new QueryRequest();
        request.setRequestType(type);
        List<TableMetadata> tables = query != null ? List.of() : List.of(table(table));
        boolean export = type == RequestType.Insert || type == RequestType.ExplainInsert;
        request.setQueryImportMetadata(export ? List.of() : tables);
        request.setQueryExportMetadata(export ? tables : List.of());
        request.setQueryText(query == null ? List.of() : List.of(query));
        request.setJsonQuery(List.of());
        request.setSchemaHierarchy(SchemaType.SCHEMA);
        return request;
    }

    /**
     * Any QGIException from executeMetaDataRequest reaches the caller, and the link is still
     * closed.
     */
    private static Meta metadata(RequestFlow flow, QueryRequest request) {
        QGIContext context = HiveStand.metadataContext(flow);
        try {
            SessionResponse session = context.initializeSession();
            context.setLink();
            return new Meta(session, context.executeMetaDataRequest(request));
        } finally {
            context.closeLink();
        }
    }

    /** A data exec context on the session of meta, its link set. */
    private static QGIContext exec(Meta meta, RequestFlow flow) {
        // The exec context reuses the UUID and session config from the metadata answer, so it
        // joins that session, and it targets 127.0.0.1. The caller must call closeLink.
        QGIContext context = QGIContext.initializeContext(HiveStand.configBuilder().buildDataExecConfig(meta.session.getUUID(),
                meta.session.getSessionConfigInfo(), new String[] {"127.0.0.1"}, flow, UserInfo.builder(HiveStand.USER).build()));
        context.openSetLink();
        return context;
    }

    /**
     * Fields are joined with "," and rows with "|". String.valueOf prints nulls as "null", so [3,
     * "cy", null, null] becomes "3,cy,null,null".
     */
    private static String rows(List<Object[]> rows) {
        return rows.stream().map(r -> Arrays.stream(r).map(String::valueOf).collect(Collectors.joining(",")))
                .collect(Collectors.joining("|"));
    }

    /** A metadata request with the payload that build writes, on a channel opened as QGIContext opens it. */
    private static PayloadHandler send(byte diagnosticFlag, Consumer<PayloadHandler> build) throws Exception {
        ShmChannelHandler handler = new ShmChannelHandler();
        handler.openNewChannel("hive_test", new ShmChannelParams(), new ShmChannelDirParams(HiveStand.shmDir.toString(), "control_"));
        ChannelContext context = new ChannelContext(HiveStand.configBuilder().buildMetadataConfig(HiveStand.LINK, "1",
                RequestFlow.META_REQ, UserInfo.builder(HiveStand.USER).build(), QueryInfo.builder().build()), handler, new UDSMsgBuilder()) {
            // This replaces whatever flag the base code passes with diagnosticFlag, so a test
            // chooses the install, default or plain diagnostic message.
            @Override
            public UDSMsgMetadataReq buildMetadataReq(ShmData writeBufPtr, byte flag, UDSSectionCredentials credentials,
                                                      int payloadSize, UDSSectionMetadataReqQueryInfo queryInfo) {
                return super.buildMetadataReq(writeBufPtr, diagnosticFlag, credentials, payloadSize, queryInfo);
            }
        };
        QGIMetaRequest meta = new QGIMetaRequest() {
            @Override
            public void buildMetadataRequest(PayloadHandler payload, QueryRequest request) {
                build.accept(payload);
            }
        };
        try {
            meta.sessionInfoRequest(context, HiveStand.LINK, "1", QueryInfo.builder().build(), HiveStand.USER);
            meta.targetHostInfoRequest(context, "NONE");
            PayloadHandler answer = new PayloadHandler();
            // An empty QueryRequest is enough because the overridden buildMetadataRequest ignores
            // it and only build writes the payload.
            meta.executeMetadataRequest(context, UserInfo.builder(HiveStand.USER).build(), new QueryRequest(), null, answer);
            return answer;
        } finally {
            // The handler is closed in finally. An exception from the exchange reaches the test,
            // which the foreign-function case relies on.
            handler.close();
        }
    }

    @Test
    void installsTheConnectorAndValidatesTheConnection() throws Exception {
        // The install and default diagnostic flags must both produce a validate-connection
        // response.
        assertEquals(QGCM.QG_VAL_CONN_RES, send(UDSMsgMetadataReq.DIAGNOSTIC_MESSAGE_INSTALL, PayloadHandler::buildValidateConnectionRequest).getMessageType());
        assertEquals(QGCM.QG_VAL_CONN_RES, send(UDSMsgMetadataReq.DIAGNOSTIC_MESSAGE_DEFAULT, PayloadHandler::buildValidateConnectionRequest).getMessageType());
    }

    @Test
    void importMetadataOfATableAndOfAQuery() {
        Meta table = metadata(RequestFlow.META_REQ, request(null, "emp", null));
        assertEquals("id name amt d", table.names());
        Column[] emp = table.columns();
        assertEquals(GlobalTypes.G_Integer.getVal(), emp[0].getGlobalTypes());
        assertEquals(GlobalTypes.G_Decimal.getVal(), emp[2].getGlobalTypes());
        // decimal(10,2) in the table definition maps to precision 10 and scale 2.
        assertEquals(10, emp[2].getPrecision());
        assertEquals(2, emp[2].getScale());
        assertEquals(GlobalTypes.G_Date.getVal(), emp[3].getGlobalTypes());

        // For a query, the column names come from its select list, including the alias uname.
        assertEquals("id uname", metadata(RequestFlow.META_REQ, request(null, null, "select id, upper(name) as uname from emp")).names());

        // a UTF-8 table's char(5) takes two bytes a character, as its varchar columns do
        Column code = metadata(RequestFlow.META_REQ, request(null, "emp_utf8", null)).columns()[0];
        assertEquals(GlobalTypes.G_Char_UTF16.getVal(), code.getGlobalTypes());
        assertEquals(10, code.getLength());
    }

    @Test
    void exportMetadata() {
        // The partition column region follows the data columns in the export metadata.
        assertEquals("id name region", metadata(RequestFlow.META_REQ, request(RequestType.Insert, "emp_part", null)).names());
    }

    @Test
    void dataExecImportOfATableAndOfAQuery() throws Exception {
        // The decimal keeps its scale (10.50 rather than 10.5), and the null amt and d of row 3
        // come back as null.
        assertEquals("1,ann,10.50,2020-01-01|2,bob,20.25,2021-02-03|3,cy,null,null", importRows(request(RequestType.Select, "emp", null)));
        assertEquals("2,BOB|3,CY", importRows(request(RequestType.Select, null, "select id, upper(name) as uname from emp where id > 1")));
    }

    /**
     * The steps are: metadata answer, exec context, the initiator type format taken from the
     * answer's columns, start of the exec, then a data context that begins the transfer and
     * imports in batches until EOF. The data side is ended and closed before the exec response is
     * fetched.
     */
    private static String importRows(QueryRequest request) throws Exception {
        Meta meta = metadata(RequestFlow.META_REQ, request);
        Column[] columns = meta.columns();
        QGIContext exec = exec(meta, RequestFlow.IMPORT_DATA_EXEC);
        List<Object[]> rows = new ArrayList<>();
        try {
            // This is set on the same request object the metadata call used, and before
            // startDataExecRequest sends it.
            request.setInitiatorTypeFormat(ColumnFactory.generateJsonArray(columns));
            exec.startDataExecRequest(request);
            QGIContext data = QGIContext.openContext(HiveStand.configBuilder().addMapperId("m_1#m").buildInitDataImportConfig(
                    meta.session.getUUID(), meta.session.getSessionConfigInfo(),
                    new QGRowConverter(columns, columns, RCType.BINARY_TO_JAVA), QueryInfo.builder().build(), columns.length));
            try {
                data.setLink();
                data.beginDataTransfer();
                // Each wait lasts up to 120000. A handle that timed out or carries an exception
                // fails the assertion instead of letting the loop spin.
                for (ImportDataHandle h = data.importData(120000); !h.receivedEOF(); h = data.importData(120000)) {
                    assertTrue(!h.hitTimeout() && !h.wasException(), "import failed: " + h.getException());
                    while (h.hasNext()) {
                        rows.add(h.next());
                    }
                }
                data.endDataTransfer();
            } finally {
                data.closeLink();
            }
            QueryResponse response = exec.fetchDataExecResponse();
            assertTrue(!response.wasException(), String.valueOf(response.getException()));
        } finally {
            exec.closeLink();
        }
        return rows(rows);
    }

    @Test
    void schemaDiscoveryOfDatabasesTablesAndColumns() {
        assertEquals("database_name:default", discover(RequestType.listSchemas, null));
        // The regex accepts emp anywhere in the "|"-joined list, as the other tests add tables to
        // the same database.
        assertTrue(discover(RequestType.listTables, null).matches("tab_name:(.*\\|)?emp(\\|.*)?"));
        // replaceAll removes any run of spaces before each "," or "|", so padding in the returned
        // values does not affect the comparison.
        assertEquals("col_name data_type comment:id,int,|name,varchar(20),|amt,decimal(10,2),|d,date,",
                discover(RequestType.listColumns, "emp").replaceAll(" *([,|])", "$1"));
    }

    /** The metadata of a schema discovery request (its column names), then its rows. */
    private static String discover(RequestType type, String table) {
        QueryRequest request = request(type, table, null);
        Meta meta = metadata(RequestFlow.SCHEMA_META_REQ, request);
        Column[] columns = meta.columns();
        QGIContext context = QGIContext.initializeContext(HiveStand.configBuilder().buildSchemaDataExecConfig(meta.session.getUUID(),
                meta.session.getSessionConfigInfo(), new String[] {"127.0.0.1"}, new QGRowConverter(columns, columns, RCType.BINARY_TO_JAVA),
                UserInfo.builder(HiveStand.USER).build()));
        try {
            context.openSetLink();
            context.startDataExecRequest(request);
            ImportDataHandle h = context.fetchSchemaDataExecResponse();
            List<Object[]> rows = new ArrayList<>();
            while (h.hasNext()) {
                rows.add(h.next());
            }
            return meta.names() + ":" + rows(rows);
        } finally {
            context.closeLink();
        }
    }

    @Test
    void explainOfAnImportAndOfAnExport() throws Exception {
        // The import explain shows the INSERT into an import_sh_ table and the source default@emp.
        String in = send(UDSMsgMetadataReq.DIAGNOSTIC_MESSAGE_NOT, p -> p.buildExplainImportRequest(request(RequestType.ExplainSelect, "emp", null)))
                .getQueryResponse().getExplainText().get(0);
        assertTrue(in.contains("EXPLAIN INSERT INTO import_sh_") && in.contains("default@emp"), in);
        String out = send(UDSMsgMetadataReq.DIAGNOSTIC_MESSAGE_NOT, p -> p.buildExplainExportRequest(request(RequestType.ExplainInsert, "emp_copy", null)))
                .getQueryResponse().getExplainText().get(0);
        assertTrue(out.contains("EXPLAIN INSERT INTO TABLE emp_copy SELECT") && out.contains("default.emp_copy"), out);
    }

    @Test
    void dynamicStatistics() throws Exception {
        // no builder has payload type 23: an import metadata payload of the same fields, retyped
        QueryRequest request = request(RequestType.Select, "emp", null);
        request.setTempTableNames(List.of("emp_stats"));
        PayloadHandler metadata = new PayloadHandler();
        metadata.buildImportMetadataRequest(request);
        // The array is sized from getPayloadSize. Overwriting byte 0 retypes the serialized
        // payload, and the lambda then loads it into send's handler unchanged.
        byte[] payload = new byte[metadata.getPayloadSize()];
        metadata.serialize(ByteBuffer.wrap(payload), payload.length);
        payload[0] = QGCM.QG_CT_DYNAMIC_STATS_REQ;
        Map<String, String> stats = send(UDSMsgMetadataReq.DIAGNOSTIC_MESSAGE_NOT, p -> p.deserialize(payload))
                .getQueryResponse().getStatistics().get(0);
        // The row count 3 matches emp's three inserted rows.
        assertEquals("3", stats.get(StatsFields.RowCount.toString()), stats.toString());
    }

    @Test
    void dataExecExportIntoATableAndIntoAPartitionedTable() throws Exception {
        // The insert count is 2. The second row sends null amt and d, which read back as null on
        // the next line.
        assertEquals(2, export("emp_copy", new Object[] {7, "gus", new BigDecimal("1.25"), Date.valueOf("2022-03-04")},
                new Object[] {8, "hal", null, null}));
        assertEquals("7,gus,1.25,2022-03-04|8,hal,null,null", HiveStand.rows("select * from emp_copy order by id"));
        // For the partitioned table, the last field of each row is the region partition value.
        assertEquals(2, export("emp_part", new Object[] {9, "ida", "east"}, new Object[] {10, "jo", "west"}));
        assertEquals("9,ida,east|10,jo,west", HiveStand.rows("select * from emp_part order by id"));
    }

    private static ExportDataHandle handle(Object[]... rows) {
        // The handle is sized to the number of rows that are then added.
        ExportDataHandle handle = new ExportDataHandle(rows.length);
        for (Object[] row : rows) {
            handle.addRow(row);
        }
        return handle;
    }

    /** An insert running on the exec context, with the initiator's data channel to it. */
    private record Export(String uuid, QGIContext exec, QGIContext data) {
    }

    /**
     * This follows the same steps as importRows, but with JAVA_TO_BINARY and an export data
     * config. It returns with the transfer begun, so the caller must end it and close both
     * contexts.
     */
    private static Export startExport(String table) {
        QueryRequest request = request(RequestType.Insert, table, null);
        Meta meta = metadata(RequestFlow.META_REQ, request);
        Column[] columns = meta.columns();
        request.setInitiatorTypeFormat(ColumnFactory.generateJsonArray(columns));
        QGIContext exec = exec(meta, RequestFlow.EXPORT_DATA_EXEC);
        exec.startDataExecRequest(request);
        QGIContext data = QGIContext.openContext(HiveStand.configBuilder().addMapperId("m_1#m").buildInitDataExportConfig(
                meta.session.getUUID(), meta.session.getSessionConfigInfo(),
                new QGRowConverter(columns, columns, RCType.JAVA_TO_BINARY), QueryInfo.builder().build()));
        data.setLink();
        data.beginDataTransfer();
        return new Export(meta.session.getUUID(), exec, data);
    }

    private static long export(String table, Object[]... rows) {
        Export export = startExport(table);
        try {
            // All rows go out in one handle. The data side is ended and closed before the exec
            // response, which carries the insert count.
            export.data.exportData(handle(rows));
            export.data.endDataTransfer();
            export.data.closeLink();
            QueryResponse response = export.exec.fetchDataExecResponse();
            assertTrue(!response.wasException(), String.valueOf(response.getException()));
            return response.getInsertCount();
        } finally {
            export.data.closeLink();
            export.exec.closeLink();
        }
    }

    /**
     * This uses the foreign query config and sends only query text. An exception inside the
     * response is thrown, so the tests can assert on it.
     */
    private static QueryResponse passThrough(String text) {
        QGIContext context = QGIContext.openContext(HiveStand.configBuilder().buildForeignQueryReqConfig(HiveStand.LINK, "1",
                new String[] {"127.0.0.1"}, UserInfo.builder(HiveStand.USER).build(), QueryInfo.builder().build()));
        try {
            context.initializeSession();
            context.setLink();
            QueryRequest request = new QueryRequest();
            request.setQueryText(List.of(text));
            context.startDataExecRequest(request);
            QueryResponse response = context.fetchDataExecResponse();
            if (response.wasException()) {
                throw response.getException();
            }
            return response;
        } finally {
            context.closeLink();
        }
    }

    @Test
    void foreignFunctionIsRefusedAndPassThroughRuns() throws Exception {
        QGIException ffe = assertThrows(QGIException.class, () -> send(UDSMsgMetadataReq.DIAGNOSTIC_MESSAGE_NOT,
                p -> p.buildForeignFunctionMetadataRequest(request(RequestType.ForeignFncSelect, "emp", null))));
        // The foreign-function metadata request is refused with 21016.
        assertEquals(21016, ffe.getErrorCode());
        assertTrue(ffe.getMessage().contains("does not support Foreign Function"), ffe.getMessage());
        passThrough("create table pt_made (i int)");
        // The pass-through create is visible right away through HiveStand.rows.
        assertEquals("pt_made", HiveStand.rows("show tables like 'pt_made'"));
    }

    @Test
    void unknownTableAndPassThroughSelectAreRefused() {
        // An unknown table gives 21007, with the connector's QueryMetadataFailed code in brackets
        // in the message.
        QGIException table = assertThrows(QGIException.class, () -> metadata(RequestFlow.META_REQ, request(null, "no_such_table", null)));
        assertEquals(21007, table.getErrorCode());
        assertTrue(table.getMessage().contains("[" + HiveErrors.QueryMetadataFailed.getCode() + "]"), table.getMessage());
        // A pass-through select is refused with the PassThruFailed code and the UnsupportedQuery
        // message.
        RuntimeException select = assertThrows(RuntimeException.class, () -> passThrough("select * from emp"));
        assertTrue(select.getMessage().contains("[" + HiveErrors.PassThruFailed.getCode() + "]")
                && select.getMessage().contains(HiveErrors.UnsupportedQuery.getMessage()), select.getMessage());
    }

    @Test
    void abortOfARunningExport() throws Exception {
        // The export writes to its own table, so the final count of 0 is not affected by the other
        // tests.
        HiveStand.sql("create table emp_abort(id int, name varchar(20), amt decimal(10,2), d date)");
        Path log = HiveStand.DIR.resolve("logs/hive_rc.log");
        Export export = startExport("emp_abort");
        // the connector's only report of an abort is its log
        Callable<Boolean> canceled = () -> {
            String text = Files.readString(log);
            // The cancel has to appear after this export's own abort line, so the search for it
            // starts at the abort position.
            int abort = text.indexOf("Aborting request... " + export.uuid);
            return abort >= 0 && text.indexOf("Statement canceled", abort) > 0;
        };
        try {
            // Six one-row batches go out before the abort.
            for (int i = 0; i < 6; i++) {
                export.data.exportData(handle(new Object[] {i, "x", null, null}));
            }
            // The abort is triggered by closing the exec link with an error while the data side is
            // still open.
            export.exec.closeLinkWithError("aborted", new IllegalStateException("aborted by the initiator"));
            // The log is polled every 500 ms for up to 60 seconds. Running out of time does not
            // fail here; the check after finally reports it.
            for (long end = System.currentTimeMillis() + 60000; !canceled.call() && System.currentTimeMillis() < end; ) {
                Thread.sleep(500);
            }
            // the export's data channel learns of the abort
            assertTrue(assertThrows(QGIException.class, export.data::endDataTransfer).getMessage().contains("aborted"));
        } finally {
            export.data.closeLink();
        }
        assertTrue(canceled.call(), "no cancel in " + log);
        // A count of 0 means none of the six exported rows remained in the table.
        assertEquals("0", HiveStand.rows("select count(*) from emp_abort"));
    }
}
