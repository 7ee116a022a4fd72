/*
 * Defines the calls that the Hive-facing classes make on a loader object created in an isolated
 * class loader; QGConstants.getLoader returns each such object cast to this type. The methods are
 * grouped by the class that calls them. Each default throws UnsupportedOperationException carrying
 * the method's name, so a loader missing a call its caller needs fails loudly with that name
 * instead of doing nothing.
 */
package com.pribedex.querygrid.qgc.hive;

import java.io.IOException;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator;
import org.apache.hadoop.hive.ql.metadata.HiveStoragePredicateHandler;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobContext;
import org.apache.hadoop.mapred.RecordReader;

/**
 * Seen by the Hive-facing classes of this jar and implemented by the loaders in the hive-loader jar;
 * each loader implements only the calls its caller makes, so every method here has a default that
 * fails. The type must come only from this jar's class loader, never from the loader jars.
 */
public interface QGHiveLoader {

  // QGSerDe
  default void initialize(Configuration conf, Properties tbl, boolean isHive3) throws Exception {
    throw new UnsupportedOperationException("initialize");
  }

  /**
   * Unlike initialize, this takes only the table properties, with no Configuration and no Hive
   * version flag.
   */
  default void initialize_for_remote(Properties tblProperties) throws SerDeException {
    throw new UnsupportedOperationException("initialize_for_remote");
  }

  default Object deserialize(Writable writable) throws SerDeException {
    throw new UnsupportedOperationException("deserialize");
  }

  default ObjectInspector getObjectInspector() throws SerDeException {
    throw new UnsupportedOperationException("getObjectInspector");
  }

  /**
   * This declares no checked exception, so the only failure a caller can meet here is the
   * unchecked throw.
   */
  default Class<? extends Writable> getSerializedClass() {
    throw new UnsupportedOperationException("getSerializedClass");
  }

  default Writable serialize(Object obj, ObjectInspector objectInspector) throws SerDeException {
    throw new UnsupportedOperationException("serialize");
  }

  // QGInputFormat
  default RecordReader getRecordReader(JobConf jobConf) throws Exception {
    throw new UnsupportedOperationException("getRecordReader");
  }

  default InputSplit[] getSplits(JobConf jobConf, int numSplits) throws Exception {
    throw new UnsupportedOperationException("getSplits");
  }

  // QGOutputFormat
  default void checkOutputSpecs(JobConf jobConf) throws Exception {
    throw new UnsupportedOperationException("checkOutputSpecs");
  }

  /**
   * Only IOException is declared. The unchecked UnsupportedOperationException still escapes
   * through it.
   */
  default FileSinkOperator.RecordWriter getHiveRecordWriter(JobConf jobConf) throws IOException {
    throw new UnsupportedOperationException("getHiveRecordWriter");
  }

  // QGStorageHandler
  default HiveStoragePredicateHandler.DecomposedPredicate decomposePredicate(JobConf jobConf, ExprNodeDesc predicate) throws Exception {
    throw new UnsupportedOperationException("decomposePredicate");
  }

  // QGMetaHook
  default void preInsertTable(Configuration conf, String name) throws Exception {
    throw new UnsupportedOperationException("preInsertTable");
  }

  /**
   * No arguments are passed, so anything this needs from preInsertTable has to be kept by the same
   * loader instance between the two calls.
   */
  default void commitInsertTable() throws MetaException {
    throw new UnsupportedOperationException("commitInsertTable");
  }

  // QGCommitter
  default void setupJob(JobContext jobContext) throws Exception {
    throw new UnsupportedOperationException("setupJob");
  }

  /**
   * commitJob, abortJob and abortTask take no context. QGCommitter calls them on the loader it
   * created earlier from the job configuration.
   */
  default void commitJob() throws Exception {
    throw new UnsupportedOperationException("commitJob");
  }

  /**
   * This can be the first call on a new loader, because QGCommitter creates the loader lazily here
   * when setupJob did not run in that committer.
   */
  default void abortTask() throws Exception {
    throw new UnsupportedOperationException("abortTask");
  }

  default void abortJob() throws Exception {
    throw new UnsupportedOperationException("abortJob");
  }
}
