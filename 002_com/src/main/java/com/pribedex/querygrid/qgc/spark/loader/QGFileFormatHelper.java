/*
 * Starts the import side of a Spark read. buildReader turns the job configuration and the Spark
 * read schema into a SELECT over the fully qualified table, wraps it in a Select QueryRequest,
 * opens a QGIContext link and starts the data-exec request. It then hands the context to a
 * QGImportThread that waits for the response in the background, and returns as soon as that thread
 * starts. getColumnNameArrayString builds the quoted select list. A failure before the thread
 * starts is logged, closes the link with an error if the context exists, and is rethrown with the
 * uuid.
 */
package com.pribedex.querygrid.qgc.spark.loader;

import com.pribedex.querygrid.qgc.spark.loader.util.QGUtils;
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

import java.util.Arrays;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.sql.types.StructType;

public class QGFileFormatHelper
{
    /**
     * Initiator format used when no columns are requested; QGRecordReaderHelper builds its
     * count-query converter from the same string.
     */
    private static final String INTEGER_COLUMN_FORMAT = "[{\"l\":4,\"t\":1}]";

    private QGILogger log;
    public QGFileFormatHelper()
    {
    }

    public void buildReader(StructType dataSchema, Configuration hadoopConf)
    {
        String database = hadoopConf.get("database");
        String schema = hadoopConf.get("schema");
        String table =  hadoopConf.get("tableOnly");
        String uuid = hadoopConf.get("uuid");
        String nodeConfig = hadoopConf.get("nodeConfig");
        String logLevel = hadoopConf.get("logLevel");
        String user = hadoopConf.get("localUser");
        String props = hadoopConf.get("overridden");
        String initiatorFormat = hadoopConf.get("initiator.format");

        // Local so that the catch block can tell whether initialization got as far as creating it.
        QGIContext context = null;
        try {
            log = QGILogger.getQGCLogger(QGFileFormatHelper.class, "spark",
                    QGUtils.getLoggingMap(hadoopConf, logLevel, uuid), String.valueOf(Thread.currentThread().getId()));
            log.trace("FileFormatHelper buildReader");
            TableMetadata metadata = new TableMetadata(null, database, schema, table, Constants.EMPTY_LIST, null);

            //get the list of datanodes
            String targetNodeList = QGUtils.getDataNodes(hadoopConf, log);
            String[] targetNodes = targetNodeList.split(",");

            StringBuilder query = new StringBuilder("SELECT ");
            String[] dataSchemaArray = dataSchema.fieldNames();
            String cols = getColumnNameArrayString(dataSchemaArray);

            // An empty schema together with an empty initiator format selects one constant literal
            // column instead, and the format is replaced by INTEGER_COLUMN_FORMAT to describe that
            // single column.
            if(cols.length() == 0 && initiatorFormat.isEmpty())
            {
                cols = " 33000 AS col0 ";
                initiatorFormat = INTEGER_COLUMN_FORMAT;
            }

            // Each part that is present is double-quoted and joined with a dot: database d, schema
            // s, table t give "d"."s"."t"; with schema null the result is "d"."t".
            StringBuilder fqTable = new StringBuilder();
            if (database != null)
            {
                fqTable.append("\"" + database + "\".");
            }
            if (schema != null)
            {
                fqTable.append("\"" + schema + "\".");
            }
            fqTable.append("\"" + table + "\"");

            // The filter text is appended verbatim right after the table name, so any leading
            // space and keyword have to be part of the configured string.
            String where = "";
            if (hadoopConf.get("filterTextConfString") != null)
            {
                where = "" +  hadoopConf.get("filterTextConfString");
            }

            // For schema fields a and b with no filter, this produces SELECT "a","b" FROM
            // "d"."s"."t".
            query.append(cols + " FROM " + fqTable.toString() + where);

            String queryText = query.toString();

            QueryRequest request = new QueryRequest();

            QueryBandBuilder queryBandBuilder = new QueryBandBuilder();
            queryBandBuilder.add("QG_UUID", uuid);
            queryBandBuilder.add("QG_LINKNAME", hadoopConf.get("link"));
            request.setSessionProperties(queryBandBuilder.buildSessionProperties());

            // Mirrors the export request in reverse: here the table goes in the import metadata
            // and the export metadata is empty.
            request.setRequestType(RequestType.Select);
            request.setQueryImportMetadata(Arrays.asList(metadata));
            request.setQueryExportMetadata(Constants.EMPTY_META);
            request.setJsonQuery(Constants.EMPTY_JSONQUERY);
            request.setQueryText(Arrays.asList(queryText));
            request.setInitiatorTypeFormat(initiatorFormat);
            request.setNodeInfo(Arrays.toString(targetNodes));
            request.setSchemaHierarchy(SchemaType.SCHEMA);
            // Stays null when the key is unset; a non-numeric value makes parseLong throw
            // NumberFormatException, which the handler below catches.
            Long importTimeout = null;
            if (hadoopConf.get("importTimeout") != null)
                importTimeout = Long.parseLong(hadoopConf.get("importTimeout"));
            // Overrides are applied only when the property string is present and non-empty.
            if (props != null && !props.isEmpty()) {
                Map<String, String> m = QGUtils.getMapFromString(props);
                log.debug("QGFileFormatLoader remote properties overridden: " + m);
                request.setOverridePropertyNVPs(m);
            }

            if (props != null && !props.isEmpty()) {
                Map<String, String> m = QGUtils.getMapFromString(props);
                request.setOverridePropertyNVPs(m);
            }

            QGIContextConfig qgiContextConfig = new QGIContextConfig.QGIContextConfigBuilder(
                    QGUtils.getConfigMap(hadoopConf),"spark",
                        QGIChannelConfigParameters.LogLevel.valueOf(logLevel))
                        .buildDataExecConfig(uuid, nodeConfig, targetNodes, QGIContext.RequestFlow.IMPORT_DATA_EXEC, UserInfo.builder(user).build());

            context = QGIContext.initializeContext(qgiContextConfig);

            // The link is opened before the request is started on it.
            context.openSetLink();

            context.startDataExecRequest(request);

            // The thread takes over the context and closes the link once the response arrives or
            // fails; buildReader does not wait for it.
            QGImportThread thread = new QGImportThread(context, uuid, log, importTimeout);
            thread.start();
        } catch (Throwable t){
            t.printStackTrace();
            if (log != null) {
                log.error("Exception in QGFileFormatHelper.buildReader", t);
            }
            if (context != null) {
                context.closeLinkWithError(t.getMessage(), t);
            }
            throw QGUtils.propagate(t, uuid);
        }
    }

    /**
     * Quotes each name and joins with commas and no spaces: {a, b} gives "a","b"; an empty array
     * gives an empty string, which triggers the constant-column case in buildReader.
     */
    public static String getColumnNameArrayString(String[] columnNamesArray) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columnNamesArray.length; i++) {
            String n = columnNamesArray[i];
            if (i == 0)
                sb.append("\"" + n + "\"");
            else
                sb.append(",\"" + n + "\"");
        }
        return sb.toString();
    }
}
