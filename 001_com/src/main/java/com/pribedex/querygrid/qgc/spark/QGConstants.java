/*
 * Gathers the shared names and limits, grouped by prefix. SYS_ entries are Spark, Hive and Hadoop
 * configuration property names, LINK_ and CONF_ entries are connector setting names, and the
 * loader entries are class names resolved through QGClassLoader. The rest are paths, codec class
 * names, sizes, timeouts and abort codes.
 */
package com.pribedex.querygrid.qgc.spark;

/**
 * Constants used through the entire TDQGC-Spark project.
 */
public class QGConstants {

    /**
     * The private constructor blocks instantiation, so only the static fields are used.
     */
    private QGConstants() {}

    /**
     * These property names are spelled exactly as Spark, Hive and Hadoop spell them, because they
     * are looked up verbatim in those systems' configurations.
     */
    public static final String SYS_SPARK_SQL_CROSSJOIN_ENABLE = "spark.sql.crossJoin.enabled";
    public static final String SYS_HIVE_COMPRESS = "hive.exec.compress.output";
    public static final String SYS_COMPRESS_TYPE = "io.seqfile.compression.type";
    public static final String SYS_COMPRESS_CODEC = "mapreduce.output.fileoutputformat.compress.codec";
    public static final String SYS_PARQUET_COMPRESS = "parquet.compression";
    public static final String SYS_SUPP_SUBDIR = "hive.mapred.supports.subdirectories";
    public static final String SYS_DIR_RECUR = "mapreduce.input.fileinputformat.input.dir.recursive";
    public static final String SYS_SPARK_SPECULATIVE = "spark.speculation";
    public static final String SYS_SPARK_COMMITTER_PROTOCOL_CLASS = "spark.sql.sources.commitProtocolClass";
    public static final String SYS_COMMITTER_SUCCESS_RECORDING = "mapreduce.fileoutputcommitter.marksuccessfuljobs";
    public static final String SYS_MAX_PART_BYTES = "spark.sql.files.maxPartitionBytes";
    public static final String SYS_INFER_SCHEMA = "spark.sql.inferschema";
    public static final String SYS_MAPPER_ID = "mapred.task.id";

    /**
     * Link setting names. The timeout, buffer and interval values they identify carry no unit in
     * this code.
     */
    public static final String LINK_NUM_MAPPERS = "numExecutors";
    public static final String LINK_SHM_PATH = "shmPath";
    public static final String LINK_ENABLE_LOGGING = "enableLogging";
    public static final String LINK_LOG_PATH = "logfilePath";
    public static final String LINK_CONN_PATH = "connectorPath";
    public static final String LINK_FABRIC_PATH = "fabricPath";
    public static final String LINK_IMPORT_TIMEOUT = "importTimeout";
    public static final String LINK_RESP_TIMEOUT = "responseTimeout";
    public static final String LINK_READ_TIMEOUT = "readTimeout";
    public static final String LINK_WRITE_TIMEOUT = "writeTimeout";
    public static final String LINK_BUFFER_COUNT = "linkBufferCount";
    public static final String LINK_BUFFER_SIZE = "linkBufferSize";
    public static final String LINK_HANDSHAKE_TIMEOUT = "linkHandshakeTimeout";
    public static final String LINK_HEARTBEAT_INTERVAL = "linkHeartbeatInterval";
    public static final String LINK_OVERRIDE_PROP = "overridablePropertyNames";
    public static final String LINK_COMPRESSION_CODEC = "compressionCodec";

    /**
     * QGCommitter.setupJob reads CONF_JARS, CONF_SO_JAR and CONF_CACHE_KEY from the Hadoop
     * configuration to build its loader, and the jars value is a colon-separated path list.
     */
    public static final String CONF_JARS = "jars";
    public static final String CONF_SO_JAR = "soJar";
    public static final String CONF_CACHE_KEY = "cacheKey";
    public static final String CONF_UUID = "uuid";
    public static final String CONF_NODE_CONFIG = "nodeConfig";
    public static final String CONF_LOG_LEVEL = "logLevel";
    public static final String CONF_DATABASE = "database";
    public static final String CONF_SCHEMA = "schema";
    public static final String CONF_TABLE = "tableOnly";
    public static final String CONF_LOCAL_USER = "localUser";
    public static final String CONF_COND_LIST = "conds";
    public static final String CONF_OVERRIDDEN = "overridden";
    public static final String CONF_FILTER_TEXT_STR = "filterTextConfString";

    public static final String SH_TABLE = "table";
    public static final String SH_LINK = "link";
    public static final String SH_VERSION = "version";
    public static final String FS_NAME = "fsname";

    /**
     * MISC_LINK_FILE_PATH ends in a slash and MISC_FILE_EXT includes its leading dot, so a name
     * can be appended to either directly.
     */
    public static final String MISC_LINK_DEFAULT_VERSION = "active";
    public static final String MISC_LINK_FILE_PATH = "/etc/opt/teradata/tdconfig/tdqg/";
    public static final String MISC_FILE_EXT = ".conf";
    public static final String MISC_FILE_SEPARATOR = "_";
    public static final String MISC_TDQGI = "tdqgi-all";
    public static final String MISC_LOADER = "loader-";
    public static final String JSON_JAR = "json-";

    /**
     * Binary class names passed to QGLoaderCache.getLoader. Each must name a class in the loader
     * jars that can be cast to QGSparkLoader, and COMMITTER_LOADER is the one QGCommitter asks
     * for.
     */
    public static final String COMMITTER_LOADER = "com.pribedex.querygrid.qgc.spark.loader.QGCommitterLoader";
    public static final String OUTPUT_WRITER_LOADER = "com.pribedex.querygrid.qgc.spark.loader.QGOutputWriterLoader";
    public static final String RELATION_LOADER = "com.pribedex.querygrid.qgc.spark.loader.QGRelationLoader";
    public static final String RECORD_READER_LOADER = "com.pribedex.querygrid.qgc.spark.loader.QGRecordReaderLoader";
    public static final String FILE_FORMAT_LOADER = "com.pribedex.querygrid.qgc.spark.loader.QGFileFormatLoader";
    public static final String FILTER_PUSHDOWN_LOADER = "com.pribedex.querygrid.qgc.spark.loader.QGFilterPushdownLoader";
    public static final String FILE_FORMAT = "com.pribedex.querygrid.qgc.spark.QGFileFormat";
    public static final String COMMITTER_PROTOCOL = "com.pribedex.querygrid.qgc.spark.QGFileCommitProtocol";

    /**
     * Fully qualified names of Hadoop compression codec classes, suitable as the value of the
     * codec property above.
     */
    public static final String FQCN_DEFLATE = "org.apache.hadoop.io.compress.DeflateCodec";
    public static final String FQCN_BZIP2 = "org.apache.hadoop.io.compress.BZip2Codec";
    public static final String FQCN_GZIP = "org.apache.hadoop.io.compress.GzipCodec";
    public static final String FQCN_LZ4 = "org.apache.hadoop.io.compress.Lz4Codec";
    public static final String FQCN_SNAPPY = "org.apache.hadoop.io.compress.SnappyCodec";

    public static final String CONNECTOR_NAME = "spark";
    /**
     * The binary limit is Integer.MAX_VALUE and the string limit is one less, 2147483646.
     */
    public static final int MAX_BINARY_SIZE_BYTES = Integer.MAX_VALUE;
    public static final int MAX_STRING_SIZE_BYTES = Integer.MAX_VALUE - 1;
    /**
     * These wait and timeout values are plain ints with no unit stated here.
     */
    public static final int CHECK_QUERY_RESPONSE_WAIT_TIME = 2000;
    public static final int READ_BUFFER_TIMEOUT = 1000;
    /**
     * 1024 * 1024 evaluates to 1048576.
     */
    public static final int WRITE_BUFFER_FOR_CONNECTOR = (1024 * 1024);

    public static final String TDQG_REMOTE_CONFIGS = "tdqg.remote.configs";
    public static final String TDQG_REMOTE_NODE_CONFIG = "tdqg.remote.node_config";
    /**
     * When this key is present in a job configuration, QGCommitter acts as a non-initiator and
     * skips every forwarded callback.
     */
    public static final String TDQG_REMOTE_INITIATOR_FORMAT = "tdqg.remote.initiator_format";
    public static final String INFERSCHEMA = "tdqg.inferschema";
    public static final String NODE_INFO = "nodeinfo";
    public static final String INITIATOR_FORMAT = "initiator.format";
    public static final String TDQGI_JAR_PATH = "tdqgiJarPath";
    public static final String SPARK_PATH = "/tdqg-spark/";
    public static final String SPARK_DUMMY_FILE = "tdqg-spark.txt";
    public static final int SPARK_DISP_LIMIT = 1000;

    public static final String DISABLE_PUSHDOWN = "disablePushdown";
    public static final String UNSUPPORTED_TEXT = "Unsupported";
    public static final String NOT_SUPPORTED_COMMENT = "Not Supported";
    public static final String TDQG_ABORT = "tdqg.abort";
    /**
     * Abort modes are numbered 0 to 3, and 0 means no abort.
     */
    public static final int ABORT_NONE = 0;
    public static final int ABORT_DATA_XFER = 1;
    public static final int ABORT_BEFORE_EOF = 2;
    public static final int ABORT_CHAN_CLOSE = 3;
    public static final String HADOOP_PROPERTIES = "hadoopProperties";
    /**
     * Four is the length of the .jar suffix that QGLoaderCache.getVersion cuts from the end of a
     * jar name.
     */
    public static final int LENGTH_OF_JAR_EXTENSION = 4;

    // Jar name prefixes used to extract version strings for comparison.
    public static final String LOADER_FACTORY_VERSION_PREFIX = "loaderfactory-";
    public static final String SPARK_LOADER_VERSION_PREFIX = "spark-loader-";

    /**
     * QGLoaderCache prints this after a Warning: prefix when the two jar versions differ.
     */
    public static final String LOADER_FACTORY_VERSION_MISMATCH_WARNING = "LoaderFactory jar provided to spark-shell does not match the connector version specified in Viewpoint.  Check your add jar command or spark-shell args to make sure they specify the path to the correct loader-factory jar.";

    /**
     * This is the value String.indexOf returns when the text is absent, and getVersion compares
     * against it.
     */
    public static final int INDEX_NOT_FOUND = -1;

}
