/*
 * Static holder of shared values: configuration property keys, log level names, session and target
 * info keys, statistics and function info keys, default values and shared empty lists. The private
 * constructor throws AssertionError, so the class cannot be instantiated.
 */
package com.pribedex.querygrid.qgi.common;

import java.util.Arrays;
import java.util.List;

/**
 * Holds global values that are used by QueryGrid com.pribedex.qgi.common
 */
public final class Constants {

    /**
     * Throwing here also stops instantiation from inside the class or through reflection, not only
     * from outside.
     */
    private Constants() {
        throw new AssertionError();
    }

    /** Default Max Buffer Size to be used by various connectors */
    public static final int DEFAULT_MAX_BUFFERSIZE = -1;

    /** Default Null values for various fields */
    public static final String NULL_DATABASE = null;
    /**
     * These defaults are plain nulls, so any code that receives them must handle null.
     */
    public static final String NULL_SCHEMA = null;
    public static final String NULL_TABLE = null;


    /** Default Instances of empty lists to be used by various connectors */

    public static final List<Column> EMPTY_LIST = Arrays.asList(new Column[0]);
    /**
     * Arrays.asList over a zero-length array gives fixed-size lists, where add or remove throws
     * UnsupportedOperationException. Because each list is one shared instance, callers must not
     * try to grow it.
     */
    public static final List<String> EMPTY_JSONQUERY = Arrays.asList(new String[0]);
    public static final List<String> EMPTY_QUERYTEXT = Arrays.asList(new String[0]);
    public static final List<TableMetadata> EMPTY_META = Arrays.asList(new TableMetadata[0]);

    /** Configuration properties */
    public static final String SERVER = "server";
    public static final String PORT = "port";
    public static final String SECURITY = "security";
    public static final String AUTH_USER_NAME = "authUserName";
    public static final String AUTH_PASSWORD = "authPassword";
    public static final String ENABLE_LOGGING = "enableLogging";
    public static final String REMOTE_CONNECTOR_CLASS_NAME = "remoteConnectorClassName";
    public static final String CONNECTOR_NAME = "connectorName";
    public static final String CONNECTOR_PATH = "connectorPath";
    public static final String FABRIC_PATH = "fabricPath";
    public static final String UUID = "uuid";
    public static final String NODE_CONFIG = "node_config";
    public static final String FINAL_PHASE_UUID = "finalUUID";
    public static final String TEMP_DB_NAME = "tempDbName";
    public static final int newVersion = -99;
    public static final String ROLE_NAME = "roleName";

    /** Enable Logging values */
    public static final String LOG_LEVEL_NONE = "NONE";
    public static final String LOG_LEVEL_WARN = "WARN";
    public static final String LOG_LEVEL_INFO = "INFO";
    public static final String LOG_LEVEL_DEBUG = "DEBUG";
    public static final String LOG_LEVEL_VERBOSE = "VERBOSE";


    /** Session Info Properties */
    public static final String SESSION_INFO_QUERY_ID = "queryId";
    /**
     * The key strings match the five identifier names used by the session info records: queryId,
     * hostId, sessionId, requestId, transactionId.
     */
    public static final String SESSION_INFO_HOST_ID = "hostId";
    public static final String SESSION_INFO_SESSION_ID = "sessionId";
    public static final String SESSION_INFO_REQUEST_ID = "requestId";
    public static final String SESSION_INFO_TRANSACTION_ID = "transactionId";

    /** Target Info Properties */
    public static final String TARGET_TYPE = "TARGET_TYPE";
    /**
     * Unlike the camel-case configuration keys, these key strings are upper case and equal to
     * their constant names.
     */
    public static final String TARGET_VERSION = "TARGET_VERSION";
    public static final String TARGET_FLAVOR = "TARGET_FLAVOR";


    /** Statistics keys */
    static final String STATIC_STATS_SUPPORTED = "STATIC_STATS";
    /**
     * These keys have no public modifier, so they are visible only inside
     * com.pribedex.querygrid.qgi.common.
     */
    static final String DELAYED_FETCH_SUPPORTED = "DELAYED_FETCH";
    static final String DYNAMIC_STATS_SUPPORTED = "DYNAMIC_STATS";
    
    /** Keys for function info */
    public static  final String FUNCTION_NAME = "RemoteFunctionName";
    /**
     * The nested keys differ from the plain ones by a "Nested" prefix, so both sets can sit in one
     * map as distinct keys.
     */
    public static  final String FUNCTION_CLAUSE = "RemoteFunctionClause";
    public static  final String FUNCTION_ON_TABLES = "RemoteFunctionOnTables";
    public static  final String NESTED_FUNCTION_NAME = "NestedRemoteFunctionName";
    public static  final String NESTED_FUNCTION_CLAUSE = "NestedRemoteFunctionClause";
    public static  final String NESTED_FUNCTION_ON_TABLES = "NestedRemoteFunctionOnTables";
    public static  final String FUNCTION_RESULT_TABLE = "RemoteFunctionResultDT";
    public static  final String FUNCTION_WHERE_CLAUSE = "FunctionWhereClause";
    public static  final String TEMP_TABLES = "TempTables";
    public static  final String PASS_THRU_JSON = "PassThruJSON";
    public static  final String PASS_BACK_JSON = "PassBackJSON"; 
    public static  final String PASS_THRU_FUNCTION_RESULT_DT = "PassThruFunctionResultDT";



    /**
     * The five states keep their declared order; ordinal() and values() follow it, so reordering
     * changes any code that relies on them.
     */
    public enum State {
        READ_ROW_START, READ_ROW_CONT, WRITE_BUF_START, WRITE_BUF_CONT, WRITE_ROW_CONT
    }

}
