/*
 * Stand-in code: a fabric node (the node daemon, not in this code) with the driver it serves. The fabric
 * stand-in runs in this JVM on a new channel folder; the driver program (004_driver's DriverMain, from its
 * target folder and class path file) runs as its own process on that folder, as the daemon starts it, and start
 * returns once the driver has registered. Initiator contexts of this JVM reach the fabric with initiatorConfig().
 */
package com.pribedex.querygrid.stubs.fabric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Stream;

public final class FabricNode implements AutoCloseable {
    /** Timeouts of the initiator contexts, long enough for a Spark or Hive job. */
    static final String TIMEOUT_MS = "180000";

    public final Path shmDir;
    public final Path logDir;
    public final Process driver;
    private final Fabric fabric;

    private FabricNode(Path shmDir, Path logDir, Fabric fabric, Process driver) {
        this.shmDir = shmDir;
        this.logDir = logDir;
        this.fabric = fabric;
        this.driver = driver;
    }

    /**
     * Starts the fabric with the link file that links makes for the channel folder (connector properties
     * such as shmPath name it), and the driver with its log in logDir; driverEnv is added to the driver's
     * environment.
     */
    public static FabricNode start(Path repo, Path logDir, Function<Path, String> links, Map<String, String> driverEnv)
            throws Exception {
        Path shmDir = Files.createTempDirectory("qgfabric");
        Path linkFile = Files.createDirectories(logDir).resolve("links.conf");
        Files.writeString(linkFile, links.apply(shmDir));
        Fabric fabric = Fabric.start(shmDir, linkFile);
        Path driverTarget = repo.resolve("004_driver/target");
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dqg.jni.library=" + System.getProperty("qg.jni.library"), "-cp",
                driverTarget.resolve("qg-driver-1.0.jar") + File.pathSeparator
                        + Files.readString(driverTarget.resolve("classpath.txt")).trim(),
                "com.pribedex.querygrid.qgc.driver.DriverMain", "--driver-name", "qgc_java_driver",
                "--shm-dir", shmDir.toString(), "--logFilePath", logDir.toString())
                .redirectErrorStream(true).redirectOutput(logDir.resolve("driver.out").toFile());
        pb.environment().putAll(driverEnv);
        FabricNode node = new FabricNode(shmDir, logDir, fabric, pb.start());
        for (long end = System.currentTimeMillis() + 60000; fabric.driverFor(null) == null; Thread.sleep(200)) {
            if (!node.driver.isAlive() || System.currentTimeMillis() > end) {
                node.close();
                throw new IllegalStateException("the driver did not register, see " + logDir.resolve("driver.out"));
            }
        }
        return node;
    }

    /** The channel configuration of an initiator context on this node. */
    public Map<String, String> initiatorConfig() {
        return initiatorConfig(shmDir, logDir);
    }

    /** The channel configuration of an initiator context on the channel folder shmDir, logging into logDir. */
    static Map<String, String> initiatorConfig(Path shmDir, Path logDir) {
        Map<String, String> config = new HashMap<>();
        config.put("shmPath", shmDir.toString());
        config.put("connectorPath", "initiator.");
        config.put("logfilePath", logDir.toString());
        for (String key : new String[] {"readTimeout", "writeTimeout", "responseTimeout", "linkHandshakeTimeout"}) {
            config.put(key, TIMEOUT_MS);
        }
        config.put("linkHeartbeatInterval", "10000");
        config.put("linkBufferCount", "4");
        config.put("linkBufferSize", "65536");
        return config;
    }

    @Override
    public void close() throws Exception {
        driver.destroy();
        driver.waitFor(10, TimeUnit.SECONDS);
        fabric.close();
        try (Stream<Path> files = Files.walk(shmDir)) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }
}
