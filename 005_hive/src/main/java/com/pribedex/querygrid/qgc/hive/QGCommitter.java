package com.pribedex.querygrid.qgc.hive;

import java.io.IOException;

import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobContext;
import org.apache.hadoop.mapred.OutputCommitter;
import org.apache.hadoop.mapred.TaskAttemptContext;

/**
 * Export committer for the mr engine, named by QGOutputFormatLoader in "mapred.output.committer.class".
 * Hands the job steps and task aborts to QGCommitterLoader from the isolated class loader, but only
 * on the initiator.
 */
public class QGCommitter extends OutputCommitter {
  /**
   * Null until setupJob, or the first abortTask, builds it on the initiator.
   */
  private QGHiveLoader loader;
  private boolean isInitiator = true;

  @Override
  public void setupJob(JobContext jobContext) throws IOException {
    JobConf jobConf = jobContext.getJobConf();
    // Remote configs in the job mark this side as non-initiator, and every later call becomes a
    // no-op.
    if (jobConf.get("tdqg.remote.configs") != null) {
      isInitiator = false;
    } else {
      try {
        loader = newLoader(jobConf);
        loader.setupJob(jobContext);
      } catch (Exception e) {
        e.printStackTrace();
        // Only the cause's message is kept in the IOException; the full stack goes to stderr
        // above.
        throw new IOException("Exception in QGCommitter.setupJob " + e.getMessage());
      }
    }
  }

  /**
   * The keys carry the table name: for sh.tbl.name "t1" the values are read from "jarst1",
   * "soJart1" and "cacheKeyt1". The jar list is split on ':'.
   */
  private static QGHiveLoader newLoader(JobConf jobConf) throws Exception {
    String name = jobConf.get("sh.tbl.name");
    return QGConstants.getLoader("com.pribedex.querygrid.qgc.hive.loader.QGCommitterLoader",
        jobConf.get("jars"+name).split(":"), jobConf.get("soJar"+name), jobConf.get("cacheKey"+name));
  }

  @Override
  public void commitJob(JobContext jobContext) throws IOException {
    if (isInitiator) {
      try {
        loader.commitJob();
      } catch (Exception e) {
        e.printStackTrace();
        throw new IOException("Exception in QGCommitter.commitJob " + e.getMessage());
      }
    }
  }

  @Override
  public void abortJob(JobContext jobContext, int runState) throws IOException {
    if (isInitiator) {
      try {
        loader.abortJob();
      } catch (Exception e) {
        e.printStackTrace();
        throw new IOException("Exception in QGCommitter.abortJob " + e.getMessage());
      }
    }
  }

  /**
   * Empty: there is nothing to prepare per task.
   */
  @Override
  public void setupTask(TaskAttemptContext taskContext) throws IOException {
  }

  @Override
  public boolean needsTaskCommit(TaskAttemptContext taskContext) throws IOException {
    // Always false, so the framework skips the task commit phase.
    return false;
  }

  /**
   * Empty: needsTaskCommit returns false.
   */
  @Override
  public void commitTask(TaskAttemptContext taskContext) throws IOException {
  }

  @Override
  public void abortTask(TaskAttemptContext taskContext) throws IOException {
    // abortTask can run on an instance where setupJob never ran. The loader is built here instead,
    // with the same remote-configs check first.
    if (isInitiator) {
      try {
        if (loader == null) {
          JobConf jobConf = taskContext.getJobConf();
          if (jobConf.get("tdqg.remote.configs") != null) {
            isInitiator = false;
            return;
          }
          loader = newLoader(jobConf);
        }
        loader.abortTask();
      } catch (Exception e) {
        e.printStackTrace();
        throw new IOException("Exception in QGCommitter.abortTask " + e.getMessage());
      }
    }
  }
}
