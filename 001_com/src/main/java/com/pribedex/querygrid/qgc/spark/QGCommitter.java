/*
 * Forwards Hadoop committer callbacks to a QGSparkLoader obtained from QGLoaderCache: job setup,
 * job commit, job abort, task commit and task abort. setupJob decides the role. If the job
 * configuration has the remote initiator-format key, the instance is a non-initiator and every
 * later forwarded call does nothing. Otherwise setupJob builds the loader, so it must run before
 * the other forwarded calls, since loader is assigned only there. Failures are printed and
 * rethrown as IOException, carrying only the original message.
 */
package com.pribedex.querygrid.qgc.spark;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;

public class QGCommitter extends FileOutputCommitter {
    private QGSparkLoader loader;
    private boolean isInitiator = true;
    public QGCommitter(Path outputPath, TaskAttemptContext tsContext) throws IOException {
        // The outputPath argument is ignored, and the parent committer receives a null path.
        super(null, tsContext);
    }

    @Override
    public void abortJob(JobContext jobContext, JobStatus.State state) throws IOException {
        if (isInitiator) {
            try {
                loader.abortJob(jobContext, state);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException("Exception in QGCommitter.abortJob " + e.getMessage());
            }
        }
    }

    @Override
    public void abortTask(TaskAttemptContext tskContext) throws IOException {
        if (isInitiator) {
            try {
                loader.abortTask(tskContext);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException("Exception in QGCommitter.abortTask " + e.getMessage());
            }
        }
    }

    @Override
    public void commitTask(TaskAttemptContext tskContext) throws IOException {
        if (isInitiator) {
            try {
                loader.commitTask(tskContext);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException("Exception in QGCommitter.commitTask " + e.getMessage());
            }
        }
    }

    @Override
    public boolean needsTaskCommit(TaskAttemptContext tskContext) throws IOException {
        // Reports that no task needs committing, whatever the context.
        return false;
    }

    @Override
    public void setupJob(JobContext jobContext) throws IOException {
        Configuration hadoopConf = jobContext.getConfiguration();
        String rconfig = hadoopConf.get(QGConstants.TDQG_REMOTE_INITIATOR_FORMAT);
        if (rconfig != null) {
            isInitiator = false;
        }
        else {
            try {
                // The jars value is split on colons into a path list. If it is absent, the split
                // fails and the failure surfaces as IOException. The cache key decides whether an
                // existing class loader is reused.
                loader = QGLoaderCache.getLoader(QGConstants.COMMITTER_LOADER, hadoopConf.get(QGConstants.CONF_JARS).split(":"), hadoopConf.get(QGConstants.CONF_SO_JAR), hadoopConf.get(QGConstants.CONF_CACHE_KEY));
                loader.setupJob(jobContext);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException("Exception in QGCommitter.setupJob " + e.getMessage());
            }
        }
    }

    @Override
    public void commitJob(JobContext jobContext) throws IOException {
        if (isInitiator) {
            try {
                loader.commitJob(jobContext);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException("Exception in QGCommitter.commitJob " + e.getMessage());
            }
        }
    }

}
