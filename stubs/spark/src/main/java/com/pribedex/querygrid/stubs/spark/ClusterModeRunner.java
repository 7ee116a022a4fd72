/*
 * Stand-in for YARN in cluster deploy mode (there is no YARN here). bin/spark-submit starts this class in
 * place of "--master yarn --deploy-mode cluster", with the rewritten local spark-submit command as arguments.
 * Like the YARN client, it is the process that talks to the launching SparkLauncher: it reports an application
 * id, SUBMITTED and RUNNING, runs the application as a child process that does not see the launcher's
 * connection settings, and reports the final state (FINISHED, FAILED, or KILLED after a stop request) only
 * once the application has exited, as YARN does once the application master has finished. The application id
 * it reports is the application's own (AppIdListener), as YARN's is.
 */
package com.pribedex.querygrid.stubs.spark;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.launcher.LauncherBackend;
import org.apache.spark.launcher.SparkAppHandle;

public class ClusterModeRunner extends LauncherBackend {

    private final SparkConf conf = new SparkConf(false);
    private volatile Process child;
    private volatile boolean stopRequested;

    @Override
    public SparkConf conf() {
        return conf;
    }

    @Override
    public void onStopRequest() {
        stopRequested = true;
        endChild();
    }

    /** The launcher disconnects before it kills this process, which would leave the child running. */
    @Override
    public void onDisconnected() {
        endChild();
    }

    private void endChild() {
        Process p = child;
        if (p != null) {
            p.destroy();
        }
    }

    public static void main(String[] args) throws Exception {
        ClusterModeRunner runner = new ClusterModeRunner();
        runner.connect();
        // This id is a placeholder. The application's own id replaces it only after the child
        // exits, whereas the YARN client reports its one id at submission.
        runner.setAppId("local-qg-" + System.currentTimeMillis());
        runner.setState(SparkAppHandle.State.SUBMITTED);
        // args: spark-class, SparkSubmit, then its options; AppIdListener tells the application's id
        List<String> command = new ArrayList<>(Arrays.asList(args));
        Path idFile = Files.createTempFile("qg-app-id", ".txt");
        command.addAll(2, Arrays.asList("--conf", "spark.extraListeners=" + AppIdListener.class.getName(),
                "--driver-class-path", Paths.get(AppIdListener.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString()));
        ProcessBuilder pb = new ProcessBuilder(command).inheritIO();
        pb.environment().remove("_SPARK_LAUNCHER_PORT");
        pb.environment().remove("_SPARK_LAUNCHER_SECRET");
        pb.environment().put(AppIdListener.FILE_ENV, idFile.toString());
        runner.child = pb.start();
        Runtime.getRuntime().addShutdownHook(new Thread(runner::endChild));
        runner.setState(SparkAppHandle.State.RUNNING);
        int rc = runner.child.waitFor();
        String appId = Files.readString(idFile).trim();
        Files.delete(idFile);
        if (!appId.isEmpty()) {
            runner.setAppId(appId);
        }
        runner.setState(runner.stopRequested ? SparkAppHandle.State.KILLED
                : rc == 0 ? SparkAppHandle.State.FINISHED : SparkAppHandle.State.FAILED);
        runner.close();
        System.exit(rc);
    }
}
