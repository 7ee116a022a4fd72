/*
 * Routes Hive write setup through a loader chosen from the job configuration. checkOutputSpecs
 * checks output only for local tables and returns at once when remote configs are set.
 * getHiveRecordWriter picks the suffix "remote" or the table name and reads the jar list, soJar
 * and cache key stored under it. It fetches the loader and returns that loader's writer. The plain
 * mapred writer path is not served and always throws.
 */
package com.pribedex.querygrid.qgc.hive;

import java.io.IOException;
import java.util.Properties;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator;
import org.apache.hadoop.hive.ql.io.HiveOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.util.Progressable;

public class QGOutputFormat implements HiveOutputFormat {
  private QGHiveLoader loader;

  @Override
  public void checkOutputSpecs(FileSystem ignored, JobConf jobConf)
      throws IOException {
    if (jobConf.get("tdqg.remote.configs") != null) {
      return;
    }
    try {
      String name = jobConf.get("sh.tbl.name");
      loader = QGConstants.getLoader("com.pribedex.querygrid.qgc.hive.loader.QGOutputFormatLoader",
          jobConf.get("jars"+name).split(":"), jobConf.get("soJar"+name), jobConf.get("cacheKey"+name));
      loader.checkOutputSpecs(jobConf);
    } catch (Exception e) {
      e.printStackTrace();
      // The rethrown exception keeps the original message and the original's cause, not the
      // original exception itself.
      throw new RuntimeException(e.getMessage(), e.getCause());
    }
  }

  @Override
  public RecordWriter getRecordWriter(
      FileSystem arg0, JobConf arg1, String arg2, Progressable arg3)
      throws IOException {
    throw new RuntimeException("getRecordWriter");
  }

  @Override
  public FileSinkOperator.RecordWriter getHiveRecordWriter(JobConf jobConf, Path finalOutPath,
      Class valueClass, boolean isCompressed, Properties tblProperties,
      Progressable progress) throws IOException {
    try {
      String remoteConfigs = jobConf.get("tdqg.remote.configs");
      String name = remoteConfigs != null ? "remote" : jobConf.get("sh.tbl.name");
      loader = QGConstants.getLoader("com.pribedex.querygrid.qgc.hive.loader.QGOutputFormatLoader",
          jobConf.get("jars"+name).split(":"), jobConf.get("soJar"+name), jobConf.get("cacheKey"+name));
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e.getMessage(), e.getCause());
    }
    // This call sits outside the try, so exceptions from the loader's writer creation are not
    // wrapped. Only jobConf reaches the loader; the path, compression flag and table properties
    // are not passed.
    return loader.getHiveRecordWriter(jobConf);
  }
}
