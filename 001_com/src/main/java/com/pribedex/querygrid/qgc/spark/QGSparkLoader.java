package com.pribedex.querygrid.qgc.spark;

import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.spark.sql.sources.Filter;
import org.apache.spark.sql.types.StructType;

/**
 * Type of every loader that QGLoaderCache creates through a QGClassLoader. It stays in this jar
 * only: the loaders are defined child-first from the spark-loader jar, so a copy of this interface
 * there would be a different type and the cast in QGLoaderCache would fail. Each loader implements
 * only the calls its caller makes, so every method has a default that fails; only Spark, Hadoop and
 * JDK types cross this interface.
 */
public interface QGSparkLoader {

    // QGCommitterLoader (QGCommitter)
    default void setupJob(JobContext jobContext) throws Exception {
        // The default fails with the method's name when a caller reaches a loader that does not
        // implement the method.
        throw new UnsupportedOperationException("setupJob");
    }

    default void commitJob(JobContext jobContext) throws Exception {
        // This is called once per job, after every task has committed.
        throw new UnsupportedOperationException("commitJob");
    }

    default void abortJob(JobContext jobContext, JobStatus.State state) throws Exception {
        throw new UnsupportedOperationException("abortJob");
    }

    default void commitTask(TaskAttemptContext taskContext) throws Exception {
        throw new UnsupportedOperationException("commitTask");
    }

    default void abortTask(TaskAttemptContext taskContext) throws Exception {
        throw new UnsupportedOperationException("abortTask");
    }

    // QGRelationLoader (QGFileFormat): asks the link for the table's columns and puts the new
    // session's keys (uuid, nodeConfig, initiator.format, ...) into conf.
    default StructType loadSchema(Configuration conf) throws Exception {
        throw new UnsupportedOperationException("loadSchema");
    }

    // QGFilterPushdownLoader (QGFileFormat): the text appended to the remote SELECT, "" for none.
    default String getFilterText(Filter[] filters, Configuration conf) throws Exception {
        throw new UnsupportedOperationException("getFilterText");
    }

    // QGFileFormatLoader (QGFileFormat): starts the import data exec for one read.
    default void buildReader(StructType requiredSchema, Configuration conf) throws Exception {
        throw new UnsupportedOperationException("buildReader");
    }

    // QGRecordReaderLoader (QGFileFormat reader, one per task)
    default void initializeReader(TaskAttemptContext taskContext, StructType schema) throws Exception {
        throw new UnsupportedOperationException("initializeReader");
    }

    /**
     * Rows clears the list before each call. true means the list now holds the next row, one value
     * per schema column in order.
     */
    default boolean nextValue(ArrayList<Object> value) throws Exception {
        throw new UnsupportedOperationException("nextValue");
    }

    /**
     * This is called from the task completion listener, once per task.
     */
    default void closeReader() throws Exception {
        throw new UnsupportedOperationException("closeReader");
    }

    // QGOutputWriterLoader (QGFileFormat writer, one per task)
    default void initializeWriter(StructType schema) throws Exception {
        throw new UnsupportedOperationException("initializeWriter");
    }

    /**
     * Values arrive as Writer builds them: String, BigDecimal, Date, Timestamp, JSON text, or
     * Spark's internal values.
     */
    default void write(Object[] row, TaskAttemptContext taskContext) throws Exception {
        throw new UnsupportedOperationException("write");
    }

    /**
     * Closing hands over the task's rows; commitTask adds nothing after this.
     */
    default void closeWriter() throws Exception {
        throw new UnsupportedOperationException("closeWriter");
    }
}
