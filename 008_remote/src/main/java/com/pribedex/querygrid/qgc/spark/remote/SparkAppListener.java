/*
 * Tracks one Spark application through its handle and releases a waiting thread by counting down a
 * latch once the state becomes final or LOST. The launcher uses the second constructor, passing
 * its own latch and storing the handle afterwards through setSparkAppHandle; the first constructor
 * creates a private latch instead. isFinal and hasError read the stored handle, and stop escalates
 * from a stop request to a kill with bounded waits. infoChanged and run do nothing.
 */
package com.pribedex.querygrid.qgc.spark.remote;

import com.pribedex.querygrid.qgi.common.QGILogger;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.spark.launcher.SparkAppHandle;

class SparkAppListener implements SparkAppHandle.Listener, Runnable{
    private SparkAppHandle sparkAppHandle;
    private final QGILogger log;
    private final CountDownLatch countDownLatch;

    public SparkAppListener(SparkAppHandle sparkAppHandle, Map<String, String> config) {
        this.sparkAppHandle = sparkAppHandle;
        this.log = QGILogger.getRCLogger(SparkAppListener.class, "spark", config);
        this.countDownLatch = new CountDownLatch(1);
    }

    public SparkAppListener(CountDownLatch countDownLatch, Map<String, String> config) {
        this.countDownLatch = countDownLatch;
        this.log = QGILogger.getRCLogger(SparkAppListener.class, "spark", config);
   }

    public void setSparkAppHandle(SparkAppHandle sparkAppHandle){
        this.sparkAppHandle = sparkAppHandle;
    }

    @Override
    public void stateChanged(SparkAppHandle handle) {
        String sparkAppId = handle.getAppId();
        SparkAppHandle.State appState = handle.getState();
        if (sparkAppId != null) {
            log.debug("Spark job with app id: " + sparkAppId + ",\t State changed to: " + appState + " - " + appState.toString());
        } else {
            log.debug("Spark job's state changed to: " + appState + " - " + appState.toString());
        }
        // Repeated final notifications are harmless, because countDown on a latch already at zero
        // has no effect.
        if(appState != null && (appState.isFinal() || appState == SparkAppHandle.State.LOST)){
            log.debug("Spark job's state changed to final, so decrementing countdown");
            countDownLatch.countDown();
        }
    }

    @Override
    public void infoChanged(SparkAppHandle handle) {
    }

    @Override
    public void run(){
    }

    private boolean isConnected() {
        // This throws NullPointerException if no handle has been stored yet.
        return sparkAppHandle.getState() != null && sparkAppHandle.getState() != SparkAppHandle.State.UNKNOWN;
    }

    private void waitForConnect() throws InterruptedException {
        while (!isConnected()) {
            // Polls every 50 ms with no upper bound, so stop blocks until the application reports
            // a known state.
            Thread.sleep(50);
        }
    }

    public boolean isFinal(){
        try{
            SparkAppHandle.State sparkState = sparkAppHandle.getState();
            // UNKNOWN is the state before the application connects, so it is not final here;
            // a null state or handle means not final.
            return sparkState.isFinal();
        }
        catch(NullPointerException e){
            return false;
        }
    }

    public boolean hasError(){
        try {
            SparkAppHandle.State sparkState = sparkAppHandle.getState();
            // UNKNOWN, the state before the application connects, is treated as an error. If the
            // handle is null the result is false, and a null state simply matches none of the
            // listed states.
            return (sparkState == SparkAppHandle.State.FAILED || sparkState == SparkAppHandle.State.UNKNOWN
                    || sparkState == SparkAppHandle.State.KILLED || sparkState == SparkAppHandle.State.LOST);
        }
        catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Polls isFinal and sleeps min(remaining ms + 1, 100) ms per round, so a 10-second wait checks
     * about every 100 ms. It returns true as soon as the state is final and false once the time
     * has run out, and it checks at least once even for a zero timeout.
     */
    private boolean waitFor(long timeout, TimeUnit unit) throws InterruptedException {
        long startTime = System.nanoTime();
        long rem = unit.toNanos(timeout);

        do {
            if (isFinal()) {
                return true;
            }
            if (rem > 0) {
                Thread.sleep(
                        Math.min(TimeUnit.NANOSECONDS.toMillis(rem) + 1, 100));
            }
            rem = unit.toNanos(timeout) - (System.nanoTime() - startTime);
        } while (rem > 0);
        return false;
    }

    public void stop() throws Exception{
        waitForConnect();
        if (!isFinal()) {
            sparkAppHandle.stop();
            // If a polite stop does not end the application within 10 seconds, it is killed and
            // given another 10 seconds, and the outcome of that second wait is not checked.
            boolean exit = waitFor(10, TimeUnit.SECONDS);
            if (!exit) {
                sparkAppHandle.kill();
                waitFor(10, TimeUnit.SECONDS);
            }
        }
    }
}
