/*
 * Starts the driver process. Main reads the command-line options into a map, applies defaults,
 * sizes a thread pool from the concurrency value and starts a cache-manager thread. It then runs
 * the accept loop on its own thread. That loop opens a shared-memory client and a reverse socket,
 * then hands each accepted channel to a ChildThread on the pool. If start-up fails, an error file
 * is written and the process exits with status 1.
 */
package com.pribedex.querygrid.qgc.driver;

import com.pribedex.querygrid.commons.sharedmemory.ShmChannel;
import com.pribedex.querygrid.commons.sharedmemory.ShmChannelClientDir;
import com.pribedex.querygrid.commons.sharedmemory.ShmChannelClientReverseSocket;
import com.pribedex.querygrid.commons.sharedmemory.ShmChannelDirParams;
import com.pribedex.querygrid.qgi.common.QGILogger;
import com.pribedex.querygrid.qgi.internal.JNILoader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * DriverMain is the main entry point for the QueryGrid Java Driver process
 */
public class DriverMain extends Thread {
    /**
     * Logger object for {@link DriverMain}.
     */
    private static QGILogger log;

    static {
        // Runs once, when the class is first initialized, so the native library is loaded before
        // main begins.
        JNILoader.loadJNI();
    }

    /**
     * Thread pool running the child threads.
     */
    private static ExecutorService pool = null;
    /**
     * Cache Manager thread.
     */
    private static Thread cacheManager = null;
    /**
     * Driver properties and config.
     */
    private Map<String, String> config = null;

    /**
     * Log path used in child threads.
     */
    private final String logFilePath;

    /**
     * Constructor.
     *
     * @param config      configuration properties
     * @param logFilePath log filepath
     */
    private DriverMain(Map<String, String> config, String logFilePath) {
        this.config = config;
        this.logFilePath = logFilePath;
    }

    @Override
    public void run() {
        // Stays null when --shm-dir is not given, and is then passed to the client as null.
        ShmChannelDirParams parms = null;
        // Get shared memory channel for reverse sockets.
        String shmdir = config.get("--shm-dir");
        if (shmdir != null) {
            // Any value other than the two preset names is used as a folder path, with "control_"
            // as the second argument.
            parms = Objects.requireNonNull(
                    // "production" and "test" pick the preset folders that the usage text names.
                    "production".equals(shmdir) ? ShmChannelClientDir.STANDARD_DIR_PARAMS
                            : "test".equals(shmdir) ? ShmChannelClientDir.TEST_DIR_PARAMS : new ShmChannelDirParams(shmdir, "control_"),
                    "Unable to obtain shared memory channel for " + shmdir
            );
        }

        // Connect to QGC socket and create a return socket
        String driverName = config.get("--driver-name");
        // Main exits when --driver-name is absent, so here it is mainly "default" that is
        // replaced; the null check still guards the call.
        if (driverName == null || driverName.equals("default")) {
            driverName = "qgc_java_driver";
        }
        // A failure here or on the next statement throws NullPointerException with the given text.
        // That text reaches main's catch and becomes the content of the error file.
        final ShmChannelClientDir clientSocket =
                Objects.requireNonNull(
                        new ShmChannelClientDir(driverName, parms),
                        "Driver failed to establish connection to fabric (Please check configuration)"
                );
        ShmChannelClientReverseSocket newRSocket = Objects.requireNonNull(
                clientSocket.openNewReverseSocket(),
                "Driver failed to establish connection to fabric (Please check if fabric is online or SHM directory " +
                        "permissions)"
        );

        // open new connection
        while (true) {
            if (newRSocket == null) {
                log.warn("unable to obtain socket");
                break;
            }
            // A null connection throws out of run and ends the loop. Main then logs the error,
            // writes the error file and exits with status 1.
            final ShmChannel shmChannel = Objects.requireNonNull(
                    newRSocket.acceptConnection(), "Fabric not reachable"
            );


            ChildThread childThread = new ChildThread(shmChannel, logFilePath);

            //Handle Rejected
            try {
                // The pool queues nothing, so once every thread is busy the submit is rejected.
                // With the default concurrency of 10 there are 50 threads, and a 51st concurrent
                // connection goes to handleRejected instead of waiting.
                pool.submit(childThread);
            } catch (RejectedExecutionException e) {
                childThread.handleRejected(e);
            }

        } // end while(true)

        // Reached only through the break above.
        log.info("DriverMain thread {} exiting", Thread.currentThread().getName());
    } // end run


    /**
     * Entry point of the driver process.
     *
     * @param args command-line arguments
     */
    public static void main(String[] args) {
        // Holds only the recognised options that are followed by a value, keyed by the option text
        // itself.
        Map<String, String> config = new HashMap<>();
        // The logger is created before the options are read, so they may come in any order; without
        // --logFilePath the driver logs to the working folder.
        int logAt = Arrays.asList(args).indexOf("--logFilePath");
        String logFilePath = (logAt >= 0 && logAt + 1 < args.length) ? args[logAt + 1] : "./";
        // The logger exists before the loop below, so every option can be logged as it is read.
        log = QGILogger.getCustomLogger(DriverMain.class, logFilePath, DriverConstants.DRIVER_LOG_FILE, "INFO");
        String pid = null;

        // The value after an option is not skipped, so it is also matched against the cases. Words
        // that match no case fall into the empty default.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--help":
                    printUsage();
                    System.exit(0);
                    break;
                // The path was taken before the loop; here it is only logged.
                case "--logFilePath":
                    if (i + 1 < args.length) {
                        log.info("--logFilePath: {}", logFilePath);
                    }
                    break;
                case "--driver-name":
                    if (i + 1 < args.length) {
                        config.put(args[i], args[i + 1]);
                        log.info("--driver-name: {}", args[i + 1]);
                    }
                    break;
                case "--shm-dir":
                    if (i + 1 < args.length) {
                        config.put(args[i], args[i + 1]);
                        log.info("--shm-dir: {}", args[i + 1]);
                    }
                    break;
                case "--cache-life":
                    if (i + 1 < args.length) {
                        config.put(args[i], args[i + 1]);
                        log.info("--cache-life(millis): {}", args[i + 1]);
                    }
                    break;
                case "--concurrency":
                    if (i + 1 < args.length) {
                        config.put(args[i], args[i + 1]);
                        log.info("--concurrency: {}", args[i + 1]);
                    }
                    break;
                case "--pid":
                    if (i + 1 < args.length) {
                        // Kept outside the map as well, because the error-file name is built from
                        // it.
                        pid = args[i + 1];
                        config.put(args[i], args[i + 1]);
                        log.info("--pid: {}",pid);
                    }
                    break;
                case "--javaPath":
                    if (i + 1 < args.length) {
                        config.put(args[i], args[i + 1]);
                        // Sets the JAVA_HOME system property of this JVM only, not the
                        // environment.
                        System.setProperty("JAVA_HOME", args[i + 1]);
                        log.info("--javaPath: {}", args[i + 1]);
                    }
                    break;
                default:
            }

        }

        // The only required option; without it the message goes to standard error and the process
        // exits with status 1.
        if (!config.containsKey("--driver-name")) {
            System.err.println("Required values are missing. Use '--help' for more info.");
            System.exit(1);
        }

        // 3600000 ms is one hour. CacheManager uses this value both as its sleep interval and as
        // the idle time before an entry is removed.
        if (!config.containsKey("--cache-life")) {
            log.info("Set default cache-life to 3600000 milliseconds.");
            config.put("--cache-life", "3600000");
        }

        if (!config.containsKey("--concurrency")) {
            log.info("Set default concurrency to 10.");
            config.put("--concurrency", "10");
        }

        // For example, a concurrency of 10 gives 50 threads. A non-numeric value throws
        // NumberFormatException here, before the try below.
        Integer maxThreads = Integer.parseInt(config.get("--concurrency")) * DriverConstants.CONCURRENCY_FACTOR;

        // There are no core threads, idle threads end after 30 seconds, and the synchronous queue
        // has no capacity, so tasks never wait in a queue.
        pool = new ThreadPoolExecutor(0, maxThreads, 30L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        // CacheManager is passed as a Runnable, so its loop runs on this wrapper thread, and
        // interrupting the wrapper is what stops its sleep.
        cacheManager = new Thread(new CacheManager(logFilePath, Long.parseLong(config.get("--cache-life"))));

        try {
            cacheManager.start();
            final DriverMain dMain = new DriverMain(config, logFilePath);
            // Called directly rather than through start, so main blocks here until the accept loop
            // ends.
            dMain.run();
        } catch (Throwable t) {
            log.error("Unexpected error happened:", t);
            logStartError(logFilePath, pid, t.getMessage());
            System.exit(1);
        }
        // The pool stops taking new tasks but lets submitted child threads finish; the interrupt
        // ends the cache loop.
        pool.shutdown();
        cacheManager.interrupt();
    }

    /**
     * Writes the error to the file pid + "-error.out" under the log path, for example
     * ./1234-error.out, as seconds since the epoch, a colon, then the message.
     */
    private static void logStartError(String logFilePath, String pid, String errorMessage) {
        if (logFilePath == null) {
            logFilePath = "./";
            log.warn("missing --logFilePath");
        }

        if (pid == null) {
            pid = "";
            log.warn("missing -pid");
        }

        // FileWriter without append truncates the file, so each failure replaces any earlier
        // content; try-with-resources closes the writer.
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(logFilePath + "/" + pid + "-error.out")))) {
            writer.print((System.currentTimeMillis() / 1000) + ":" + errorMessage);
        } catch (IOException err) {
            log.error("Exception in logging start error:", err);
        }
    }

    private static void printUsage() {
        StringBuilder sb = new StringBuilder();

        sb.append("QGC Java Driver Usage:\n");
        sb.append("\t--help                    Print this message then exit\n");
        sb.append("\t--cache-life  <value>     Time before cache is invalidated in milliseconds\n");
        sb.append("\t--driver-name <value>     Specify the driver name which will be used by QGL\n");
        sb.append("\t--shm-dir     <value>     Specify shm directory\n");
        sb.append("\t              production  Uses a predefined default standard path\n");
        sb.append("\t              test        Uses a predefined default test path\n");

        // Written to standard error, like the missing-option message in main.
        System.err.println(sb.toString());
    }
}
