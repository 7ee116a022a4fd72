package com.pribedex.querygrid.qgc.hive.remote;

import com.pribedex.querygrid.qgi.common.QGIException;
import com.pribedex.querygrid.qgi.common.QueryInfo;
import com.pribedex.querygrid.qgi.common.UserInfo;
import com.pribedex.querygrid.qgi.context.QGIChannelConfigParameters;
import com.pribedex.querygrid.qgi.context.QGIContext;
import com.pribedex.querygrid.qgi.context.QGIContextConfig;
import com.pribedex.querygrid.stubs.fabric.FabricNode;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Test fixture, started once for every test class that extends with it: the Hive host (stubs/hive/bin/start-hive,
 * HiveServer2 on a free port of 127.0.0.1 with the native channel library), the fabric stand-in and the driver program
 * (FabricNode) with stubs/hive/bin (`hadoop`, `hive`) on the driver's PATH. The link LINK
 * routes to the Hive connector of 007's install tree, reached through a root of fixed depth under /tmp, because the
 * connector takes the version from connectorPath.split("/")[6]. start-hive also writes LINK's link files (--links).
 */
public final class HiveStand implements BeforeAllCallback, ExtensionContext.Store.CloseableResource {
    public static final String LINK = "hivelink";
    /** A version of LINK for the storage handler's tables whose Hive tasks Tez retries. */
    public static final String RETRIES = "retries";
    public static final String USER = "tester";
    /** Code of the errors the fabric stand-in sends itself, e.g. while no driver is registered. */
    public static final int FABRIC_ERROR = 9000;

    public static final Path REPO = Paths.get("..").toAbsolutePath().normalize();
    public static final Path DIR = REPO.resolve("007_remote/target/hive-stand");
    public static Path root;
    public static Path shmDir;
    public static int port;
    private static FabricNode node;

    @Override
    public void beforeAll(ExtensionContext context) {
        // The root store runs start once per test run; as a CloseableResource, this is closed when
        // the run ends.
        context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).getOrComputeIfAbsent(HiveStand.class, k -> start());
    }

    private HiveStand start() {
        try {
            // A temp directory straight under /tmp puts connectorPath at a fixed depth. For
            // example, "/tmp/qgh123/hive/target/tdqg-hive-connector/1.0/".split("/")[6] is "1.0".
            root = Files.createTempDirectory(Paths.get("/tmp"), "qgh");
            Files.createDirectories(root.resolve("hive"));
            // The link lets that short path reach 007_remote/target wherever the repository sits.
            Files.createSymbolicLink(root.resolve("hive/target"), REPO.resolve("007_remote/target"));
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            // Stops a host a previous run may have left on the same work directory, before its
            // files are deleted.
            run("stop-hive", "--dir", DIR.resolve("work").toString());
            delete(DIR);
            node = FabricNode.start(REPO, DIR.resolve("logs"), shm -> {
                // shmDir must be set here, before linkProperties() reads it; port was already set
                // above.
                shmDir = shm;
                String properties = linkProperties().entrySet().stream()
                        .map(e -> e.getKey() + "=" + e.getValue() + "\n").collect(Collectors.joining());
                // The retries section copies every property and flips only enableHiveTaskRetries,
                // so this depends on the exact "enableHiveTaskRetries=false" text that
                // linkProperties writes.
                return "[" + LINK + "]\ndriver=qgc_java_driver\n" + properties + "[" + LINK + " " + RETRIES + "]\n"
                        + properties.replace("enableHiveTaskRetries=false", "enableHiveTaskRetries=true");
            }, Map.of("PATH", REPO.resolve("stubs/hive/bin") + File.pathSeparator + System.getenv("PATH")));
            if (run("start-hive", "--dir", DIR.resolve("work").toString(), "--port", String.valueOf(port),
                    "--links", DIR.resolve("logs/links.conf").toString()) != 0) {
                // When start throws, the store keeps nothing and JUnit never closes this, so the
                // node and Hive are stopped here.
                close();
                throw new IllegalStateException("start-hive failed, see " + DIR.resolve("start-hive.out"));
            }
            return this;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws Exception {
        if (node != null) {
            node.close();
        }
        run("stop-hive", "--dir", DIR.resolve("work").toString());
        // DIR is kept, so the logs and *.out files remain after the run.
        delete(root);
    }

    /** The connector properties of LINK, as the fabric hands them to the driver. */
    public static Map<String, String> linkProperties() {
        // Insertion order fixes the order of the properties in the configuration text.
        Map<String, String> p = new LinkedHashMap<>();
        p.put("connectorPath", root + "/hive/target/tdqg-hive-connector/1.0/");
        p.put("fabricPath", root + "/hive/target/fabric/");
        p.put("remoteConnectorClassName", HiveConnectorFactory.class.getName());
        p.put("server", "127.0.0.1");
        p.put("port", String.valueOf(port));
        p.put("security", "NONE");
        p.put("hiveEngine", "tez");
        p.put("enableHiveTaskRetries", "false");
        p.put("collectActivityCount", "true");
        p.put("defaultStringSize", "4096");
        p.put("defaultBinarySize", "4096");
        p.put("confFilePaths", REPO.resolve("stubs/hive/conf") + "/");
        // Hadoop 3.3's own libraries (hadoop-shaded-guava) beside the jars the connector names
        p.put("customLibPath", REPO.resolve("stubs/hive/target/cluster/hadoop") + "/");
        p.put("shmPath", shmDir.toString());
        p.put("logfilePath", DIR.resolve("logs").toString());
        p.put("enableLogging", "INFO");
        for (String key : List.of("readTimeout", "writeTimeout", "responseTimeout", "linkHandshakeTimeout")) {
            p.put(key, "120000");
        }
        p.put("linkHeartbeatInterval", "10000");
        p.put("linkBufferCount", "4");
        p.put("linkBufferSize", "65536");
        return p;
    }

    public static QGIContextConfig.QGIContextConfigBuilder configBuilder() {
        // Needs start to have run; node is null before.
        return new QGIContextConfig.QGIContextConfigBuilder(node.initiatorConfig(), "hive", QGIChannelConfigParameters.LogLevel.NONE)
                .addUserName(USER);
    }

    /** An open metadata or schema metadata context on LINK. */
    public static QGIContext metadataContext(QGIContext.RequestFlow flow) {
        return QGIContext.openContext(configBuilder().buildMetadataConfig(LINK, "1", flow,
                UserInfo.builder(USER).build(), QueryInfo.builder().build()));
    }

    /** Waits until the driver has registered with the fabric and answers with its connector. */
    public static void awaitDriver() throws Exception {
        // Polls every 500 ms for up to 120 s, with a fresh context per attempt.
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(500)) {
            QGIContext context = metadataContext(QGIContext.RequestFlow.META_REQ);
            try {
                context.initializeSession();
                context.setLink();
                return;
            } catch (QGIException e) {
                // Only the fabric's own error, while the driver process lives and before the
                // deadline, means the driver is not registered yet; anything else is thrown at
                // once.
                if (e.getErrorCode() != FABRIC_ERROR || !node.driver.isAlive() || System.currentTimeMillis() > end) {
                    throw e;
                }
            } finally {
                // The link is closed on success too.
                context.closeLink();
            }
        }
    }

    /** Runs statements on HiveServer2 directly (JDBC), to set up and check tables. */
    public static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:hive2://127.0.0.1:" + port + "/default", USER, "");
             Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    /** The rows of a query on HiveServer2 (JDBC), columns joined by ",", rows by "|". */
    public static String rows(String query) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:hive2://127.0.0.1:" + port + "/default", USER, "");
             Statement s = c.createStatement(); ResultSet r = s.executeQuery(query)) {
            StringBuilder rows = new StringBuilder();
            while (r.next()) {
                for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) {
                    // Two rows with columns (1,a) and (2,b) give "1,a|2,b"; a null column shows as
                    // "null".
                    rows.append(i == 1 ? (rows.length() == 0 ? "" : "|") : ",").append(r.getString(i));
                }
            }
            return rows.toString();
        }
    }

    private static int run(String command, String... args) throws Exception {
        List<String> cmd = new java.util.ArrayList<>(List.of(REPO.resolve("stubs/hive/bin/" + command).toString()));
        cmd.addAll(List.of(args));
        // appendTo needs DIR, which delete(DIR) may have removed.
        Files.createDirectories(DIR);
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(DIR.resolve(command + ".out").toFile()));
        // Hands the test JVM's qg.jni.library setting to the Hive host for its native channel
        // library.
        pb.environment().put("HIVE_HOST_OPTS", "-Dqg.jni.library=" + System.getProperty("qg.jni.library"));
        // The script's exit code; start() treats anything but 0 from start-hive as failure.
        return pb.start().waitFor();
    }

    private static void delete(Path dir) throws Exception {
        if (Files.exists(dir)) {
            try (var files = Files.walk(dir)) {
                // Reverse order deletes entries before their directories. Files.walk does not
                // follow the hive/target link, so only the link goes, not 007_remote/target.
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }
}
