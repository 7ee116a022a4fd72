/*
 * Runs a Fabric and a separate DriverMain JVM that share one temporary shm folder, then sends
 * requests to the driver through initiator classes. The tests run in @Order, and the first one
 * polls until the fabric stops answering with its own error code, so the later tests can count on
 * a registered driver. All tests share the static shmDir, logDir, fabric and driver fields. stop()
 * ends the driver process, then closes the fabric, then deletes the shm folder from its deepest
 * entries upward.
 */
package com.pribedex.querygrid.qgc.driver;

import com.pribedex.querygrid.commons.sharedmemory.ShmChannel;
import com.pribedex.querygrid.commons.sharedmemory.ShmChannelClientDir;
import com.pribedex.querygrid.commons.sharedmemory.ShmChannelClientReverseSocket;
import com.pribedex.querygrid.commons.sharedmemory.ShmChannelDirParams;
import com.pribedex.querygrid.commons.sharedmemory.ShmChannelParams;
import com.pribedex.querygrid.qgi.common.QGIException;
import com.pribedex.querygrid.qgi.common.QueryInfo;
import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.QueryResponse;
import com.pribedex.querygrid.qgi.common.UserInfo;
import com.pribedex.querygrid.qgi.context.ChannelContext;
import com.pribedex.querygrid.qgi.context.QGIChannelConfigParameters;
import com.pribedex.querygrid.qgi.context.QGIContext;
import com.pribedex.querygrid.qgi.context.QGIContextConfig;
import com.pribedex.querygrid.qgi.context.ShmChannelHandler;
import com.pribedex.querygrid.qgi.context.UDSMsgBuilder;
import com.pribedex.querygrid.qgi.instances.QGIDataExecImport;
import com.pribedex.querygrid.qgi.instances.QGIMetaRequest;
import com.pribedex.querygrid.qgi.internal.PayloadHandler;
import com.pribedex.querygrid.stubs.fabric.Fabric;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the fabric stand-in and the driver program (DriverMain, in its own process as it is run) and sends
 * requests through the initiator's classes. The first test waits until the driver has registered.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DriverMainTest {
    /**
     * Must match the section header written to links.conf, because every config and session
     * request below names this link.
     */
    private static final String LINK = "qgtest";
    /**
     * The same user goes into the initiator config and into every UserInfo, so the driver sees one
     * identity throughout.
     */
    private static final String USER = "tester";
    /** Code of the errors the fabric stand-in sends itself, e.g. while no driver is connected. */
    private static final int FABRIC_ERROR = 9000;

    private static Path shmDir;
    /**
     * This is the driver's working folder and holds links.conf, driver.out, driver.log and the
     * initiator logs. stop() does not delete it, so the files stay for inspection after a run.
     */
    private static Path logDir;
    private static Fabric fabric;
    private static Process driver;

    @BeforeAll
    static void startFabricAndDriver() throws Exception {
        // short: the channel sockets live here
        shmDir = Files.createTempDirectory("qgd");
        // The path is made absolute because it is written into links.conf and handed to a process
        // whose working folder differs from the test's.
        logDir = Files.createDirectories(Paths.get("target", "driver-test").toAbsolutePath());
        // The harmless mistake: the connector folder holds no connector, so the factory cannot load.
        Path noConnector = Files.createDirectories(logDir.resolve("no-connector"));
        // The driver name written here has to equal the --driver-name given to the process further
        // down, or the link does not reach that driver.
        Path links = logDir.resolve("links.conf");
        Files.writeString(links, "[" + LINK + "]\n"
                + "driver=qgc_test_driver\n"
                + "connectorPath=" + noConnector + "\n"
                + "remoteConnectorClassName=com.pribedex.querygrid.qgc.hive.remote.HiveConnectorFactory\n"
                + "server=127.0.0.1\nport=10000\nsecurity=NONE\n"
                + "readTimeout=30000\nresponseTimeout=30000\nlinkHeartbeatInterval=10000\n");
        // The fabric is started with the same shm folder and links file that the driver and the
        // initiators use, and the handle is closed in stop().
        fabric = Fabric.start(shmDir, links);

        // Options in another order than the usage text, and no --logFilePath: the driver logs to its
        // working folder.
        driver = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dqg.jni.library=" + System.getProperty("qg.jni.library"),
                "-cp", System.getProperty("java.class.path"),
                DriverMain.class.getName(),
                "--concurrency", "1", "--shm-dir", shmDir.toString(), "--driver-name", "qgc_test_driver")
                .directory(logDir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(logDir.resolve("driver.out").toFile())
                .start();
    }

    @AfterAll
    static void stop() throws Exception {
        if (driver != null) {
            driver.destroy();
            // The wait is bounded at 10 seconds so teardown cannot hang. Its result is ignored.
            driver.waitFor(10, TimeUnit.SECONDS);
        }
        if (fabric != null) {
            fabric.close();
        }
        // Files.walk is closed by try-with-resources. The reverse order deletes children before
        // their folder, and any entry that File.delete cannot remove is left without error.
        try (var files = Files.walk(shmDir)) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    /**
     * A new map is built on each call. shmPath must be shmDir so the initiator reaches the same
     * fabric and driver.
     */
    private static Map<String, String> initiatorConfig() {
        Map<String, String> config = new HashMap<>();
        config.put("shmPath", shmDir.toString());
        config.put("connectorPath", "initiator.");
        config.put("logfilePath", logDir.toString());
        config.put("writeTimeout", "30000");
        config.put("readTimeout", "30000");
        config.put("responseTimeout", "30000");
        config.put("linkHeartbeatInterval", "10000");
        config.put("linkHandshakeTimeout", "30000");
        config.put("linkBufferCount", "4");
        config.put("linkBufferSize", "65536");
        return config;
    }

    /**
     * The metadata config is built fresh for each context: the META_REQ flow on LINK for USER,
     * with logging off.
     */
    private static QGIContextConfig metadataConfig() {
        return new QGIContextConfig.QGIContextConfigBuilder(initiatorConfig(), "hive", QGIChannelConfigParameters.LogLevel.NONE)
                .addUserName(USER)
                .buildMetadataConfig(LINK, "1", QGIContext.RequestFlow.META_REQ, UserInfo.builder(USER).build(),
                        QueryInfo.builder().build());
    }

    /** A metadata request as the Hive loader sends it; returns the initiator's exception. */
    private static QGIException metadataRequest() {
        // The link is closed in finally, so each polling attempt in the first test releases its
        // link even when assertThrows fails. A request that does not throw fails the test here.
        QGIContext context = QGIContext.openContext(metadataConfig());
        try {
            context.initializeSession();
            context.setLink();
            return assertThrows(QGIException.class, () -> context.executeMetaDataRequest(new QueryRequest()));
        } finally {
            context.closeLink();
        }
    }

    /** A channel to the fabric with session and host info sent, for requests the loaders never build. */
    private static ChannelContext openChannel(QGIMetaRequest session) throws Exception {
        // This builds by hand the channel that QGIContext opens: a "driver_test" channel in shmDir
        // using the "control_" prefix. The caller owns the handler and has to close it.
        ShmChannelHandler handler = new ShmChannelHandler();
        handler.openNewChannel("driver_test", new ShmChannelParams(), new ShmChannelDirParams(shmDir.toString(), "control_"));
        ChannelContext context = new ChannelContext(metadataConfig(), handler, new UDSMsgBuilder());
        // Session info goes first and target host info second, and both must be sent before any
        // metadata or exec request on this context.
        session.sessionInfoRequest(context, LINK, "1", QueryInfo.builder().build(), USER);
        session.targetHostInfoRequest(context, "NONE");
        return context;
    }

    @Test
    @Order(1)
    void metadataRequestWithoutConnectorAnswers21003() throws Exception {
        // Until a connector compiles, the metadata path runs up to the connector load with a connector folder
        // that holds none.
        QGIException e = metadataRequest();
        // The loop retries every 500 ms while the fabric answers 9000, for up to 60 seconds. If
        // 9000 is still the answer when time runs out, the assertEquals below fails and shows that
        // code.
        for (long end = System.currentTimeMillis() + 60000; e.getErrorCode() == FABRIC_ERROR
                && System.currentTimeMillis() < end; e = metadataRequest()) {
            // Each round first checks that the driver process is still alive, so a crashed driver
            // fails at once and the message points to its output file.
            assertTrue(driver.isAlive(), "driver exited, see " + logDir.resolve("driver.out"));
            Thread.sleep(500); // the driver has not registered with the fabric yet
        }
        assertEquals(21003, e.getErrorCode(), e.getMessage());
        assertTrue(e.getMessage().contains("Unable to load config class"), e.getMessage());
        // The log file appears in logDir, the working folder, because the process was started
        // without --logFilePath.
        assertTrue(new File(logDir.toFile(), "driver.log").isFile());
    }

    @Test
    @Order(2)
    void unknownPayloadTypesAnswer21017And21018() throws Exception {
        // Both builders write a stats response where a request payload belongs. The metadata path
        // must answer 21017 and the data exec path 21018.
        QGIMetaRequest meta = new QGIMetaRequest() {
            @Override
            public void buildMetadataRequest(PayloadHandler handler, QueryRequest request) {
                handler.buildStatsResponse(new QueryResponse());
            }
        };
        ChannelContext context = openChannel(meta);
        try {
            // On the metadata path the error comes back as a thrown QGIException.
            QGIException e = assertThrows(QGIException.class, () -> meta.executeMetadataRequest(context,
                    UserInfo.builder(USER).build(), new QueryRequest(), null, new PayloadHandler()));
            assertEquals(21017, e.getErrorCode(), e.getMessage());
        } finally {
            // The handler is closed even when an assertion fails, so the second channel below
            // starts on its own.
            context.getShmChannelHandler().close();
        }

        QGIDataExecImport exec = new QGIDataExecImport() {
            @Override
            public void buildRequest(PayloadHandler handler, QueryRequest request) {
                handler.buildStatsResponse(new QueryResponse());
            }
        };
        ChannelContext execContext = openChannel(meta);
        try {
            // Target node info follows the session and host info already sent by openChannel. Then
            // the exec request starts and its response is checked.
            exec.targetNodeInfoRequest(execContext, new String[]{"127.0.0.1"}, "NONE");
            exec.startDataExecRequest(execContext, UserInfo.builder(USER).build(), new QueryRequest(), null, new PayloadHandler());
            // On the exec path the error does not throw. It arrives inside the QueryResponse, so
            // it is read through wasException and getException.
            QueryResponse response = exec.checkDataExecResponse(execContext, Optional.empty(), new PayloadHandler());
            assertTrue(response.wasException());
            assertEquals(21018, ((QGIException) response.getException()).getErrorCode(), response.getException().getMessage());
        } finally {
            execContext.getShmChannelHandler().close();
        }
    }

    @Test
    @Order(3)
    void fullPoolAnswersThroughHandleRejected() throws Exception {
        // A second driver registers in this JVM; the fabric sends the next request to the newest driver.
        try (ShmChannelClientDir dir = new ShmChannelClientDir("qgc_pool_test", new ShmChannelDirParams(shmDir.toString(), "control_"));
             ShmChannelClientReverseSocket reverse = dir.openNewReverseSocket()) {
            // The request runs on another thread because it blocks until it is answered, while
            // this thread plays the driver's side of the channel.
            CompletableFuture<QGIException> answer = CompletableFuture.supplyAsync(DriverMainTest::metadataRequest);
            // The call waits up to 60 seconds and returns null on timeout, which the next line
            // turns into a failure.
            ShmChannel channel = reverse.acceptConnectionTimed(60000);
            assertTrue(channel != null, "no channel from the fabric");

            // DriverMain's pool with its one thread busy
            ThreadPoolExecutor pool = new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
            CountDownLatch busy = new CountDownLatch(1);
            // The task waits on the latch for up to 60 seconds, holding the pool's single thread.
            pool.submit(() -> busy.await(60, TimeUnit.SECONDS));
            ChildThread childThread = new ChildThread(channel, logDir.toString());
            try {
                // assertThrows returns the rejection, which is handed to handleRejected exactly as
                // a pool would report it.
                childThread.handleRejected(assertThrows(RejectedExecutionException.class, () -> pool.submit(childThread)));
            } finally {
                // The latch is released in finally, so the busy thread ends and shutdown completes
                // even when the assertion fails.
                busy.countDown();
                pool.shutdown();
            }

            // The initiator's answer is the one handleRejected sent: 21001 with a
            // concurrency-limit message.
            QGIException e = answer.get(60, TimeUnit.SECONDS);
            assertEquals(21001, e.getErrorCode(), e.getMessage());
            assertTrue(e.getMessage().contains("concurrency limit"), e.getMessage());
            // After answering, handleRejected leaves the channel closed.
            assertTrue(!channel.isOpen());
        }
    }
}
