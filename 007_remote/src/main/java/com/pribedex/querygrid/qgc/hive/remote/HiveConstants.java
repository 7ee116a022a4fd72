/*
 * Gathers the fixed strings and numbers that the Hive remote connector shares, in one class that
 * cannot be instantiated. These cover connector property keys, Hadoop and Hive configuration keys,
 * shell commands and markers for telling Hadoop builds and Hive versions apart, library sub-paths,
 * and size limits. Three static blocks fill the two jar-name lists and the set of property keys to
 * drop, and they run in textual order when the class first loads. The two lists wrapped with
 * Collections.unmodifiableList reject changes, but the jar lists and the key set are plain
 * collections that stay modifiable.
 */
package com.pribedex.querygrid.qgc.hive.remote;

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
 *
 * Helper class for Hive constants used throughout classes.
 *
 */
class HiveConstants {
    /**
     * Keys under which connector properties are read. Several of these values are written out
     * again as literals in removeFromConfig below, so changing a value here does not change that
     * set.
     */
    public static final String DATABASE_NAME = "databaseName";
    public static final String QUEUE_NAME = "queueName";
    public static final String HIVE_ENGINE = "hiveEngine";
    public static final String NUM_MAPPERS = "numMappers";
    public static final String DEFAULT_STRING_SIZE = "defaultStringSize";
    public static final String DEFAULT_BINARY_SIZE = "defaultBinarySize";
    public static final String LOB_SUPPORT = "lobSupport";
    public static final String IS_HS2_HA_ENABLED = "isHS2HAEnabled";
    public static final String NUM_EXECUTOR_CORES = "numExecutorCores";
    public static final String COLL_ACT_CNT = "collectActivityCount";
    public static final String ENABLE_FAULT_TOL = "enableHiveTaskRetries";
    public static final String HADOOP_LIB_PATH = "hadoopLibPath";
    public static final String CUSTOM_LIB_PATH = "customLibPath";
    public static final String CONNECTOR_PATH = "connectorPath";

    /**
     * These trust-store constants hold the keys sslKeyStorePath and sslKeyStorePassword, the same
     * text that removeFromConfig lists.
     */
    public static final String SSL_CLIENT_TRUST_STORE_PATH = "sslKeyStorePath";
    public static final String SSL_CLIENT_TRUST_STORE_PASSWORD = "sslKeyStorePassword";

    public static final String KERBEROS_KEYTAB = "keytab";
    public static final String KERBEROS_HIVE_PRINCIPAL = "hivePrincipal";
    /**
     * The _NVP_NAME values are human-readable property labels rather than keys, and HiveErrors
     * embeds KERBEROS_HIVE_PRINCIPAL_NVP_NAME and KNOX_GATEWAY_HOST_NVP_NAME in its messages.
     */
    public static final String KERBEROS_HIVE_PRINCIPAL_NVP_NAME = "Hive Kerberos Principal";

    public static final String KNOX_GATEWAY_HOST = "knoxGatewayHost";
    public static final String KNOX_GATEWAY_HOST_NVP_NAME = "Knox Gateway Host";
    public static final String KNOX_GATEWAY_PORT = "knoxGatewayPort";
    public static final String KNOX_CONTEXT_PATH = "knoxContextPath";
    public static final String KNOX_TRUSTSTORE_PATH = "knoxTrustStorePath";
    public static final String KNOX_TRUSTSTORE_PASSWORD = "knoxTrustStorePassword";
    public static final String KNOX_CONN_USER_NAME = "knoxConnUserName";
    public static final String KNOX_CONN_PASSWORD = "knoxConnPassword";

    public static final String TDQG_REMOTE_CONFIGS = "tdqg.remote.configs";
    public static final String TDQG_REMOTE_NODE_CONFIG = "tdqg.remote.node_config";
    public static final String INITIATOR_FORMAT = "initiator.format";

    public static final String HIVE_USE_SSL = "hive.server2.use.SSL";
    public static final String HIVE_SSL_KEY_STORE_PATH = "hive.server2.keystore.path";
    public static final String HIVE_SSL_KEY_STORE_PASSWORD = "hive.server2.keystore.password";

    public static final String TEMP_DB_NAME = "tempDbName";
    public static final String DEFAULT_TEMP_DB_NAME = "default";
    public static final String DEFAULT_DATABASE_NAME = "default";

    /**
     * A fully qualified class name kept as plain text, which the compiler does not check, so
     * moving or renaming that class means editing this string too.
     */
    public static final String HIVE_CONNECTOR = "com.pribedex.querygrid.qgc.hive.remote.HiveConnector";
    public static final String HADOOP_CONF_PATH = "confFilePaths";
    public static final String HADOOP_PROPERTIES = "hadoopProperties";
    public static final String FALSE = "false";

    public static final String factoryVersion = "2_0";
    /**
     * Shell pipelines that keep only the hadoop version output lines containing each marker; the
     * pipe needs a shell to interpret it, and grep prints nothing when no line matches.
     * DATAPROC_VERSION_COMMAND filters on hadoop-common alone, so any line that
     * EMR_VERSION_COMMAND prints also passes it.
     */
    public static final String HDP_VERSION_COMMAND = "hadoop version | grep hdp";
    public static final String CDH_VERSION_COMMAND = "hadoop version | grep cdh";
    public static final String EMR_VERSION_COMMAND = "hadoop version | grep amzn | grep hadoop-common";
    public static final String DATAPROC_VERSION_COMMAND = "hadoop version | grep hadoop-common";
    public static final String CDH = "CDH";
    public static final String HDP = "HDP";
    public static final String EMR = "EMR";
    public static final String DATAPROC = "DATAPROC";
    /**
     * As substrings, HIVE_VERSION_3_CHECK is found in any text that contains Hive 3 followed by
     * anything, while HIVE_VERSION_1_CHECK also needs the minor digit.
     */
    public static final String HIVE_VERSION_COMMAND = "hive --version";
    public static final String HIVE_VERSION_1_CHECK = "Hive 1.1";
    public static final String HIVE_VERSION_3_CHECK = "Hive 3";

    public static final String ROLE_SUPPORT = "roleSupport";
    /**
     * Ends with a space so a jar path can be concatenated straight after it to form a Hive ADD JAR
     * statement.
     */
    public static final String ADD_JAR = "ADD JAR ";
    public static final String HIVE_USE_MV = "hive.materializedview.rewriting";


	/**
	 * Sub-paths that each end in a slash, so a file name can be appended without adding a
	 * separator.
	 */
	public static final String hcatPath = "hive-hcatalog/share/hcatalog/";
	public static final String hiveJDBCPath = "hive/jdbc/";
	public static final String hivePath = "hive/lib/";
	public static final String hadoopHdfsPath = "hadoop-hdfs/";
	public static final String mapreducePath = "hadoop-mapreduce/";
	public static final String clientPath = "hadoop/client/";

    /**
     * MAX_BINARY_SIZE_BYTES equals Integer.MAX_VALUE and MAX_STRING_SIZE_BYTES is one less, so
     * adding to either in int arithmetic can wrap to a negative value.
     */
    public static final int MAX_STRING_SIZE_BYTES = 2147483646;
    public static final int MAX_BINARY_SIZE_BYTES = 2147483647;
    public static final int MAX_VARCHAR_SIZE_BYTES = 64000;
    public static final int MAX_VARBYTE_SIZE_BYTES = 64000;

    public static final String CONNECTOR_NAME = "hive";
    public static final String HIVE_VERSION = "1.2.1";
    /**
     * A prefix that starts any jar name of the form hadoop-common-3.<rest>.
     */
    public static final String HADOOP3STR = "hadoop-common-3.";

    public static final SchemaType CONNECTOR_SCHEMA_TYPE = SchemaType.SCHEMA;
    /**
     * Each list wraps a fresh ArrayList that is never exposed, so add or set throws
     * UnsupportedOperationException and the contents cannot change.
     */
    public static final List<String> configurationFileList = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList("core-site.xml","hive-site.xml")));
    public static final List<Charset> supportEncoding = Collections.unmodifiableList(new ArrayList<Charset>(Arrays.asList(StandardCharsets.ISO_8859_1, StandardCharsets.US_ASCII,StandardCharsets.UTF_16,StandardCharsets.UTF_8)));
    public static final String hiveConfFile= "hive-site.xml";
    /**
     * Built in its declaration, so this list exists before the first static block appends to it.
     * The HDI list instead gets its instance inside its own block.
     */
    public final static ArrayList<String> hadoopRemoteConnJars = new ArrayList<String>();
    public final static ArrayList<String> hadoopHDIRemoteConnJars;

    public final static Set<String> removeFromConfig;

    //use reg exp for jar names
    static {
        // The entries mix exact names with patterns. Read as regular expressions, an unescaped dot
        // matches any character, and zookeeper.*.jar matches zookeeper.jar as well as names such
        // as zookeeper-client.jar.
        hadoopRemoteConnJars.add("hadoop-common.jar");
        hadoopRemoteConnJars.add("slf4j-api.jar");
        hadoopRemoteConnJars.add("hive-jdbc-.*-standalone.jar");
        hadoopRemoteConnJars.add("commons-cli.jar");
        hadoopRemoteConnJars.add("hadoop-mapreduce-client-core.jar");
        hadoopRemoteConnJars.add("hadoop-auth.jar");
        hadoopRemoteConnJars.add("hive-exec.jar");
        hadoopRemoteConnJars.add("log4j.jar");
        hadoopRemoteConnJars.add("xercesImpl.jar");
        hadoopRemoteConnJars.add("commons-io.jar");
        hadoopRemoteConnJars.add("hadoop-mapreduce-client-common.jar");
        hadoopRemoteConnJars.add("commons-configuration.*.jar");
        hadoopRemoteConnJars.add("commons-logging.jar");
        hadoopRemoteConnJars.add("gson.jar");
        hadoopRemoteConnJars.add("commons-collections.jar");
        hadoopRemoteConnJars.add("curator-client.jar");
        hadoopRemoteConnJars.add("curator-framework.jar");
        hadoopRemoteConnJars.add("zookeeper.*.jar");
    }

    static {
        // Adds Hive component jars and http, codec, lang and time libraries, and names
        // zookeeper.jar, commons-configuration.jar and hive-jdbc.jar exactly where the other list
        // uses patterns or the standalone jdbc jar.
        hadoopHDIRemoteConnJars = new ArrayList<String>();
        hadoopHDIRemoteConnJars.add("hadoop-common.jar");
        hadoopHDIRemoteConnJars.add("hive-common.jar");
        hadoopHDIRemoteConnJars.add("hive-service.jar");
        hadoopHDIRemoteConnJars.add("hive-serde.jar");
        hadoopHDIRemoteConnJars.add("hive-metastore.jar");
        hadoopHDIRemoteConnJars.add("hive-shims.jar");
        hadoopHDIRemoteConnJars.add("hive-shims-common.jar");
        hadoopHDIRemoteConnJars.add("httpclient-.*.jar");
        hadoopHDIRemoteConnJars.add("httpcore-.*.jar");
        hadoopHDIRemoteConnJars.add("libfb303-.*.jar");
        hadoopHDIRemoteConnJars.add("slf4j-api.jar");
        hadoopHDIRemoteConnJars.add("commons-cli.jar");
        hadoopHDIRemoteConnJars.add("hadoop-mapreduce-client-core.jar");
        hadoopHDIRemoteConnJars.add("hadoop-auth.jar");
        hadoopHDIRemoteConnJars.add("hive-exec.jar");
        hadoopHDIRemoteConnJars.add("log4j.jar");
        hadoopHDIRemoteConnJars.add("xercesImpl.jar");
        hadoopHDIRemoteConnJars.add("commons-io.jar");
        hadoopHDIRemoteConnJars.add("hadoop-mapreduce-client-common.jar");
        hadoopHDIRemoteConnJars.add("commons-configuration.jar");
        hadoopHDIRemoteConnJars.add("commons-logging.jar");
        hadoopHDIRemoteConnJars.add("gson.jar");
        hadoopHDIRemoteConnJars.add("commons-collections.jar");
        hadoopHDIRemoteConnJars.add("commons-codec-.*.jar");
        hadoopHDIRemoteConnJars.add("commons-lang-.*.jar");
        hadoopHDIRemoteConnJars.add("curator-client.jar");
        hadoopHDIRemoteConnJars.add("curator-framework.jar");
        hadoopHDIRemoteConnJars.add("zookeeper.jar");
        hadoopHDIRemoteConnJars.add("joda-time-.*.jar");
        hadoopHDIRemoteConnJars.add("hive-jdbc.jar");

    }


    // Connector property keys that are removed from the config
    static {
        // A HashSet, so order is not kept and adding an existing key has no effect. Keys matching
        // constants above must be kept in step by hand, and some keys, such as server, port and
        // security, have no constant here.
        removeFromConfig = new HashSet<String>();
        removeFromConfig.add("server");
        removeFromConfig.add("knoxConnPassword");
        removeFromConfig.add("databaseName");
        removeFromConfig.add("knoxConnUserName");
        removeFromConfig.add("keytab");
        removeFromConfig.add("loaderConnectorName");
        removeFromConfig.add("sslKeyStorePath");
        removeFromConfig.add("defaultStringSize");
        removeFromConfig.add("security");
        removeFromConfig.add("knoxContextPath");
        removeFromConfig.add("confFilePaths");
        removeFromConfig.add("collectActivityCount");
        removeFromConfig.add("disablePushdown");
        removeFromConfig.add("remoteConnectorName");
        removeFromConfig.add("hadoopLibPath");
        removeFromConfig.add("customLibPath");
        removeFromConfig.add("knoxGatewayHost");
        removeFromConfig.add("roleSupport");
        removeFromConfig.add("tempDbName");
        removeFromConfig.add("defaultBinarySize");
        removeFromConfig.add("sslKeyStorePassword");
        removeFromConfig.add("isHS2HAEnabled");
        removeFromConfig.add("knoxTrustStorePassword");
        removeFromConfig.add("port");
        removeFromConfig.add("knoxGatewayPort");
        removeFromConfig.add("knoxTrustStorePath");
        removeFromConfig.add("remoteConnectorClassName");
    }

    // prevent construction
    private HiveConstants() {
    }

    // Exception Types
    public static final String CUSTOM_QG_HIVE_EXCEPTION = "CustomQGHiveException";

    public static final int QG_UUID_STRING_SIZE = 37;
}
