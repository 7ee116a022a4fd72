/*
 * Builds a Hadoop Configuration and a HiveConf from configuration files found in the folders named
 * by the confFilePaths connector property. Each folder is probed for every file name in
 * SparkConstants.configurationFileList. The Hive file is added to the HiveConf and its path is
 * kept, while the other files go into the Configuration. Unless the config map has an isTest key,
 * any file that SparkConnectorUtils.getMissingConfSet reports from those not found raises a
 * RuntimeException. All loading happens in the constructor, so the getters return objects that are
 * already populated.
 */
package com.pribedex.querygrid.qgc.spark.remote;

import com.pribedex.querygrid.qgi.common.QGILogger;

import java.io.File;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;

public class HadoopConfiguration {

    private Configuration configuration;
    private HiveConf hiveConf;
    private QGILogger log;
    private String hiveConfPath = null;

    HadoopConfiguration(Map<String,String> config){
        log = QGILogger.getRCLogger(HadoopConfiguration.class, "spark", config);
        loadHadoopConf(config);
    }

    private void loadHadoopConf(Map<String, String> config) {
        //Load hdfs/hive configuration files to create hadoop/hive configs
        configuration = new Configuration();
        hiveConf = new HiveConf();
        //Add resources to configurations
        String confFilePaths = getConfFilePaths(config);
        // Starts as a copy of all expected file names, and each file found is removed from it.
        // What remains are the names not found in any folder.
        Queue<String> configurationFileList = new LinkedList<>(SparkConstants.configurationFileList);
        if(confFilePaths != null && !confFilePaths.isEmpty()) {
            // Folders are split on commas and joined to the file name by plain concatenation, so
            // each folder needs its trailing separator. If several folders hold the same file,
            // each copy is added as a resource, and hiveConfPath keeps the last Hive file found.
            String[] confFolderPaths = confFilePaths.split(",");

            for (String confFolder : confFolderPaths) {
                for (String confFile : SparkConstants.configurationFileList) {
                    String confPath = confFolder + confFile;
                    File f = new File(confPath);
                    if (f.exists() && !f.isDirectory()) {
                        configurationFileList.remove(confFile);
                        try {
                            if (confFile.equalsIgnoreCase(SparkConstants.hiveConfFile)) {
                                hiveConf.addResource(new File(confPath).toURI().toURL());
                                hiveConfPath = confPath;
                            } else {
                                configuration.addResource(new File(confPath).toURI().toURL());
                            }
                        } catch (Exception e) {
                            // A file path that cannot be turned into a URL stops construction with
                            // an unchecked exception that wraps the cause.
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }

        if (!config.containsKey("isTest")) {
            Set<String> missingConfSet = SparkConnectorUtils.getMissingConfSet(config, configurationFileList);
            if(!missingConfSet.isEmpty()) {
                throw new RuntimeException("'Conf File Paths' connector property needs to have path to " + missingConfSet.toString() + " file. Check the path and permissions are correct.");
            }

        }

    }



    private String getConfFilePaths(Map<String, String> config){
        // A missing property gives null, which skips the folder scan, so every expected file
        // counts as not found.
        String confFilePaths = config.get("confFilePaths");
        try {
            // Only the exact default value, after trimming, is rewritten, and only when isEmr or
            // isDataproc reports true. The new value is also written back into the caller's config
            // map, so later readers see it. A failed platform check is logged as a warning and the
            // original value is kept.
            if(SparkConnectorUtils.checkNotNullOrEmpty(confFilePaths) && confFilePaths.trim().equals("/etc/hadoop/conf/,/etc/spark2/conf/")) {
                boolean updatedConfFilePath = false;
                if(SparkConnectorUtils.isEmr()) {
                    confFilePaths = "/etc/hadoop/conf/,/etc/spark/conf/";
                    updatedConfFilePath = true;
                } else if(SparkConnectorUtils.isDataproc()){
                    confFilePaths = "/etc/hadoop/conf/,/etc/hive/conf/";
                    updatedConfFilePath = true;
                }
                if(updatedConfFilePath) {
                    log.info("Changing default Conf File Paths NVP to the following: " + confFilePaths);
                    config.put("confFilePaths", confFilePaths);
                }
            }
        } catch (SQLException e) {
            log.warn("Caught exception while attempting to check if we are running on EMR or Dataproc: " + e);
        }
        return confFilePaths;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public HiveConf getHiveConf(){
        return hiveConf;
    }

    public String getHiveConfPath() {
        return hiveConfPath;
    }
}
