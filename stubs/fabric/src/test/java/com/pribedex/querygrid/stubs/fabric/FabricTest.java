/*
 * Test of the fabric stand-in (for the fabric node daemon, not in this code) through the project's QGIContext:
 * a metadata flow opens a context, gets its session from the fabric and closes; with no fabric listening the
 * open fails with the open error code.
 */
package com.pribedex.querygrid.stubs.fabric;

import com.pribedex.querygrid.qgi.common.QGIException;
import com.pribedex.querygrid.qgi.common.QueryInfo;
import com.pribedex.querygrid.qgi.common.SessionResponse;
import com.pribedex.querygrid.qgi.common.UserInfo;
import com.pribedex.querygrid.qgi.context.ContextErrors;
import com.pribedex.querygrid.qgi.context.QGIChannelConfigParameters;
import com.pribedex.querygrid.qgi.context.QGIContext;
import com.pribedex.querygrid.qgi.context.QGIContextConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Starts one fabric on the shm folder of a shared temp folder, with a one-link config lacking
 * debugFlag, and closes it after all tests. A metadata context there must get a uuid unchanged by
 * a UUID round trip, the fabric's configuration string for the link and debug level NONE; one
 * aimed at an empty folder must fail with the open error code.
 */
class FabricTest {
    private static final String LINK = "hive_link";

    @TempDir
    static Path dir;
    private static Fabric fabric;

    @BeforeAll
    static void startFabric() throws Exception {
        Path config = Files.writeString(dir.resolve("fabric.conf"), "[" + LINK + "]\n"
                + "driver=qgc_java_driver\n"
                + "connectorPath=" + dir + "\n"
                + "remoteConnectorClassName=com.pribedex.querygrid.qgc.hive.remote.HiveConnectorFactory\n"
                + "server=127.0.0.1\n"
                + "port=10000\n");
        fabric = Fabric.start(dir.resolve("shm"), config);
    }

    @AfterAll
    static void stopFabric() throws Exception {
        fabric.close();
    }

    @Test
    void metadataContextGetsItsSessionFromTheFabric() throws Exception {
        QGIContext context = QGIContext.openContext(metadataConfig(dir.resolve("shm")));
        SessionResponse session = context.initializeSession();
        assertEquals(session.getUUID(), UUID.fromString(session.getUUID()).toString());
        assertEquals(fabric.configurationString(LINK), session.getSessionConfigInfo());
        assertEquals("NONE", session.getDebugLevel());
        context.closeLink();
    }

    @Test
    void openingWithNoFabricListeningGivesTheOpenError(@TempDir Path empty) {
        QGIException e = assertThrows(QGIException.class, () -> QGIContext.openContext(metadataConfig(empty)));
        assertEquals(ContextErrors.open.getErrorCode(), e.getErrorCode());
    }

    private static QGIContextConfig metadataConfig(Path shmPath) {
        Map<String, String> config = new HashMap<>();
        config.put(QGIChannelConfigParameters.SHM_PATH_KEY, shmPath.toString());
        config.put(QGIChannelConfigParameters.CONNECTOR_PATH_KEY, dir.toString());
        config.put(QGIChannelConfigParameters.LOGFILE_PATH_KEY, dir.toString());
        config.put(QGIChannelConfigParameters.READ_TIMEOUT_KEY, "10000");
        config.put(QGIChannelConfigParameters.WRITE_TIMEOUT_KEY, "10000");
        config.put(QGIChannelConfigParameters.RESPONSE_TIMEOUT_KEY, "10000");
        config.put(QGIChannelConfigParameters.LINK_HEARTBEAT_INTERVAL_KEY, "2000");
        config.put(QGIChannelConfigParameters.LINK_HANDSHAKE_TIMEOUT_KEY, "5000");
        config.put(QGIChannelConfigParameters.LINK_BUFFER_COUNT_KEY, "4");
        config.put(QGIChannelConfigParameters.LINK_BUFFER_SIZE_KEY, "65536");
        QueryInfo query = QueryInfo.builder().addQueryId("q1").addHostId("h1").addSessionId("s1")
                .addRequestId("r1").addTransactionId("t1").build();
        return new QGIContextConfig.QGIContextConfigBuilder(config, "hive", QGIChannelConfigParameters.LogLevel.NONE)
                .addUserName("tester")
                .buildMetadataConfig(LINK, "1", QGIContext.RequestFlow.META_REQ,
                        UserInfo.builder("tester").build(), query);
    }
}
