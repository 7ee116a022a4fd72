/*
 * Runs each Spark connector request type end to end against a real Spark home and a real fabric
 * node, sending the requests through the initiator-side context API. start() runs once and builds
 * the configuration for four links, starts the node and the Thrift server, creates the tables, and
 * reads the shared column list. Tests run in the order of @Order: the Thrift link at 1 to 10, the
 * launcher link at 21 to 30, and the broken Spark homes at 40. All tests share the static node,
 * thriftServer, columns and table prefix T. Each test helper turns a link name into requests
 * through QGIContext, or through a raw QGIMetaRequest for payloads that QGIContext cannot send.
 */
package com.pribedex.querygrid.qgc.spark.remote;

import com.pribedex.querygrid.commons.sharedmemory.ShmChannelDirParams;
import com.pribedex.querygrid.commons.sharedmemory.ShmChannelParams;
import com.pribedex.querygrid.commons.sharedmemory.ShmData;
import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.Constants;
import com.pribedex.querygrid.qgi.common.ExportDataHandle;
import com.pribedex.querygrid.qgi.common.ImportDataHandle;
import com.pribedex.querygrid.qgi.common.QGIException;
import com.pribedex.querygrid.qgi.common.QueryInfo;
import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.QueryResponse;
import com.pribedex.querygrid.qgi.common.RequestType;
import com.pribedex.querygrid.qgi.common.SchemaType;
import com.pribedex.querygrid.qgi.common.SessionResponse;
import com.pribedex.querygrid.qgi.common.TableMetadata;
import com.pribedex.querygrid.qgi.common.UserInfo;
import com.pribedex.querygrid.qgi.context.ChannelContext;
import com.pribedex.querygrid.qgi.context.QGIChannelConfigParameters;
import com.pribedex.querygrid.qgi.context.QGIContext;
import com.pribedex.querygrid.qgi.context.QGIContextConfig;
import com.pribedex.querygrid.qgi.context.ShmChannelHandler;
import com.pribedex.querygrid.qgi.context.UDSMsgBuilder;
import com.pribedex.querygrid.qgi.instances.QGIMetaRequest;
import com.pribedex.querygrid.qgi.internal.PayloadHandler;
import com.pribedex.querygrid.qgi.messages.QGCM;
import com.pribedex.querygrid.rc2.qgc.ColumnFactory;
import com.pribedex.querygrid.rc2.qgc.QGRowConverter;
import com.pribedex.querygrid.rc2.qgc.RCType;
import com.pribedex.querygrid.stubs.fabric.FabricNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Spark connector's jobs as an initiator sends them, through the fabric stand-in and the driver program,
 * which loads the connector from the install tree, for both execution types: the THRIFTSERVER link queries the
 * Spark host's Thrift server, the SPARK-SUBMIT link launches SparkApplication through the host's spark-submit.
 * Data exec rows travel through the data source inside Spark's tasks. The Derby metastore takes one Spark JVM at
 * a time, so the Thrift server stops before the first launcher test ("submit..."); the tables made at the start
 * serve both.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SparkConnectorTest {
    /**
     * Each name matches a section header in the configuration built in start(), and tests pass it
     * as the link name.
     */
    private static final String THRIFT = "sparkthrift";
    private static final String SUBMIT = "sparksubmit";
    /**
     * Used as the user of every context configuration and UserInfo, so all requests reach the
     * connector as the same user.
     */
    private static final String USER = "tester";
    /** Table names of this run (the host's metastore outlives it). */
    private static final String T = "qg" + Long.toString(System.currentTimeMillis(), 36);

    /**
     * Opened once in start() and closed in stop(); the shm folder, log folder and driver process
     * of each test come from it.
     */
    private static FabricNode node;
    /**
     * Set to null once the server is stopped, so that later calls to stopThriftServer do nothing.
     */
    private static Process thriftServer;
    /** The initiator's columns of T and of T_in (id int, name string). */
    private static Column[] columns;

    @BeforeAll
    static void start() throws Exception {
        // The repository root is taken as the parent of the working directory, so the test must be
        // run from the module folder.
        Path repo = Paths.get("..").toAbsolutePath().normalize();
        Path sparkHome = repo.resolve("stubs/spark/target/spark-home");
        Path target = Paths.get("target").toAbsolutePath();
        Path logDir = target.resolve("spark-test");
        // The connector takes its version from fixed parts of its paths, so the install tree is reached
        // through a root two folders deep.
        Path root = Paths.get("/tmp", "qg8-" + Integer.toHexString(target.hashCode()));
        // createSymbolicLink fails if the path exists, so a link with the same name is removed
        // first. The name comes from the target path's hash, so runs from the same folder reuse
        // that name.
        Files.deleteIfExists(root);
        Files.createSymbolicLink(root, target);
        // a folder with the client jars of a Spark home but not its scripts
        Path noScripts = Files.createDirectories(logDir.resolve("no-scripts"));
        // The jars link is removed for the same reason, because the no-scripts folder persists
        // between runs.
        Files.deleteIfExists(noScripts.resolve("jars"));
        Files.createSymbolicLink(noScripts.resolve("jars"), sparkHome.resolve("jars"));
        int port;
        // Binding port 0 picks a free port. The socket is closed right away so the Thrift server
        // can bind that port, which the link configuration also names.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // These settings are common to all four links; server and port point at the local Thrift
        // server. Path values end in "/" because the connector and driver expect folder paths.
        String common = "driver=qgc_java_driver\n"
                + "remoteConnectorClassName=com.pribedex.querygrid.qgc.spark.remote.SparkConnectorFactory\n"
                + "connectorPath=" + root + "/inst/conn/tdqg-spark-connector/1.0/\nfabricPath=" + root + "/inst/fabric/1.0/\n"
                + "server=127.0.0.1\nport=" + port + "\nsecurity=NONE\nconfFilePaths=" + sparkHome + "/conf/\n"
                + "defaultStringSize=1000\ndefaultBinarySize=1000\ncollectActivityCount=true\n"
                + "logfilePath=" + logDir + "/\nenableLogging=INFO\nlinkBufferCount=4\nlinkBufferSize=65536\n"
                + "linkHeartbeatInterval=10000\nlinkHandshakeTimeout=30000\nreadTimeout=60000\nresponseTimeout=120000\n"
                + "writeTimeout=60000\n";
        // The callback receives the node's shm path and returns the link configuration text. Its
        // sections are the Thrift link, the launcher link, nohome (a sparkHome path that is never
        // created) and noscripts (a folder that holds only the jars link).
        node = FabricNode.start(repo, logDir, shm -> {
            String link = common + "shmPath=" + shm + "\n";
            return "[" + THRIFT + "]\n" + link + "executionType=THRIFTSERVER\nsparkHome=" + sparkHome + "\n"
                    + "[" + SUBMIT + "]\n" + link + "executionType=SPARK-SUBMIT\nsparkHome=" + sparkHome + "\n"
                    + "[nohome]\n" + link + "executionType=SPARK-SUBMIT\nsparkHome=" + logDir.resolve("no-spark") + "\n"
                    + "[noscripts]\n" + link + "executionType=SPARK-SUBMIT\nsparkHome=" + noScripts + "\n";
        }, Map.of());

        // The server's output goes to thriftserver.out in the log folder, which thriftAbort reads
        // to see the cancelled statement.
        ProcessBuilder thrift = new ProcessBuilder(sparkHome.resolve("bin/start-thriftserver").toString())
                .redirectErrorStream(true).redirectOutput(logDir.resolve("thriftserver.out").toFile());
        // This environment variable makes the server listen on the same port that the link
        // configuration names.
        thrift.environment().put("HIVE_SERVER2_THRIFT_PORT", String.valueOf(port));
        thriftServer = thrift.start();
        // Polls every 500 ms for up to 120 s. The assertion fails at once if the process has
        // exited, so a broken server does not use the whole timeout.
        for (long end = System.currentTimeMillis() + 120000; !listening(port); Thread.sleep(500)) {
            assertTrue(thriftServer.isAlive() && System.currentTimeMillis() < end, "no Thrift server, see " + logDir);
        }
        // rows to read, a table to write into, and one to drop for each link
        passThrough(THRIFT, "CREATE TABLE " + T + " USING parquet AS SELECT * FROM VALUES (1, 'one'), (2, 'two'), (3, 'three') AS v(id, name)");
        // T_in is the target of both export tests. T_sparkthrift and T_sparksubmit exist so that
        // each link's passThrough test drops its own table and the other link's table is left for
        // that link.
        for (String table : new String[] {T + "_in", T + "_" + THRIFT, T + "_" + SUBMIT}) {
            passThrough(THRIFT, "CREATE TABLE " + table + " (id INT, name STRING) USING parquet");
        }
        // Read once through the Thrift link and kept, because dataExec needs the columns for the
        // launcher tests after the Thrift server has stopped.
        columns = metadata(THRIFT, request(RequestType.Select, T)).getTableMetadata().get(0).getColumnList().toArray(new Column[0]);
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops the server before closing the node; both calls tolerate a start() that failed
        // partway.
        stopThriftServer();
        if (node != null) {
            node.close();
        }
    }

    /**
     * Stops the Thrift server before the first test whose name starts with "submit".
     * missingSparkHome has no such prefix, but at order 40 it runs after the server is already
     * stopped.
     */
    @BeforeEach
    void host(TestInfo test) throws InterruptedException {
        if (test.getTestMethod().get().getName().startsWith("submit")) {
            stopThriftServer();
        }
    }

    /**
     * destroy asks the process to end, and waitFor gives it up to 60 s so the metastore is free
     * before a launcher test starts Spark.
     */
    private static void stopThriftServer() throws InterruptedException {
        if (thriftServer != null) {
            thriftServer.destroy();
            thriftServer.waitFor(60, TimeUnit.SECONDS);
            thriftServer = null;
        }
    }

    /**
     * A connection succeeds only once the server accepts on the port; any IOException counts as
     * not yet listening.
     */
    private static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static QGIContextConfig.QGIContextConfigBuilder config() {
        return new QGIContextConfig.QGIContextConfigBuilder(node.initiatorConfig(), "initiator", QGIChannelConfigParameters.LogLevel.NONE)
                .addUserName(USER);
    }

    /**
     * Every metadata context uses the session id "1" and empty query info.
     */
    private static QGIContextConfig metadataConfig(String link, QGIContext.RequestFlow flow) {
        return config().buildMetadataConfig(link, "1", flow, UserInfo.builder(USER).build(), QueryInfo.builder().build());
    }

    /** A request on a table of the default schema, in the schema hierarchy of a Spark initiator. */
    private static QueryRequest request(RequestType type, String table, String... queryText) {
        QueryRequest request = new QueryRequest();
        request.setRequestType(type);
        List<TableMetadata> metadata = List.of(new TableMetadata(null, "default", table, Constants.EMPTY_LIST));
        // Insert and ExplainInsert are exports, so the table goes into the export metadata and the
        // import list stays empty. For example, request(Insert, T + "_in") fills only the export
        // metadata.
        boolean export = type == RequestType.Insert || type == RequestType.ExplainInsert;
        request.setQueryImportMetadata(export ? Constants.EMPTY_META : metadata);
        request.setQueryExportMetadata(export ? metadata : Constants.EMPTY_META);
        // With no query text the list is empty and the request covers the whole table.
        // importMetadata passes a SELECT to test a projection.
        request.setQueryText(Arrays.asList(queryText));
        request.setJsonQuery(Constants.EMPTY_JSONQUERY);
        request.setTempTableNames(new ArrayList<>());
        request.setSchemaHierarchy(SchemaType.SCHEMA);
        request.setSessionProperties(new HashMap<>());
        request.setInitiatorTypeFormat("");
        return request;
    }

    private static QueryResponse metadata(String link, QueryRequest request) {
        // closeLink runs in finally, so a failed request still releases the link; a QGIException
        // thrown by executeMetaDataRequest reaches the caller.
        QGIContext context = QGIContext.openContext(metadataConfig(link, QGIContext.RequestFlow.META_REQ));
        try {
            context.initializeSession();
            context.setLink();
            return context.executeMetaDataRequest(request);
        } finally {
            context.closeLink();
        }
    }

    /**
     * A metadata request with a payload that QGIContext has no flow for (validate, explain, statistics), sent
     * the way QGIContext sends one.
     */
    private static QueryResponse request(String link, QueryRequest request, BiConsumer<PayloadHandler, QueryRequest> payload,
                                         PayloadHandler handler) throws Exception {
        // Only the payload step is overridden, so the session, host and request exchange are
        // QGIMetaRequest's own.
        QGIMetaRequest meta = new QGIMetaRequest() {
            @Override
            public void buildMetadataRequest(PayloadHandler h, QueryRequest r) {
                payload.accept(h, r);
            }
        };
        ShmChannelHandler channel = new ShmChannelHandler();
        // The channel is opened in the node's shm folder with the "control_" prefix, and it is
        // closed in finally after the request.
        channel.openNewChannel("spark_test", new ShmChannelParams(), new ShmChannelDirParams(node.shmDir.toString(), "control_"));
        ChannelContext context = new ChannelContext(metadataConfig(link, QGIContext.RequestFlow.META_REQ), channel, new UDSMsgBuilder());
        try {
            // Session info comes first, then target host info with "NONE", matching security=NONE,
            // and then the metadata request.
            meta.sessionInfoRequest(context, link, "1", QueryInfo.builder().build(), USER);
            meta.targetHostInfoRequest(context, "NONE");
            return meta.executeMetadataRequest(context, UserInfo.builder(USER).build(), request, null, handler);
        } finally {
            channel.close();
        }
    }

    /**
     * The data exec request is started but its response is not read, and the link stays open. The
     * caller must fetch the response and close the context.
     */
    private static QGIContext foreignQuery(String link, String sql) {
        QGIContext context = QGIContext.openContext(config().buildForeignQueryReqConfig(link, "1", new String[] {"127.0.0.1"},
                UserInfo.builder(USER).build(), QueryInfo.builder().build()));
        context.initializeSession();
        context.setLink();
        QueryRequest request = new QueryRequest();
        request.setQueryText(List.of(sql));
        request.setSessionProperties(new HashMap<>());
        context.startDataExecRequest(request);
        return context;
    }

    private static void passThrough(String link, String sql) {
        QGIContext context = foreignQuery(link, sql);
        try {
            QueryResponse response = context.fetchDataExecResponse();
            if (response.wasException()) {
                // A remote failure arrives in the response and is rethrown here as the test's
                // exception.
                throw response.getException();
            }
        } finally {
            context.closeLink();
        }
    }

    /**
     * A data exec request as a Spark initiator's data source makes one: a session for the uuid, the request on
     * a data exec context, and the rows on data transfer contexts of that uuid.
     */
    private static QueryResponse dataExec(String link, QueryRequest request, QGIContext.RequestFlow flow,
                                          BiConsumer<SessionResponse, Column[]> transfer) throws Exception {
        // The session is created on a short-lived metadata context. Only its UUID and config info
        // are kept for the data exec and transfer contexts.
        QGIContext context = QGIContext.openContext(metadataConfig(link, QGIContext.RequestFlow.META_REQ));
        SessionResponse session;
        try {
            session = context.initializeSession();
        } finally {
            context.closeLink();
        }
        (flow == QGIContext.RequestFlow.EXPORT_DATA_EXEC ? request.getQueryExportMetadata() : request.getQueryImportMetadata())
                .get(0).setColumnList(List.of(columns));
        // Just before this, the shared columns were set on the export metadata for
        // EXPORT_DATA_EXEC and on the import metadata otherwise. The initiator type format is
        // built from the same columns.
        request.setInitiatorTypeFormat(ColumnFactory.generateJsonArray(columns));
        context = QGIContext.initializeContext(config().buildDataExecConfig(session.getUUID(), session.getSessionConfigInfo(),
                new String[] {"127.0.0.1"}, flow, UserInfo.builder(USER).build()));
        try {
            context.openSetLink();
            context.startDataExecRequest(request);
            // The transfer callback runs on another thread because rows move while the data exec
            // request is in progress.
            CompletableFuture<Void> rows = CompletableFuture.runAsync(() -> transfer.accept(session, columns));
            QueryResponse response;
            // For an export the writer must finish before the final response, which holds the
            // insert count, is fetched. For an import the response is polled in 2000 ms waits
            // until it arrives, and then the readers are awaited.
            if (flow == QGIContext.RequestFlow.EXPORT_DATA_EXEC) {
                // Waits at most 300 s for the transfer; a timeout or a failure in the callback
                // fails the test here.
                rows.get(300, TimeUnit.SECONDS);
                response = context.fetchDataExecResponse();
            } else {
                do {
                    response = context.checkDataExecResponse(Optional.of(2000));
                } while (!response.wasReceived());
                rows.get(300, TimeUnit.SECONDS);
            }
            if (response.wasException()) {
                throw response.getException();
            }
            return response;
        } finally {
            context.closeLink();
        }
    }

    private static void validate(String link) throws Exception {
        // A validate request needs no table or query, so an empty QueryRequest is sent with the
        // validate-connection payload.
        QueryResponse response = request(link, new QueryRequest(), (h, r) -> h.buildValidateConnectionRequest(), new PayloadHandler());
        assertFalse(response.wasException());
    }

    /**
     * Formats the first table's columns as name:types joined by commas, which gives a compact
     * string to compare.
     */
    private static String columns(QueryResponse response) {
        return response.getTableMetadata().get(0).getColumnList().stream()
                .map(c -> c.getName() + ":" + c.getGlobalTypes()).collect(Collectors.joining(","));
    }

    private static void importMetadata(String link) {
        // The first request asks for the whole table; the second checks that a query projecting
        // only name returns just that column.
        assertEquals("id:1,name:20", columns(metadata(link, request(RequestType.Select, T))));
        assertEquals("name:20", columns(metadata(link, request(RequestType.Select, T, "SELECT name FROM default." + T + " WHERE id > 1"))));
    }

    private static void exportMetadata(String link) {
        assertEquals("id:1,name:20", columns(metadata(link, request(RequestType.Insert, T + "_in"))));
    }

    /** Schema discovery as a Spark initiator's ForeignServer help does it: the columns, then the rows. */
    private static void schemaDiscovery(String link) {
        // The first phase, on a SCHEMA_META_REQ context, returns the describe-style column list
        // (col_name, data_type, comment). The second phase reuses that session to fetch the rows.
        QueryRequest request = request(RequestType.listColumns, T);
        QGIContext context = QGIContext.openContext(metadataConfig(link, QGIContext.RequestFlow.SCHEMA_META_REQ));
        SessionResponse session;
        List<Column> columnList;
        try {
            session = context.initializeSession();
            context.setLink();
            columnList = context.executeMetaDataRequest(request).getTableMetadata().get(0).getColumnList();
        } finally {
            context.closeLink();
        }
        assertEquals(List.of("col_name", "data_type", "comment"), columnList.stream().map(Column::getName).collect(Collectors.toList()));
        Column[] defs = columnList.toArray(new Column[0]);
        // The row converter decodes with the columns from the first phase, so each row comes back
        // as values such as [id, int, null].
        context = QGIContext.openContext(config().buildSchemaDataExecConfig(session.getUUID(), session.getSessionConfigInfo(),
                new String[] {"127.0.0.1"}, new QGRowConverter(defs, defs, RCType.BINARY_TO_JAVA), UserInfo.builder(USER).build()));
        try {
            context.setLink();
            context.startDataExecRequest(request);
            ImportDataHandle rows = context.fetchSchemaDataExecResponse();
            List<String> result = new ArrayList<>();
            while (rows.hasNext()) {
                result.add(Arrays.toString(rows.next()));
            }
            assertEquals(List.of("[id, int, null]", "[name, string, null]"), result);
        } finally {
            context.closeLink();
        }
    }

    private static void explain(String link) throws Exception {
        QueryResponse response = request(link, request(RequestType.ExplainSelect, T), PayloadHandler::buildExplainImportRequest, new PayloadHandler());
        String plan = response.getExplainText().get(0);
        // The import plan must show an insert into an import data source under /tdqg-spark/ and a
        // parquet scan of T.
        assertTrue(plan.contains("EXPLAIN INSERT INTO import_ds_") && plan.contains("InsertIntoHadoopFsRelationCommand /tdqg-spark/")
                && plan.contains("FileScan parquet spark_catalog.default." + T + "["), plan);
        response = request(link, request(RequestType.ExplainInsert, T + "_in"), PayloadHandler::buildExplainExportRequest, new PayloadHandler());
        plan = response.getExplainText().get(0);
        // The export plan must name T_in and the connector's file format.
        assertTrue(plan.contains("`default`.`" + T + "_in`") && plan.contains("Format: com.pribedex.querygrid.qgc.spark.QGFileFormat"), plan);
    }

    /** Dynamic statistics: an import metadata request sent with the payload type of a statistics request. */
    private static void statistics(String link) throws Exception {
        QueryRequest request = request(RequestType.Select, T);
        // The temporary table name carries the link name, so each link's statistics request uses
        // its own table, for example T_stats_sparkthrift.
        request.setTempTableNames(List.of(T + "_stats_" + link));
        QueryResponse response = request(link, request, PayloadHandler::buildImportMetadataRequest, new PayloadHandler() {
            @Override
            public void serialize(ShmData writeBuf) {
                // Records where serialization starts, then overwrites the byte there with the
                // dynamic statistics type. The import metadata payload is thus sent as a
                // statistics request.
                int type = writeBuf.getDataBuf().position();
                super.serialize(writeBuf);
                writeBuf.getDataBuf().put(type, QGCM.QG_CT_DYNAMIC_STATS_REQ);
            }
        });
        // T holds three rows, so the connector must report a row count of "3".
        assertEquals("3", response.getStatistics().get(0).get("rowCount"), response.getStatistics().toString());
    }

    /** A pass-through query drops a table; then a request on it meets an unknown table. */
    private static void passThrough(String link) {
        // Drops only this link's table, T_sparkthrift or T_sparksubmit, so the other link's test
        // still finds its own table.
        passThrough(link, "DROP TABLE " + T + "_" + link);
        QGIException e = assertThrows(QGIException.class, () -> metadata(link, request(RequestType.Select, T + "_" + link)));
        assertTrue(e.getMessage().contains("TABLE_OR_VIEW_NOT_FOUND"), e.getMessage());
    }

    private static List<String> dataImport(String link) throws Exception {
        // The four readers add rows from different threads, so the list is synchronized and then
        // sorted, because rows arrive in no fixed order.
        List<String> rows = Collections.synchronizedList(new ArrayList<>());
        dataExec(link, request(RequestType.Select, T), QGIContext.RequestFlow.IMPORT_DATA_EXEC, (session, columns) -> {
            // a reader for each remote task that writes rows; a reader without a writer gets the end of data
            List<CompletableFuture<Void>> readers = new ArrayList<>();
            // Four readers are opened at once. Each reads until its handle reports EOF, and a
            // reader that no remote task writes to still ends.
            for (int i = 0; i < 4; i++) {
                readers.add(CompletableFuture.runAsync(() -> {
                    QGIContext reader = QGIContext.openContext(config().buildInitDataImportConfig(session.getUUID(),
                            session.getSessionConfigInfo(), new QGRowConverter(columns, columns, RCType.BINARY_TO_JAVA),
                            QueryInfo.builder().build(), columns.length));
                    try {
                        reader.setLink();
                        reader.beginDataTransfer();
                        // A handle that timed out is left early, and the next importData call is
                        // made until EOF arrives.
                        for (ImportDataHandle handle = reader.importData(1000); !handle.receivedEOF(); handle = reader.importData(1000)) {
                            if (handle.wasException()) {
                                throw handle.getException();
                            }
                            while (!handle.hitTimeout() && handle.hasNext()) {
                                rows.add(Arrays.toString(handle.next()));
                            }
                        }
                        reader.endDataTransfer();
                    } finally {
                        reader.closeLink();
                    }
                }));
            }
            // Joining all readers makes the callback end only after every reader is done, which
            // dataExec's wait on the rows future depends on.
            CompletableFuture.allOf(readers.toArray(new CompletableFuture[0])).join();
        });
        Collections.sort(rows);
        return rows;
    }

    /**
     * A single writer sends all rows in one handle. The result is the insert count from the final
     * response, for example 2 for two rows.
     */
    private static long dataExport(String link, Object[]... rows) throws Exception {
        return dataExec(link, request(RequestType.Insert, T + "_in"), QGIContext.RequestFlow.EXPORT_DATA_EXEC, (session, columns) -> {
            QGIContext writer = QGIContext.openContext(config().buildInitDataExportConfig(session.getUUID(),
                    session.getSessionConfigInfo(), new QGRowConverter(columns, columns, RCType.JAVA_TO_BINARY), QueryInfo.builder().build()));
            try {
                writer.setLink();
                writer.beginDataTransfer();
                ExportDataHandle handle = new ExportDataHandle(rows.length);
                for (Object[] row : rows) {
                    handle.addRow(row);
                }
                writer.exportData(handle);
                writer.endDataTransfer();
            } finally {
                writer.closeLink();
            }
        }).getInsertCount();
    }

    /** The initiator aborts a running pass-through query by closing its context with an error. */
    private static void abort(String link, long runningMs, BooleanSupplier ended) throws Exception {
        // java_method sleeps for 600000 ms, so the query keeps running long after runningMs unless
        // it is cancelled.
        QGIContext context = foreignQuery(link, "CREATE TABLE " + T + "_abort USING parquet AS SELECT java_method('java.lang.Thread', 'sleep', 600000L) AS s");
        try {
            Thread.sleep(runningMs);
            assertFalse(ended.getAsBoolean());
            context.closeLinkWithError("aborted", new IllegalStateException("aborted by the initiator"));
        } finally {
            // closeLink also runs if the assertion before the abort fails, so the link is not left
            // open.
            context.closeLink();
        }
        for (long end = System.currentTimeMillis() + 60000; !ended.getAsBoolean(); Thread.sleep(500)) {
            assertTrue(System.currentTimeMillis() < end, "the query still runs");
        }
    }

    /**
     * The Thrift-link tests run in order 1 to 10, while the server started by start() is up.
     */
    @Test
    @Order(1)
    void thriftValidate() throws Exception {
        validate(THRIFT);
    }

    @Test
    @Order(2)
    void thriftImportMetadata() {
        importMetadata(THRIFT);
    }

    @Test
    @Order(3)
    void thriftExportMetadata() {
        exportMetadata(THRIFT);
    }

    @Test
    @Order(4)
    void thriftSchemaDiscovery() {
        schemaDiscovery(THRIFT);
    }

    @Test
    @Order(5)
    void thriftExplain() throws Exception {
        explain(THRIFT);
    }

    @Test
    @Order(6)
    void thriftStatistics() throws Exception {
        statistics(THRIFT);
    }

    @Test
    @Order(7)
    void thriftPassThrough() {
        passThrough(THRIFT);
    }

    @Test
    @Order(8)
    void thriftDataImport() throws Exception {
        // The rows come back sorted, which matches T's three inserted rows.
        assertEquals(List.of("[1, one]", "[2, two]", "[3, three]"), dataImport(THRIFT));
    }

    @Test
    @Order(9)
    void thriftDataExport() throws Exception {
        // Each link inserts different ids into the same T_in; the count covers only this request's
        // two rows.
        assertEquals(2, dataExport(THRIFT, new Object[] {4, "four"}, new Object[] {5, "five"}));
    }

    @Test
    @Order(10)
    void thriftAbort() throws Exception {
        // the Thrift server tells of the cancelled statement
        Path log = node.logDir.resolve("thriftserver.out");
        abort(THRIFT, 2000, () -> {
            try {
                // The test treats this log line as the server's report of the cancelled statement.
                return Files.readString(log).contains("Cancel query with");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * The launcher-link tests run in order 21 to 30; host() stops the Thrift server before the
     * first of them.
     */
    @Test
    @Order(21)
    void submitValidate() throws Exception {
        validate(SUBMIT);
    }

    @Test
    @Order(22)
    void submitImportMetadata() {
        importMetadata(SUBMIT);
    }

    @Test
    @Order(23)
    void submitExportMetadata() {
        exportMetadata(SUBMIT);
    }

    @Test
    @Order(24)
    void submitSchemaDiscovery() {
        schemaDiscovery(SUBMIT);
    }

    @Test
    @Order(25)
    void submitExplain() throws Exception {
        explain(SUBMIT);
    }

    @Test
    @Order(26)
    void submitStatistics() throws Exception {
        statistics(SUBMIT);
    }

    @Test
    @Order(27)
    void submitPassThrough() {
        passThrough(SUBMIT);
    }

    @Test
    @Order(28)
    void submitDataImport() throws Exception {
        assertEquals(List.of("[1, one]", "[2, two]", "[3, three]"), dataImport(SUBMIT));
    }

    @Test
    @Order(29)
    void submitDataExport() throws Exception {
        assertEquals(2, dataExport(SUBMIT, new Object[] {6, "six"}, new Object[] {7, "seven"}));
    }

    /**
     * The launcher is given 5000 ms before the check, and the abort counts as done when no
     * descendant process of the driver is alive.
     */
    @Test
    @Order(30)
    void submitAbort() throws Exception {
        // the launched application runs as the driver's child process
        abort(SUBMIT, 5000, () -> node.driver.descendants().noneMatch(ProcessHandle::isAlive));
    }

    /**
     * A SPARK_HOME that does not exist has none of the jars the connector looks for; one with the jars but
     * without Spark's scripts fails at the launch, with SparkErrorAppendRules' hint.
     */
    @Test
    @Order(40)
    void missingSparkHome() {
        // The nohome folder has no jars, so validation fails with the message about the classpath
        // and 'Spark Home Path'.
        QGIException e = assertThrows(QGIException.class, () -> validate("nohome"));
        assertTrue(e.getMessage().contains("JARs are missing in the classpath, 'Spark Home Path'"), e.getMessage());
        // With jars but no scripts the launch fails with "No such file or directory".
        // SparkHomeNoSuchFileOrDirectory then appends its hint to that error.
        e = assertThrows(QGIException.class, () -> validate("noscripts"));
        assertTrue(e.getMessage().contains("No such file or directory. Check 'Spark Home Path' connector property"), e.getMessage());
    }
}
