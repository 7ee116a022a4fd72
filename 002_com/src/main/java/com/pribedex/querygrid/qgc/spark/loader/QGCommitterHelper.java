/*
 * Runs the export side of a Spark write through a QGIContext. setupJob reads the job
 * configuration, builds an Insert QueryRequest that names the target table, opens the link and
 * starts the data-exec request; commitJob then fetches that request's response and closes the
 * link. abortTask and abortJob close the link with an error instead. The context and uuid fields
 * are set only by setupJob, so commitJob depends on a setupJob that succeeded, while both abort
 * methods check for a null context and can run earlier. Failures are logged, close the link with
 * an error, and are rethrown through QGUtils.propagate tagged with the uuid.
 */
package com.pribedex.querygrid.qgc.spark.loader;

import com.pribedex.querygrid.qgc.spark.loader.util.QGUtils;
import com.pribedex.querygrid.qgi.common.Constants;
import com.pribedex.querygrid.qgi.common.QGILogger;
import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.QueryResponse;
import com.pribedex.querygrid.qgi.common.RequestType;
import com.pribedex.querygrid.qgi.common.SchemaType;
import com.pribedex.querygrid.qgi.common.TableMetadata;
import com.pribedex.querygrid.qgi.common.UserInfo;
import com.pribedex.querygrid.qgi.context.QGIChannelConfigParameters;
import com.pribedex.querygrid.qgi.context.QGIContext;
import com.pribedex.querygrid.qgi.context.QGIContextConfig;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class QGCommitterHelper
{

    private QGIContext context;
    private String uuid;
    /**
     * Package-private and null until setupJob creates it, which is why every use checks for null
     * first.
     */
    QGILogger log;

    public QGCommitterHelper()
    {
    }

    public void abortTask(TaskAttemptContext tskContext) throws IOException
    {
        // abortTask always ends by throwing; building the exception first lets the link and the
        // caller get the same message.
        Exception t = new IOException("QGCommitterHelper abortTask");

        if (context != null) {
           context.closeLinkWithError(t.getMessage(), t);
        }

        // Thrown even when no context was ever set up.
        throw QGUtils.propagate(t, uuid);
    }

    /**
     * Unlike abortTask, this logs and closes the link but does not throw; the state argument is
     * not read.
     */
    public void abortJob(JobContext jobContext, JobStatus.State state) throws IOException
    {
        if (log != null) {
            log.error("Exception in QGCommitterHelper.abortJob");
        }

        if (context != null) {
            context.closeLinkWithError("QGCommitterHelper handling job abort", new IOException("QGCommitterHelper handling job abort"));
        }
    }

    public void setupJob(JobContext jobContext) throws IOException
    {
        Configuration job = jobContext.getConfiguration();

        String database = job.get("database");
        String schema = job.get("schema");
        String table = job.get("tableOnly");
        // Kept in a field so that commitJob and abortTask can tag the errors they propagate with
        // the same uuid.
        uuid = job.get("uuid");
        String nodeConfig = job.get("nodeConfig");
        String logLevel = job.get("logLevel");
        String user = job.get("localUser");
        String props = job.get("overridden");
        String initiatorFormat = job.get("initiator.format");

        try {
            log = QGILogger.getQGCLogger(QGCommitterHelper.class, "spark", QGUtils.getLoggingMap(job, logLevel, uuid), String.valueOf(Thread.currentThread().getId()));
            log.trace("QGCommitterHelper.setupJob started");

            // The export metadata names only the target table, with Constants.EMPTY_LIST for its
            // columns.
            TableMetadata metadata = new TableMetadata(null, database, schema, table, Constants.EMPTY_LIST, null);
            String targetNodeList = QGUtils.getDataNodes(job, log);
            String[] targetNodes = targetNodeList.split(",");

            // LogLevel.valueOf throws if logLevel is null or is not a constant name; the Throwable
            // handler below catches that like any other setup failure.
            QGIContextConfig qgiContextConfig = new QGIContextConfig.QGIContextConfigBuilder(
                    QGUtils.getConfigMap(job),"spark",
                    QGIChannelConfigParameters.LogLevel.valueOf(logLevel))
                    .buildDataExecConfig(uuid, nodeConfig, targetNodes, QGIContext.RequestFlow.EXPORT_DATA_EXEC, UserInfo.builder(user).build());

            context = QGIContext.initializeContext(qgiContextConfig);

            QueryRequest request = new QueryRequest();

            QueryBandBuilder queryBandBuilder = new QueryBandBuilder();
            queryBandBuilder.add("QG_UUID", uuid);
            queryBandBuilder.add("QG_LINKNAME", job.get("link"));
            // The session properties carry the uuid and the link name from the job configuration.
            request.setSessionProperties(queryBandBuilder.buildSessionProperties());

            request.setRequestType(RequestType.Insert);
            request.setQueryImportMetadata(Constants.EMPTY_META);
            request.setQueryExportMetadata(Arrays.asList(metadata));
            request.setJsonQuery(Constants.EMPTY_JSONQUERY);
            request.setQueryText(Constants.EMPTY_QUERYTEXT);
            request.setInitiatorTypeFormat(initiatorFormat);
            request.setNodeInfo(Arrays.toString(targetNodes));
            request.setSchemaHierarchy(SchemaType.SCHEMA);
            // Overrides are applied only when the property string is present and non-empty.
            if (props != null && !props.isEmpty()) {
                Map<String, String> m = QGUtils.getMapFromString(props);
                log.debug("QGInputFormatLoader remote properties overridden: " + m);
                request.setOverridePropertyNVPs(m);
            }

            // The link is opened before the request is started on it.
            context.openSetLink();
            context.startDataExecRequest(request);
            log.trace("QGCommitterHelper setupJob complete");
        }
        catch(Throwable t) {
            t.printStackTrace();
            if (log != null) {
               log.error("Exception in QGCommitterLoader.setupjob", t);
            }

            if (context != null) {
               context.closeLinkWithError(t.getMessage(), t);
            }

            throw QGUtils.propagate(t, uuid);
        }
    }

    public void commitJob() throws IOException
    {
        try {
            // If setupJob never ran, context is null, and the resulting NullPointerException goes
            // through the same handler below.
            QueryResponse res = context.fetchDataExecResponse();
            if (res.wasException()) {
                // A failure reported by the remote side is rethrown, so the link is closed with an
                // error rather than normally.
                throw res.getException();
            }
            context.closeLink();
        } catch (Throwable t) {
            if (log != null) {
                log.error("Exception in QGCommitterLoader.commitJob", t);
            }

            if (context != null) {
                context.closeLinkWithError(t.getMessage(), t);
            }

            throw QGUtils.propagate(t, uuid);
        }
    }
}
