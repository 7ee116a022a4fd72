/*
 * Static helpers for a Spark connector to a query grid. They copy connector settings out of a
 * Spark or Hadoop configuration into string maps, and turn those maps to and from one
 * comma-separated string. They map column types from the grid's global type enum to Spark SQL
 * types and back, recursing into array, row and map element types. They also wrap errors into
 * unchecked exceptions tagged with an id, list active Hadoop task-tracker hosts, and warn when the
 * connector path does not match the loaded jar.
 */
package com.pribedex.querygrid.qgc.spark.loader.util;

import com.pribedex.querygrid.qgc.spark.QGConstants;
import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.QGIException;
import com.pribedex.querygrid.qgi.common.QGILogger;
import com.pribedex.querygrid.rc2.types.GlobalTypes;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Cluster;
import org.apache.hadoop.mapreduce.TaskTrackerInfo;
import org.apache.spark.sql.RuntimeConfig;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;

public class QGUtils
{
    /**
     * Empty private constructor so the class is never instantiated; every member is static.
     */
    private QGUtils(){};

    /**
     * Copies a fixed set of connector keys from the Spark runtime config, using null as the
     * default, so unset keys stay in the map with a null value rather than being left out.
     */
    public static Map<String, String> getConfigMap(RuntimeConfig conf)
    {
        Map<String, String> confMap = new HashMap<String, String>();
        confMap.put("shmPath", conf.get("shmPath", null));
        confMap.put("responseTimeout", conf.get("responseTimeout", null));
        confMap.put("readTimeout", conf.get("readTimeout", null));
        confMap.put("writeTimeout", conf.get("writeTimeout", null));

        confMap.put("linkBufferCount", conf.get("linkBufferCount", null));
        confMap.put("linkBufferSize", conf.get("linkBufferSize", null));
        confMap.put("linkHandshakeTimeout", conf.get("linkHandshakeTimeout", null));
        confMap.put("linkHeartbeatInterval", conf.get("linkHeartbeatInterval", null));

        confMap.put("enableLogging", conf.get("enableLogging", null));
        confMap.put("logfilePath", conf.get("logfilePath", null));
        confMap.put("connectorPath", conf.get("connectorPath", null));
        confMap.put("fabricPath", conf.get("fabricPath", null));
        return confMap;
    }

    /**
     * Hadoop variant of the copy: unset keys map to null, except importTimeout, which is added
     * only when it is set.
     */
    public static Map<String, String> getConfigMap(Configuration conf)
    {
        Map<String, String> confMap = new HashMap<String, String>();
        confMap.put("shmPath", conf.get("shmPath"));

        // Reads the key twice: once to test presence, once to store.
        if (conf.get("importTimeout") != null)
        {
            confMap.put("importTimeout", conf.get("importTimeout"));
        }

        confMap.put("responseTimeout", conf.get("responseTimeout"));
        confMap.put("readTimeout", conf.get("readTimeout"));
        confMap.put("writeTimeout", conf.get("writeTimeout"));

        confMap.put("linkBufferCount", conf.get("linkBufferCount"));
        confMap.put("linkBufferSize", conf.get("linkBufferSize"));
        confMap.put("linkHandshakeTimeout", conf.get("linkHandshakeTimeout"));
        confMap.put("linkHeartbeatInterval", conf.get("linkHeartbeatInterval"));

        confMap.put("enableLogging", conf.get("enableLogging"));
        confMap.put("logfilePath", conf.get("logfilePath"));
        confMap.put("connectorPath", conf.get("connectorPath"));
        confMap.put("fabricPath", conf.get("fabricPath"));
        return confMap;
    }

    /**
     * Builds, but does not throw, an unchecked exception whose message is the id (or a
     * placeholder) plus a colon and a detail, e.g. a null id and an IOException("x") give "No UUID
     * available for the exception: x"; callers must throw the result themselves.
     */
    public static RuntimeException propagate(Throwable t, String uuid)
    {
        StringBuilder builder = new StringBuilder();

        if(uuid != null)
        {
            builder.append(uuid);
        }
        else
        {
            builder.append("No UUID available for the exception");
        }
        builder.append(": ");

        if(t.getMessage()!= null){
            builder.append(t.getMessage());
        }
        else if (t.getMessage() == null)
        {
            // With no message of its own, the cause's message is used, which is appended as the
            // text "null" if the cause also has none; with no cause, the class name is used.
            Throwable th = t.getCause();
            if (th != null)
                builder.append(th.getMessage());
            else
                builder.append(t.getClass().getName());
        }
        else
        {
            builder.append("No message available for the exception");
        }

        // A QGIException is not chained as the cause, so only its message survives; any other
        // throwable is kept as the cause along with its stack.
        if (t instanceof QGIException)
        {
            return new RuntimeException(builder.toString());
        }
        else
        {
            return new RuntimeException(builder.toString(), t);
        }
    }

    /**
     * Spark RuntimeConfig.get without a default throws NoSuchElementException when a key is unset,
     * so both logfilePath and connectorPath must be configured before calling this.
     */
    public static Map<String, String> getLoggingMap(RuntimeConfig conf, String level, String uuid)
    {
        Map<String, String> config = new HashMap<String, String>();
        config.put("logfilePath", conf.get("logfilePath"));
        config.put("connectorPath", conf.get("connectorPath"));
        config.put("enableLogging", level);
        config.put("uuid", uuid);

        return config;
    }

    /**
     * Unlike the Spark variant, unset paths become empty strings here instead of failing.
     */
    public static Map<String, String> getLoggingMap(Configuration conf, String level, String uuid)
    {
        Map<String, String> config = new HashMap<String, String>();
        config.put("logfilePath", conf.get("logfilePath",""));
        config.put("connectorPath", conf.get("connectorPath",""));
        config.put("enableLogging", level);
        config.put("uuid", uuid);

        return config;
    }

    /**
     * Emits key=value followed by a comma for every entry, including the last, e.g. {a=1} gives
     * "a=1,"; null values become the text "null", and the order follows HashMap iteration.
     */
    public static String getStringFromMap(Map<String, String> map)
    {
        StringBuilder str = new StringBuilder("");
        for (Map.Entry<String, String> entry : map.entrySet())
        {
            str.append(entry.getKey() + "=" + entry.getValue() + ",");
        }
        return str.toString();
    }

    /**
     * Inverse of getStringFromMap: splits on commas, then on each "=", and skips pieces without
     * one, e.g. "a=1,b=,c" gives {a=1, b=""} and drops c.
     */
    public static Map<String, String> getMapFromString(String str)
    {
        Map<String,String> map = new HashMap<String,String>();
        String[] kvs = str.split(",");
        for (String kv : kvs)
        {
            if (kv.contains("="))
            {
                // keep trailing empty values such as "key="
                String[] t = kv.split("=", -1);
                // Only the text between the first and second "=" is kept, so "k=x=y" stores k as
                // "x"; a later duplicate key overwrites an earlier one.
                map.put(t[0], t[1]);
            }
        }
        return map;
    }

    /**
     * Public entry point that delegates to the Hadoop lookup below.
     */
    public static String getDataNodes(Configuration conf, QGILogger log) throws Exception {
	    return getHadoopDataNodes(conf, log);
    }

    /**
     * Returns list of data node in comma separated format
     */
    private static  String getHadoopDataNodes(Configuration conf, QGILogger log) throws Exception {
        StringBuilder nodes = new StringBuilder();

        try {

            // Asks the cluster for its active task trackers and joins their host names with
            // commas, producing an empty string when none are active.
            Cluster cluster = new Cluster(conf);
            TaskTrackerInfo[]  tti = cluster.getActiveTaskTrackers();

            for (int i=0; i < tti.length; i++) {
                // A tracker name such as "tracker_hostA:rest" loses every "tracker_" and then
                // everything from the first colon, leaving "hostA"; a name without a colon makes
                // substring throw, which the handler below catches.
                String node = tti[i].getTaskTrackerName().replaceAll("tracker_", "");
                node = node.substring(0,node.indexOf(':'));

                if (i == 0) {
                    nodes.append(node);
                } else {
                    nodes.append("," + node );
                }
            }

        } catch (Exception e)

        {
            // The stack trace goes to stderr, and the rethrown plain Exception carries only the
            // original message, not the cause.
            e.printStackTrace();
            throw new Exception("Exception in QGUtils.getDataNodes " + e.getMessage() );
        }

        return nodes.toString();

    }



    /**
     * Converts one column to a Spark type, recursing into element, field, key and value columns
     * for composite types.
     */
    public static DataType globalToSparkType(Column col)
    {
        GlobalTypes gType = GlobalTypes.fromInt(col.getGlobalTypes());

        // The unsupported flag is checked after fromInt but before the switch, so a flagged column
        // is rejected whatever its global type.
        if (col.isUnsupportedType())
        {
            throw new RuntimeException("Unsupported data type by QueryGrid target connector for target database column: " + col.getName());
        }

        switch(gType) {
            case G_Boolean:
                return DataTypes.BooleanType;

            case G_ByteInt:
                return DataTypes.ByteType;

            case G_Byte:
            case G_Varbyte:
            case G_Blob:
                return DataTypes.BinaryType;

            case G_SmallInt:
                return DataTypes.ShortType;

            case G_Integer:
                return DataTypes.IntegerType;

            case G_BigInt:
                return DataTypes.LongType;

            case G_Float:
                return DataTypes.FloatType;

            case G_Number:
                // A Number with precision 1 or more falls through to the Decimal case and becomes
                // a decimal with the column's precision and scale.
                if (col.getPrecision() < 1)
                {
                    throw new RuntimeException("Target table column: " + col.getName() + " has a Number type that lacks precision and thus is not supported by the QueryGrid Spark connector.");
                }
            case G_Decimal:
                return DataTypes.createDecimalType(col.getPrecision(), col.getScale());
            case G_Double:
                return DataTypes.DoubleType;

            case G_Varchar_Latin:
            case G_Varchar_UTF16:
            case G_Char_Latin:
            case G_Char_UTF16:
            case G_Clob_Latin:
            case G_Clob_UTF16:
            case G_JSON_Latin:
            case G_JSON:
            case G_JSON_UTF16:
            case G_STGeometry:
            case G_XML:
                return DataTypes.StringType;


            case G_Date:
                return DataTypes.DateType;
            case G_TimeStamp:
                return DataTypes.TimestampType;

            // Some complex types
            case G_Array:
            {
                // Only the first base type is used, and unlike the varchar array cases below it is
                // not checked against the unsupported set first.
                Column bc = col.getBaseTypes()[0];
                return DataTypes.createArrayType(globalToSparkType(bc));
            }

            case G_Array_VC:
            case G_Array_VC_Latin:
            case G_Array_VC_UTF16:
            {
                // reject unsupported base types, recursively
                checkBaseType(col);

                // The walk over all nested base types has passed, so the first base type can now
                // be converted.
                Column c = col.getBaseTypes()[0];
                return DataTypes.createArrayType(globalToSparkType(c));
            }
            case G_Row:
            {
                Column [] cols = col.getBaseTypes();
                List<StructField> l = new ArrayList<StructField>();
                for (Column cf : cols) {
                    // Each row field keeps its column name and is always marked nullable.
                    l.add(DataTypes.createStructField(cf.getName(), globalToSparkType(cf), true));
                }
                return DataTypes.createStructType(l);
            }
            case G_Map:
            {
                // Base type 0 is the key and base type 1 the value, so a map column needs at least
                // two base types.
                Column ck = col.getBaseTypes()[0];
                Column cv = col.getBaseTypes()[1];
                return DataTypes.createMapType(globalToSparkType(ck),globalToSparkType(cv));
            }
            default:
                throw new RuntimeException("Unsupported global data type: " + gType + " by QueryGrid Spark connector for target database column: " + col.getName());
        }
    }

    /**
     * Global types rejected anywhere inside a varchar array's nested base types; built by
     * double-brace initialization, which makes an anonymous HashSet subclass, and read only by
     * checkBaseType.
     */
    final static Set<GlobalTypes> unsupportedBaseTypes = new HashSet<GlobalTypes>() {
        {
            add(GlobalTypes.G_NONE);
            add(GlobalTypes.G_UDT);
            add(GlobalTypes.G_UDT_Latin);
            add(GlobalTypes.G_UDT_UTF16);
            add(GlobalTypes.G_Clob);
            add(GlobalTypes.G_Struct);
            add(GlobalTypes.G_Struct_VC);
            add(GlobalTypes.G_Bit);
            add(GlobalTypes.G_Period);
            add(GlobalTypes.G_LongVarbit);
            add(GlobalTypes.G_TimeStampWithTimeZone);
            add(GlobalTypes.G_TimeWithTimeZone);
        }
    };

    /**
     * Replaces the column's base types with a one-element array holding a fresh column that has
     * only its global type set, the shape the array cases above read at index 0.
     */
    public static void setBaseType(Column columnDefinition, GlobalTypes globalTypes)
    {
        Column[] columns = new Column[1];
        Column c = new Column();
        c.setGlobalTypes(globalTypes);
        columns[0] = c;
        columnDefinition.setBaseTypes(columns);
    }

    /**
     * Depth-first walk over base types; a null array ends the recursion, and the first unsupported
     * type throws with the name of its parent column, the column being checked at that depth.
     */
    private static void checkBaseType(Column column)
    {
        // check base type
        Column[] baseTypes = column.getBaseTypes();
        if (baseTypes != null)
        {
            for (Column c : baseTypes)
            {
                if (unsupportedBaseTypes.contains(GlobalTypes.fromInt(c.getGlobalTypes())))
                {
                    throw new RuntimeException("unsupported type for column: " + column.getName());
                }

                checkBaseType(c);
            }
        }
    }

    /**
     * Maps a Spark type name to the corresponding global type.
     */
    public static GlobalTypes sparkToGlobal(String type, boolean array)
    {
        // Matches exact lowercase Spark type names; anything else reaches the prefix checks in the
        // default branch.
        switch(type)
        {
            case "tinyint":
            case "byteint":
            case "byte":
                return GlobalTypes.G_ByteInt;
            case "smallint":
            case "short":
                return GlobalTypes.G_SmallInt;
            case "int":
            case "integer":
                return GlobalTypes.G_Integer;
            case "bigint":
            case "long":
                return GlobalTypes.G_BigInt;
            case "float":
                return GlobalTypes.G_Float;
            case "double":
                return GlobalTypes.G_Double;
            case "timestamp":
                return GlobalTypes.G_TimeStamp;
            case "date":
                return GlobalTypes.G_Date;
            case "string":
                //map to VC for string base types of array
                if (array)
                    return GlobalTypes.G_Varchar_UTF16;
                else
                    return GlobalTypes.G_Clob_UTF16;
            case "boolean":
                return GlobalTypes.G_Boolean;
            case "binary":
                //map to VB for binary base types of array
                if (array)
                    return GlobalTypes.G_Varbyte;
                else
                    return GlobalTypes.G_Blob;
            default:
                // Parameterized names match by prefix, e.g. "decimal(10,2)" gives G_Decimal and
                // "array<int>" gives G_Array; names matching no prefix fall out of the switch to
                // the throw.
                if (type.startsWith("decimal"))
                    return GlobalTypes.G_Decimal;
                if (type.startsWith("array"))
                    return GlobalTypes.G_Array;
                if (type.startsWith("map"))
                    return GlobalTypes.G_Map;
                if (type.startsWith("struct"))
                    return GlobalTypes.G_Row;
        }
        throw new RuntimeException("Unsupported base type " + type);
    }

    /**
     * Warns through both the logger and stdout when the configured connector path does not contain
     * the version read from the loaded jar; it never throws.
     */
    public static void checkForLoaderFactoryJarVersionMismatch(Map<String, String> configMap)
    {
        try {
            String versionInfo = QGUtils.getLoaderFactoryVersion();
            String connectorPath = configMap.get("connectorPath");

            if (!connectorPath.contains(versionInfo)) {
                String message = "LoaderFactory jar provided to spark-shell does not match the connector version specified in Viewpoint.  Check your add jar command or spark-shell args to make sure they specify the path to the correct loader-factory jar.";
                QGILogger logger = QGILogger.getQGCLogger(QGUtils.class, "spark",
                        configMap, String.valueOf(Thread.currentThread().getId()));
                logger.warn(message);
                System.out.println("Warning: " + message);
            }
        } catch (Exception e) {
            String message = "Unable to check for LoaderFactory jar mismatch due to this exception: " + e;
            QGILogger logger = QGILogger.getQGCLogger(QGUtils.class, "spark",
                    configMap, String.valueOf(Thread.currentThread().getId()));
            logger.warn(message);
            System.out.println(message);
        }
    }

    public static String getLoaderFactoryVersion() throws URISyntaxException {
        String version = new String();
        // Takes the location of the jar or directory that loaded QGConstants, as a URI string.
        String loaderFactoryUri = QGConstants.class.getProtectionDomain().getCodeSource().getLocation().toURI().toString();
        int startIndexOfLoaderFactory = loaderFactoryUri.indexOf("loaderfactory-");

        if (startIndexOfLoaderFactory != -1) {
            int startIndexOfVersion = startIndexOfLoaderFactory + "loaderfactory-".length();
            // The version is the text after "loaderfactory-" with the last four characters
            // dropped, e.g. "…/loaderfactory-abc.jar" gives "abc"; without that marker the initial
            // empty string is returned.
            version = loaderFactoryUri.substring(startIndexOfVersion, loaderFactoryUri.length() - 4);
        }

        return version;
    }
}
