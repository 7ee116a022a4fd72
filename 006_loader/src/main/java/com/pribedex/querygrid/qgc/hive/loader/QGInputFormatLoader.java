/*
 * Supplies the input side of a Hive read. On the initiating side, where "tdqg.remote.configs" is
 * absent, getSplits builds a SELECT from the configured columns, table and pushed-down Hive
 * filter. It starts an IMPORT_DATA_EXEC request with that query and leaves a QGImportThread to
 * wait for the result. On the remote side it only reads settings under the "remote" suffix. Both
 * sides return the same number of empty placeholder splits, and each split's reader comes from
 * getRecordReader.
 */
package com.pribedex.querygrid.qgc.hive.loader;

import com.pribedex.querygrid.qgc.hive.QGHiveLoader;
import com.pribedex.querygrid.qgi.common.Constants;
import com.pribedex.querygrid.qgi.common.QGILogger;
import com.pribedex.querygrid.qgi.common.QueryRequest;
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

import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;

public class QGInputFormatLoader implements QGHiveLoader {
  private QGILogger log;
  /**
   * Set by getSplits and used as the prefix of error messages.
   */
  String applicationId = "";

  public RecordReader<NullWritable, ArrayWritable> getRecordReader(JobConf job) {
    return new QGRecordReader(job);
  }

  public InputSplit[] getSplits(JobConf job, int numSplits) {
    applicationId = QGUtils.parseAppId(job);
    QGIContext context = null;
    String uuid = null;
      try {
        String remoteConfigs = job.get("tdqg.remote.configs");
        // Picks the key suffix: "remote" on the remote side, otherwise the table name from
        // sh.tbl.name.
        String name = remoteConfigs != null ? "remote" : job.get("sh.tbl.name");
        // The caller's numSplits is replaced by the configured count. If that key is missing, the
        // count is 0 and no splits are returned.
        numSplits = job.getInt("splits"+name, 0);
        String catalog;
        String database;
        String schema;
        String table;
        String[] targetNodes;
        String nodeConfig;
        String logLevel;
        String user;
        String props;
        String initiatorFormat;
        String cols;
        Long importTimeout;

        if (remoteConfigs == null) {
          catalog = job.get("catalog"+name);
          database = job.get("database"+name);
          schema = job.get("schema"+name);
          table = job.get("tableOnly"+name);
          uuid = job.get("uuid"+name);
          nodeConfig = job.get("nodeConfig"+name);
          logLevel = job.get("enableLogging"+name);
          user = job.get("localUser"+name);
          props = job.get("overridden"+name);
          initiatorFormat = job.get("initiator.format"+name);
          cols = job.get("columns.with.quotes"+name);
          importTimeout = null;
          // A non-numeric value makes parseLong throw, and the catch block handles it.
          if(job.get("importTimeout" + name) != null) {
            importTimeout = Long.parseLong(job.get("importTimeout" + name));
          }

          log = QGILogger.getQGCLogger(QGInputFormatLoader.class, "hive",
                                              QGUtils.getLoggingMap(job, logLevel, uuid, name),
                                              String.valueOf(Thread.currentThread().getId()));
          log.trace("QGInputFormatLoader.getSplits()");

          TableMetadata metadata = new TableMetadata(catalog, database, schema, table, Constants.EMPTY_LIST, null);
          targetNodes = job.get("nodes"+name).split(",");

          StringBuffer query = new StringBuffer("SELECT ");
          StringBuilder fqTable = new StringBuilder();
          // The name is built from quoted parts. A set schema wins over the database, and the
          // catalog comes first when present. For example, catalog c, schema null and database d
          // give "c"."d"."t".
          if (catalog != null) fqTable.append("\"" + catalog + "\".");
          if (schema != null) fqTable.append("\"" + schema + "\".");
          if (schema == null && database != null) fqTable.append("\"" + database + "\".");
          fqTable.append("\"" + table + "\"");

          String where = "";
          // The filter is pushed only while hive.optimize.ppd is true (the default) and Hive has
          // supplied filter text. The text is appended as it is.
          if (job.getBoolean("hive.optimize.ppd", true)) {
            if (job.get("hive.io.filter.text") != null) {
              where = " WHERE " + job.get("hive.io.filter.text");
            }
          }

          // The column list is inserted verbatim. For example, cols "a","b" with table "d"."t" and
          // filter x > 1 give SELECT "a","b" FROM "d"."t" WHERE x > 1.
          query.append(cols + " FROM " + fqTable.toString() + where);
          String queryText = query.toString();
          log.debug("QGInputFormatLoader remote query pushed: "+queryText);

          QueryRequest request = new QueryRequest();
          QueryBandBuilder queryBandBuilder = new QueryBandBuilder();
          queryBandBuilder.add("QG_UUID", uuid);
          queryBandBuilder.add("QG_LINKNAME", job.get("link"+name));
          request.setSessionProperties(queryBandBuilder.buildSessionProperties());

          request.setRequestType(RequestType.Select);
          request.setQueryImportMetadata(Arrays.asList(metadata));
          request.setQueryExportMetadata(Constants.EMPTY_META);
          request.setJsonQuery(Constants.EMPTY_JSONQUERY);
          request.setQueryText(Arrays.asList(queryText));
          request.setInitiatorTypeFormat(initiatorFormat);
          request.setNodeInfo(Arrays.toString(targetNodes));
          request.setUseDefaultDatabase(database == null);
          request.setUseDefaultSchema(schema == null);
          request.setSchemaHierarchy(SchemaType.SCHEMA);

          if (props != null && !props.isEmpty()) {
            Map<String,String> m = QGUtils.getMapFromString(props);
            log.debug("QGInputFormatLoader remote properties overridden: "+m);
            request.setOverridePropertyNVPs(m);
          }

          String hiveText = job.get("hive.query.string");
          hiveText = QGUtils.decodeOrReturnUnchanged(hiveText);

          QGIContextConfig qgiContextConfig = new QGIContextConfig.QGIContextConfigBuilder(
              QGUtils.getConfigMap(job, name), "hive",
              QGIChannelConfigParameters.LogLevel.valueOf(logLevel))
              .addUserQuery(hiveText)
              .buildDataExecConfig(uuid, nodeConfig, targetNodes, QGIContext.RequestFlow.IMPORT_DATA_EXEC,
                                   UserInfo.builder(user).build());

          // The order is initialize, then open the link, then start the request. After this, the
          // context belongs to the import thread, which closes the link.
          context = QGIContext.initializeContext(qgiContextConfig);
          context.openSetLink();
          context.startDataExecRequest(request);

          QGImportThread thread = new QGImportThread(context, uuid, log, importTimeout);
          // getSplits returns without waiting for the import. A failure inside the thread does not
          // reach the catch block below.
          thread.start();
        }
        
        InputSplit[] splits = new InputSplit[numSplits];
        for (int i = 0; i < numSplits; ++i) {
          // Each split is a zero-length FileSplit with no hosts over the first input path. If the
          // job has no input path, the index throws and goes to the catch block.
          splits[i] = new FileSplit(FileInputFormat.getInputPaths(job)[0], 0, 0, new String[0]);
        }
        return splits;
      } catch (Throwable t) {
          t.printStackTrace();
          if (log != null) {
              log.error("Exception in QGInputFormatLoader.getSplits", t);
          }

          // The context is null here unless the failure came after initializeContext.
          if (context != null) {
              context.closeLinkWithError(applicationId + ": " + t.getMessage(), t);
          }

          throw QGUtils.propagate(new IOException(t), uuid, applicationId);
      }
  }
}
