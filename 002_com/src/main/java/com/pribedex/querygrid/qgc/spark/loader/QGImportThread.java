/*
 * A background thread that polls a started import data-exec request until its response is
 * received, then closes the link. A response that carries an exception, or elapsed time past the
 * optional importTimeout, closes the link with an error and rethrows. Because this runs on its own
 * thread, what it throws ends this thread and does not reach the code that started it.
 */
package com.pribedex.querygrid.qgc.spark.loader;

import com.pribedex.querygrid.qgc.spark.loader.util.QGUtils;
import com.pribedex.querygrid.qgi.common.QGILogger;
import com.pribedex.querygrid.qgi.common.QueryResponse;
import com.pribedex.querygrid.qgi.context.QGIContext;

import java.util.Optional;

public class QGImportThread extends Thread
{
    private QGIContext context;
    private String uuid;
    /**
     * Read and written only by run, which loops until a response is received.
     */
    private boolean finished;
    private QGILogger log;
    private long currentTime;
    private long beginTime;
    private Long importTimeout;

    public QGImportThread(QGIContext context, String uuid,QGILogger log, Long importTimeout)
    {
        this.context = context;
        this.uuid = uuid;
        finished = false;
        this.log = log;
        this.importTimeout = importTimeout;
    }//QGImportThread

    @Override
    public void run()
    {
        try
        {
            currentTime = System.currentTimeMillis();
            beginTime = currentTime;
            log.debug("Import thread initial importTimeout=" + importTimeout);
            // A null or non-positive timeout leaves waitTime at 0 or below, which turns the time
            // limit off.
            long waitTime = 0;
            if (importTimeout != null)
                waitTime = importTimeout;
            while (!finished)
            {
                // Each poll passes Optional.of(2000) as its wait argument.
                QueryResponse queryResponse = context.checkDataExecResponse(Optional.of(2000));
                if (queryResponse.wasException())
                {
                    throw queryResponse.getException();
                }
                finished = queryResponse.wasReceived();

                if (waitTime > 0) {
                    // The elapsed time uses currentTime from the previous round, so the check lags
                    // one poll: with a 5000 limit and polls of about 2000 each, it sees 0, 2000,
                    // 4000, 6000 and throws on the fourth round.
                    if (currentTime - beginTime >= waitTime) {
                        throw new RuntimeException("Hit initiator import timeout (" + waitTime + "ms) in QGImportThread, check Initiator Import Timeout connector property.");
                    }
                    currentTime = System.currentTimeMillis(); //reset only if waitTime applies
                }
            }
            context.closeLink();
        } catch (Throwable t)
        {
            t.printStackTrace();
            if (log != null) {
                log.error("Exception in QGImportThread.run", t);
            }
            if (context != null) {
                context.closeLinkWithError(t.getMessage(), t);
            }
            throw QGUtils.propagate(t, uuid);
        }
    }
}
