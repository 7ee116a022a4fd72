/*
 * Checks the output settings for a Hive export on the initiating side, and returns a
 * QGRecordWriter for each job. The check rejects unsupported execution engines and, on MapReduce,
 * registers QGCommitter as the output committer.
 */
package com.pribedex.querygrid.qgc.hive.loader;

import com.pribedex.querygrid.qgc.hive.QGHiveLoader;

import org.apache.hadoop.hive.ql.exec.FileSinkOperator;
import org.apache.hadoop.mapred.JobConf;

public class QGOutputFormatLoader implements QGHiveLoader {

  public void checkOutputSpecs(JobConf job){
    // Only the initiating side, where "tdqg.remote.configs" is absent, is checked. The remote side
    // passes with no check.
    boolean isInit = job.get("tdqg.remote.configs") == null;

    if(isInit) {
      boolean isHive3 = job.getBoolean("isHive3", false);
      // hive.execution.engine must be set, because a null value throws on the comparison below.
      String engine = job.get("hive.execution.engine");

      // Spark is always rejected, and tez is rejected unless isHive3 is true. Any other engine
      // name passes without a change to the job.
      if(engine.equalsIgnoreCase("spark")) {
          throw new RuntimeException("Export is not supported for Hive with 'spark' execution engine. Check 'Hive Execution Engine' connector property in Viewpoint");
      } else if (engine.equalsIgnoreCase("tez") && !isHive3) {
          throw new RuntimeException("Export is not supported for Hive 1.x nor Hive 2.x with 'tez' execution engine. Check 'Hive Execution Engine' connector property in Viewpoint");
      } else if(engine.equalsIgnoreCase("mr")) {
        //on MR engine set the following
        job.set("mapred.output.committer.class", "com.pribedex.querygrid.qgc.hive.QGCommitter");
      }
    }
  }

  public FileSinkOperator.RecordWriter getHiveRecordWriter(JobConf job) {
    return new QGRecordWriter(job);
  }

}
