/*
 * Stands in for the node list of a YARN cluster: the Hive host runs MapReduce's local job runner,
 * which reports no active nodes, whereas a cluster client (new Cluster(conf).getActiveTaskTrackers())
 * sees its node managers. Here the host itself is the one node ("tracker_localhost:0"). Registered
 * as a ClientProtocolProvider ahead of Hadoop's own local provider, for mapreduce.framework.name=local.
 */
package com.pribedex.querygrid.stubs.hive;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.LocalJobRunner;
import org.apache.hadoop.mapreduce.MRConfig;
import org.apache.hadoop.mapreduce.TaskTrackerInfo;
import org.apache.hadoop.mapreduce.protocol.ClientProtocol;
import org.apache.hadoop.mapreduce.protocol.ClientProtocolProvider;

public class HostClientProtocolProvider extends ClientProtocolProvider {

  @Override
  public ClientProtocol create(Configuration conf) throws IOException {
    if (!MRConfig.LOCAL_FRAMEWORK_NAME.equals(conf.get(MRConfig.FRAMEWORK_NAME, MRConfig.LOCAL_FRAMEWORK_NAME)))
      return null;
    return new LocalJobRunner(conf) {
      @Override
      public TaskTrackerInfo[] getActiveTrackers() {
        // LocalJobRunner itself answers with an empty array.
        return new TaskTrackerInfo[] {new TaskTrackerInfo("tracker_localhost:0")};
      }
    };
  }

  @Override
  public ClientProtocol create(InetSocketAddress addr, Configuration conf) {
    return null;
  }

  @Override
  public void close(ClientProtocol clientProtocol) {
  }
}
