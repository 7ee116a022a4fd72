package com.pribedex.querygrid.qgc.hive.remote;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;

/**
 * Loads Hadoop and Hive settings from the configuration files found in the folders listed under
 * "confFilePaths".
 */
class HadoopConfiguration
{
    private Configuration configuration;
    private HiveConf hiveConf;

    private ArrayList<String> confFilePathList = new ArrayList<>();

    HadoopConfiguration(Map<String, String> config)
    {
        loadHadoopConf(config);
    }

    private void loadHadoopConf(Map<String, String> config)
    {
        // Initialize the Configuration and HiveConf object from config folder
        configuration = new Configuration();
        hiveConf = new HiveConf();
        String confFilePaths = config.get("confFilePaths");
        //Creating a list of copy of original configurationFilesList
        Queue<String> fileQueue = new LinkedList<>(HiveConstants.configurationFileList);
        String llapConfigFilePath = "";
        try {
            if (confFilePaths != null && !confFilePaths.isEmpty()) {
                // Each folder is joined directly to the file name, so folder paths need a trailing
                // separator.
                String[] confFolderPaths = confFilePaths.split(",");
                for (String confFolder : confFolderPaths) {
                    for (String confFile : HiveConstants.configurationFileList) {
                        String confPath = confFolder + confFile;
                        File f = new File(confPath);
                        if (f.exists() && !f.isDirectory()) {
                            confFilePathList.add(f.toString());
                            // remove it from the list, once we find it and add it to the configuration.
                            fileQueue.remove(confFile);
                            // hive-site.xml goes into the HiveConf and every other file goes into
                            // the plain Configuration.
                            if (confFile.equalsIgnoreCase("hive-site.xml")) {
                                // The last folder holding hive-site.xml that contains an LLAP file
                                // wins, because later matches overwrite the path.
                                if (isLlapDir(confFolder)) {
                                    llapConfigFilePath = confPath;
                                }
                                hiveConf.addResource(new File(confPath).toURI().toURL());
                            }
                            else {
                                configuration.addResource((new File(confPath)).toURI().toURL());
                            }
                        }
                    }
                }

                /* LLAP needs to add this config file once, importance is given to last file added
                so the logic is added in that way
                */
                if (!llapConfigFilePath.isEmpty()) {
                    // Re-adding this file after all the others makes its values take precedence,
                    // since resources added later override earlier ones.
                    hiveConf.addResource(new File(llapConfigFilePath).toURI().toURL());
                }
            }
        }
        catch (Exception e) {
            // Checked URL and IO failures are wrapped so the constructor does not declare them.
            throw new RuntimeException(e);
        }

        // Without the isTest property, any configuration file that was not found terminates the creation of connection.
        if (!config.containsKey("isTest") && !fileQueue.isEmpty()) {
            throw new RuntimeException("'Conf File Paths' connector property needs to have path to " + fileQueue.toString()
                    + " files. Check the paths and permissions are correct");
        }
    }

    /**
     * True when any entry name in the folder contains "llap". An unreadable folder or one that
     * does not exist returns false.
     */
    private boolean isLlapDir(String confFolder)
    {
        File filePath = new File(confFolder);
        File[] files = filePath.listFiles();
        if (files != null) {
            return Arrays.stream(files).anyMatch(x -> x.getName().contains("llap"));
        }
        return false;
    }

    public Configuration getConfiguration()
    {
        return configuration;
    }

    public HiveConf getHiveConf()
    {
        return hiveConf;
    }

    public ArrayList<String> getConfFilePathList()
    {
        return confFilePathList;
    }
}
