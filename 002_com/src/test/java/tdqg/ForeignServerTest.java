/*
 * Runs the ForeignServer workflow end to end against real processes. start rebuilds a working
 * directory, writes the remote link's section and the local link file, and starts a Hive host on a
 * free loopback port, where beeline fills an emp table. It then launches the fabric and driver
 * JVMs and a Hive-enabled local Spark session. The numbered tests share the static fs and run in
 * Order 1 to 12, each relying on what earlier ones created or dropped. The two unnumbered tests
 * check only error messages, and stop tears everything down.
 */
package tdqg;

import com.pribedex.querygrid.qgc.spark.QGConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import scala.Console$;
import scala.Function0;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of ForeignServer as a Spark program calls them, in order, on one foreign server: a Hive-enabled local
 * SparkSession in this JVM (warehouse, metastore and /tdqg-spark under target/fs-test, see core-site.xml), the
 * loader and the fabric jar taken child-first from the install tree in target/inst. The remote side is the Hive
 * connector of 007's install tree, which the driver program runs behind the fabric stand-in (both processes) against
 * the Hive host on a free port of 127.0.0.1; the link file of LINK goes into QGConstants.MISC_LINK_FILE_PATH.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ForeignServerTest {
    private static final String LINK = "fstest";
    private static final String NAME = "fstest";
    private static final Path TARGET = Paths.get("target").toAbsolutePath();
    /**
     * TARGET is the module's target directory, so two parents up is the directory that holds stubs
     * and the other modules' targets.
     */
    private static final Path REPO = TARGET.getParent().getParent();
    private static final Path DIR = TARGET.resolve("fs-test");
    /**
     * The file name joins LINK, the separator, the default version and the extension under the
     * path QGConstants gives; stop deletes it.
     */
    private static final Path LINK_FILE = Paths.get(QGConstants.MISC_LINK_FILE_PATH, LINK + QGConstants.MISC_FILE_SEPARATOR
            + QGConstants.MISC_LINK_DEFAULT_VERSION + QGConstants.MISC_FILE_EXT);
    /**
     * Shared by the remote link section and the local link file through common in start.
     */
    private static final String TIMEOUTS = "readTimeout=60000\nwriteTimeout=60000\nresponseTimeout=60000\n"
            + "linkHandshakeTimeout=60000\nlinkHeartbeatInterval=10000\nlinkBufferCount=4\nlinkBufferSize=65536\n";
    /**
     * Temporary directory holding the shm directory and the hive/target symlink; stop deletes it.
     */
    private static Path root;
    private static int port;
    /**
     * Processes started by java(), in start order; stop reverses the list.
     */
    private static final List<Process> processes = new ArrayList<>();
    private static SparkSession spark;
    private static ForeignServer fs;

    private interface Job {
        void run() throws Exception;
    }

    @BeforeAll
    static void start() throws Exception {
        // Stops any Hive host a previous run left behind before its directory is deleted.
        hive("stop-hive", "--dir", DIR.resolve("hive").toString()).waitFor();
        delete(DIR);
        Files.createDirectories(DIR.resolve("tdqg-spark"));
        // Created directly under /tmp, so for a root such as /tmp/qgfsX the connectorPath
        // /tmp/qgfsX/hive/target/tdqg-hive-connector/1.0/ splits into "", tmp, qgfsX, hive,
        // target, tdqg-hive-connector, 1.0, and element 6 is 1.0.
        root = Files.createTempDirectory(Paths.get("/tmp"), "qgfs");
        Files.createDirectories(root.resolve("hive"));
        // the Hive connector takes its version from connectorPath.split("/")[6]
        Files.createSymbolicLink(root.resolve("hive/target"), REPO.resolve("007_remote/target"));
        Path shm = Files.createDirectories(root.resolve("shm"));
        // Port 0 makes the OS pick a free port; the socket is closed right away so the Hive host
        // can bind the same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Both link configs share the shm directory, the log directory, INFO logging and TIMEOUTS.
        String common = "shmPath=" + shm + "\nlogfilePath=" + DIR + "\nenableLogging=INFO\n" + TIMEOUTS;
        // The remote link's section, which the fabric reads through --config; it points at the
        // Hive host on this port and at the symlinked connector tree.
        Files.writeString(DIR.resolve("links.conf"), "[" + LINK + "]\ndriver=qgc_java_driver\n"
                + "connectorPath=" + root + "/hive/target/tdqg-hive-connector/1.0/\nfabricPath=" + root + "/hive/target/fabric/\n"
                + "remoteConnectorClassName=com.pribedex.querygrid.qgc.hive.remote.HiveConnectorFactory\n"
                + "server=127.0.0.1\nport=" + port + "\nsecurity=NONE\nhiveEngine=tez\n"
                + "enableHiveTaskRetries=false\ncollectActivityCount=true\ndefaultStringSize=4096\ndefaultBinarySize=4096\n"
                + "confFilePaths=" + REPO.resolve("stubs/hive/conf") + "/\ncustomLibPath="
                + REPO.resolve("stubs/hive/target/cluster/hadoop") + "/\n" + common);
        Files.createDirectories(LINK_FILE.getParent());
        // The local link file points at the Spark connector and fabric installed under
        // target/inst.
        Files.writeString(LINK_FILE, "connectorPath=" + TARGET + "/inst/conn/tdqg-spark-connector/1.0/\nfabricPath="
                + TARGET + "/inst/fabric/1.0/\n" + common);
        // start-hive must exit with 0 before beeline runs; beeline is left running and checked
        // only near the end of start.
        assertEquals(0, hive("start-hive", "--dir", DIR.resolve("hive").toString(), "--port", String.valueOf(port)).waitFor());
        Process tables = hive("beeline", "-u", "jdbc:hive2://127.0.0.1:" + port + "/default", "-n", "root", "-e",
                "create table emp(id int, name string); insert into emp values (1,'ann'),(2,'bob'),(3,'cy')");
        java("fabric", "stubs/fabric/target", "qg-fabric-stub-1.0.jar", "com.pribedex.querygrid.stubs.fabric.FabricMain",
                "--shm-dir", shm.toString(), "--config", DIR.resolve("links.conf").toString());
        // The fabric must report ready before the driver starts; await polls its output file.
        await("fabric ready");
        java("driver", "004_driver/target", "qg-driver-1.0.jar", "com.pribedex.querygrid.qgc.driver.DriverMain",
                "--driver-name", "qgc_java_driver", "--shm-dir", shm.toString(), "--logFilePath", DIR.toString());
        // Puts Derby's files under DIR next to the metastore.
        System.setProperty("derby.system.home", DIR.toString());
        // Two local cores, no UI, and the driver bound to loopback; the warehouse and metastore
        // sit under DIR, so the delete(DIR) in the next start resets them.
        spark = SparkSession.builder().master("local[2]").appName("ForeignServerTest")
                .config("spark.driver.host", "127.0.0.1").config("spark.driver.bindAddress", "127.0.0.1")
                .config("spark.ui.enabled", "false").config("spark.sql.warehouse.dir", DIR.resolve("warehouse").toUri().toString())
                .config("spark.hadoop.javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=" + DIR.resolve("metastore_db") + ";create=true")
                .enableHiveSupport().getOrCreate();
        spark.sparkContext().setLogLevel("WARN");
        // beeline runs while Spark starts; this waits up to 120 s for it to exit with 0.
        assertTrue(tables.waitFor(120, TimeUnit.SECONDS) && tables.exitValue() == 0, "beeline failed, see " + TARGET.resolve("fs-test-hive.out"));
        // The driver registration is checked last, after Spark is up.
        await("driver registered");
    }

    private static void await(String fabricSays) throws Exception {
        // Rereads fabric.out every 200 ms until the text appears, failing after 120 s.
        for (long end = System.currentTimeMillis() + 120000; !Files.readString(DIR.resolve("fabric.out")).contains(fabricSays); ) {
            assertTrue(System.currentTimeMillis() < end, "fabric: no '" + fabricSays + "', see " + DIR);
            Thread.sleep(200);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        if (spark != null) {
            spark.stop();
        }
        Collections.reverse(processes); // the driver before the fabric
        for (Process p : processes) {
            p.destroy();
            // Waits at most 10 s for each process after asking it to end.
            p.waitFor(10, TimeUnit.SECONDS);
        }
        hive("stop-hive", "--dir", DIR.resolve("hive").toString()).waitFor();
        // DIR is not deleted here; the next start deletes it.
        Files.deleteIfExists(LINK_FILE);
        delete(root);
    }

    @Test
    @Order(1)
    void createsAForeignServer() throws Exception {
        // Stored in fs for every later numbered test.
        fs = new ForeignServer(LINK, "active", NAME);
        assertTrue(out(ForeignServer::showForeignServers).contains("\n" + NAME + "\n"));
    }

    @Test
    @Order(2)
    void discoversSchemasTablesAndColumnsThroughTheFabric() throws Exception {
        // Dataset.show prints tables, so each check looks for a cell that starts with "|" followed
        // by the name and its padding.
        assertTrue(out(fs::showSchemas).contains("|default "));
        assertTrue(out(() -> fs.showTables("default")).contains("|emp "));
        // (?s) lets .* cross lines, so the id row may come anywhere before the name row.
        assertTrue(out(() -> fs.showColumns("default.emp")).matches("(?s).*\\|id +\\|int +\\|.*\\|name +\\|string +\\|.*"));
    }

    @Test
    @Order(3)
    void createsAForeignAndATemporaryTableAndReadsWithAPushedFilter() throws Exception {
        // The dotted name gives a permanent catalog table and the bare one a temporary table, as
        // the isTemporary checks below confirm.
        fs.create("default.f_emp", "default.emp");
        fs.create("t_emp", "default.emp");
        assertEquals("2,bob|3,cy", rows("select id, name from t_emp where id > 1 order by id"));
        // The Hive log shows the id > 1 filter inside the remote query, so the filter ran on the
        // remote side and not only in Spark.
        assertTrue(Files.readString(DIR.resolve("hive/hive.log")).contains("FROM default.`emp` WHERE `id` IS NOT NULL AND `id` > 1"));
        assertTrue(spark.catalog().getTable("t_emp").isTemporary());
        assertFalse(spark.catalog().getTable("default.f_emp").isTemporary());
    }

    @Test
    @Order(4)
    void insertsThroughAForeignTable() {
        // two rows on local[2]: two Spark tasks write into the one remote table
        ForeignServer.getDatasetFromSql("insert into default.f_emp values (4, 'dan'), (5, 'eli')").collectAsList();
        // The three rows loaded in start plus the two inserted ones must all be read back.
        assertEquals("1,ann|2,bob|3,cy|4,dan|5,eli", rows("select id, name from default.f_emp order by id"));
    }

    @Test
    @Order(5)
    void showsItsTables() throws Exception {
        String show = out(fs::show);
        assertTrue(show.startsWith("LINK: " + LINK + ".active"));
        // Each row lists a table's name, its remote table and its temporary flag, with cells
        // padded to the longest name.
        assertTrue(show.contains("|default.f_emp|default.emp |false       |") && show.contains("|t_emp        |default.emp |true        |"));
    }

    @Test
    @Order(6)
    void showsHowATableWasCreated() throws Exception {
        assertTrue(out(() -> fs.show("default.f_emp")).contains("USING com.pribedex.querygrid.qgc.spark"));
        assertTrue(out(() -> fs.show("t_emp")).contains("not supported for temporary tables"));
    }

    @Test
    @Order(7)
    void describesATable() throws Exception {
        assertTrue(out(() -> fs.describe("default.f_emp")).matches("(?s).*\\|Provider +\\|com.pribedex.querygrid.qgc.spark +\\|.*"));
    }

    @Test
    @Order(8)
    void setsTheSessionOverride() {
        fs.setSessionOverride("numMappers=1");
        // The key has the form <name>.override, the same form loadSchema reads its session
        // override from through fsname.
        assertEquals("numMappers=1", spark.conf().get(NAME + ".override"));
    }

    @Test
    @Order(9)
    void reloadsByNameWithItsPermanentTables() throws Exception {
        String show = out(() -> new ForeignServer(NAME).show());
        // A new instance found by name alone lists the permanent table but not the temporary one.
        assertTrue(show.contains("default.f_emp") && !show.contains("t_emp"));
    }

    @Test
    @Order(10)
    void runsSql() throws Exception {
        assertTrue(out(() -> ForeignServer.sql("select name from default.f_emp where id = 4")).contains("|dan |"));
    }

    @Test
    @Order(11)
    void dropsAForeignAndATemporaryTable() throws Exception {
        fs.drop("default.f_emp");
        fs.drop("t_emp");
        assertFalse(spark.catalog().tableExists("default.f_emp") || spark.catalog().tableExists("t_emp"));
        String show = out(fs::show);
        assertFalse(show.contains("f_emp") || show.contains("t_emp"));
    }

    @Test
    @Order(12)
    void dropsTheForeignServerWithItsTables() throws Exception {
        // A fresh table is created first, so dropping the server can be seen to remove its tables
        // as well.
        fs.create("default.f_emp2", "default.emp");
        ForeignServer.dropForeignServer(NAME);
        assertFalse(spark.catalog().tableExists("default.f_emp2"));
        assertFalse(out(ForeignServer::showForeignServers).contains(NAME));
    }

    @Test
    void refusesALinkWithNoConfigurationFile() {
        // No link file exists for nolink, so this fails however the numbered tests have run.
        assertTrue(assertThrows(RuntimeException.class, () -> new ForeignServer("nolink", "active", "fsnolink"))
                .getMessage().contains("nolink_active.conf does not exist"));
    }

    @Test
    void refusesAForeignServerNameThatDoesNotExist() {
        assertTrue(assertThrows(RuntimeException.class, () -> new ForeignServer("nosuchserver"))
                .getMessage().startsWith("Unable to find a foreign server"));
    }

    /** Rows of a query, columns joined by ",", rows in the query's order joined by "|". */
    private static String rows(String query) {
        // Reads only the first two columns, so each query must select at least two.
        return ForeignServer.getDatasetFromSql(query).collectAsList().stream()
                .map(r -> r.get(0) + "," + r.get(1)).collect(Collectors.joining("|"));
    }

    /** What a job prints, from Java and from Scala (Dataset.show). */
    private static String out(Job job) throws Exception {
        // Both System.out and Scala's Console are redirected, because Dataset.show prints through
        // Console, which keeps its own stream.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream old = System.out;
        PrintStream print = new PrintStream(bytes, true);
        System.setOut(print);
        try {
            Console$.MODULE$.withOut(print, (Function0<Object>) () -> {
                try {
                    job.run();
                } catch (Exception e) {
                    // Function0 cannot throw checked exceptions, so they are wrapped and reach the
                    // caller as IllegalStateException.
                    throw new IllegalStateException(e);
                }
                return null;
            });
        } finally {
            // Restored in finally so a failing job does not leave System.out captured.
            System.setOut(old);
        }
        // Echoes the captured text to the real output so it still shows in the test log.
        old.print(bytes);
        return bytes.toString();
    }

    private static Process hive(String command, String... args) throws Exception {
        // Runs a script from stubs/hive/bin, appending its output to fs-test-hive.out and passing
        // the JNI library path on through HIVE_HOST_OPTS.
        List<String> cmd = new ArrayList<>(List.of(REPO.resolve("stubs/hive/bin/" + command).toString()));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(TARGET.resolve("fs-test-hive.out").toFile()));
        pb.environment().put("HIVE_HOST_OPTS", "-Dqg.jni.library=" + System.getProperty("qg.jni.library"));
        return pb.start();
    }

    private static void java(String name, String folder, String jar, String main, String... args) throws Exception {
        Path dir = REPO.resolve(folder);
        // Starts a JVM from the running JDK with the module jar plus the entries of its
        // classpath.txt, writing all output to DIR/<name>.out, which is the file await reads for
        // the fabric.
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dqg.jni.library=" + System.getProperty("qg.jni.library"), "-cp",
                dir.resolve(jar) + File.pathSeparator + Files.readString(dir.resolve("classpath.txt")).trim(), main));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(DIR.resolve(name + ".out").toFile());
        // the Hive connector runs the host's `hadoop` and `hive` commands
        pb.environment().put("PATH", REPO.resolve("stubs/hive/bin") + File.pathSeparator + System.getenv("PATH"));
        processes.add(pb.start());
    }

    private static void delete(Path dir) throws Exception {
        if (dir != null && Files.exists(dir)) {
            try (var files = Files.walk(dir)) {
                // Reverse order visits children before their parents, so each directory is empty
                // when it is deleted; failed deletes are ignored.
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }
}
