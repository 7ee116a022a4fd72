/*
 * Holds configuration key names and their defaults, the shell commands and file names the
 * connector probes for, and the lists that drive class path and configuration checks. The jar
 * lists are regular expressions that SparkConnectorUtils.getJarPath matches against file names.
 * Each launcher and remote list starts with a copy of SparkCommonJars, and OptionalJars names
 * patterns whose absence checkForMissingJars tolerates. Static blocks fill the collections in
 * textual order, so SparkCommonJars is complete before the blocks that copy it.
 */
package com.pribedex.querygrid.qgc.spark.remote;

import com.pribedex.querygrid.qgi.common.SchemaType;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Constants used in the Spark Connector.
 *
 */
public class SparkConstants {

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private SparkConstants() {}

    //RemoteConnector Constants

    /** Remote connector Configs **/
    public static final String TDQG_REMOTE_CONFIGS = "tdqg.remote.configs";
    public static final String TDQG_REMOTE_NODE_CONFIG = "tdqg.remote.node_config";
    public static final String TDQG_REMOTE_INITIATOR_FORMAT = "tdqg.remote.initiator_format";

    /** Default string and binary size properties **/
    public static final String DEFAULT_STRING_SIZE = "defaultStringSize";
    public static final String DEFAULT_BINARY_SIZE = "defaultBinarySize";

    /** Schema name to store temporary data. */
    public static final String TEMP_DB_NAME = "tempDbName";
    public static final String DATABASE_NAME = "databaseName";
    public static final String DEFAULT_TEMP_DB_NAME = "default";
    public static final String DEFAULT_DATABASE_NAME = "default";

    /** Number of session failures to collect a failure activity. */
    public static final String COLL_ACT_CNT = "collectActivityCount";

    /** Spark Remote Constants. */
    public static final String SPARK_CONNECTOR = "com.pribedex.querygrid.qgc.spark.remote.SparkConnector";
    /**
     * The factory and getMissingConfSet compare this key's value with SPARK_SUBMIT, ignoring case;
     * THRIFTSERVER and any other value, or none, take the non-launcher branch.
     */
    public static final String EXECUTION_TYPE = "executionType";
    public static final String SPARK_SUBMIT = "SPARK-SUBMIT";
    public static final String THRIFTSERVER = "THRIFTSERVER";
    /**
     * The Spark home value serves as a base folder: the factory appends jars/ to it for the jar
     * search and uses it, together with the execution type, as the constructor cache key.
     */
    public static final String SPARK_HOME = "sparkHome";

    public static final String ENABLE_FAULT_TOL = "enableHiveTaskRetries";

    /**
     * Every entry of this folder, not only jar files, is put on the connector class loader by
     * getLibJarUrls.
     */
    public static final String CONNECTOR_PATH = "connectorPath";
    public static final String FABRIC_PATH = "fabricPath";
    public static final String HADOOP_CONF_PATH = "confFilePaths";
    /**
     * These defaults are comma-separated folder lists, each folder ending in a slash.
     */
    public static final String DEFAULT_CONF_FILE_PATH = "/etc/hadoop/conf/,/etc/spark2/conf/";
    public static final String EMR_CONF_FILE_PATH = "/etc/hadoop/conf/,/etc/spark/conf/";
    public static final String DATAPROC_CONF_FILE_PATH = "/etc/hadoop/conf/,/etc/hive/conf/";
    public static final String HADOOP_PROPERTIES = "hadoopProperties";
    public static final String ADD_USER_JARS = "customAddJar";
    public static final String SSL_CLIENT_TRUST_STORE_PATH = "sslClientTrustStorePath";
    public static final String SSL_CLIENT_TRUST_STORE_PASSWORD = "sslClientTrustStorePassword";
    /**
     * Each command runs through /bin/sh -c in executeCommand, which joins output lines with no
     * separator. isEmr and isDataproc only test whether the output is non-empty. getCDHJarPath
     * instead keeps the text from the first slash, drops its last two levels and adds /jars/, e.g.
     * output x /a/b/c/d gives /a/b/jars/.
     */
    public static final String HDP_VERSION_COMMAND = "hadoop version | grep hdp";
    public static final String CDH_VERSION_COMMAND = "hadoop version | grep cdh";
    public static final String EMR_VERSION_COMMAND = "hadoop version | grep amzn";
    public static final String IS_THIS_DATAPROC_COMMAND = "ls /etc/google-dataproc";

    /**
     * The binary limit equals Integer.MAX_VALUE, 2147483647, and the string limit is one below it.
     */
    public static final int MAX_STRING_SIZE_BYTES = 2147483646;
    public static final int MAX_BINARY_SIZE_BYTES = 2147483647;
    /**
     * Passed to QGILogger.getRCLogger by the factory to name the connector's logger.
     */
    public static final String CONNECTOR_NAME = "spark";
    public static final String SPARK_VERSION = "2.1";

    public static final String KEYTAB = "keytab";
    public static final String ADD_JAR = "ADD JAR ";
    //Lob support
    public static final String LOB_SUPPORT = "lobSupport";

    /** Temporary table-specific properties. */
    public static final SchemaType CONNECTOR_SCHEMA_TYPE = SchemaType.SCHEMA;
    public static final String INFERSCHEMA = "tdqg.inferschema";

    /** Used in default max of varchar(inferSchema) */
    public static final int MAX_VARCHAR_SIZE_BYTES = 64000;
    public static final int MAX_VARBYTE_SIZE_BYTES = 64000;

    /** List of hadoop configuration file returned by the query service */
    public static List<String> configurationFileList = Collections
            .unmodifiableList(new ArrayList<>(Arrays.asList( "core-site.xml",
                    "hdfs-site.xml", "hive-site.xml")));

    /** Require configuration file for Kerberos **/
    public static List<String> kerberosRQDConf = Collections
            .unmodifiableList(new ArrayList<>(Arrays.asList("core-site.xml")));

    /** Required configuration file running mode THRIFTSERVER in Yarn **/
    public static List<String> thriftServerOnYarnRQDConf = Collections
            .unmodifiableList(new ArrayList<>(Arrays.asList("hive-site.xml")));

    /**
     * getMissingConfSet keeps only the names from these lists that appear in the given file queue.
     * For example, take security kerberos, execution type SPARK-SUBMIT and a queue of
     * core-site.xml and hdfs-site.xml. kerberosRQDConf contributes core-site.xml and this list
     * contributes hdfs-site.xml, while hive-site.xml is dropped because the queue lacks it.
     */
    public static List<String> sparkLauncherOnYarnRQDConf = Collections
            .unmodifiableList(new ArrayList<>(Arrays.asList("hive-site.xml", "hdfs-site.xml")));

    /** Supported encoding by spark **/
    public static final List<Charset> supportEncoding = Collections
            .unmodifiableList(new ArrayList<>(Arrays.asList(StandardCharsets.ISO_8859_1,
                    StandardCharsets.US_ASCII, StandardCharsets.UTF_16, StandardCharsets.UTF_8)));

    public static String hiveConfFile = "hive-site.xml";

    public static final String sparkApplicationClass = "com.pribedex.querygrid.qgc.spark.SparkApplicationFactory";

    /** Properties to remove from passing to the Spark driver */
    public static final Set<String> removeFromConfig = new HashSet<String>();

    static {
        // The literals here must match the real key names exactly; databaseName and tempDbName are
        // the same strings as DATABASE_NAME and TEMP_DB_NAME. Because this is a HashSet, adding a
        // key twice has no effect.
        removeFromConfig.add("server");
        removeFromConfig.add("databaseName");
        removeFromConfig.add(SparkConstants.KEYTAB);
        removeFromConfig.add("loaderConnectorName");
        removeFromConfig.add(SparkConstants.DEFAULT_STRING_SIZE);
        removeFromConfig.add("security");
        removeFromConfig.add(SparkConstants.HADOOP_CONF_PATH);
        removeFromConfig.add(SparkConstants.COLL_ACT_CNT);
        removeFromConfig.add("remoteConnectorName");
        removeFromConfig.add("hadoopLibPath");
        removeFromConfig.add("tempDbName");
        removeFromConfig.add(SparkConstants.DEFAULT_BINARY_SIZE);
        removeFromConfig.add("port");
        removeFromConfig.add("remoteConnectorClassName");
        removeFromConfig.add("disablePushdown");
        removeFromConfig.add(SparkConstants.SSL_CLIENT_TRUST_STORE_PATH);
        removeFromConfig.add(SparkConstants.SSL_CLIENT_TRUST_STORE_PASSWORD);
    }

    /**
     * Various file path required by the Querygrid STS Thrift server of the
     * spark application.
     */
    public static final String SPARK_PATH = "/tdqg-spark/";
    public static final String SPARK_MAXFAILURES = "spark.task.maxFailures";
    public static final String SPARK_BLACKLIST = "spark.blacklist.enabled";

    /* Spark Hadoop Properties */
    public static final String QUEUE_NAME = "queueName";

    /* Connection Property to enable or disable SSL */
    public static final String THRIFT_USE_SSL = "hive.server2.use.SSL";

    public static final String THRIFT_SSL_KEY_STORE_PATH = "hive.server2.keystore.path";
    public static final String THRIFT_SSL_KEY_STORE_PASSWORD = "hive.server2.keystore.password";

    public static final ArrayList<String> SparkCommonJars = new ArrayList<String>();

    static {
        // Entries are regular expressions that String.matches tests against a whole file name, so
        // the dot before jar also matches any character; guava-.*.jar matches guava-14.0.1.jar.
        // getJarPath takes at most one file per pattern: the first that Files.find returns in the
        // first search folder that has a match.
        SparkCommonJars.add("hadoop-auth.*.jar");
        SparkCommonJars.add("hadoop-mapreduce-client-core.*.jar");
        SparkCommonJars.add("guava-.*.jar");
        SparkCommonJars.add("slf4j-api.*.jar");
        SparkCommonJars.add("log4j.*.jar");
        SparkCommonJars.add("commons-io.*.jar");
        SparkCommonJars.add("commons-logging.*.jar");
        SparkCommonJars.add("commons-collections.*.jar");
        SparkCommonJars.add("commons-lang-.*jar");
        SparkCommonJars.add("commons-configuration.*.jar");
        SparkCommonJars.add("spark-network-common_.*.jar");
        SparkCommonJars.add("woodstox-core-.*.jar");
        SparkCommonJars.add("stax2-api-.*.jar");
        SparkCommonJars.add("commons-codec.*.jar");
    }

    public static final ArrayList<String> SparkRemoteConnJars = new ArrayList<String>();

    static {
        // addAll copies the common patterns as they are when this block runs. The block sits below
        // SparkCommonJars' block, so the copy is complete, but later changes to SparkCommonJars do
        // not reach this list.
        SparkRemoteConnJars.addAll(SparkCommonJars);
        SparkRemoteConnJars.add("hadoop-common.*.jar");
        SparkRemoteConnJars.add("hive-exec.*.jar");
        SparkRemoteConnJars.add("hive-jdbc.*.jar");
        SparkRemoteConnJars.add("libthrift-.*.jar");
        SparkRemoteConnJars.add("httpclient.*.jar");
        SparkRemoteConnJars.add("httpcore.*.jar");
        SparkRemoteConnJars.add("spark-hive-thriftserver.*.jar");
        SparkRemoteConnJars.add("hive-metastore.*.jar");
    }

    public static final ArrayList<String> SparkLauncherCDHConnJars = new ArrayList<String>();

    static {
        SparkLauncherCDHConnJars.addAll(SparkCommonJars);

        // hadoop jars, excluding test and nfs jars
        SparkLauncherCDHConnJars.add("hadoop-common(?!.*tests.*).*.jar");
        // The negative lookahead rejects a name if anything after the hadoop-hdfs- prefix contains
        // nfs or tests: hadoop-hdfs-3.0.0.jar matches, hadoop-hdfs-nfs-3.0.0.jar does not.
        SparkLauncherCDHConnJars.add("hadoop-hdfs-(?!.*(nfs|tests).*).*.jar");

        SparkLauncherCDHConnJars.add("htrace-core4.*.jar");

        // hive jars to include
        SparkLauncherCDHConnJars.add("hive-exec-(?!.*(core).*).*.jar");

        SparkLauncherCDHConnJars.add("spark-launcher_.*.jar");
        SparkLauncherCDHConnJars.add("hadoop-mapreduce-client-common-.*.jar");
        SparkLauncherCDHConnJars.add("commons-cli.*.jar");
        SparkLauncherCDHConnJars.add("hive-shims-common-.*.jar");
        SparkLauncherCDHConnJars.add("hive-shims-0.23.*.jar");
    }

    public static final ArrayList<String> SparkLauncherConnJars = new ArrayList<String>();
    static {
        SparkLauncherConnJars.addAll(SparkCommonJars);
        SparkLauncherConnJars.add("hive-exec.*.jar");
        SparkLauncherConnJars.add("hadoop-common.*.jar");
        SparkLauncherConnJars.add("hadoop-hdfs-.*.jar");
        SparkLauncherConnJars.add("htrace-core.*.jar");
        SparkLauncherConnJars.add("spark-launcher_.*.jar");
        SparkLauncherConnJars.add("commons-cli.*.jar");
        // The \\d requires a digit right after the prefix, so the prefix followed directly by a
        // version such as 3.1.0.jar matches, while a name with a further word before the version
        // does not.
        SparkLauncherConnJars.add("hadoop-azure-\\d.*.jar");
        SparkLauncherConnJars.add("azure-storage-.*.jar");
        SparkLauncherConnJars.add("jetty-util-.*.hwx.jar");
    }

    /**
     * checkForMissingJars removes these entries from the missing list with removeAll, which
     * compares strings by equality, so each must be written exactly as the pattern appears in the
     * jar lists. A missing optional jar is then ignored, and the whole check is skipped when the
     * config has an isTest key.
     */
    public static final List<String> OptionalJars = new ArrayList<String>();
    static {
        OptionalJars.add("woodstox-core-.*.jar");
        OptionalJars.add("stax2-api-.*.jar");
        OptionalJars.add("hadoop-azure-\\d.*.jar");
        OptionalJars.add("azure-storage-.*.jar");
        OptionalJars.add("jetty-util-.*.hwx.jar");
    }
}
