package com.pribedex.querygrid.qgc.hive.remote;

import com.pribedex.querygrid.qgi.common.QGIException;
import com.pribedex.querygrid.qgi.common.QueryInfo;
import com.pribedex.querygrid.qgi.common.UserInfo;
import com.pribedex.querygrid.qgi.context.QGIChannelConfigParameters;
import com.pribedex.querygrid.qgi.context.QGIContext;
import com.pribedex.querygrid.qgi.context.QGIContextConfig;
import com.pribedex.querygrid.stubs.fabric.Fabric;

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
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Test fixture, started once for every test class that extends with it: the Hive host (stubs/hive/bin/start-hive,
 * HiveServer2 on a free port of 127.0.0.1 with the native channel library), the fabric stand-in in this JVM and the
 * driver program (DriverMain) in its own process with stubs/hive/bin (`hadoop`, `hive`) on its PATH. The link LINK
 * routes to the Hive connector of 007's install tree, reached through a root of fixed depth under /tmp, because the
 * connector takes the version from connectorPath.split("/")[6]. start-hive also writes LINK's link file (--links).
 */
public final class HiveStand implements BeforeAllCallback, ExtensionContext.Store.CloseableResource {
    public static final String LINK = "hivelink";
    public static final String USER = "tester";
    /** Code of the errors the fabric stand-in sends itself, e.g. while no driver is registered. */
    public static final int FABRIC_ERROR = 9000;

    public static final Path REPO = Paths.get("..").toAbsolutePath().normalize();
    public static final Path DIR = REPO.resolve("007_remote/target/hive-stand");
    public static Path root;
    public static Path shmDir;
    public static int port;
    private static Fabric fabric;
    private static Process driver;

    @Override
    public void beforeAll(ExtensionContext context) {
        context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).getOrComputeIfAbsent(HiveStand.class, k -> start());
    }

    private HiveStand start() {
        try {
            root = Files.createTempDirectory(Paths.get("/tmp"), "qgh");
            Files.createDirectories(root.resolve("hive"));
            Files.createSymbolicLink(root.resolve("hive/target"), REPO.resolve("007_remote/target"));
            shmDir = Files.createDirectories(root.resolve("shm"));
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            run("stop-hive", "--dir", DIR.resolve("work").toString());
            delete(DIR);
            Path links = Files.createDirectories(DIR.resolve("logs")).getParent().resolve("links.conf");
            Files.writeString(links, "[" + LINK + "]\ndriver=qgc_java_driver\n" + linkProperties().entrySet().stream()
                    .map(e -> e.getKey() + "=" + e.getValue() + "\n").collect(Collectors.joining()));
            if (run("start-hive", "--dir", DIR.resolve("work").toString(), "--port", String.valueOf(port),
                    "--links", links.toString()) != 0) {
                throw new IllegalStateException("start-hive failed, see " + DIR.resolve("start-hive.out"));
            }
            fabric = Fabric.start(shmDir, links);
            Path driverTarget = REPO.resolve("004_driver/target");
            ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dqg.jni.library=" + System.getProperty("qg.jni.library"), "-cp",
                    driverTarget.resolve("qg-driver-1.0.jar") + File.pathSeparator
                            + Files.readString(driverTarget.resolve("classpath.txt")).trim(),
                    "com.pribedex.querygrid.qgc.driver.DriverMain", "--driver-name", "qgc_java_driver",
                    "--shm-dir", shmDir.toString(), "--logFilePath", DIR.resolve("logs").toString())
                    .redirectErrorStream(true).redirectOutput(DIR.resolve("logs/driver.out").toFile());
            pb.environment().put("PATH", REPO.resolve("stubs/hive/bin") + File.pathSeparator + System.getenv("PATH"));
            driver = pb.start();
            return this;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws Exception {
        if (driver != null) {
            driver.destroy();
            driver.waitFor(10, TimeUnit.SECONDS);
        }
        if (fabric != null) {
            fabric.close();
        }
        run("stop-hive", "--dir", DIR.resolve("work").toString());
        delete(root);
    }

    /** The connector properties of LINK, as the fabric hands them to the driver. */
    public static Map<String, String> linkProperties() {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("connectorPath", root + "/hive/target/tdqg-hive-connector/1.0/");
        p.put("fabricPath", root + "/hive/target/fabric/");
        p.put("remoteConnectorClassName", HiveConnectorFactory.class.getName());
        p.put("server", "127.0.0.1");
        p.put("port", String.valueOf(port));
        p.put("security", "NONE");
        p.put("hiveEngine", "tez");
        p.put("numMappers", "1");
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
        p.putAll(channelSettings());
        return p;
    }

    private static Map<String, String> channelSettings() {
        Map<String, String> p = new LinkedHashMap<>();
        for (String key : List.of("readTimeout", "writeTimeout", "responseTimeout", "linkHandshakeTimeout")) {
            p.put(key, "120000");
        }
        p.put("linkHeartbeatInterval", "10000");
        p.put("linkBufferCount", "4");
        p.put("linkBufferSize", "65536");
        return p;
    }

    /** The channel configuration of an initiator context on this fabric. */
    public static Map<String, String> initiatorConfig() {
        Map<String, String> config = new LinkedHashMap<>(channelSettings());
        config.put("shmPath", shmDir.toString());
        config.put("connectorPath", "initiator.");
        config.put("logfilePath", DIR.resolve("logs").toString());
        return config;
    }

    public static QGIContextConfig.QGIContextConfigBuilder configBuilder() {
        return new QGIContextConfig.QGIContextConfigBuilder(initiatorConfig(), "hive", QGIChannelConfigParameters.LogLevel.NONE)
                .addUserName(USER);
    }

    /** An open metadata or schema metadata context on LINK. */
    public static QGIContext metadataContext(QGIContext.RequestFlow flow) {
        return QGIContext.openContext(configBuilder().buildMetadataConfig(LINK, "1", flow,
                UserInfo.builder(USER).build(), QueryInfo.builder().build()));
    }

    /** Waits until the driver has registered with the fabric and answers with its connector. */
    public static void awaitDriver() throws Exception {
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(500)) {
            QGIContext context = metadataContext(QGIContext.RequestFlow.META_REQ);
            try {
                context.initializeSession();
                context.setLink();
                return;
            } catch (QGIException e) {
                if (e.getErrorCode() != FABRIC_ERROR || !driver.isAlive() || System.currentTimeMillis() > end) {
                    throw e;
                }
            } finally {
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
                    rows.append(i == 1 ? (rows.length() == 0 ? "" : "|") : ",").append(r.getString(i));
                }
            }
            return rows.toString();
        }
    }

    private static int run(String command, String... args) throws Exception {
        List<String> cmd = new java.util.ArrayList<>(List.of(REPO.resolve("stubs/hive/bin/" + command).toString()));
        cmd.addAll(List.of(args));
        Files.createDirectories(DIR);
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(DIR.resolve(command + ".out").toFile()));
        pb.environment().put("HIVE_HOST_OPTS", "-Dqg.jni.library=" + System.getProperty("qg.jni.library"));
        return pb.start().waitFor();
    }

    private static void delete(Path dir) throws Exception {
        if (Files.exists(dir)) {
            try (var files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }
}
