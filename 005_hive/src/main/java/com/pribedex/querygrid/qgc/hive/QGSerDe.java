/*
 * A Hive SerDe whose real serialization work is done by a loader. On the query-planning side it
 * also fills the session configuration that the loader and the input/output classes read.
 * initialize picks a key suffix. Outside a running task it gathers connector settings from a
 * packed remote config string, or from a per-link properties file plus session overrides. It then
 * writes jar paths, timeouts, node list, split count, engine and compression settings under that
 * suffix. Inside a task it only reads the stored jar keys.
 */
package com.pribedex.querygrid.qgc.hive;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.metadata.Hive;
import org.apache.hadoop.hive.serde2.AbstractSerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.SerDeStats;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Cluster;
import org.apache.hadoop.mapreduce.TaskTrackerInfo;

public class QGSerDe extends AbstractSerDe {

  /**
   * Set only by initialize; deserialize, serialize, getObjectInspector and getSerializedClass need
   * initialize to have run first.
   */
  private QGHiveLoader loader;
  /**
   * Session Hive configuration, assigned only in the planning-side branch of initialize;
   * setUserProperties, setSystemProperties and the related helpers write into it.
   */
  private HiveConf hiveConf;

  @Override
  public Object deserialize(Writable writable) throws SerDeException {
    return loader.deserialize(writable);
  }

  @Override
  public ObjectInspector getObjectInspector() throws SerDeException {
    return loader.getObjectInspector();
  }

  @Override
  public SerDeStats getSerDeStats() {
    throw new RuntimeException("getSerDeStats");
  }

  @Override
  public void initialize(Configuration conf, Properties tblProperties)
      throws SerDeException {

    try {
      String remoteConfigs = tblProperties.getProperty("tdqg.remote.configs");
      // The suffix selects which stored settings apply: "remote" for remote-config tables,
      // otherwise the table property "name". For example, name "t1" gives keys like "jarst1" and
      // "splitst1".
      String name = remoteConfigs != null ? "remote" : tblProperties.getProperty("name");
      Map<String, String> configs;
      boolean isHive3;
      // A configuration with no task id means the code runs outside a map or reduce task, so the
      // session configuration is built here.
      if (conf.get("mapred.task.id") == null) {
        hiveConf = Hive.get().getConf();
        configs = null;
        // Remote path: settings come from the packed remote config string. The table's column
        // names and types are copied under the suffix together with node info, uuid and the
        // logging flag.
        if (remoteConfigs != null) {
          hiveConf.set("tdqg.remote.configs", remoteConfigs);
          configs = fromConfigString(remoteConfigs);
          hiveConf.set("column" + name, tblProperties.getProperty("columns"));
          hiveConf.set("column.types" + name, tblProperties.getProperty("columns.types"));
          hiveConf.set("nodeinfo" + name, configs.get("nodeinfo"));
          hiveConf.set("uuid" + name, configs.get("uuid"));
          hiveConf.set("enableLogging" + name, configs.get("enableLogging"));
          String nodeconfigs = tblProperties.getProperty("tdqg.remote.node_config");
          if (nodeconfigs != null) {
            hiveConf.set("tdqg.remote.node_config" + name, nodeconfigs);
          }
          String initformat = tblProperties.getProperty("initiator.format");
          if (initformat != null)
            hiveConf.set("initiator.format" + name, initformat);
        } else {
          // Local path: settings come from a properties file chosen by link and version, with the
          // version defaulting to "active". The link is added to the map so setUserProperties
          // stores it.
          String linkName = tblProperties.getProperty("link");
          String version = tblProperties.getProperty("version");
          if (version == null)
            version = "active";
          configs = getConfigsFromConfFile(linkName, version, name);
          configs.put("link", linkName);
          setSystemPropertiesForInitiator(configs);
        }
        // Both paths share these steps. setUserProperties must run before getLoader because it
        // stores the jar list, soJar and cache key that getLoader reads. setSystemProperties
        // stores the isHive3 flag read below.
        setUserProperties(configs, name);
        setSystemProperties(configs, name);
        loader = QGConstants.getLoader("com.pribedex.querygrid.qgc.hive.loader.QGSerDeLoader",
            hiveConf.get("jars"+name).split(":"), hiveConf.get("soJar"+name), hiveConf.get("cacheKey"+name));
        isHive3 = hiveConf.getBoolean("isHive3", false);
      } else {
        loader = QGConstants.getLoader("com.pribedex.querygrid.qgc.hive.loader.QGSerDeLoader",
            conf.get("jars"+name).split(":"), conf.get("soJar"+name), conf.get("cacheKey"+name));
        // Inside a task the Hive 3 flag comes from the task configuration and defaults to false.
        isHive3 = conf.getBoolean("isHive3", false);
      }
      // The loader receives the original conf, not hiveConf, together with the table properties
      // and the Hive 3 flag.
      loader.initialize(conf, tblProperties, isHive3);
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  @Override
  public Class<? extends Writable> getSerializedClass() {
    return loader.getSerializedClass();
  }

  @Override
  public Writable serialize(Object obj, ObjectInspector objectInspector)
      throws SerDeException {
    return loader.serialize(obj, objectInspector);
  }

  /**
   * Builds a comma-separated list of the host names of the active task trackers. For example,
   * trackers "tracker_nodeA:x" and "tracker_nodeB:y" give "nodeA,nodeB", and no trackers give an
   * empty string.
   */
  private String getDatanodes(final Configuration conf) {
    final StringBuffer nodes = new StringBuffer();

    try {
      final Cluster cluster = new Cluster(conf);
      TaskTrackerInfo[] tti;
      try {
        tti = cluster.getActiveTaskTrackers();
      } finally {
        // The cluster connection is closed even when the tracker query fails.
        cluster.close();
      }

      for (int i = 0; i < tti.length; i++) {
        String node = tti[i].getTaskTrackerName().replaceAll("tracker_", "");
        // Keeps only the text before the first colon; a name with no colon makes substring throw,
        // and that is rethrown below.
        node = node.substring(0, node.indexOf(':'));

        if (i == 0) {
          nodes.append(node);
        }
        else {
          nodes.append("," + node);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }

    return nodes.toString();
  }

  /**
   * Used only on the local path. It turns off automatic join conversion and stats-only answers and
   * allows recursive subdirectory input. Predicate pushdown is turned off only when
   * disablePushdown is "true" in any case.
   */
  private void setSystemPropertiesForInitiator(Map<String, String> configs) {
    try {
      hiveConf.setBoolean("hive.auto.convert.join", false);
      hiveConf.setBoolean("hive.compute.query.using.stats", false);
      hiveConf.setBoolean("hive.mapred.supports.subdirectories", true);
      hiveConf.setBoolean("mapreduce.input.fileinputformat.input.dir.recursive", true);
      String pred = configs.get("disablePushdown");

      if (pred != null && pred.equalsIgnoreCase("true")) {
        hiveConf.setBoolean("hive.optimize.ppd", false);
      } else {
        hiveConf.setBoolean("hive.optimize.ppd", true);
      }

    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * Turns off fetch-task conversion, stores the node list and split count under the suffix, sets
   * retry limits, then configures the chosen engine and output compression. Any engine value other
   * than tez or spark takes the mr branch.
   */
  private void setSystemProperties(Map<String, String> configs, String name) {
    try {
      hiveConf.set("hive.fetch.task.conversion", "none");
      String nodes = getDatanodes(hiveConf);
      hiveConf.set("nodes" + name, nodes);
      String engine = configs.get("hiveEngine");

      //  default to three splits per node unless a mapper count is configured
      int splits = nodes.split(",").length * 3;
      // Examples: 4 nodes give 12 splits, and numMappers "20" gives 20. numMappers "0" leaves 12,
      // and a non-numeric value throws. An empty node list still counts as one node, because
      // splitting an empty string yields one element, so it gives 3 splits.
      String splitsStr = configs.get("numMappers");
      if (splitsStr != null && !splitsStr.isEmpty()) {
        if (Integer.parseInt(splitsStr) > 0)
          splits = Integer.parseInt(splitsStr);
      }
      hiveConf.setInt("splits" + name, splits);
      String queueName = null;
      queueName = configs.get("queueName");

      // Reads hiveEngine by itself, so retry limits are set apart from the engine branches below.
      disableSpeculativeIfNotSupported(configs);

      //  check Hive version, and throw an exception if specified engine is not supported by the build
      String jar = hiveConf.getJar();
      // These flags are substring tests on the path of the jar that holds HiveConf. isHive3 is
      // stored for initialize and the tasks to read.
      boolean isHive3 = jar.contains("hive-common-3.");
      boolean isHdp = jar.contains("hdp");
      boolean isCdh = jar.contains("cdh");
      hiveConf.setBoolean("isHive3", isHive3);

      if (engine.equalsIgnoreCase("tez")) {
        if (isCdh)
          throw new RuntimeException("Hive with 'tez' execution engine is not supported on CDH. Check 'Hive Execution Engine' connector property in Viewpoint.");

        hiveConf.set("hive.execution.engine", "tez");
        // Tez grouping gets the same split count that is stored under the suffix.
        hiveConf.setInt("tez.grouping.split-count", splits);

        //  set queue name if it has been defined in config
        if (queueName != null && !queueName.isEmpty()) {
          hiveConf.set("tez.queue.name", queueName);
        }
      } else if (engine.equalsIgnoreCase("spark")) {
        if (isHdp)
          throw new RuntimeException("Hive with 'spark' execution engine is not supported on HDP. Check 'Hive Execution Engine' connector property in Viewpoint.");

        hiveConf.set("hive.execution.engine", "spark");
        // Speculation and executor blacklisting are turned off for spark even when
        // enableHiveTaskRetries is "true".
        hiveConf.setBoolean("spark.speculation", false);
        hiveConf.setBoolean("spark.blacklist.enabled", false);

        //  set number of executors explicitly when a mapper count is configured
        if (splitsStr != null && !splitsStr.isEmpty() && Integer.parseInt(splitsStr) > 0)
          hiveConf.setInt("spark.executor.instances", splits);

        //  allow only a single task attempt
        hiveConf.setInt("spark.task.maxFailures", 1);

        //  limit number of executor cores if it has been defined in config
        int numExecutorCores = 0;
        String numExecutorCoresStr = configs.get("numExecutorCores");
        if (numExecutorCoresStr != null && !numExecutorCoresStr.isEmpty()) {
          // A zero or negative core count is ignored; a non-numeric value throws.
          numExecutorCores = Integer.parseInt(numExecutorCoresStr);
          if (numExecutorCores > 0)
            hiveConf.setInt("spark.executor.cores", numExecutorCores);
        }

        //  set queue name if it has been defined in config
        if (queueName != null && !queueName.isEmpty()) {
          hiveConf.set("spark.yarn.queue", queueName);
        }
      } else { //  'mr' as the fallback engine
        if (isHive3)
          throw new RuntimeException("Hive with 'mr' execution engine is not supported on Hive 3. Check 'Hive Execution Engine' connector property in Viewpoint.");

        hiveConf.set("hive.execution.engine", "mr");

        //  set queue name if it has been defined in config
        if (queueName != null && !queueName.isEmpty()) {
          hiveConf.set("mapreduce.job.queuename", queueName);
        }
      }

      String codec = configs.get("compressionCodec");
      // A missing codec, or "None" in any case, leaves compression untouched. Codec names match
      // ignoring case, and an unrecognised name throws.
      if (codec != null && !codec.equalsIgnoreCase("None")) {
        hiveConf.setBoolean("hive.exec.compress.output", true);
        hiveConf.set("io.seqfile.compression.type", "BLOCK");

        if (codec.equalsIgnoreCase("Deflate")) {
          hiveConf.set("mapreduce.output.fileoutputformat.compress.codec", "org.apache.hadoop.io.compress.DeflateCodec");
        } else if (codec.equalsIgnoreCase("BZip2")) {
          hiveConf.set("mapreduce.output.fileoutputformat.compress.codec", "org.apache.hadoop.io.compress.BZip2Codec");
        } else if (codec.equalsIgnoreCase("Snappy")) {
          hiveConf.set("mapreduce.output.fileoutputformat.compress.codec", "org.apache.hadoop.io.compress.SnappyCodec");
          // Only Snappy and Gzip also set Parquet compression.
          hiveConf.set("parquet.compression", "SNAPPY");
        } else if (codec.equalsIgnoreCase("Gzip")) {
          hiveConf.set("mapreduce.output.fileoutputformat.compress.codec", "org.apache.hadoop.io.compress.GzipCodec");
          hiveConf.set("parquet.compression", "GZIP");
        } else if (codec.equalsIgnoreCase("LZ4")) {
          hiveConf.set("mapreduce.output.fileoutputformat.compress.codec", "org.apache.hadoop.io.compress.Lz4Codec");
        } else {
          throw new RuntimeException("'Compression Codec' connector property has been overridden to an invalid value: " + codec);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * Unless enableHiveTaskRetries is "true" (any case), this limits tasks to one attempt and turns
   * off speculation for tez or mr. For other engines it changes nothing.
   */
  private void disableSpeculativeIfNotSupported(Map<String, String> configs) {
    String enableFTStr = configs.get("enableHiveTaskRetries");
    if (enableFTStr != null && enableFTStr.equalsIgnoreCase("true"))
      return;

    String engine = configs.get("hiveEngine");
    if (engine.equalsIgnoreCase("tez")) {
      hiveConf.setInt("tez.am.task.max.failed.attempts", 1);
      hiveConf.setBoolean("tez.am.speculation.enabled", false);
    } else if (engine.equalsIgnoreCase("mr")) {
      hiveConf.setInt("mapreduce.map.maxattempts", 1);
      hiveConf.setInt("mapreduce.reduce.maxattempts", 1);
      hiveConf.setBoolean("mapreduce.map.speculative", false);
      hiveConf.setBoolean("mapreduce.reduce.speculative", false);
      hiveConf.setBoolean("hive.mapred.reduce.tasks.speculative.execution", false);
    }
  }

  private void setUserProperties(Map<String, String> configs, String name) {
    try {
      StringBuilder jars = new StringBuilder();

      String connPath = configs.get("connectorPath");
      // The connector path must contain "tdqg-hive-connector". Otherwise, including when the path
      // is absent, the method throws.
      if ((connPath != null) && (connPath.contains("tdqg-hive-connector"))) {
        File[] jarFiles = new File(connPath).listFiles();
        for (int i = 0; i < jarFiles.length; i++) {
          String jar = jarFiles[i].getAbsolutePath();
          // Only files whose lower-cased path contains "hive-loader-" are taken from the connector
          // directory.
          if (jar.toLowerCase().contains("hive-loader-"))
            jars.append(jar);
        }
      } else {
        throw new RuntimeException(connPath + " does not look like a Hive connector, check that CREATE TABLE statement describes a Hive to Teradata link");
      }
      String fabPath = configs.get("fabricPath");
      String soJar = "";
      File[] jarFiles = new File(fabPath).listFiles();
      for (int i = 0; i < jarFiles.length; i++) {
        String jar = jarFiles[i].getAbsolutePath();
        // Every file in the fabric directory is appended after a ':', giving, in listing order,
        // loaderJar:fabricFile1:fabricFile2. The last file matching "tdqgi-all" becomes soJar,
        // which stays empty if no file matches.
        if (jar.toLowerCase().contains("tdqgi-all")) {
          soJar = jar;
          hiveConf.set("tdqgiJarPath", jar);
        }
        jars.append(":" + jar);
      }
      hiveConf.set("jars"+name, jars.toString());
      hiveConf.set("soJar"+name, soJar);
      // The cache key is the two directory paths joined with no separator.
      hiveConf.set("cacheKey"+name, connPath + fabPath);
      hiveConf.set("shmPath"+name, configs.get("shmPath"));
      hiveConf.set("enableLogging"+name, configs.get("enableLogging"));
      hiveConf.set("logfilePath"+name, configs.get("logfilePath"));
      hiveConf.set("connectorPath"+name, configs.get("connectorPath"));
      hiveConf.set("fabricPath"+name, configs.get("fabricPath"));
      hiveConf.set("responseTimeout"+name, configs.get("responseTimeout"));
      // importTimeout and link are written only when present in the config.
      if (configs.get("importTimeout") != null) {
        hiveConf.set("importTimeout" + name, configs.get("importTimeout"));
      }
      hiveConf.set("readTimeout"+name, configs.get("readTimeout"));
      hiveConf.set("writeTimeout"+name, configs.get("writeTimeout"));
      hiveConf.set("linkBufferCount"+name, configs.get("linkBufferCount"));
      hiveConf.set("linkBufferSize"+name, configs.get("linkBufferSize"));
      hiveConf.set("linkHandshakeTimeout"+name, configs.get("linkHandshakeTimeout"));
      hiveConf.set("linkHeartbeatInterval"+name, configs.get("linkHeartbeatInterval"));
      hiveConf.set("enableHiveTaskRetries"+name, configs.get("enableHiveTaskRetries"));
      if (configs.get("link") != null)
        hiveConf.set("link"+name, configs.get("link"));

      //	do not handle abort if not defined
      String abortModeStr = configs.get("tdqg.abort");
      // tdqg.abort is stored without the suffix.
      if (abortModeStr != null && !abortModeStr.isEmpty())
        hiveConf.set("tdqg.abort", configs.get("tdqg.abort"));
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads the properties file named from the lower-cased link and the version, then applies the
   * session overrides found under "<name>.override". For example, link "MyLink" with version
   * "active" reads mylink_active.conf.
   */
  private Map<String, String> getConfigsFromConfFile(String link, String version, String name) {
    try {
      StringBuilder configPath = new StringBuilder("/etc/opt/teradata/tdconfig/tdqg/").append(link.toLowerCase()).append("_").append(version).append(".conf");
      // A link or version containing '/' or the platform separator is rejected before the file is
      // opened.
      if (link.indexOf('/') >= 0 || version.indexOf('/') >= 0
          || link.indexOf(File.separatorChar) >= 0 || version.indexOf(File.separatorChar) >= 0) {
        throw new RuntimeException("Invalid link or version in CREATE TABLE statement: " + link + ", " + version);
      }

      Map<String, String> configs = new HashMap<>();
      Map<String, String> caseMap = new HashMap<>(); //map lower case key to actual key

      try (FileInputStream inputStream = new FileInputStream(configPath.toString())) {
        Properties properties = new Properties();
        properties.load(inputStream);

        // configs keeps each key in its file casing, and caseMap maps the lower-cased key back to
        // that casing for the override step.
        for (String key : properties.stringPropertyNames()) {
          configs.put(key, properties.getProperty(key));
          caseMap.put(key.toLowerCase(), key);
        }

        //clear the properties object
        properties.clear();
      } catch (Exception ex) {
        // Any open or parse failure is replaced by this message; the underlying exception is not
        // attached.
        throw new RuntimeException("Unable to open/load QueryGrid config file " + configPath + ", check that CREATE TABLE statement contains correct link and version information");
      }

      //do override
      String hiveOverrides = hiveConf.get(name + ".override");
      // The exact-case key is tried first. If it is absent, the first Hive setting whose key
      // matches "<name>.override" ignoring case is used.
      if (hiveOverrides == null) {
        for (Map.Entry<String, String> e : hiveConf) {
          if (e.getKey().equalsIgnoreCase(name + ".override")) {
            hiveOverrides = e.getValue();
            break;
          }
        }
      }

      applyOverridesToConnectorConfig(configs, caseMap, hiveOverrides);
      return configs;
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * Parses "key:value|key:value" into a map; for example, "uuid:u1|nodeinfo:n1" gives uuid=u1 and
   * nodeinfo=n1. A segment without exactly one colon, such as "a:b:c", is skipped. Null gives an
   * empty map, and a repeated key keeps its last value.
   */
  public static Map<String, String> fromConfigString(String configs) {
    try {
      Map<String, String> configMap = new HashMap<>();

      if (configs != null) {
        String[] config = configs.split("\\|");

        for (String pairs : config) {
          String[] pair = pairs.split(":");
          if (pair.length == 2)
            configMap.put(pair[0], pair[1]);
        }
      }
      return configMap;
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * Applies comma-separated key=value overrides, trimmed and matched ignoring case, only for keys
   * listed in overridablePropertyNames. For example, with "numMappers;queueName" listed, the
   * overrides "NUMMAPPERS = 8, queueName=q1" set numMappers to 8 and queueName to q1.
   */
  private void applyOverridesToConnectorConfig(Map<String, String> configs, Map<String, String> caseMap, String hiveOverrides) {
    String overridables = configs.get("overridablePropertyNames");
    if (overridables == null || hiveOverrides == null)    //no overridables in config or no override, just return
      return;
    Set<String> overridablesLowerCaseSet = new HashSet<>();
    for (String overridable : Arrays.asList(overridables.split(";"))) {
      String lowerCase = overridable.toLowerCase();
      // putIfAbsent keeps the file's casing when the key is in the file, so an override updates
      // that key instead of adding a copy in other casing.
      caseMap.putIfAbsent(lowerCase, overridable);
      overridablesLowerCaseSet.add(lowerCase);
    }
    Set<String> duplicateChecker = new HashSet<>();
    for (String overrideNameValuePair : hiveOverrides.split(",")) {
      String[] overrideKeyValuePair = overrideNameValuePair.split("=");
      String valueToOverrideInLowercase = overrideKeyValuePair[0].toLowerCase().trim();
      String valueToOverrideInCorrectCase = caseMap.get(valueToOverrideInLowercase);
      // The duplicate check runs before the overridable check, so the same key twice in any casing
      // throws even when it is not listed.
      if (duplicateChecker.contains(valueToOverrideInLowercase)) {
        throw new RuntimeException("Session override included multiple times: " + valueToOverrideInLowercase);
      }
      duplicateChecker.add(valueToOverrideInLowercase);
      // A disablePushdown that is already "true" in the file is not overridden. For a listed key
      // written with no '=', reading the value at index 1 throws.
      if (overridablesLowerCaseSet.contains(valueToOverrideInLowercase) && (!("disablePushdown".equals(valueToOverrideInCorrectCase) && ("true".equals(configs.get(valueToOverrideInCorrectCase)))))) {
        configs.put(valueToOverrideInCorrectCase, overrideKeyValuePair[1].trim());
      }
    }
  }
}
