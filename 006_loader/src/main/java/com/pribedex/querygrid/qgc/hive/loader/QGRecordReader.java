/*
 * Hive record reader that pulls rows from a remote import channel held by a QGIContext and hands
 * them to Hive as ArrayWritable values. The context is built lazily on the first next call, and
 * QGUtils supplies it along with the uuid, logger and column types. next refills an
 * ImportDataHandle batch whenever it runs dry, polling until it gets data, an exception or the
 * wait limit, then converts one row per call from Java objects to Writables by column type. On EOF
 * it marks the read finished, ends the transfer and closes the link; close drains the channel if
 * that never happened. Any failure closes the link with an error message and is rethrown as an
 * IOException through QGUtils.propagate.
 */
package com.pribedex.querygrid.qgc.hive.loader;

import com.pribedex.querygrid.qgi.common.ImportDataHandle;
import com.pribedex.querygrid.qgi.common.QGILogger;
import com.pribedex.querygrid.qgi.context.QGIContext;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;

public class QGRecordReader implements RecordReader<NullWritable, ArrayWritable> {

    private QGILogger log;
    private JobConf job;
    /**
     * Set from QGUtils during initialization and passed into every propagated exception.
     */
    private String uuid;

    private QGIContext context;
    private boolean hasContextInitialized;
    private List<TypeInfo> listColumnTypes;
    /**
     * Start of the current wait: the initialization time at first, then the time the last batch
     * arrived.
     */
    private long beginTime;
    /**
     * Current allowance for getting a batch: the response timeout until the first batch arrives,
     * then the read timeout.
     */
    private long waitTime;
    private long readTimeout;
    private ImportDataHandle importDataHandle;
    /**
     * Read once from the isHive3 job flag and passed to every value conversion.
     */
    private final boolean isHive3;

    QGUtils qgUtils = new QGUtils();
    String applicationId = "";

    /**
     * Flag to detect reach end of read after grid import finished.
     */
    private boolean isFinished = false;

    public QGRecordReader(JobConf job) {
        this.job = job;
        this.isHive3 = job.getBoolean("isHive3", false);
        this.applicationId = QGUtils.parseAppId(job);
    }

    @Override
    public void close() throws IOException {
        // For fetch full dataset, should make sure finished grid import.
        try {
            if (context != null ) {
                if (log != null ) log.debug("Reach QGRecordReader.close, isFinished=" + isFinished);
                // The channel is drained here only when next never saw EOF: statistics are polled
                // until EOF, so the import completes before the link is closed.
                if (!isFinished)
                {
                    long waitTimeout = System.currentTimeMillis();

                    while (true)
                    {
                        long currentTime = System.currentTimeMillis();
                        ImportDataHandle importDataHandle = context.importDataWithOnlyStatstics(1000);

                        // The limit counts from the last poll that did not time out, because
                        // waitTimeout is reset on each such poll; with a read timeout of 60000 and
                        // only timed-out polls, close fails once 60000 ms have passed.
                        if (currentTime - waitTimeout >= readTimeout)
                        {
                            throw new RuntimeException("Hit read timeout (" + readTimeout + "ms) getting read buffer in QGRecordReader.close");
                        }

                        if (importDataHandle.wasException())
                        {
                            context.closeLink();
                            throw importDataHandle.getException();
                        }

                        if (!importDataHandle.hitTimeout())
                        {
                            waitTimeout = System.currentTimeMillis();
                            if (importDataHandle.receivedEOF()) {
                                context.endDataTransfer();
                                context.closeLink();
                                break;
                            }
                        }
                    }
                }
            }
        }
        catch(Throwable t) {
            try
            {
                t.printStackTrace();
                if (log != null)
                {
                    log.error("Exception in QGRecordReader.close", t);
                }

                if (context != null)
                    context.closeLinkWithError(this.applicationId + ": " + t.getMessage(), t);
            }
            catch (Throwable innerException)
            {
                // If reporting the failure fails as well, the original error, not the inner one,
                // is still what gets propagated.
                throw QGUtils.propagate(new IOException(t), uuid, applicationId);
            }
            throw QGUtils.propagate(new IOException(t), uuid, applicationId);
        }
    }

    @Override
    public NullWritable createKey() {
        return null;
    }

    @Override
    public ArrayWritable createValue() {
        return new ArrayWritable(Writable.class);
    }

    @Override
    public long getPos() throws IOException {
        return 0;
    }

    @Override
    public float getProgress() throws IOException {
        return 0l;
    }

    @Override
    public boolean next(NullWritable key, ArrayWritable value) throws IOException {

        try {
            if (!isContextAvailable()) {
                initializeContext();
            }

            long currentTime = System.currentTimeMillis();

            // A new batch is fetched only when no handle exists yet or the current one has no rows
            // left; otherwise the next row is served from the buffered batch.
            if (importDataHandle == null || !importDataHandle.hasNext()) {
                importDataHandle = context.importData(1000);

                // A failed import closes the link on error before rethrowing the handle's
                // exception, which the outer catch then reports again.
                if (importDataHandle.wasException())
                {
                    context.closeLinkOnError();
                    throw importDataHandle.getException();
                }

                log.trace("QGRecordReaderHelper.nextValue imported data");

                boolean hitTimeout = importDataHandle.hitTimeout();

                // Timed-out polls are retried until one returns data. The check against waitTime
                // runs before each retry and uses the time measured after the previous poll; for
                // example, with beginTime 0 and waitTime 30000, a still-timed-out poll that ends
                // at 30000 or later stops the read.
                while (hitTimeout)
                {
                    if (currentTime - beginTime >= waitTime)
                    {
                        throw new RuntimeException("Hit read timeout (" + waitTime + "ms) getting read buffer");
                    }

                    importDataHandle = context.importData(1000);

                    if (importDataHandle.wasException())
                    {
                        context.closeLinkOnError();
                        throw importDataHandle.getException();
                    }

                    currentTime = System.currentTimeMillis();
                    hitTimeout = importDataHandle.hitTimeout();
                }

                // Once a batch arrives the wait restarts from now, and later batches are held to
                // the read timeout rather than the response timeout.
                beginTime = currentTime;
                waitTime = readTimeout;

                if (importDataHandle.receivedEOF()) {
                    // Set isFinished flag before end data transfer.
                    isFinished = true;
                    context.endDataTransfer();
                    context.closeLink();
                    // False tells Hive the input is exhausted; isFinished keeps close from
                    // draining the channel again.
                    return false;
                }
            }

            if (importDataHandle.hasNext()) {
                Object[] dataObjs = importDataHandle.next();
                // One Writable per column in the row; column types are looked up by the same
                // index, so the type list must cover every column the row carries.
                Writable[] wr = new Writable[dataObjs.length];
                for (int column = 0; column < dataObjs.length; column++) {
                    Object data = dataObjs[column];
                    if (data == null) {
                        //if there is any null value in the row, its row type column should be null too
                        wr[column] = null;
                    } else {

                        //row type is dealt with here
                        wr[column] = QGUtils.javaToWritable(data,
                                TypeInfoUtils.getStandardJavaObjectInspectorFromTypeInfo(listColumnTypes.get(column)),
                        true, this.isHive3);
                    }
                }
                value.set(wr);
            }

        } catch (Throwable t) {
            t.printStackTrace();
            if (log != null)
            {
                log.error("Exception in QGRecordReader.next", t);
            }

            if (context != null)
                context.closeLinkWithError(this.applicationId + ": " + t.getMessage(), t);

            throw QGUtils.propagate(new IOException(t), uuid, applicationId);
        }
        return true;
    }

    public boolean initializeContext() throws IOException
    {
        try {
            // When the remote config key is set, timeouts are read under the suffix remote and a
            // remote context is built; otherwise the suffix is the table name from sh.tbl.name and
            // an initiator context is built.
            String remoteConfigs = job.get("tdqg.remote.configs");

            qgUtils.setApplicationId(applicationId);

            String name;
            if (remoteConfigs != null)
                name = "remote";
            else
                name = job.get("sh.tbl.name");

            this.beginTime = System.currentTimeMillis();
            // Keys are the prefix plus that suffix, e.g. responseTimeoutremote; a missing or
            // non-numeric value makes Long.parseLong throw, and initialization fails.
            this.waitTime = Long.parseLong(job.get("responseTimeout" + name));
            this.readTimeout = Long.parseLong(job.get("readTimeout" + name));

            if (remoteConfigs != null)
                this.context = qgUtils.initializeRemoteContext(job, true);
            else
                this.context = qgUtils.initializeInitatorContext(job, true);

            this.uuid = qgUtils.getuuid();
            this.log = qgUtils.getlog();
            this.listColumnTypes = qgUtils.getListColumnTypes();

            // Set only after every field above is filled, so a failure part way leaves the context
            // unavailable and the next call to next tries again.
            this.hasContextInitialized = true;
            if (!applicationId.isEmpty())
                log.debug("applicationId:" + applicationId);
            log.trace("QGRecordReaderLoader context successfully initialized");
            return true;
        } catch (Throwable t) {
            try
            {
                if (log != null)
                {
                    log.error("Exception in QGRecordReader.initializeContext", t);
                }

                if (context != null)
                    context.closeLinkWithError(this.applicationId + ": " + t.getMessage(), t);
            }
            catch (Throwable innerException)
            {
                throw QGUtils.propagate(new IOException(t), uuid, applicationId);
            }
            throw QGUtils.propagate(new IOException(t), uuid, applicationId);
        }

    }

    /**
     * Requires both the flag and a uuid, so a null uuid from QGUtils makes every next call
     * initialize again.
     */
    private boolean isContextAvailable() {
        return hasContextInitialized && uuid != null;
    }

}
