/*
 * Reads rows for one Spark task from a QGIContext import channel. The first nextValue call opens
 * the context lazily, taking the remote path when tdqg.remote.initiator_format is set and the
 * initiator path otherwise. Except for count queries, both paths build a QGRowConverter from the
 * initiator format with column types overridden by the Spark schema, then open the context, set
 * the link and begin the transfer. nextValue pulls buffers with importData, retries pulls that
 * time out, copies one row per call into the caller's list, and closes the link at end of data.
 * Errors are logged, close the link with an error and are rethrown with the uuid.
 */
package com.pribedex.querygrid.qgc.spark.loader;

import com.pribedex.querygrid.qgc.spark.loader.util.QGUtils;
import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.ImportDataHandle;
import com.pribedex.querygrid.qgi.common.QGILogger;
import com.pribedex.querygrid.qgi.common.QueryInfo;
import com.pribedex.querygrid.qgi.context.QGIChannelConfigParameters;
import com.pribedex.querygrid.qgi.context.QGIContext;
import com.pribedex.querygrid.qgi.context.QGIContextConfig;
import com.pribedex.querygrid.rc2.qgc.ColumnFactory;
import com.pribedex.querygrid.rc2.qgc.QGRowConverter;
import com.pribedex.querygrid.rc2.qgc.RCType;
import com.pribedex.querygrid.rc2.types.GlobalTypes;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.spark.sql.types.ArrayType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

public class QGRecordReaderHelper {
    private QGILogger log;
    private QGIContext context;
    /**
     * Set only after beginDataTransfer succeeds; together with a non-null uuid it decides whether
     * nextValue must initialize first.
     */
    private boolean hasContextInitialized;
    private boolean isCountQuery = false;
    private Configuration conf;
    private String uuid;
    private String logLevel;
    private long beginTime;
    /**
     * Begins as responseTimeout, the limit for the first buffer, and nextValue switches it to
     * readTimeout once a buffer arrives.
     */
    private long waitTime;
    private long readTimeout;
    private StructType dataSchema;
    private ImportDataHandle importDataHandle;

    public boolean initializeContext() throws IOException {
        // A missing key selects the initiator path; any value, even an empty one, selects the
        // remote path.
        String initiatorFormat = conf.get("tdqg.remote.initiator_format");
        if (initiatorFormat == null) {
            return initializeInitiatorContext();
        }
        else {
            return initializeRemoteContext();
        }
    }

    /**
     * Only captures the configuration and schema; no connection is made until the first nextValue
     * call.
     */
    public QGRecordReaderHelper(TaskAttemptContext context, StructType dataSchema)
    {
        conf = context.getConfiguration();
        this.dataSchema = dataSchema;
    }

    private boolean initializeRemoteContext() throws IOException {
        // These configuration values carry "[semicolon]" and "[comma]" placeholders, which are
        // turned back into real separators before use.
        String nodeConfig = conf.get("tdqg.remote.node_config").replace("[semicolon]", ";");
        String initiatorFormat = conf.get("tdqg.remote.initiator_format").replace("[comma]", ",");
        String nodeInfo = conf.get("nodeinfo");
        beginTime = System.currentTimeMillis();
        // Parsed outside the try, so a missing or non-numeric value throws NumberFormatException
        // directly, without the logging and propagate handling below.
        waitTime = Long.parseLong(conf.get("responseTimeout"));
        readTimeout = Long.parseLong(conf.get("readTimeout"));
        logLevel = conf.get("logLevel");
        uuid = conf.get("uuid");

        try {
            log = QGILogger.getQGCLogger(QGRecordReaderHelper.class, "spark",
                    QGUtils.getLoggingMap(conf, logLevel, uuid), String.valueOf(Thread.currentThread().getId()));
            boolean isCSV = true;
            // The parsed format describes the incoming columns, and a second copy retyped from the
            // Spark schema describes the converter's output.
            Column[] initiatorColumnDefinitions = ColumnFactory.createColumnsFromJsonArrayStr(initiatorFormat, isCSV);
            Column[] targetColumnDefinitions = getColumnsForLocalConnector(initiatorFormat);
            QGRowConverter rowConverter = new QGRowConverter(initiatorColumnDefinitions, targetColumnDefinitions,
                    RCType.BINARY_TO_JAVA);
            int targetColumnsLen = targetColumnDefinitions.length;
            QueryInfo queryInfo = QueryInfo.builder().build();
            String mapperId = conf.get("mapred.task.id");
            log.debug("QGRecordReader mapper: " + mapperId);
            // The channel log level comes from enableLogging, while the logger above uses
            // logLevel.
            QGIContextConfig qgiContextConfig = new QGIContextConfig.QGIContextConfigBuilder(QGUtils.getConfigMap(conf), "spark",
                    QGIChannelConfigParameters.LogLevel.valueOf(conf.get("enableLogging")))
                    .addMapperId(mapperId)
                    .buildRemoteDataImportConfig(uuid, nodeConfig, nodeInfo, rowConverter, queryInfo, targetColumnsLen);

            context = QGIContext.openContext(qgiContextConfig);
            context.setLink();
            context.beginDataTransfer();

            hasContextInitialized = true;
            log.trace("QGRecordReaderHelper context successfully initialized");
        } catch (Throwable t) {
            t.printStackTrace();
            if (log != null) {
                log.error("Exception in QGRecordReaderHelper.initializeRemoteContext", t);
            }
            if (context != null) {
                context.closeLinkWithError(t.getMessage(), t);
            }
            throw QGUtils.propagate(t, uuid);
        }

        return true;
    }

    /**
     * Parses the format, then overwrites each column's global type by position from the Spark
     * schema, so the format must have at least as many columns as the schema has fields.
     */
    private Column[] getColumnsForLocalConnector(String initiatorFormat) {
        Column[] columnDefinitions = ColumnFactory.createColumnsFromJsonArrayStr(initiatorFormat, true);

        // Override the parsed column types and lengths with those of the Spark schema
        int i = 0;
        for (StructField field : dataSchema.fields()) {
            // Spark type names such as "binary", "string", "array", "struct" and "map" are
            // lowercased before the prefix tests below.
            String type = field.dataType().typeName().toLowerCase();
            columnDefinitions[i].setGlobalTypes(QGUtils.sparkToGlobal(type, false));
            // Binary gets Integer.MAX_VALUE, and array, struct, map and string get
            // Integer.MAX_VALUE-1; other types keep their parsed length. For fields (id int, name
            // string, tags array<string>), id keeps its length, while name and tags get
            // MAX_VALUE-1 and tags also gets string as its base type.
            if (type.equals("binary")) {
                columnDefinitions[i].setLength(Integer.MAX_VALUE);
            }
            else if (type.startsWith("array") || type.startsWith("struct") || type.startsWith("map") || type.equals("string")) {
                columnDefinitions[i].setLength(Integer.MAX_VALUE-1);
                if (type.startsWith("array")) {
                    // The cast assumes that a type name starting with "array" comes from an
                    // ArrayType.
                    String base = ((ArrayType)field.dataType()).elementType().typeName().toLowerCase();
                    QGUtils.setBaseType(columnDefinitions[i], QGUtils.sparkToGlobal(base, true));
                }
            }
            i++;
        }

        return columnDefinitions;
    }//getColumnsForLocalConnector

    private boolean initializeInitiatorContext() throws IOException {
        beginTime = System.currentTimeMillis();
        waitTime = Long.parseLong(conf.get("responseTimeout"));
        readTimeout = Long.parseLong(conf.get("readTimeout"));
        uuid = conf.get("uuid");
        logLevel = conf.get("logLevel");
        String nodeConfig = conf.get("nodeConfig");
        String initiatorFormat = conf.get("initiator.format");
        // Only a present but empty format marks a count query; a null format takes the normal
        // branch.
        if (initiatorFormat != null && initiatorFormat.isEmpty()) {
            isCountQuery = true;
        }

        try {
            log = QGILogger.getQGCLogger(QGRecordReaderHelper.class, "spark", QGUtils.getLoggingMap(conf, logLevel, uuid),
                    String.valueOf(Thread.currentThread().getId()));
            QGRowConverter rowConverter;
            int numOfColumns = 1;
            if (!isCountQuery) {
                boolean isCSV = true;
                // The variable names are swapped relative to the remote path, but the order is the
                // same: the parsed format is the converter's source and the Spark-typed copy is
                // its target.
                Column[] targetColumnDefinitions = ColumnFactory.createColumnsFromJsonArrayStr(initiatorFormat, isCSV);
                Column[] initiatorColumnDefinitions = getColumnsForLocalConnector(initiatorFormat);
                numOfColumns = targetColumnDefinitions.length;
                rowConverter = new QGRowConverter(targetColumnDefinitions, initiatorColumnDefinitions, RCType.BINARY_TO_JAVA);
            } else {
                log.trace("its  count query");
                // A count query reads one column described by the same format string
                // QGFileFormatHelper uses for empty selects, converted into a single G_Integer of
                // Integer.BYTES (4) bytes; numOfColumns stays 1.
                String initFormat = "[{\"l\":4,\"t\":1}]";
                boolean isCSV = false;
                Column[] remoteColDef = ColumnFactory.createColumnsFromJsonArrayStr(initFormat, isCSV);
                Column[] initiatorColDef = new Column[1];
                Column c = new Column();
                c.setGlobalTypes(GlobalTypes.G_Integer);
                c.setLength(Integer.BYTES);
                initiatorColDef[0] = c;
                rowConverter = new QGRowConverter(remoteColDef, initiatorColDef, RCType.BINARY_TO_JAVA);
            }
            QueryInfo queryInfo = QueryInfo.builder().build();
            String mapperId = conf.get("mapred.task.id");
            log.debug("QGRecordReader mapper: " + mapperId);
            QGIContextConfig qgiContextConfig = new QGIContextConfig.QGIContextConfigBuilder(
                    QGUtils.getConfigMap(conf), "spark",
                    QGIChannelConfigParameters.LogLevel.valueOf(conf.get("enableLogging")))
                        .addMapperId(mapperId)
                        .buildInitDataImportConfig(uuid, nodeConfig, rowConverter, queryInfo, numOfColumns);
            context = QGIContext.openContext(qgiContextConfig);
            context.setLink();
            context.beginDataTransfer();
            hasContextInitialized = true;
            log.trace("QGRecordReaderHelper context successfully initialized");
        } catch (Throwable t) {
            t.printStackTrace();
            if (log != null) {
                log.error("Exception in QGRecordReaderHelper.initializeInitiatorContext", t);
            }
            if (context != null) {
                context.closeLinkWithError(t.getMessage(), t);
            }
            throw QGUtils.propagate(t, uuid);
        }

        return true;
    }

    /**
     * A null uuid also counts as unavailable, even when the flag is set.
     */
    private boolean isContextAvailable() {
        return hasContextInitialized && uuid != null;
    }

    public boolean nextValue (ArrayList<Object> value) throws IOException {
        try {
            if (!isContextAvailable()) {
                initializeContext();
            }

            // The initialize methods either throw or set the flag, so this fires only when no uuid
            // was configured.
            if (!isContextAvailable()) {
                throw new RuntimeException("Context is not available");
            }

            long currentTime = System.currentTimeMillis();

            // A new buffer is fetched only when there is none yet or the current one is exhausted.
            if (importDataHandle == null || !importDataHandle.hasNext()) {
                importDataHandle = context.importData(1000);

                if (importDataHandle.wasException()) {
                    context.closeLinkOnError();
                    throw importDataHandle.getException();
                }
                log.trace("QGRecordReaderHelper.nextValue imported data");

                // Retries timed-out pulls until the elapsed time reaches waitTime. currentTime is
                // refreshed after each pull, so each check uses the time from before the latest
                // pull.
                while (importDataHandle.hitTimeout()) {
                    if (currentTime - beginTime >= waitTime) {
                        throw new RuntimeException("Hit read timeout (" + waitTime + "ms) getting read buffer");
                    }

                    importDataHandle = context.importData(1000);
                    if (importDataHandle.wasException()) {
                        context.closeLinkOnError();
                        throw importDataHandle.getException();
                    }
                    currentTime = System.currentTimeMillis();
                }
                // After any buffer arrives, the clock restarts and readTimeout applies to later
                // waits. With responseTimeout 60000 and readTimeout 10000, the first buffer may
                // take up to about 60 s and each later one about 10 s.
                beginTime = currentTime; //reset
                waitTime = readTimeout;  //switch to the read timeout
                // End of data ends the transfer and closes the link; false is returned and value
                // is left untouched.
                if (importDataHandle.receivedEOF())
                {
                    log.trace("received eof");
                    context.endDataTransfer();
                    context.closeLink();
                    return false;
                }
            }

            // Exactly one row is returned per call; its values are appended to value, which is not
            // cleared here.
            Object[] dataObjs = importDataHandle.next();
            for (Object obj: dataObjs) {
                value.add(obj);
            }

            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            if (log != null) {
                log.error("Exception in QGRecordReaderHelper.nextValue", t);
            }
            if (context != null) {
                context.closeLinkWithError(t.getMessage(), t);
            }
            throw QGUtils.propagate(t, uuid);
        }
    }

    /**
     * Closes the link whenever a context was opened; if nextValue never initialized one, this does
     * nothing.
     */
    public void close() throws IOException
    {
        if (context != null)
        {
            context.closeLink();
        }

    }//close
}
