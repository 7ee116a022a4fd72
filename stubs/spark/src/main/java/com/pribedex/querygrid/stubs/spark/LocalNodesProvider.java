/*
 * Stand-in for YARN's node list (there is no YARN here). On a YARN cluster a MapReduce client sees the node
 * managers as its active task trackers (new Cluster(conf).getActiveTaskTrackers()), which the Spark initiator
 * sends as its node list; MapReduce's local job runner reports none. With mapreduce.framework.name=local-nodes
 * (conf/mapred-site.xml) this provider answers with the local job runner, reporting this host as the one node.
 */
package com.pribedex.querygrid.stubs.spark;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.LocalJobRunner;
import org.apache.hadoop.mapreduce.MRConfig;
import org.apache.hadoop.mapreduce.TaskTrackerInfo;
import org.apache.hadoop.mapreduce.protocol.ClientProtocol;
import org.apache.hadoop.mapreduce.protocol.ClientProtocolProvider;

public class LocalNodesProvider extends ClientProtocolProvider {
    public static final String FRAMEWORK_NAME = "local-nodes";

    @Override
    public ClientProtocol create(Configuration conf) throws IOException {
        if (!FRAMEWORK_NAME.equals(conf.get(MRConfig.FRAMEWORK_NAME))) {
            return null;
        }
        return new LocalJobRunner(conf) {
            @Override
            public TaskTrackerInfo[] getActiveTrackers() {
                return new TaskTrackerInfo[] {new TaskTrackerInfo("tracker_localhost:0")};
            }
        };
    }

    @Override
    public ClientProtocol create(InetSocketAddress addr, Configuration conf) throws IOException {
        // Hadoop's local provider returns null for an address; this one answers as create(conf)
        // does.
        return create(conf);
    }

    @Override
    public void close(ClientProtocol clientProtocol) {
    }
}
