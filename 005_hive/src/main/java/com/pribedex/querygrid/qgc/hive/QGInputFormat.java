/*
 * Hands Hive split planning and record reading to a loader picked from the job configuration. Each
 * method uses the key suffix "remote" when remote configs are present, and the table name
 * otherwise. It reads the jar list, soJar and cache key stored under that suffix, fetches the
 * loader and forwards the call. Failures are printed and rethrown unchecked.
 */
package com.pribedex.querygrid.qgc.hive;

import org.apache.hadoop.hive.ql.io.HiveInputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class QGInputFormat extends HiveInputFormat {
  /**
   * Holds the loader from the latest call; each method replaces it before use, so neither method
   * depends on the other being called first.
   */
  private QGHiveLoader loader = null;

  @Override
  public RecordReader getRecordReader(InputSplit split, JobConf jobConf, Reporter reporter) {
    try {
      String remoteConfigs = jobConf.get("tdqg.remote.configs");
      // Example: with no remote configs and sh.tbl.name "db.t", the jar list is read from key
      // "jarsdb.t" and split on ':'.
      String name = remoteConfigs != null ? "remote" : jobConf.get("sh.tbl.name");
      loader = QGConstants.getLoader("com.pribedex.querygrid.qgc.hive.loader.QGInputFormatLoader",
          jobConf.get("jars"+name).split(":"), jobConf.get("soJar"+name), jobConf.get("cacheKey"+name));
      return loader.getRecordReader(jobConf);
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  @Override
  public InputSplit[] getSplits(JobConf jobConf, int numSplits) {
    try {
      String remoteConfigs = jobConf.get("tdqg.remote.configs");
      String name = remoteConfigs != null ? "remote" : jobConf.get("sh.tbl.name");
      loader = QGConstants.getLoader("com.pribedex.querygrid.qgc.hive.loader.QGInputFormatLoader",
          jobConf.get("jars"+name).split(":"), jobConf.get("soJar"+name), jobConf.get("cacheKey"+name));
      return loader.getSplits(jobConf, numSplits);
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }
}
