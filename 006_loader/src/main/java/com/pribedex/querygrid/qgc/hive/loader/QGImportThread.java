/*
 * A background thread that repeatedly asks a started data-exec context for its response until one
 * is received, then closes the link. An optional timeout in milliseconds stops the wait. Any
 * failure, including a response that carries an exception, closes the link with an error and is
 * rethrown from run.
 */
package com.pribedex.querygrid.qgc.hive.loader;

import com.pribedex.querygrid.qgi.common.QGILogger;
import com.pribedex.querygrid.qgi.common.QueryResponse;
import com.pribedex.querygrid.qgi.context.QGIContext;

import java.io.IOException;
import java.util.Optional;

public class QGImportThread extends Thread {

    private QGIContext context;
    private String uuid;
    private QGILogger log;
    private boolean finished;
    private long currentTime;
    private long beginTime;
    /**
     * Null or a value of zero or less means the wait has no limit.
     */
    private Long importTimeout;

    public QGImportThread(QGIContext context, String uuid, QGILogger log, Long importTimeout) {
        this.context = context;
        this.uuid = uuid;
        this.log = log;
        this.importTimeout = importTimeout;
    }

    @Override
        public void run() {
            try {
                currentTime = System.currentTimeMillis();
                beginTime = currentTime;
                log.debug("Import thread initial importTimeout=" + importTimeout);
                long waitTime = 0;
                if(importTimeout != null) {
                    waitTime = importTimeout;
                }
                while (!finished) {
                    // Each check is made with a wait argument of 2000. The loop ends once a
                    // response reports it was received.
                    QueryResponse queryResponse = context.checkDataExecResponse(Optional.of(2000));
                    if (queryResponse.wasException()) {
                        throw queryResponse.getException();
                    }
                    finished = queryResponse.wasReceived();

                    // A wait time of zero means no import timeout is enforced
                    if(waitTime > 0) {
                        // The elapsed time compared here was recorded after the previous check, so
                        // an expired timeout is noticed one check late. For example, with a 5000
                        // ms timeout and checks taking about 2000 ms each, the throw comes on
                        // roughly the fourth check.
                        if(currentTime - beginTime >= waitTime) {
                            throw new RuntimeException("Hit initiator import timeout (" + waitTime + "ms) in QGImportThread, check Initiator Import Timeout connector property.");
                        }
                        currentTime = System.currentTimeMillis();
                    }
                }
                context.closeLink();
            } catch (Throwable t) {
                t.printStackTrace();
                if (log != null) {
                    log.error("Exception in QGImportThread.run", t);
                }
                if (context != null) {
                    context.closeLinkWithError(t.getMessage(), t);
                }
                // The uuid is passed along, but no application id is available in this thread.
                throw QGUtils.propagate(new IOException(t), uuid, "");
            }
        }
}
