/*
 * Passes one Spark task's read to a QGRecordReaderHelper built from the task context and the
 * schema; nextValue and closeReader only delegate to it.
 */
package com.pribedex.querygrid.qgc.spark.loader;

import com.pribedex.querygrid.qgc.spark.QGSparkLoader;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.spark.sql.types.StructType;

/**
 * One task's reader: the rows of one link, as Java objects.
 */
public class QGRecordReaderLoader implements QGSparkLoader {
    /**
     * Set by initializeReader; until then nextValue and closeReader throw NullPointerException.
     */
    private QGRecordReaderHelper helper;

    @Override
    public void initializeReader(TaskAttemptContext taskContext, StructType schema) {
        helper = new QGRecordReaderHelper(taskContext, schema);
    }

    @Override
    public boolean nextValue(ArrayList<Object> value) throws IOException {
        return helper.nextValue(value);
    }

    @Override
    public void closeReader() throws IOException {
        helper.close();
    }
}
