package com.pribedex.querygrid.qgc.spark.loader;

import com.pribedex.querygrid.qgc.spark.loader.util.QGUtils;
import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.ExportDataHandle;
import com.pribedex.querygrid.qgi.common.QGILogger;
import com.pribedex.querygrid.qgi.common.QueryInfo;
import com.pribedex.querygrid.qgi.common.RowLength;
import com.pribedex.querygrid.qgi.context.QGIChannelConfigParameters;
import com.pribedex.querygrid.qgi.context.QGIContext;
import com.pribedex.querygrid.qgi.context.QGIContextConfig;
import com.pribedex.querygrid.rc2.qgc.ColumnFactory;
import com.pribedex.querygrid.rc2.qgc.QGRowConverter;
import com.pribedex.querygrid.rc2.qgc.RCType;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.spark.sql.types.ArrayType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

public class QGRecordWriterHelper {
    private QGILogger log;
    private int bufferSize;
    private int numRows = 0;
    private int maxNumRows = 0;
    private ExportDataHandle exportDataHandle;
    private QGIContext context;
    private boolean hasContextInitialized;
    private String uuid;
    private StructType dataSchema;
    private int abortMode;

    public QGRecordWriterHelper(StructType dataSchema) {
        this.abortMode = 0;
        this.dataSchema = dataSchema;
    }

    /**
     * Flushes the remaining rows, ends the transfer and closes the link; does nothing if the
     * context never initialized.
     */
    public void closeWriter() throws IOException {
        if (isContextAvailable()) {
            try {
                if (exportDataHandle.hasNext()) {
                    // Fault injection for testing: tdqg.abort set to 1, 2 or 3 throws at random
                    // (half the time) before the final export, before end of transfer, or after
                    // the link is closed.
                    if ( (abortMode ==1) && (coinFlip()) ) {
                        throw new RuntimeException("INTERNAL TESTING: injecting exception during data transfer...");
                    }

                    // Sends whatever partial batch remains; the handle is not reset here because
                    // the writer is finished after this call.
                    context.exportData(exportDataHandle, -1);
                }
                if ( (abortMode ==2) && (coinFlip()) ) {
                    throw new RuntimeException("INTERNAL TESTING: injecting exception prior to EOF...");
                }

                // End of transfer must come before the link is closed, and only after the last
                // batch has been exported.
                context.endDataTransfer();
                context.closeLink();

                if ( (abortMode ==3) && (coinFlip()) ) {
                    throw new RuntimeException("INTERNAL TESTING: injecting exception after channel close...");
                }
            } catch (Throwable t) {
                t.printStackTrace();
                if (log != null) {
                    log.error("Exception in QGRecordWriterHelper.closeWriter");
                }
                // Need to set the link error and then close the connection.
                context.closeLinkWithError(t.getMessage(), t);
                throw QGUtils.propagate(t, uuid);
            }
        }
    }

    /**
     * Buffers one row for export, lazily opening the context on the first call; rows are dropped
     * silently if initialization left no uuid.
     */
    public void write(Object[] row, TaskAttemptContext taskCtx) throws IOException {

        if (!isContextAvailable()) {
            initializeContext(taskCtx);
        }

        try {
            if (isContextAvailable()) {
                // The current batch is exported only when the next row arrives and the handle is
                // full, so a full last batch stays buffered until closeWriter sends it; a fresh
                // handle is made after each export.
                if (numRows == maxNumRows) {
                  numRows = 0;
                  log.debug("Exporting data " + maxNumRows);
                  context.exportData(exportDataHandle, -1);
                  exportDataHandle = new ExportDataHandle(maxNumRows);
                }

                exportDataHandle.addRow(row);
                numRows++;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            if (log != null) {
                log.error("Exception in QGRecordWriterHelper.write", t);
            }
            // Need to set the link error and then close the connection.
            context.closeLinkWithError(t.getMessage(), t);
            throw QGUtils.propagate(t, uuid);
        }
    }

    /**
     * Chooses the remote path when tdqg.remote.initiator_format is set, otherwise the initiator
     * path; the buffer size must be set first because both paths size batches from it.
     */
    private void initializeContext(TaskAttemptContext taskCtx) {

        Configuration job = taskCtx.getConfiguration();
        // Determine if we are remote/same cluster writer with the existence of this property.
        String initiatorFormat = job.get("tdqg.remote.initiator_format");

        // Fixed transfer buffer size (1 MiB)
        bufferSize = 1048576;

        // In the case of local/initiator cluster create the ExportConfig based on the following.
        if (initiatorFormat == null) {
            initializeInitiatorContext(taskCtx);
        } else { // In the case this properties exists then we are remote
            initializeRemoteContext(taskCtx);
        }
    }

    /**
     * Builds column definitions from the JSON format, then overrides global types and lengths from
     * the Spark schema by position, so the schema must have no more fields than the format has
     * columns.
     */
    private Column[] getColumnsForLocalConnector(String initiatorFormat) {
      Column[] columnDefinitions = ColumnFactory.createColumnsFromJsonArrayStr(initiatorFormat, true);
      int i = 0;
      for (StructField field : dataSchema.fields()) {
        String type = field.dataType().typeName().toLowerCase();
        columnDefinitions[i].setGlobalTypes(QGUtils.sparkToGlobal(type, false));

        if (type.equals("binary")) {
          // Binary gets Integer.MAX_VALUE while string and complex types get one less, keeping the
          // two length classes distinct.
          columnDefinitions[i].setLength(Integer.MAX_VALUE);
        } else if (type.startsWith("array") || type.startsWith("struct") || type.startsWith("map") || type.equals("string")) {
          columnDefinitions[i].setLength(Integer.MAX_VALUE-1);
          if (type.startsWith("array")) {
            String base = ((ArrayType) field.dataType()).elementType().typeName().toLowerCase();
            QGUtils.setBaseType(columnDefinitions[i], QGUtils.sparkToGlobal(base, true));
          }
        }
        i++;
      }
      return columnDefinitions;
    }

    /**
     * Opens the export context for the initiator cluster: the format columns are the target, the
     * Spark-derived columns are the source.
     */
    private void initializeInitiatorContext(TaskAttemptContext taskCtx) {
        Configuration job = taskCtx.getConfiguration();
        uuid = job.get("uuid");
        String logLevel = job.get("logLevel");
        String nodeConfig = job.get("nodeConfig");

        try {
            // Get the Logger
            log = QGILogger.getQGCLogger(QGRecordWriterHelper.class, "spark", QGUtils.getLoggingMap(job, logLevel, uuid),
                    String.valueOf(Thread.currentThread().getId()));
            // Set up parameters for the Row Converter and Context Config.
            String initiatorFormat = job.get("initiator.format");

            // Create the List of Columns to send to the Row Converter and thereby the Context Config.
            Column[] targetColumnDefinitions = ColumnFactory.createColumnsFromJsonArrayStr(initiatorFormat, true);
            Column[] initiatorColumnDefinitions = getColumnsForLocalConnector(initiatorFormat);

            // Determine Max number of rows for Export Data Transfer
            maxNumRows = RowLength.maxNumRows(targetColumnDefinitions, bufferSize);

            // Create Handle with the number of rows needed
            exportDataHandle = new ExportDataHandle(maxNumRows);

            // Create the Row Converter and the Query Info objects needed to create the Channel Config.
            QGRowConverter rowConverter = new QGRowConverter(initiatorColumnDefinitions, targetColumnDefinitions, RCType.JAVA_TO_BINARY);
            QueryInfo queryInfo = QueryInfo.builder().build();

            // From the Job object get the mapper and set an ID.
            String mapperId = job.get("mapred.task.id");
            // For a task id such as attempt_1_m_000003_0 the id becomes
            // attempt_1_m_000003_0#attempt_1_m_000003, appending the id without its final _
            // segment.
            if (mapperId != null) {
                String mapperId2 = mapperId.substring(0, mapperId.lastIndexOf('_'));
                mapperId += "#" + mapperId2;
            }
            log.debug("QGRecordWriter mapper: " + mapperId);

            // Build Context Config with the values for this case it is InitializeDataExport.
            QGIContextConfig qgiContextConfig =
                    new QGIContextConfig.QGIContextConfigBuilder(QGUtils.getConfigMap(job), "spark", QGIChannelConfigParameters.LogLevel.valueOf(job.get("enableLogging")))
                            .addMapperId(mapperId).buildInitDataExportConfig(uuid, nodeConfig, rowConverter, queryInfo);

            // Create the Context
            context = QGIContext.openContext(qgiContextConfig);

            // Get Connection
            context.setLink();

            // Call beginDataTransfer()
            context.beginDataTransfer();

            String abortModeStr = job.get("tdqg.abort");
            if ( (abortModeStr != null) && (!abortModeStr.isEmpty()) )
              abortMode = Integer.parseInt(job.get("tdqg.abort"));
            // Set only after the link is open and transfer has begun, so a failure earlier leaves
            // the context unavailable.
            hasContextInitialized = true;
            log.trace("QGRecordWriterHelper initializeInitiatorContext completed");
        } catch (Throwable t) {
            t.printStackTrace();
            if (context != null) {
                context.closeLinkWithError("Exception in QGRecordWriterHelper.initializeContext", t);
            }
            // Wrapped in an IOException and rethrown after closing any opened link with an error.
            throw QGUtils.propagate(new IOException(t), uuid);
        }
    }

    /**
     * Remote variant: the format and node config arrive with [comma] and [semicolon] placeholders
     * that are turned back into their characters; roles are swapped, with the Spark-derived
     * columns as the target and batch size from the format columns.
     */
    private void initializeRemoteContext(TaskAttemptContext taskCtx) {
        Configuration config = taskCtx.getConfiguration();
        uuid = config.get("uuid");
        String logLevel = config.get("logLevel");
        // These properties must be present, otherwise replace throws before the try block and no
        // link error is reported.
        String nodeConfig = config.get("tdqg.remote.node_config").replace("[semicolon]",
                ";");
        String initiatorFormat = config.get("tdqg.remote.initiator_format").replace("[comma]",
                ",");
        String nodeInfo = config.get("nodeinfo");

        try {
            // Get the Logger
            log = QGILogger.getQGCLogger(QGRecordWriterHelper.class, "spark", QGUtils.getLoggingMap(config, logLevel, uuid),
                    String.valueOf(Thread.currentThread().getId()));
            // Create the List of Columns to send to the Row Converter and thereby the Context Config.
            Column[] initiatorColumnDefinitions = ColumnFactory.createColumnsFromJsonArrayStr(initiatorFormat, true);
            Column[] targetColumnDefinitions = getColumnsForLocalConnector(initiatorFormat);

            // Determine Max number of rows for Export Data Transfer
            maxNumRows = RowLength.maxNumRows(initiatorColumnDefinitions, bufferSize);

            // Create Handle with the number of rows needed
            exportDataHandle = new ExportDataHandle(maxNumRows);

            // Create the Row Converter and the Query Info objects needed to create the Channel Config.
            QGRowConverter rowConverter = new QGRowConverter(targetColumnDefinitions, initiatorColumnDefinitions, RCType.JAVA_TO_BINARY);
            QueryInfo queryInfo = QueryInfo.builder().build();

            // From the Job object get the mapper and set an ID.
            String mapperId = config.get("mapred.task.id");
            if (mapperId != null) {
                String mapperId2 = mapperId.substring(0, mapperId.lastIndexOf('_'));
                mapperId += "#" + mapperId2;
            }
            log.debug("QGRecordWriter mapper: " + mapperId);

            // Build Context Config with the values for this case it is InitializeRemoteDataExport.
            QGIContextConfig qgiContextConfig =
                    new QGIContextConfig.QGIContextConfigBuilder(QGUtils.getConfigMap(config), "spark", QGIChannelConfigParameters.LogLevel.valueOf(config.get("enableLogging")))
                            .addMapperId(mapperId).buildRemoteDataExportConfig(uuid, nodeConfig, nodeInfo, rowConverter, queryInfo);

            // Create the Context
            context = QGIContext.openContext(qgiContextConfig);

            // Get Connection
            context.setLink();

            // Call beginDataTransfer()
            context.beginDataTransfer();

            String abortModeStr = config.get("tdqg.abort");
            if ( (abortModeStr != null) && (!abortModeStr.isEmpty()) )
              abortMode = Integer.parseInt(config.get("tdqg.abort"));
            hasContextInitialized = true;
            log.trace("QGRecordWriterHelper initializeRemoteContext completed");
        } catch (Throwable t) {
            t.printStackTrace();
            if (context != null) {
                context.closeLinkWithError("Exception in QGRecordWriterHelper.initializeRemoteContext", t);
            }
            throw QGUtils.propagate(new IOException(t), uuid);
        }
    }

    /**
     * Both the init flag and a uuid are required; a job without a uuid never exports.
     */
    private boolean isContextAvailable() {
        return hasContextInitialized && uuid != null;
    }

    private boolean coinFlip() {
      return (Math.random() < 0.5);
    }
}
