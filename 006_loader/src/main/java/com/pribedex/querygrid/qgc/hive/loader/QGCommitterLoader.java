/*
 * Runs the remote side of a Hive insert from the job committer lifecycle. setupJob reads the
 * table's settings from the job configuration, builds an EXPORT_DATA_EXEC context and starts an
 * Insert data-exec request. commitJob then fetches the response and closes the link, while
 * abortTask and abortJob close it with an error. The context, uuid, application id, logger and
 * retry flag are fields that setupJob fills in and the other methods read, so setupJob must run
 * first on the same instance. Before that, commitJob fails on the null context, and the catch
 * block turns that failure into a propagated IOException.
 */
package com.pribedex.querygrid.qgc.hive.loader;

import com.pribedex.querygrid.qgc.hive.QGHiveLoader;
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

import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobContext;

public class QGCommitterLoader implements QGHiveLoader {
  private QGILogger log;
  private QGIContext context;
  private String uuid;
  private String applicationId = "";
  /**
   * True only when the "enableHiveTaskRetries" key for the table holds "true" in any letter case.
   * While it is true, abortTask does nothing.
   */
  private boolean enableFT;

  public void abortTask() {
    // Without task retries enabled, a task abort closes the link with an error and fails
    if (!enableFT) {
      // The link is closed with this error before throwing, so the remote request ends even though
      // the task fails.
      Exception t = new IOException("QGCommitterLoader abortTask");
      if (context != null) {
          context.closeLinkWithError(t.getMessage(), t);
      }
      throw QGUtils.propagate(new IOException("QGCommitterHelper abortTask"), uuid, applicationId);
    }
  }

  /**
   * Unlike abortTask, this ignores the retry flag and never throws. It only logs and closes the
   * link with an error.
   */
  public void abortJob() {
    if (log != null) {
      log.error("In QGCommitterLoader.abortJob");
    }
    if (context != null) {
      context.closeLinkWithError("QGCommitterLoader handling job abort", new IOException("QGCommitterLoader handling job abort"));
    }
  }

  public void setupJob(JobContext jobContext) {
    try {
        JobConf jobConf = jobContext.getJobConf();
        applicationId = QGUtils.parseAppId(jobConf);
        // Every setting below is read from a fixed prefix joined to this table name. For example,
        // with sh.tbl.name "t1" the catalog comes from key "catalogt1".
        String shName = jobConf.get("sh.tbl.name");
        String catalog = jobConf.get("catalog"+shName);
        String database = jobConf.get("database"+shName);
        String schema = jobConf.get("schema"+shName);
        String table = jobConf.get("tableOnly"+shName);
        uuid = jobConf.get("uuid"+shName);
        String nodeConfig = jobConf.get("nodeConfig"+shName);
        String logLevel = jobConf.get("enableLogging"+shName);
        String user = jobConf.get("localUser"+shName);
        String props = jobConf.get("overridden"+shName);
        String initiatorFormat = jobConf.get("initiator.format"+shName);
        String enableFTStr = jobConf.get("enableHiveTaskRetries"+shName);
        // A missing key or any value other than "true" leaves retries off.
        enableFT = enableFTStr != null && enableFTStr.equalsIgnoreCase("true");

        log = QGILogger.getQGCLogger(QGCommitterLoader.class, "hive",
                                     QGUtils.getLoggingMap(jobConf, logLevel, uuid, shName),
                                     String.valueOf(Thread.currentThread().getId()));
        log.trace("QGCommitterLoader.setupJob()");

        // The table is described with an empty column list.
        TableMetadata metadata = new TableMetadata(catalog, database, schema, table, Constants.EMPTY_LIST, null);
        // The "nodes" key is required, because a missing value throws here and goes to the catch
        // block. For example, "n1,n2" gives the array ["n1", "n2"].
        String[] targetNodes = jobConf.get("nodes"+shName).split(",");

        // logLevel must match a LogLevel constant name exactly, because valueOf throws on null or
        // on an unknown name.
        QGIContextConfig qgiContextConfig = new QGIContextConfig.QGIContextConfigBuilder(
                QGUtils.getConfigMap(jobConf, shName), "hive",
                QGIChannelConfigParameters.LogLevel.valueOf(logLevel))
                .addUserQuery(jobConf.get("hive.query.string"))
                .buildDataExecConfig(uuid, nodeConfig, targetNodes, QGIContext.RequestFlow.EXPORT_DATA_EXEC, UserInfo.builder(user).build());

        context = QGIContext.initializeContext(qgiContextConfig);

        QueryRequest request = new QueryRequest();
        // Tags the remote session with the request uuid and the link name.
        QueryBandBuilder queryBandBuilder = new QueryBandBuilder();
        queryBandBuilder.add("QG_UUID", uuid);
        queryBandBuilder.add("QG_LINKNAME", jobConf.get("link"+shName));
        request.setSessionProperties(queryBandBuilder.buildSessionProperties());

        request.setRequestType(RequestType.Insert);
        request.setQueryImportMetadata(Constants.EMPTY_META);
        request.setQueryExportMetadata(Arrays.asList(metadata));
        request.setJsonQuery(Constants.EMPTY_JSONQUERY);
        request.setQueryText(Constants.EMPTY_QUERYTEXT);
        request.setInitiatorTypeFormat(initiatorFormat);
        // Arrays.toString renders the nodes as "[n1, n2]".
        request.setNodeInfo(Arrays.toString(targetNodes));
        // A null database or schema tells the remote side to use its default.
        request.setUseDefaultDatabase(database == null);
        request.setUseDefaultSchema(schema == null);
        request.setSchemaHierarchy(SchemaType.SCHEMA);

        if (props != null && !props.isEmpty()) {
          Map<String,String> m = QGUtils.getMapFromString(props);
          log.trace("QGInputFormatLoader remote properties overridden: "+m);
          request.setOverridePropertyNVPs(m);
        }

        // The link has to be open before the request is started on it.
        context.openSetLink();
        context.startDataExecRequest(request);
        log.trace("QGCommitterLoader setupJob complete");
    } catch (Throwable t) {
      t.printStackTrace();
      if (log != null) {
          log.error("Exception in QGCommitterLoader.setupjob", t);
      }

      if (context != null) {
        context.closeLinkWithError(applicationId + ": " + t.getMessage(), t);
      }
      throw QGUtils.propagate(new IOException(t), uuid, applicationId);
    }
  }

  public void commitJob() {
    try {
      QueryResponse res = context.fetchDataExecResponse();
      // An exception carried in the response is rethrown so it goes through the same
      // close-and-propagate path as local failures.
      if (res.wasException()) { throw res.getException(); }
      context.closeLink();
    } catch (Throwable t) {
      if (log != null) {
          log.error("Exception in QGCommitterLoader.commitJob", t);
      }
      if (context != null) {
          context.closeLinkWithError(applicationId + ": " + t.getMessage(), t);
      }

      throw QGUtils.propagate(new IOException(t), uuid, applicationId);
    }
  }
}
