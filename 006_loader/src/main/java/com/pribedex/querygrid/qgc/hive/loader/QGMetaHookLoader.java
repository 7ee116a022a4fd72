/*
 * Starts and finishes the remote side of a Hive insert from a metastore hook. preInsertTable reads
 * the table's settings from a Configuration, using the table name given by the caller. It builds
 * an EXPORT_DATA_EXEC context from those settings and the Hive query text, opens the link and
 * starts an Insert data-exec request. commitInsertTable later fetches that request's response and
 * closes the link. Both calls share the context, uuid, application id and logger fields, so
 * preInsertTable must run first on the same instance.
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

import org.apache.hadoop.conf.Configuration;

public class QGMetaHookLoader implements QGHiveLoader {
  private QGILogger log;
  private QGIContext context;
  private String uuid;
  private String applicationId = "";

  /**
   * Each setting key is a fixed prefix joined to shName. For example, shName "t1" reads the table
   * from "tableOnlyt1".
   */
  public void preInsertTable(Configuration conf, String shName) {
    try {
        applicationId = QGUtils.parseAppId(conf);
        String catalog = conf.get("catalog"+shName);
        String database = conf.get("database"+shName);
        String schema = conf.get("schema"+shName);
        String table = conf.get("tableOnly"+shName);
        uuid = conf.get("uuid"+shName);
        String nodeConfig = conf.get("nodeConfig"+shName);
        String logLevel = conf.get("enableLogging"+shName);
        String user = conf.get("localUser"+shName);
        String props = conf.get("overridden"+shName);
        String initiatorFormat = conf.get("initiator.format"+shName);


        log = QGILogger.getQGCLogger(QGMetaHookLoader.class, "hive",
                QGUtils.getLoggingMap(conf, logLevel, uuid, shName),
                String.valueOf(Thread.currentThread().getId()));
        log.trace("QGMetaHookLoader.preInsertTable()");

        // The table is described with an empty column list.
        TableMetadata metadata = new TableMetadata(catalog, database, schema, table, Constants.EMPTY_LIST, null);

        String hiveText = conf.get("hive.query.string");
        // The Hive query text goes through decodeOrReturnUnchanged before it is added to the
        // context config.
        hiveText = QGUtils.decodeOrReturnUnchanged(hiveText);
        // The "nodes" key is required, because a missing value throws and goes to the catch block.
        String[] targetNodes = conf.get("nodes"+shName).split(",");

        QGIContextConfig qgiContextConfig = new QGIContextConfig.QGIContextConfigBuilder(
                QGUtils.getConfigMap(conf, shName), "hive",
                QGIChannelConfigParameters.LogLevel.valueOf(logLevel))
                .addUserQuery(hiveText)
                .buildDataExecConfig(uuid, nodeConfig, targetNodes, QGIContext.RequestFlow.EXPORT_DATA_EXEC,
                                     UserInfo.builder(user).build());

        context = QGIContext.initializeContext(qgiContextConfig);

        // Unlike the job committer, this request carries no session properties.
        QueryRequest request = new QueryRequest();

        request.setRequestType(RequestType.Insert);
        request.setQueryImportMetadata(Constants.EMPTY_META);
        request.setQueryExportMetadata(Arrays.asList(metadata));
        request.setJsonQuery(Constants.EMPTY_JSONQUERY);
        request.setQueryText(Constants.EMPTY_QUERYTEXT);
        request.setInitiatorTypeFormat(initiatorFormat);
        request.setNodeInfo(Arrays.toString(targetNodes));
        // A null database or schema tells the remote side to use its default.
        request.setUseDefaultDatabase(database == null);
        request.setUseDefaultSchema(schema == null);
        request.setSchemaHierarchy(SchemaType.SCHEMA);

        if (props != null && !props.isEmpty()) {
          Map<String,String> m = QGUtils.getMapFromString(props);
          log.trace("QGMetaHookLoader remote properties overridden: "+m);
          request.setOverridePropertyNVPs(m);
        }

        // The link has to be open before the request is started on it.
        context.openSetLink();
        context.startDataExecRequest(request);

        log.trace("QGMetaHookLoader preInsertTable complete");
    } catch (Throwable t) {
        t.printStackTrace();
        if (log != null) {
            log.error("Exception in QGMetaHookLoader.preInsertTable", t);
        }

        if (context != null) {
          context.closeLinkWithError(applicationId + ": " + t.getMessage(), t);
        }
        throw QGUtils.propagate(new IOException(t), uuid, applicationId);
    }
  }

  public void commitInsertTable() {
    try {
      QueryResponse res = context.fetchDataExecResponse();
      // An exception carried in the response is rethrown so it goes through the same
      // close-and-propagate path as local failures.
      if (res.wasException()) { throw res.getException(); }
      context.closeLink();
    } catch (Throwable t) {
      if (log != null) {
          log.error("Exception in QGMetaHookLoader.commitInsertTable", t);
      }

      if (context != null) {
          context.closeLinkWithError(applicationId + ": " + t.getMessage(), t);
      }
      throw QGUtils.propagate(new IOException(t), uuid, applicationId);
    }
  }

}
