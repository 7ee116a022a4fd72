/*
 * Passes one Spark task's rows to a QGRecordWriterHelper built from the row schema, which does the
 * writing; write and closeWriter only delegate to the helper that initializeWriter created.
 */
package com.pribedex.querygrid.qgc.spark.loader;

import com.pribedex.querygrid.qgc.spark.QGSparkLoader;

import java.io.IOException;

import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.spark.sql.types.StructType;

/**
 * One task's writer: sends the rows over one link.
 */
public class QGOutputWriterLoader implements QGSparkLoader {
    /**
     * Null until initializeWriter runs, so write or closeWriter called before it throws
     * NullPointerException.
     */
    private QGRecordWriterHelper helper;

    @Override
    public void initializeWriter(StructType schema) {
        helper = new QGRecordWriterHelper(schema);
    }

    @Override
    public void write(Object[] row, TaskAttemptContext taskContext) throws IOException {
        helper.write(row, taskContext);
    }

    @Override
    public void closeWriter() throws IOException {
        helper.closeWriter();
    }
}
