/*
 * Hive file-sink writer that sends rows to a remote export channel held by a QGIContext, buffering
 * them in ExportDataHandle batches of maxNumRows. The context, logger, uuid, batch size and column
 * types come from QGUtils on the first write. write converts each field from a Writable to a Java
 * object by column type and adds the row, first exporting the batch if it already holds maxNumRows
 * rows. close sends the partial batch, ends the transfer and closes the link, unless an earlier
 * write failed and already closed it with an error. The tdqg.abort job setting turns on randomly
 * injected failures in close for testing.
 */
package com.pribedex.querygrid.qgc.hive.loader;

import com.pribedex.querygrid.qgi.common.ExportDataHandle;
import com.pribedex.querygrid.qgi.common.QGILogger;
import com.pribedex.querygrid.qgi.context.QGIContext;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.FileSinkOperator;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;

public class QGRecordWriter implements FileSinkOperator.RecordWriter {

    private QGILogger log;

    /**
     * Rows in the current handle; reset to zero each time a full batch is exported.
     */
    private int numRows = 0;
    private int maxNumRows;
    private JobConf job;
    private QGIContext context;
    private boolean hasContextInitialized;

    private ExportDataHandle exportDataHandle;
    private String uuid;
    private List<TypeInfo> listColumnTypes;
    private QGUtils qgUtils = new QGUtils();

    /**
     * Set when a write failure has already closed the link with an error, so close skips the final
     * flush and the end of transfer.
     */
    private boolean isWriteException = false;
    private String applicationId = "";
    private final boolean isHive3;

    private int abortMode = 0; // if > 0, the following tests are performed towards the end of transaction, mode 1 (throw exception during data transfer), mode 2 (throw exception before EOF), mode 3 (throw exception after channel close)

    public QGRecordWriter(JobConf job) {
        this.job = job;
        this.isHive3 = job.getBoolean("isHive3", false);
        this.applicationId = QGUtils.parseAppId(job);
    }

    @Override
    public void close(boolean abort) throws IOException {

        try {
            if (isContextAvailable()) {
                if (!isWriteException)
                {
                    // Only a handle whose hasNext is true is exported before the transfer is
                    // ended.
                    if (exportDataHandle.hasNext()) {
                        // TESTABILITY FOR INTERNAL TESTING ONLY
                        if (abortMode == 1 && coinFlip())
                            throw new RuntimeException("INTERNAL TESTING: injecting exception during data transfer...");

                        context.exportData(this.exportDataHandle, -1);
                    }

                    // TESTABILITY FOR INTERNAL TESTING ONLY
                    if (abortMode == 2 && coinFlip())
                        throw new RuntimeException("INTERNAL TESTING: injecting exception prior to EOF...");

                    context.endDataTransfer();
                    context.closeLink();

                    // TESTABILITY FOR INTERNAL TESTING ONLY
                    if (abortMode == 3 && coinFlip())
                        throw new RuntimeException("INTERNAL TESTING: injecting exception after channel close...");
                }
            }
        } catch(Throwable t) {
            t.printStackTrace();
            if (log != null)
            {
                log.error("Exception in QGRecordWriter.close", t);
            }

            context.closeLinkWithError(this.applicationId + ": " + t.getMessage(), t);

            // The failure is first reported on the link, then rethrown as an IOException.
            throw QGUtils.propagate(new IOException(t), uuid, applicationId);
        }
     }

    @Override
    public void write(Writable wr) throws IOException {

        try {
            if (!isContextAvailable()) {
                initializeContext();
            }

            if (isContextAvailable()) {
                // The size check runs before the row is added, so a batch is sent only when the
                // next row arrives: with maxNumRows 3, rows one to three are buffered, row four
                // sends them and starts a fresh handle, and close sends whatever is left.
                if (numRows == maxNumRows) {
                    numRows = 0;
                    log.trace("Exporting data " + maxNumRows);
                    context.exportData(this.exportDataHandle, -1);
                    this.exportDataHandle = new ExportDataHandle(maxNumRows);
                }

                // The value is cast to ArrayWritable; field types are looked up by index, so the
                // type list must cover every field.
                Writable[] row = ((ArrayWritable)wr).get();
                Object[] javaDataObjs = new Object[row.length];
                for (int field = 0; field < row.length; field++) {
                    if (row[field] == null) {
                        //if there is any null value in the row, its row type column should be null too
                        javaDataObjs[field] = null;
                    } else {
                        //row type is dealt with here
                        javaDataObjs[field] = QGUtils.writableToJava(row[field],
                                TypeInfoUtils.getStandardJavaObjectInspectorFromTypeInfo(listColumnTypes.get(field)),
                                        true, this.isHive3);
                     }
                }
                exportDataHandle.addRow(javaDataObjs);
                numRows++;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            if (log != null)
            {
                log.error("Exception in QGRecordWriterLoader.write", t);
            }

            if (context != null)
            {
                context.closeLinkWithError(this.applicationId + ": " + t.getMessage(), t);
                // Set only when a context exists to have been closed with an error.
                this.isWriteException = true;
            }

            throw QGUtils.propagate(new IOException(t), uuid, applicationId);
        }
    }

    public boolean initializeContext() throws IOException
    {
        try {
            String remoteConfigs = job.get("tdqg.remote.configs");

            qgUtils.setApplicationId(applicationId);

            if (remoteConfigs != null)
                this.context = qgUtils.initializeRemoteContext(job, false);
            else
                this.context = qgUtils.initializeInitatorContext(job, false);

            this.uuid = qgUtils.getuuid();
            this.log = qgUtils.getlog();
            this.maxNumRows = qgUtils.getMaxNumRows();
            this.exportDataHandle = new ExportDataHandle(maxNumRows);
            this.listColumnTypes = qgUtils.getListColumnTypes();

            // A non-empty value is parsed as the test mode; a non-numeric value makes
            // initialization fail through the catch below.
            String abortModeStr = job.get("tdqg.abort");
            if (abortModeStr != null && !abortModeStr.isEmpty())
                this.abortMode = Integer.parseInt(job.get("tdqg.abort"));

            // Set last, so any failure above leaves the writer uninitialized and the next write
            // retries.
            this.hasContextInitialized = true;
            if (!applicationId.isEmpty())
                log.debug("applicationId:" + applicationId);
            log.trace("QGRecordWriterLoader context successfully initialized");
            return true;
        } catch (Throwable t) {
            try
            {
                if (this.log != null)
                {
                    this.log.error("Exception in QGRecordWriter.initializeContext", t);
                }

                if (this.context != null)
                    this.context.closeLinkWithError(this.applicationId + ": " + t.getMessage(), t);
            }
            catch (Throwable innerException)
            {
                // Even if reporting fails, the original error is the one propagated.
                throw QGUtils.propagate(new IOException(t), uuid, applicationId);
            }
            throw QGUtils.propagate(new IOException(t), uuid, applicationId);

        }
    }

    /**
     * Requires both the flag and a uuid, so a null uuid from QGUtils makes every write initialize
     * again.
     */
    private boolean isContextAvailable() {
        return hasContextInitialized && uuid != null;
    }

    /**
     * Each injection point fires about half the time, so a given test mode fails only some runs.
     */
    private boolean coinFlip() {
        return Math.random() < .5;
    }

}
