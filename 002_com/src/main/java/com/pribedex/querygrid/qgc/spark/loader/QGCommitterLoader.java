package com.pribedex.querygrid.qgc.spark.loader;

import com.pribedex.querygrid.qgc.spark.QGSparkLoader;

import java.io.IOException;

import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * QGCommitter's loader on the initiator: the export data exec of one write, set up and committed
 * once per job.
 */
public class QGCommitterLoader implements QGSparkLoader {
    /**
     * There is one helper per loader, so setupJob, commitJob and abortJob must all reach the same
     * loader instance.
     */
    private final QGCommitterHelper helper = new QGCommitterHelper();

    @Override
    public void setupJob(JobContext jobContext) throws IOException {
        helper.setupJob(jobContext);
    }

    @Override
    public void commitJob(JobContext jobContext) throws IOException {
        // No context is passed; the helper commits with what it holds from setupJob.
        helper.commitJob();
    }

    @Override
    public void abortJob(JobContext jobContext, JobStatus.State state) throws IOException {
        helper.abortJob(jobContext, state);
    }

    /**
     * Nothing to commit per task: the task's rows went out when its writer closed.
     */
    @Override
    public void commitTask(TaskAttemptContext taskContext) {
    }

    @Override
    public void abortTask(TaskAttemptContext taskContext) throws IOException {
        helper.abortTask(taskContext);
    }
}
