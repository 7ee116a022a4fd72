package com.pribedex.querygrid.qgc.spark;

import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * Type of every loader that QGLoaderCache creates through a QGClassLoader. It stays in this jar
 * only: the loaders are defined child-first from the spark-loader jar, so a copy of this interface
 * there would be a different type and the cast in QGLoaderCache would fail.
 */
public interface QGSparkLoader {

    void setupJob(JobContext jobContext) throws Exception;

    void commitJob(JobContext jobContext) throws Exception;

    void abortJob(JobContext jobContext, JobStatus.State state) throws Exception;

    void commitTask(TaskAttemptContext taskContext) throws Exception;

    void abortTask(TaskAttemptContext taskContext) throws Exception;
}
