package com.pribedex.querygrid.qgc.spark;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.spark.sql.execution.datasources.SQLHadoopMapReduceCommitProtocol;

/**
 * Commit protocol that DefaultSource sets for the session (spark.sql.sources.commitProtocolClass).
 * A write into the data source (its job carries the loader settings from QGFileFormat.prepareWrite)
 * is committed by QGCommitter; every other write of the session as by Spark's default protocol.
 */
public class QGFileCommitProtocol extends SQLHadoopMapReduceCommitProtocol {
    /**
     * This is the job's output path, handed on to QGCommitter.
     */
    private final String path;

    public QGFileCommitProtocol(String jobId, String path, boolean dynamicPartitionOverwrite) {
        super(jobId, path, dynamicPartitionOverwrite);
        this.path = path;
    }

    @Override
    public OutputCommitter setupCommitter(TaskAttemptContext context) {
        // Only QGFileFormat.setConfigs sets CONF_CACHE_KEY, and prepareWrite runs it on the job's
        // configuration. A write to any other source lacks the key and gets the parent's
        // committer.
        if (context.getConfiguration().get(QGConstants.CONF_CACHE_KEY) == null) {
            return super.setupCommitter(context);
        }
        try {
            return new QGCommitter(new Path(path), context);
        } catch (IOException e) {
            // setupCommitter declares no IOException.
            throw new UncheckedIOException(e);
        }
    }
}
