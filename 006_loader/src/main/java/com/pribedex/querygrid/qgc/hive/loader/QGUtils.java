/*
 * Converts row values between Hive's serde and Writable forms and plain Java objects, maps Hive
 * type names to and from GlobalTypes column types, and opens the QGIContext link that a reader or
 * writer task moves rows through. The two context initialisers read per-table settings from the
 * JobConf under keys that end in a table name. They build column definitions with
 * getColumnsForLocalConnector, wrap them in a QGRowConverter, and then open, link and start the
 * context. The initialisers set uuid, log and maxNumRows, and getColumnsForLocalConnector sets
 * colTypes and listColumnTypes, so the getters return null or zero until those calls have run. The
 * static converters writableToJava and javaToWritable dispatch on the lowercased type name of an
 * ObjectInspector and mostly carry array, struct and map values as JSON text; their rc flag picks
 * JDBC-style Java values when true and Hive value classes when false.
 */
package com.pribedex.querygrid.qgc.hive.loader;

import com.pribedex.querygrid.qgc.hive.QGConstants;
import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.QGILogger;
import com.pribedex.querygrid.qgi.common.QueryInfo;
import com.pribedex.querygrid.qgi.common.RowLength;
import com.pribedex.querygrid.qgi.context.QGIChannelConfigParameters;
import com.pribedex.querygrid.qgi.context.QGIContext;
import com.pribedex.querygrid.qgi.context.QGIContextConfig;
import com.pribedex.querygrid.rc2.qgc.ColumnFactory;
import com.pribedex.querygrid.rc2.qgc.QGRowConverter;
import com.pribedex.querygrid.rc2.qgc.RCType;
import com.pribedex.querygrid.rc2.types.GlobalTypes;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.common.type.Date;
import org.apache.hadoop.hive.common.type.HiveChar;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.common.type.HiveVarchar;
import org.apache.hadoop.hive.common.type.Timestamp;
import org.apache.hadoop.hive.ql.io.orc.OrcStruct;
import org.apache.hadoop.hive.serde2.SerDeUtils;
import org.apache.hadoop.hive.serde2.io.ByteWritable;
import org.apache.hadoop.hive.serde2.io.DateWritable;
import org.apache.hadoop.hive.serde2.io.DateWritableV2;
import org.apache.hadoop.hive.serde2.io.DoubleWritable;
import org.apache.hadoop.hive.serde2.io.HiveCharWritable;
import org.apache.hadoop.hive.serde2.io.HiveDecimalWritable;
import org.apache.hadoop.hive.serde2.io.HiveVarcharWritable;
import org.apache.hadoop.hive.serde2.io.ShortWritable;
import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.hive.serde2.io.TimestampWritableV2;
import org.apache.hadoop.hive.serde2.lazy.LazyDate;
import org.apache.hadoop.hive.serde2.lazy.LazyObject;
import org.apache.hadoop.hive.serde2.lazy.LazyPrimitive;
import org.apache.hadoop.hive.serde2.objectinspector.ListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.MapObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StandardListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StandardMapObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.joda.time.DateTimeZone;
import org.joda.time.chrono.ISOChronology;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QGUtils {

    /**
     * 1073741824 is 2^30; javaToWritable refuses a string column value whose byte array length or
     * String char count reaches it.
     */
    private static final int THRESHOLD = 1073741824; // 1GB
    /**
     * Values for the isNested argument of writableToJava; with IS_NESTED an OrcStruct comes back
     * as a List of field values instead of being rendered to JSON, so a struct inside a struct
     * stays a Java object.
     */
    private static final boolean IS_NESTED = true;
    private static final boolean NON_NESTED = false;
    /**
     * Length of ".jar", cut from the end of the jar URI by getLoaderFactoryVersion.
     */
    private static final int LENGTH_OF_JAR_EXTENSION = 4;
    /**
     * Text searched for in the jar URI; the version is whatever follows it.
     */
    private static final String LOADER_FACTORY_VERSION_PREFIX = "loaderfactory-";
    /**
     * Set only on the export path of either initialiser, from RowLength.maxNumRows over the
     * columns parsed from the initiator.format JSON and a 1048576-byte buffer; after an import
     * initialisation, or before any, it stays 0.
     */
    private int maxNumRows;

    public int getMaxNumRows() {
        return maxNumRows;
    }

    /**
     * Lowercased Hive type names, one per entry of listColumnTypes, rebuilt on each
     * getColumnsForLocalConnector call.
     */
    private String[] colTypes;
    /**
     * Prefixed to the error text in the initialisers and passed to propagate, which leaves it out
     * while it is empty, so setApplicationId must run before an initialiser for failures to carry
     * it.
     */
    private String applicationId = "";
    /**
     * Read from the "uuid" key plus table name by each initialiser; used in the logging map, the
     * context configs and error messages.
     */
    private String uuid;
    /**
     * Created by whichever initialiser runs, bound to QGRecordReader for import and QGRecordWriter
     * for export; it is null before that, which is why the error handlers test it.
     */
    private QGILogger log;
    /**
     * Hive TypeInfos parsed from the column type string; the initiator import path passes its size
     * as the column count, which works because getColumnsForLocalConnector fills it earlier in the
     * same method.
     */
    private List<TypeInfo> listColumnTypes;

    public String getuuid(){
        return uuid;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public QGILogger getlog(){
        return log;
    }

    public List<TypeInfo> getListColumnTypes(){
        return listColumnTypes;
    }

    /**
     * Joda ISO chronology pinned to UTC, used to read and build calendar fields without the JVM
     * default zone; unlike the default java.util.Calendar it does not switch to Julian rules
     * before 1582.
     */
    private static ISOChronology chronology = ISOChronology.getInstance(DateTimeZone.forTimeZone(java.util.TimeZone.getTimeZone("UTC")));

    /**
     * URL-decodes the text as UTF-8, so "a%3Bb" becomes "a;b" and "+" becomes a space; if decoding
     * throws, for example on a malformed "%" escape, the input is returned unchanged.
     */
    static String decodeOrReturnUnchanged(String queryStr) {
        try {
            queryStr = URLDecoder.decode(queryStr, "UTF-8");
        } catch (Exception e) {
            // Leave the value unchanged if it cannot be decoded.
        }
        return queryStr;
    }

    /**
     * Builds the remote-side context from settings stored under keys ending in "remote". Import
     * converts BINARY_TO_JAVA from the JSON-described columns to the Hive-typed columns; export
     * converts JAVA_TO_BINARY the other way and also sets maxNumRows. The node_config,
     * initiator.format and mapred.task.id keys must be present, because the reads before the try
     * would otherwise throw a NullPointerException that bypasses the handler below.
     */
    public QGIContext initializeRemoteContext(JobConf jobConf, Boolean isImport){
        String shName = "remote";
        // The stored node config carries "[semicolon]" where ";" belongs, restored here, and each
        // "#" is then turned into "-".
        String nodeConfig= jobConf.get("tdqg.remote.node_config"+shName).replace("[semicolon]",";").replaceAll("#", "-");
        // "[comma]" markers in the stored JSON column format are turned back into commas before
        // parsing.
        String initiatorFormat = jobConf.get("initiator.format"+shName).replace("[comma]",",");
        String colTypes = jobConf.get("column.types"+shName);
        String nodeInfo = jobConf.get("nodeinfo"+shName);
        String queryId = jobConf.get("hive.query.id");
        String enableLogging= jobConf.get("enableLogging"+shName);
        String sessId = jobConf.get("hive.session.id");
        String tId = jobConf.get("mapred.task.id");
        // Drops the last "_" segment of the task attempt id: "attempt_1_0001_m_000003_0" gives
        // "attempt_1_0001_m_000003", so mapId is
        // "attempt_1_0001_m_000003_0#attempt_1_0001_m_000003"; an id with no "_" makes substring
        // throw.
        String tIdF = tId.substring(0,tId.lastIndexOf('_'));
        String mapId = tId + "#" + tIdF;
        QueryInfo queryInfo = QueryInfo.builder().addQueryId(queryId).addSessionId(sessId).build();
        // Set before the try so the logging map and propagate can include it if anything below
        // fails.
        this.uuid = jobConf.get("uuid"+shName);
        QGIContext context = null;
        try{
            // Both definition sets are built inside the try, so a bad format string is logged and
            // wrapped; getColumnsForLocalConnector also resets listColumnTypes and colTypes as a
            // side effect.
            Column[] initiatorColumnDefinitions = ColumnFactory.createColumnsFromJsonArrayStr(initiatorFormat, true);
            Column[] targetColumnDefinitions = getColumnsForLocalConnector(colTypes,initiatorFormat);
            QGIContextConfig qgiContextConfig;
            if (isImport){
                this.log = QGILogger.getQGCLogger(QGRecordReader.class, "hive", getLoggingMap(jobConf, enableLogging, uuid, shName), String.valueOf(Thread.currentThread().getId()));
                // In both initialisers the JSON-parsed columns come first for BINARY_TO_JAVA and
                // the Hive-typed columns come first for JAVA_TO_BINARY.
                QGRowConverter rowConverter = new QGRowConverter(initiatorColumnDefinitions, targetColumnDefinitions, RCType.BINARY_TO_JAVA);
                // Count of Hive-typed columns, passed to the import config.
                int numCols = targetColumnDefinitions.length;
                // LogLevel.valueOf needs enableLogging to be the exact name of a LogLevel
                // constant; other text, or null, throws inside the try and is reported through the
                // handler.
                qgiContextConfig = (new QGIContextConfig.QGIContextConfigBuilder(getConfigMap(jobConf,shName),"hive", QGIChannelConfigParameters.LogLevel.valueOf(enableLogging)))
                        .addMapperId(mapId)
                        .buildRemoteDataImportConfig(uuid,nodeConfig,nodeInfo, rowConverter, queryInfo, numCols);
                log.trace("QGRecordReaderLoader initializeRemoteContext completed");
            }else{
                this.log = QGILogger.getQGCLogger(QGRecordWriter.class, "hive", getLoggingMap(jobConf, enableLogging, uuid, shName), String.valueOf(Thread.currentThread().getId()));
                // 1048576 bytes is 1 MiB; maxNumRows is derived by RowLength.maxNumRows from the
                // JSON-described columns and this size.
                int maxBufferSize = 1048576;
                this.maxNumRows = RowLength.maxNumRows(initiatorColumnDefinitions, maxBufferSize);
                QGRowConverter rowConverter = new QGRowConverter(targetColumnDefinitions, initiatorColumnDefinitions, RCType.JAVA_TO_BINARY);
                qgiContextConfig = (new QGIContextConfig.QGIContextConfigBuilder(getConfigMap(jobConf,shName),"hive", QGIChannelConfigParameters.LogLevel.valueOf(enableLogging)))
                        .addMapperId(mapId)
                        .buildRemoteDataExportConfig(uuid,nodeConfig,nodeInfo, rowConverter, queryInfo);
                log.trace("QGRecordWriterLoader initializeRemoteContext completed");
            }
            // The context is opened, its link set up, then data transfer begun, in that order;
            // context is non-null in the handler only if openContext returned, so only then is the
            // link closed with the error.
            context = QGIContext.openContext(qgiContextConfig);
            context.setLink();
            context.beginDataTransfer();
        }catch (Throwable t){
            // Any Throwable, Errors included, is printed, logged when the logger exists, reported
            // on the link if it was opened, and rethrown unchecked.
            t.printStackTrace();
            if(log != null) {
                log.error("Exception in QGUtils.initializeRemoteContext", t);
            }
            if(context != null){
                context.closeLinkWithError(applicationId + ": " + t.getMessage(), t);
            }
            // new IOException(t) takes t.toString() as its message, so an IllegalStateException
            // "boom" with uuid "u1" and applicationId "app_7" surfaces as "u1:app_7:
            // java.lang.IllegalStateException: boom".
            throw propagate(new IOException(t), uuid, applicationId);
        }
        // The returned context is open with data transfer begun; this method does not close it on
        // success.
        return context;
    }

    /**
     * Initiator-side counterpart of initializeRemoteContext: the table name comes from
     * "sh.tbl.name" and no placeholders are restored in nodeConfig or the format. Here the
     * JSON-described columns are the target set and the Hive-typed columns the initiator set, the
     * reverse of the remote method. Both sets are built before the try, so a format or type-string
     * error propagates without logging or wrapping.
     */
    public QGIContext initializeInitatorContext(JobConf jobConf, Boolean isImport) {
        // If "sh.tbl.name" is absent, shName is null and string concatenation makes every key
        // below end in the literal text "null", such as "nodeConfignull".
        String shName = jobConf.get("sh.tbl.name");
        String nodeConfig= jobConf.get("nodeConfig"+shName);
        String colTypes = jobConf.get("column.types"+shName);
        String initiatorFormat = jobConf.get("initiator.format"+shName);
        String enableLogging= jobConf.get("enableLogging"+shName);
        this.uuid = jobConf.get("uuid"+shName);
        String queryId = jobConf.get("hive.query.id");
        String sessId = jobConf.get("hive.session.id");
        String tId = jobConf.get("mapred.task.id");
        // Same id handling as initializeRemoteContext: the last "_" segment is dropped and mapId
        // joins both forms with "#".
        String tIdF = tId.substring(0,tId.lastIndexOf('_'));
        String mapId = tId + "#" + tIdF;
        QueryInfo queryInfo = QueryInfo.builder().addQueryId(queryId).addSessionId(sessId).build();
        Column[] targetColumnDefinitions = ColumnFactory.createColumnsFromJsonArrayStr(initiatorFormat, true);
        Column[] initiatorColumnDefinitions = getColumnsForLocalConnector(colTypes, initiatorFormat);

        QGIContext context = null;
        try{
            QGIContextConfig qgiContextConfig;
            if (isImport){
                this.log = QGILogger.getQGCLogger(QGRecordReader.class, "hive", getLoggingMap(jobConf, enableLogging, uuid, shName), String.valueOf(Thread.currentThread().getId()));
                QGRowConverter rowConverter = new QGRowConverter(targetColumnDefinitions, initiatorColumnDefinitions, RCType.BINARY_TO_JAVA);
                // Import passes listColumnTypes.size() as the column count; the list was filled by
                // the getColumnsForLocalConnector call just above.
                qgiContextConfig = (new QGIContextConfig.QGIContextConfigBuilder(getConfigMap(jobConf,shName),"hive",QGIChannelConfigParameters.LogLevel.valueOf(enableLogging)))
                        .addMapperId(mapId)
                        .buildInitDataImportConfig(uuid,nodeConfig, rowConverter, queryInfo, listColumnTypes.size());
                log.debug("QGRecordReader mapper: " + mapId);
            }else{
                this.log = QGILogger.getQGCLogger(QGRecordWriter.class, "hive", getLoggingMap(jobConf, enableLogging, uuid, shName), String.valueOf(Thread.currentThread().getId()));
                QGRowConverter rowConverter = new QGRowConverter(initiatorColumnDefinitions, targetColumnDefinitions, RCType.JAVA_TO_BINARY);
                int maxBufferSize = 1048576;
                // maxNumRows again comes from the JSON-described columns with the same 1 MiB
                // buffer.
                this.maxNumRows = RowLength.maxNumRows(targetColumnDefinitions, maxBufferSize);
                qgiContextConfig = (new QGIContextConfig.QGIContextConfigBuilder(getConfigMap(jobConf,shName),"hive",QGIChannelConfigParameters.LogLevel.valueOf(enableLogging)))
                        .addMapperId(mapId)
                        .buildInitDataExportConfig(uuid,nodeConfig, rowConverter, queryInfo);
                log.debug("QGRecordWriter mapper: " + mapId);
            }
            context = QGIContext.openContext(qgiContextConfig);
            context.setLink();
            context.beginDataTransfer();
        }catch (Throwable t){
            t.printStackTrace();
            if(log != null) {
                log.error("Exception in QGUtils.initializeInitatorContext", t);
            }
            if(context != null){
                context.closeLinkWithError(applicationId + ": " + t.getMessage(), t);
            }
            // Same wrapping as initializeRemoteContext: the message is "uuid[:applicationId]: "
            // followed by the cause's toString.
            throw propagate(new IOException(t), uuid, applicationId);
        }
        return context;
    }

    /**
     * Gathers eleven link and logging settings for one table, reading each under its base name
     * plus shName, so shName "remote" reads "readTimeoutremote"; an absent key is stored as null.
     */
    public static Map<String, String> getConfigMap(Configuration conf, String shName) {
        Map<String, String> m = new HashMap<>();
        m.put("shmPath", conf.get("shmPath"+shName));
        m.put("responseTimeout", conf.get("responseTimeout"+shName));
        m.put("readTimeout", conf.get("readTimeout"+shName));
        m.put("writeTimeout", conf.get("writeTimeout"+shName));
        m.put("linkBufferCount",conf.get("linkBufferCount"+shName));
        m.put("linkBufferSize",conf.get("linkBufferSize"+shName));
        m.put("linkHandshakeTimeout", conf.get("linkHandshakeTimeout"+shName));
        m.put("linkHeartbeatInterval",conf.get("linkHeartbeatInterval"+shName));
        m.put("enableLogging",conf.get("enableLogging"+shName));
        m.put("connectorPath",conf.get("connectorPath"+shName));
        m.put("logfilePath",conf.get("logfilePath"+shName));
        return m;
    }

    /**
     * Entry point for top-level column values, so an OrcStruct is rendered to JSON rather than
     * returned as a List.
     */
    static Object writableToJava(Writable data, ObjectInspector oi, boolean rc, boolean v2) throws ParseException
    {
        return writableToJava(data,oi,rc,v2,NON_NESTED);
    }

    /**
     * Rebuilds an ArrayWritable list as JSON text through the list inspector after converting each
     * element with parseField; returns null when the array is null or empty.
     */
    private static String convertArrayWritableArrayToString(Writable data, ListObjectInspector listObjectInspector, boolean v2) throws ParseException {
        String json = null;
        Writable[] arrayObj = ((ArrayWritable) data).get();
        if (null != arrayObj && arrayObj.length > 0) {
            List<Object> list = new ArrayList<>();
            ObjectInspector ei = listObjectInspector.getListElementObjectInspector();
            for (int i = 0; i < arrayObj.length; i++) {
                // NON_NESTED fills parseField's rc parameter here, so elements are converted with
                // rc false into Hive value classes such as HiveDecimal or HiveVarchar before
                // SerDeUtils renders them.
                list.add(parseField(NON_NESTED, v2, ei, arrayObj[i]));
            }
            if (!list.isEmpty()) {
                json = SerDeUtils.getJSONString(list, listObjectInspector);
            }
        }
        return json;
    }

    /**
     * Struct variant: element i of the ArrayWritable is converted with the inspector of struct
     * field i, so the writable may not hold more elements than the struct has fields; null when
     * null or empty.
     */
    private static String convertArrayWritableStructToString(Writable data, StructObjectInspector oi, boolean v2) throws ParseException {
        String json = null;
        Object[] arrayObj = ((ArrayWritable) data).get();
        String s = new String();
        if (null != arrayObj && arrayObj.length > 0) {
            List<Object> list = new ArrayList<>();
            List<? extends StructField> structFields = oi.getAllStructFieldRefs();
            for (int i=0;i<arrayObj.length;i++) {
                // Same rc-false use of NON_NESTED as in the array variant.
                list.add(parseField(NON_NESTED, v2, structFields.get(i).getFieldObjectInspector(), arrayObj[i]));
            }
            if (!list.isEmpty()) {
                json = SerDeUtils.getJSONString(list, oi);
            }
        }
        return json;
    }

    /**
     * Map variant: every element must itself be an ArrayWritable holding a key and a value.
     */
    private static String convertArrayWritableMapToString(Writable data, MapObjectInspector mapObjectInspector, boolean v2) throws ParseException {
        String json = null;
        Writable[] arrayObj = ((ArrayWritable) data).get();
        if(null != arrayObj && arrayObj.length > 0) {
            Map<Object, Object> subMap = new LinkedHashMap<>();
            ObjectInspector keyObjectInspector = mapObjectInspector.getMapKeyObjectInspector();
            ObjectInspector valueObjectInspector = mapObjectInspector.getMapValueObjectInspector();
            for (int i = 0; i < arrayObj.length; i++) {
                Writable[] nestArrayObj = ((ArrayWritable) arrayObj[i]).get();
                // Entries that are null or do not have exactly two parts are skipped rather than
                // failing the conversion.
                if (nestArrayObj !=null && nestArrayObj.length == 2){
                    Object keyObj = parseField(NON_NESTED, v2, keyObjectInspector, nestArrayObj[0]);
                    Object valueObj = parseField(NON_NESTED, v2, valueObjectInspector, nestArrayObj[1]);
                    // The LinkedHashMap keeps entry order in the produced JSON; a repeated key
                    // keeps its first position and takes the later value.
                    subMap.put(keyObj, valueObj);
                }
            }
            // If every entry was skipped the result is null, as for an empty input.
            if(!subMap.isEmpty()){
                json = SerDeUtils.getJSONString(subMap, mapObjectInspector);
            }
        }
        return json;
    }

    /**
     * Chooses a branch by the lowercased inspector type name, then casts data to the Writable
     * class that branch expects, so a mismatched class fails with ClassCastException. rc true
     * yields JDBC-style values: BigDecimal, String, java.sql.Timestamp and Date, and JSON text for
     * complex types. rc false yields Hive value classes or nested Java structures. v2 decides
     * whether TimestampWritable and DateWritable inputs produce Hive common.type values. isNested
     * only affects OrcStruct input.
     */
    private static Object writableToJava(Writable data, ObjectInspector oi, boolean rc, boolean v2, boolean isNested) throws ParseException {
        String type = oi.getTypeName().toLowerCase();
        if(type.equals("tinyint")) {
            if (data instanceof ByteWritable) {
                return ((ByteWritable) data).get();
            } else if (data instanceof IntWritable) {
                // The narrowing cast keeps the low 8 bits, so an IntWritable of 300 yields 44 and
                // 200 yields -56.
                return (byte)((IntWritable) data).get();
            } else {
                // Falls back to Hadoop's io ByteWritable; any other class throws
                // ClassCastException.
                return ((org.apache.hadoop.io.ByteWritable) data).get();
            }
        } else if(type.equals("smallint")) {
            if (data instanceof ShortWritable) {
                return ((ShortWritable) data).get();
            } else if (data instanceof IntWritable) {
                // Same narrowing for smallint: 40000 becomes -25536.
                return (short)((IntWritable) data).get();
            } else {
                return ((org.apache.hadoop.io.ShortWritable) data).get();
            }
        } else if(type.equals("int")) {
            // int, bigint, float, boolean and string each accept only one Writable class.
            return ((IntWritable) data).get();
        } else if(type.equals("bigint")) {
            return ((LongWritable) data).get();
        } else if(type.equals("float")) {
            return ((FloatWritable) data).get();
        } else if(type.equals("double")) {
            if (data instanceof DoubleWritable) {
                return ((DoubleWritable) data).get();
            } else {
                return ((org.apache.hadoop.io.DoubleWritable) data).get() ;
            }
        } else if(type.startsWith("decimal")) {
            // Matched by prefix because the type name carries precision and scale, as in
            // "decimal(10,2)".
            HiveDecimal hd = ((HiveDecimalWritable) data).getHiveDecimal();
            return rc ? hd.bigDecimalValue() : hd;
        } else if(type.equals("timestamp")) {
            if (data instanceof TimestampWritable) {
                // getSeconds times 1000 drops the fraction of a second; the nanos read next
                // restore it.
                long time = ((TimestampWritable) data).getSeconds() * 1000L;
                int nano = ((TimestampWritable) data).getNanos();
                // A Hive Timestamp is wanted from a TimestampWritable. The instant is rendered as
                // wall-clock text in the default zone and re-read as UTC, so the Hive value shows
                // the digits the JVM zone showed: at UTC+2, an instant of 10:00 UTC becomes a Hive
                // Timestamp of 12:00.
                if(v2 && !rc){
                    org.apache.hadoop.hive.common.type.Timestamp t = new org.apache.hadoop.hive.common.type.Timestamp();
                    java.sql.Timestamp timestamp;
                    // getYear uses the default Calendar, which follows Julian rules before 1582;
                    // for those years the text is first rewritten by toJulianCalendar.
                    if(getYear(time) < 1582) {
                        String timestampStr = toJulianCalendar(new java.sql.Timestamp(time).toString());
                        timestamp = java.sql.Timestamp.valueOf(timestampStr);
                    } else{
                        timestamp = new java.sql.Timestamp(time);
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                    // SimpleDateFormat.parse reads only the leading "yyyy-MM-dd HH:mm:ss" and
                    // ignores the fractional tail of Timestamp.toString, so the fraction is put
                    // back through nano.
                    t.setTimeInMillis(sdf.parse(timestamp.toString()).getTime(),nano);
                    return t;
                }
                java.sql.Timestamp t = new java.sql.Timestamp(time);
                // setNanos replaces the whole fractional part, which is zero here because time
                // holds whole seconds.
                t.setNanos(nano);
                return t;
            }
            else{
                // TimestampWritableV2 branch; any other class that is not a TimestampWritable
                // throws ClassCastException here.
                long time = ((TimestampWritableV2) data).getSeconds() * 1000L;
                int nano = ((TimestampWritableV2) data).getNanos();
                if (rc) {
                    // For rc, the UTC calendar fields of the instant become a java.sql.Timestamp
                    // in the default zone with the same wall-clock digits; toGregorianCalendar
                    // drops sub-second parts, so nanos are set afterwards.
                    java.sql.Timestamp ts = toGregorianCalendar(time);
                    ts.setNanos(nano);
                    return ts;
                }
                org.apache.hadoop.hive.common.type.Timestamp t = new org.apache.hadoop.hive.common.type.Timestamp();
                t.setTimeInMillis(time, nano);
                return t;
            }
        } else if(type.equals("date")) {
            // For v2 without rc, a Hive Date is built from the epoch seconds; otherwise the
            // java.sql.Date goes through copyDateFromLocalToUTC, which returns it unchanged unless
            // rc is set.
            if(data instanceof DateWritable) { //hive1
                if(v2 && !rc) {
                    Date d = new Date();
                    d.setTimeInMillis(((DateWritable) data).getTimeInSeconds() * 1000L);
                    return d;
                } else {
                    // With rc, the local calendar date becomes UTC midnight of the same date.
                    return copyDateFromLocalToUTC(((DateWritable) data).get(), rc);
                }
            } else {
                if (rc) {
                    // Epoch seconds times 1000 give the java.sql.Date millisecond value.
                    return new java.sql.Date(((DateWritableV2) data).getTimeInSeconds() * 1000L);
                } else {
                    return ((DateWritableV2) data).get();
                }
            }
        } else if(type.equals("string")) {
            // Only Text is accepted for string.
            return ((Text) data).toString();
        } else if(type.startsWith("varchar")) {
            if (data instanceof Text) {
                String s = ((Text) data).toString();
                // The maximum length comes from the type name: "varchar(20)" gives 20.
                int l = Integer.parseInt(type.substring(type.indexOf('(')+1,type.indexOf(')')));
                return rc ? s : new HiveVarchar(s,l);
            } else {
                // Otherwise the value must be a HiveVarcharWritable.
                HiveVarchar hvc = ((HiveVarcharWritable) data).getHiveVarchar();
                return rc ? hvc.getValue() : hvc;
            }
        } else if(type.startsWith("char")) {
            // Same handling as varchar, with HiveChar and the length taken from "char(n)".
            if (data instanceof Text) {
                String s = ((Text) data).toString();
                int l = Integer.parseInt(type.substring(type.indexOf('(')+1,type.indexOf(')')));
                return rc ? s : new HiveChar(s,l);
            } else {
                HiveChar hc = ((HiveCharWritable) data).getHiveChar();
                return rc ? hc.getValue() : hc;
            }
        } else if(type.equals("boolean")) {
            return ((BooleanWritable) data).get();
        } else if(type.equals("binary")) {
            // copyBytes returns only the valid bytes, getLength of them, not the possibly longer
            // backing buffer.
            return ((BytesWritable) data).copyBytes();
        } else if (type.startsWith("array")) {
            String json = null;
            // Complex values arrive either as ArrayWritable, rebuilt into JSON, or as Text already
            // holding JSON; any other class throws ClassCastException.
            if (data instanceof ArrayWritable) {
                json = convertArrayWritableArrayToString(data, (ListObjectInspector) oi, v2);
            } else {
                json = ((Text) data).toString();
            }
            JSONArray j;
            try {
                // QGJSONTokener parses the text; a JSONException is rethrown unchecked, carrying
                // only its message.
                j = new JSONArray(new QGJSONTokener(json));
            } catch (JSONException e) {
                throw new RuntimeException(e.getMessage());
            }
            // rc returns the JSON re-serialised by org.json; otherwise complexToJava turns it into
            // Lists, Object arrays and Maps of Hive scalars.
            if (rc) {
                return j.toString();
            } else {
                return complexToJava(j, oi, v2);
            }
        } else if (type.startsWith("struct")) {
            String json;
            // OrcStruct fields are read through reflection and converted one by one; when nested,
            // the List itself is the result, otherwise it is rendered to JSON and goes through the
            // same parse step as the other inputs.
            if (data instanceof OrcStruct) {
                try {
                    List<Object> list = convertOrcStructToJavaObj(data, (StructObjectInspector) oi, rc, v2);
                    if (isNested) {
                        return list;
                    } else {
                        json = SerDeUtils.getJSONString(list, oi);
                    }
                } catch (Exception e) {
                    // Reflection and parse failures are rethrown wrapped as unchecked exceptions.
                    throw new RuntimeException(e);
                }
            } else if (data instanceof ArrayWritable) {
                    json = convertArrayWritableStructToString(data, (StructObjectInspector) oi, v2);
            } else {
                // Any other Writable's toString is taken to be struct JSON.
                json = data.toString();
            }
            JSONObject j;
            try {
                j = new JSONOrderObject(json);
            } catch (JSONException e) {
                throw new RuntimeException(e.getMessage());
            }
            if (rc) {
                return j.toString();
            } else {
                // complexToJava re-reads the object and looks fields up by name, so the result's
                // field order follows the inspector rather than the JSON text.
                return complexToJava(j, oi, v2);
            }
        } else if (type.startsWith("map")) {
            String json = null;
            if (data instanceof ArrayWritable){
                // An ArrayWritable map requires a StandardMapObjectInspector; any other inspector
                // type throws ClassCastException.
                json = convertArrayWritableMapToString(data, (StandardMapObjectInspector) oi, v2);
            } else {
                json = ((Text) data).toString();
            }
            JSONObject j;
            try {
                j = new JSONOrderObject(json);
            } catch (JSONException e) {
                throw new RuntimeException(e.getMessage());
            }
            if (rc) {
                return j.toString();
            } else {
                return complexToJava(j, oi, v2);
            }
        } else{
            // Types without a branch, such as a uniontype, end here.
            throw new RuntimeException("Unexpected type: " + type);
        }
    }

    /**
     * Pairs OrcStruct's internal field array with the inspector's struct fields by position.
     * Writable fields are converted as nested values, ArrayList and HashMap fields are walked
     * element by element, and anything else, null included, is added unchanged. rc and v2 are
     * passed down unchanged.
     */
    private static List<Object> convertOrcStructToJavaObj(Writable data, StructObjectInspector oi, boolean rc, boolean v2) throws NoSuchFieldException, IllegalAccessException, ParseException {
        Object[] fieldValue = getPrivateStructFields(data);
        List<Object> list = new ArrayList<Object>();
        List<? extends StructField> structFields = oi.getAllStructFieldRefs();
        int i=0;
        for (Object obj : fieldValue){
            if (obj instanceof Writable){
                list.add(writableToJava((Writable)obj, structFields.get(i).getFieldObjectInspector(), rc, v2, IS_NESTED));
            } else if(obj instanceof ArrayList){
                ObjectInspector objectInspector = structFields.get(i).getFieldObjectInspector();
                List<Object> subList = parseList(rc, v2, (ArrayList)obj, objectInspector);
                list.add(subList);
            } else if(obj instanceof HashMap){
                StandardMapObjectInspector mapInspector =
                        (StandardMapObjectInspector) structFields.get(i).getFieldObjectInspector();
                HashMap<Object, Object> subMap = parseMap(rc, v2, (HashMap)obj, mapInspector);
                list.add(subMap);
            } else {
                list.add(obj);
            }
            i++;
        }
        return list;
    }

    /**
     * Converts each element with the list inspector's element inspector; the inspector must be a
     * StandardListObjectInspector.
     */
    private static List<Object> parseList(boolean rc, boolean v2, ArrayList arrayList, ObjectInspector listInspector) throws ParseException{
        List<Object> subList = new ArrayList<>();
        ObjectInspector elementObjectInspector = ((StandardListObjectInspector)listInspector).getListElementObjectInspector();
        for  (Object element : arrayList){
            subList.add(parseField(rc, v2, elementObjectInspector, element));
        }
        return subList;
    }

    /**
     * Converts keys and values with the map inspector's key and value inspectors into a
     * LinkedHashMap that keeps the source iteration order; two keys that convert to equal values
     * collapse into one entry.
     */
    private static HashMap<Object,Object> parseMap(boolean rc, boolean v2, HashMap<Object,Object> map, StandardMapObjectInspector mapInspector) throws ParseException{
        HashMap<Object, Object> subMap = new LinkedHashMap<>();
        ObjectInspector keyObjectInspector = mapInspector.getMapKeyObjectInspector();
        ObjectInspector valueObjectInspector = mapInspector.getMapValueObjectInspector();
        for (Map.Entry<Object,Object>  obj: map.entrySet()){
            Object keyObj = parseField(rc,v2,keyObjectInspector,obj.getKey());
            Object valueObj = parseField(rc,v2,valueObjectInspector,obj.getValue());
            subMap.put(keyObj, valueObj);
        }
        return subMap;
    }

    /**
     * Converts one element of a list, map or struct. Writables go through writableToJava with
     * isNested set, while LinkedHashMaps and ArrayLists recurse. Other values, such as null or
     * objects already in Java form, come back unchanged. Unlike convertOrcStructToJavaObj, only a
     * LinkedHashMap counts as a map here, so a plain HashMap is returned as is.
     */
    private static Object parseField(boolean rc,boolean v2, ObjectInspector objectInspector,Object field) throws ParseException{
        Object obj = field;
        if (field instanceof Writable) {
            obj = writableToJava((Writable)field, objectInspector, rc, v2, IS_NESTED);
        } else if(field instanceof LinkedHashMap){
            obj = parseMap(rc, v2, (HashMap)field,  (StandardMapObjectInspector) objectInspector);
        } else if(field instanceof ArrayList){
            obj = parseList(rc, v2, (ArrayList)field, objectInspector);
        }
        return obj;
    }

    /**
     * Reads OrcStruct's private "fields" array by reflection and returns that same array, not a
     * copy; if the field does not exist it throws NoSuchFieldException.
     */
    private static Object[] getPrivateStructFields(Writable data) throws NoSuchFieldException, IllegalAccessException {
        Field fields = OrcStruct.class.getDeclaredField("fields");
        fields.setAccessible(true);
        return (Object [])fields.get(data);
    }

    /**
     * Rebuilds Java values from parsed JSON, guided by the inspector's type: arrays become Lists,
     * structs become Object arrays and maps become HashMaps, recursing down to the scalar branch.
     * A null or JSONObject.NULL at any level gives null. JSON failures are rethrown unchecked.
     */
    private static Object complexToJava(Object json, ObjectInspector oi, boolean v2)
    {
        if(json == null || json.equals(JSONObject.NULL))
            return null;

        String type = oi.getTypeName().toLowerCase();
        if(type.startsWith("array"))
        {
            JSONArray j;
            try
            {
                // Each complex level re-parses from toString, so json may be a JSONArray, a
                // JSONObject or JSON text.
                j = new JSONArray(json.toString());
            }
            catch(JSONException e)
            {
                throw new RuntimeException(e);
            }

            ObjectInspector oi2 = ((ListObjectInspector)oi).getListElementObjectInspector();
            List<Object> l = new ArrayList<>();
            for(int i = 0; i < j.length();i++)
            {
                try
                {
                    l.add(complexToJava(j.get(i),oi2,v2));
                }
                catch(JSONException e)
                {
                    throw new RuntimeException(e.getMessage());
                }
            }
            return l;
        }
        else if(type.startsWith("struct"))
        {
            JSONObject j = null;
            try
            {
                j = new JSONObject(json.toString());
            }
            catch(JSONException e)
            {
                throw new RuntimeException(e);
            }

            // Fields are looked up by the inspector's field names; a name missing from the JSON
            // makes get throw, which surfaces as a RuntimeException.
            StructObjectInspector oi2 = (StructObjectInspector)oi;
            Object[] values = new Object[j.length()];
            List<? extends StructField> fields = oi2.getAllStructFieldRefs();
            for(int i = 0; i < fields.size();i++)
            {
                String key = fields.get(i).getFieldName();
                ObjectInspector oi3 = fields.get(i).getFieldObjectInspector();
                try
                {
                    values[i] = complexToJava(j.get(key), oi3, v2);
                }
                catch(JSONException e)
                {
                    throw new RuntimeException(e.getMessage());
                }
            }
            return values;
        }
        else if(type.startsWith("map"))
        {
            JSONObject j = null;
            try
            {
                j = new JSONObject(json.toString());
            }
            catch(JSONException e)
            {
                throw new RuntimeException(e);
            }
            MapObjectInspector oi2 = ((MapObjectInspector)oi);
            ObjectInspector oi3 = oi2.getMapKeyObjectInspector();
            ObjectInspector oi4 = oi2.getMapValueObjectInspector();
            // A plain HashMap, so the result does not keep the JSON key order.
            Map<Object,Object> m = new HashMap<>();
            Iterator<String> it = j.keys();
            while(it.hasNext())
            {
                String key = it.next();
                try
                {
                    // JSON object keys are always strings, so a map<int,string> key "5" reaches
                    // the String branch and becomes Integer 5.
                    m.put(complexToJava(key,oi3,v2),complexToJava(j.get(key),oi4,v2));
                }
                catch(JSONException e)
                {
                    throw new RuntimeException(e.getMessage());
                }
            }
            return m;
        }
        else
        {
                    // Here the JSON scalars are narrowed to the declared Hive primitive. An
                    // Integer is widened or narrowed as needed, while a Long is accepted for
                    // bigint, float, double and decimal.
                    if(json instanceof Integer)
                    {
                        Integer i = (Integer)json;
                        // Narrowing to tinyint or smallint wraps like a cast: 300 becomes the byte
                        // 44.
                        if(type.equals("tinyint"))
                            return i.byteValue();
                        else if(type.equals("smallint"))
                            return i.shortValue();
                        else if(type.equals("bigint"))
                            return i.longValue();
                        else if(type.equals("float"))
                            return i.floatValue();
                        else if(type.equals("double"))
                            return i.doubleValue();
                        else if(type.startsWith("decimal"))
                            return HiveDecimal.create(new BigDecimal(i.intValue()));
                        else if(type.equals("int"))
                            return i;
                        else
                            throw new RuntimeException("Unable to convert Integer to " + type);
                    }
                    else if(json instanceof Long)
                    {
                        Long l = (Long)json;
                        if(type.equals("bigint"))
                            return l;
                        else if(type.equals("float"))
                            return l.floatValue();
                        else if(type.equals("double"))
                            return l.doubleValue();
                        else if(type.startsWith("decimal"))
                            return HiveDecimal.create(new BigDecimal(l.longValue()));
                        else
                            throw new RuntimeException("Unable to convert Long to " + type);
                    }
                    else if(json instanceof Double)
                    {
                        // A JSON number with a fraction arrives as Double and is accepted for
                        // float, double and decimal; new BigDecimal(double) takes the exact binary
                        // value, so 0.1 becomes
                        // 0.1000000000000000055511151231257827021181583404541015625 before
                        // HiveDecimal.create sees it.
                        Double d = (Double)json;
                        if(type.equals("float"))
                            return d.floatValue();
                        else if(type.startsWith("decimal"))
                            return HiveDecimal.create(new BigDecimal(d.doubleValue()));
                        else if(type.equals("double"))
                            return d;
                        else
                            throw new RuntimeException("Unable to convert Double to " + type);
                    }
                    else if(json instanceof Boolean)
                    {
                        Boolean b = (Boolean)json;
                        if (type.equals("boolean"))
                            return b;
                        else
                            throw new RuntimeException("Unable to convert Boolean to " + type);
                    }
                    else if(json instanceof String)
                    {
                        // Strings carry dates, timestamps, char types and numbers written as text,
                        // and v2 picks Hive Timestamp and Date over the java.sql ones. Numeric
                        // text is parsed, so "12" for an int gives 12 and bad text throws
                        // NumberFormatException. new Boolean gives true only for "true" in any
                        // case, and binary uses the platform default charset.
                        String s = (String)json;
                        if (type.equals("timestamp"))
                            if(v2)
                                return Timestamp.valueOf(s);
                            else
                                return java.sql.Timestamp.valueOf(s);
                        else if (type.equals("date"))
                            if(v2)
                                return Date.valueOf(s);
                            else
                                return java.sql.Date.valueOf(s);
                        else if (type.startsWith("char"))
                        {
                            // Length comes from the type name, as in writableToJava: "char(5)"
                            // gives 5.
                            int l = Integer.parseInt(type.substring(type.indexOf('(')+1,type.indexOf(')')));
                            return new HiveChar(s,l);
                        }
                        else if (type.startsWith("varchar"))
                        {
                            int l = Integer.parseInt(type.substring(type.indexOf('(')+1,type.indexOf(')')));
                            return new HiveVarchar(s,l);
                        }
                        else if(type.equals("tinyint"))
                            return new Byte(s);
                        else if(type.equals("smallint"))
                            return new Short(s);
                        else if(type.equals("int"))
                            return new Integer(s);
                        else if(type.equals("bigint"))
                            return new Long(s);
                        else if(type.equals("float"))
                            return new Float(s);
                        else if(type.equals("double"))
                            return new Double(s);
                        else if(type.startsWith("decimal"))
                            return HiveDecimal.create(new BigDecimal(s));
                        else if (type.equals("boolean"))
                            return new Boolean(s);
                        else if (type.equals("binary"))
                            return s.getBytes();
                        else if (type.equals("string"))
                            return s;
                        else
                            throw new RuntimeException("Unable to convert String to " + type);
                    }
                    else
                    {
                        // Any other JSON value class, such as a JSONObject where a scalar type is
                        // declared, is rejected.
                        throw new RuntimeException("Unexpected type in complexToJava: " + json.getClass().getName());
                    }
                }
            }

    /**
     * Reverse of writableToJava: turns a Java or lazy value into the Writable for the inspector's
     * type. Existing Writables pass through, except DateWritable, which is rebuilt. Lazy values
     * are unwrapped. Everything else is cast to the Java class the type expects, so a mismatched
     * class throws ClassCastException.
     */
    public static Writable javaToWritable(Object data, ObjectInspector oi, boolean rc, boolean v2) {
        String type = oi.getTypeName().toLowerCase();
        if (data instanceof Writable) {
            if (data instanceof DateWritable) {
                java.sql.Date in = ((DateWritable) data).get();
                // With rc, the date's UTC calendar day becomes local midnight of the same day;
                // without rc the date is kept as is.
                return new DateWritable(copyDateFromUTCToLocal(in, rc));
            } else {
                return (Writable) data;
            }
        } else if(data instanceof LazyObject) {
            // Non-primitive lazy values, such as arrays, structs and maps, are rendered to JSON
            // through the inspector and wrapped as Text.
            if (!(data instanceof LazyPrimitive)) {
                return new Text(SerDeUtils.getJSONString(data, oi));
            } else {
                if (!(data instanceof LazyDate)) {
                    return ((LazyPrimitive) data).getWritableObject();
                } else {
                    try {
                        // getWritableObject is looked up and called by reflection on the LazyDate;
                        // a DateWritable result is rebuilt, a DateWritableV2 is returned as is,
                        // and any reflective failure becomes "Unable to process LazyDate.".
                        Object wr =  data.getClass().getMethod("getWritableObject").invoke(data);
                        if (wr instanceof DateWritable) {
                            return new DateWritable(copyDateFromUTCToLocal(((DateWritable) wr).get(),rc));
                        }
                        else if (wr instanceof DateWritableV2){
                            return (DateWritableV2) wr;
                        }
                    } catch (Exception e) {
                        throw new RuntimeException("Unable to process LazyDate.");
                    }
                }
            }
        }
        // tinyint and smallint produce Hadoop's io ByteWritable and ShortWritable, not the serde2
        // classes that writableToJava also reads.
        if(type.equals("tinyint")) {
            return new org.apache.hadoop.io.ByteWritable((Byte)data);
        } else if(type.equals("smallint")) {
            return new org.apache.hadoop.io.ShortWritable((Short)data);
        } else if(type.equals("int")) {
            return new IntWritable((Integer)data);
        } else if(type.equals("bigint")) {
            return new LongWritable((Long)data);
        } else if(type.equals("float")) {
            return new FloatWritable((Float)data);
        } else if(type.equals("double")) {
            return new org.apache.hadoop.io.DoubleWritable((Double)data);
        } else if(type.startsWith("decimal")) {
            // Accepts either a HiveDecimal or a BigDecimal; any other class throws
            // ClassCastException.
            if(data instanceof HiveDecimal)
                return new HiveDecimalWritable((HiveDecimal)data);
            else
                return new HiveDecimalWritable(HiveDecimal.create((BigDecimal)data));
        } else if(type.equals("timestamp")) {
            // A java.sql.Timestamp gives the older TimestampWritable; anything else must be a Hive
            // Timestamp and gives TimestampWritableV2.
            if (data instanceof java.sql.Timestamp) {
                return new TimestampWritable((java.sql.Timestamp)data);
            }
            else{
                return new TimestampWritableV2((org.apache.hadoop.hive.common.type.Timestamp)data);
            }
        } else if(type.equals("date")) {
            if (data instanceof java.sql.Date) {
                // With v2 and rc the two copies reduce to UTC midnight of the input's UTC calendar
                // day: 2020-03-05T22:00Z becomes local midnight of 2020-03-05 and then
                // 2020-03-05T00:00Z. Without rc both copies return the input, so its millis go
                // straight into the Hive Date.
                if (v2) {
                    java.sql.Date dd = copyDateFromUTCToLocal((java.sql.Date)data, rc);
                    dd = copyDateFromLocalToUTC(dd, rc);
                    Date ds = new Date();
                    ds.setTimeInMillis(dd.getTime());
                    return new DateWritableV2(ds);
                } else {
                    return new DateWritable(copyDateFromUTCToLocal((java.sql.Date)data, rc));
                }
            } else {
                // Input that is not a java.sql.Date must be a Hive Date.
                return new DateWritableV2((Date) data);
            }
        } else if(type.equals("string")) {
            if (data instanceof byte[]){
                byte[] bytes = (byte[])data;
                // For byte arrays the limit applies to the byte count.
                if (bytes.length >= THRESHOLD){
                    throw new RuntimeException("Column size large than 1GB is not supported");
                }
                return new Text((byte[])data);
            }else{
                String str = (String) data;
                // For Strings the limit counts UTF-16 chars rather than encoded bytes.
                if (str.length() >= THRESHOLD){
                    throw new RuntimeException("Column size large than 1GB is not supported");
                }
                return new Text(str);
            }
        } else if(type.startsWith("varchar")) {
            if (data instanceof HiveVarchar) {
                return new HiveVarcharWritable((HiveVarchar)data);
            } else {
                // A plain String is wrapped in a HiveVarchar whose maximum length is taken from
                // "varchar(n)".
                int l = Integer.parseInt(type.substring(type.indexOf('(')+1,type.indexOf(')')));
                return new HiveVarcharWritable(new HiveVarchar((String)data,l));
            }
        } else if(type.startsWith("char")) {
            if (data instanceof HiveChar) {
                return new HiveCharWritable((HiveChar)data);
            } else {
                int l = Integer.parseInt(type.substring(type.indexOf('(')+1,type.indexOf(')')));
                return new HiveCharWritable(new HiveChar((String)data,l));
            }
        } else if(type.equals("boolean")) {
            return new BooleanWritable((Boolean)data);
        } else if(type.equals("binary")) {
            return new BytesWritable((byte[])data);
        } else if (type.startsWith("array") || type.startsWith("struct") || type.startsWith("map")) {
            // A String is taken to be JSON already and wrapped as is; other values are rendered
            // through the inspector.
            if (data instanceof String) {
                return new Text((String) data);
            }
            return new Text(SerDeUtils.getJSONString(data, oi));
        } else {
            // The message names the data's class rather than the type name.
            throw new RuntimeException("Unsupported type: " + data.getClass().getName());
        }
    }

    /**
     * With rc, reads year, month and day in the default zone and calendar and returns UTC midnight
     * of that date, so a local 2021-07-04 becomes 1625356800000 ms; without rc returns the same
     * object.
     */
    private static java.sql.Date copyDateFromLocalToUTC(java.sql.Date date, boolean rc){
        if (! rc) return date;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        // Calendar months start at 0 and Joda months at 1, hence the +1.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        return new java.sql.Date(chronology.getDateTimeMillis(year, month, day, 0));
    }

    /**
     * With rc, reads year, month and day of the instant in UTC and returns local midnight of that
     * date; without rc returns the same object.
     */
    private static java.sql.Date copyDateFromUTCToLocal(java.sql.Date date, boolean rc){
        if (! rc) return date;
        long millis = date.getTime();
        int year = chronology.year().get(millis);
        int month = chronology.monthOfYear().get(millis);
        int day = chronology.dayOfMonth().get(millis);
        // Padding to four digits lets java.sql.Date.valueOf accept small years: year 5 gives
        // "0005-3-9".
        String formattedYear = String.format("%04d", year);
        return java.sql.Date.valueOf(formattedYear + "-" + month + "-" + day);
    }

    /**
     * Renders the UTC calendar fields of millis as a java.sql.Timestamp in the default zone,
     * keeping the wall-clock digits and dropping milliseconds: 1970-01-01T05:06:07.890Z becomes
     * the text "1970-1-1 5:6:7" before valueOf.
     */
    private static java.sql.Timestamp toGregorianCalendar(long millis){
        int year = chronology.year().get(millis);
        int month = chronology.monthOfYear().get(millis);
        int day = chronology.dayOfMonth().get(millis);
        int hour = chronology.hourOfDay().get(millis);
        int min = chronology.minuteOfHour().get(millis);
        int sec = chronology.secondOfMinute().get(millis);
        String formattedYear = String.format("%04d", year);
        java.sql.Timestamp t = java.sql.Timestamp.valueOf(formattedYear+"-"+month+"-"+day+" "+hour+":"+min+":"+sec);
        return t;
    }

    /**
     * Reinterprets "yyyy-MM-dd HH:mm:ss" text from Gregorian to Julian dates for the same instant,
     * in UTC; a fraction after the seconds is ignored by parse and absent from the output.
     */
    private static String toJulianCalendar(String timestamp) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        java.util.GregorianCalendar gcal = new java.util.GregorianCalendar();
        gcal.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // A change date at Long.MIN_VALUE makes the calendar Gregorian for every date, so the text
        // is parsed as proleptic Gregorian.
        gcal.setGregorianChange(new java.sql.Date(Long.MIN_VALUE));
        sdf.setCalendar(gcal);
        java.util.Date d =  sdf.parse(timestamp);
        // sdf holds gcal itself, so moving the change date to Long.MAX_VALUE makes the same
        // formatter apply Julian rules when formatting; 1400-06-20 comes back as 1400-06-11.
        gcal.setGregorianChange(new java.sql.Date(Long.MAX_VALUE));
        gcal.setTime(d);
        return sdf.format(d);
    }

    /**
     * Year of the instant in the default zone and calendar, which uses Julian rules before the
     * 1582 switch.
     */
    private static int getYear(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Builds "uuid[:applicationId]: message" and wraps t in a CustomQGHiveException that is
     * returned, not thrown, so callers write "throw propagate(...)". A null uuid becomes "No UUID
     * available", and a null or empty applicationId is left out: uuid null, applicationId "" and
     * message "x" give "No UUID available: x".
     */
    public static RuntimeException propagate(Throwable t, String uuid, String applicationId) {
        StringBuilder builder = new StringBuilder();
        if (uuid != null) {
            builder.append(uuid);
        } else {
            builder.append("No UUID available");
        }
        if (applicationId != null && ! applicationId.isEmpty()) {
            builder.append(":");
            builder.append(applicationId);
        }
        builder.append(": ");
        if (t.getMessage() != null) {
            builder.append(t.getMessage());
        } else {
            // With a null message the text ends in ":  No message available", with two spaces,
            // because ": " is already appended.
            builder.append(" No message available");
        }
        return new CustomQGHiveException(builder.toString(), t);
    }

    /**
     * Settings for a QGILogger: the log and connector paths are read under the table-suffixed
     * keys, and the level and uuid are stored as passed.
     */
    public static Map<String, String> getLoggingMap(Configuration conf, String level, String uuid, String shName)  {
        Map<String, String> config = new HashMap<>();
        config.put("logfilePath",conf.get("logfilePath"+shName));
        config.put("connectorPath",conf.get("connectorPath"+shName));
        config.put("enableLogging",level);
        config.put("uuid",uuid);
        return config;
    }

    /**
     * Serialises a map as "key=value," per entry, in the map's iteration order and with a trailing
     * comma; an empty map gives "". getMapFromString reads this format back.
     */
    public static String getStringFromMap(Map<String, String> map){
        StringBuilder str = new StringBuilder("");
        for(Map.Entry<String, String> entry: map.entrySet()){
            str.append(entry.getKey()+"="+entry.getValue()+",");
        }
        return str.toString();
    }

    /**
     * Splits on "," and then on "=", skipping pieces without "=", including the empty piece after
     * a trailing comma: "a=1,b=2," gives {a=1, b=2}. Keys and values must not contain "," or "="
     * to survive the round trip.
     */
    public static  Map<String, String> getMapFromString(String str){
        Map<String, String> map = new HashMap<>();
        for(String prop: str.split(",")){
            if(prop.contains("=")){
                String[] kv = prop.split("=");
                map.put(kv[0], kv[1]);
            }
        }
        return map;
    }

    /**
     * Turns the job staging directory into a YARN application id by keeping everything after the
     * first "job_": ".../.staging/job_1700000000000_0042" gives "application_1700000000000_0042".
     * It returns "" when "mapreduce.job.dir" is not set.
     */
    public static String parseAppId(Configuration job) {
        String jobDir = job.get("mapreduce.job.dir", null);
        if(null == jobDir){
            return "";
        }
        int startIndex = jobDir.indexOf("job_");
        return "application_" + jobDir.substring(startIndex + 4,jobDir.length());
    }

    /**
     * Maps a Hive type name to a GlobalTypes value, ignoring case; parameterised and complex names
     * match by prefix, so "decimal(10,2)" and "array<int>" both work. Unknown names, such as a
     * uniontype, throw RuntimeException.
     */
    public static GlobalTypes hiveToGlobal(String type) {
        type = type.toLowerCase();
        if(type.equals("tinyint")) {
            return GlobalTypes.G_ByteInt;
        } else if(type.equals("smallint")) {
            return GlobalTypes.G_SmallInt;
        } else if(type.equals("int")) {
            return GlobalTypes.G_Integer;
        } else if(type.equals("bigint")) {
            return GlobalTypes.G_BigInt;
        } else if(type.equals("float")) {
            return GlobalTypes.G_Float;
        } else if(type.equals("double")) {
            return GlobalTypes.G_Double;
        } else if(type.startsWith("decimal")) {
            return GlobalTypes.G_Decimal;
        } else if(type.equals("timestamp")) {
            return GlobalTypes.G_TimeStamp;
        } else if(type.equals("date")) {
            return GlobalTypes.G_Date;
        } else if(type.equals("string")) {
            return GlobalTypes.G_Clob_UTF16; // incoming strings should be defaulted to the clob type
        } else if(type.startsWith("varchar")) {
            return GlobalTypes.G_Varchar_UTF16;
        } else if(type.startsWith("char")) {
            return GlobalTypes.G_Char_UTF16;
        } else if(type.equals("boolean")) {
            return GlobalTypes.G_Boolean;
        } else if(type.equals("binary")) {
            return GlobalTypes.G_Blob;
        } else if(type.startsWith("array")) {
            return GlobalTypes.G_Array;
        } else if(type.startsWith("struct")) {
            return GlobalTypes.G_Row;
        } else if(type.startsWith("map")){
            return GlobalTypes.G_Map;
        } else{
            throw new RuntimeException("Unsupported type: " + type);
        }
    }

    /**
     * Builds the Hive type text for a column from its GlobalTypes code, recursing into base
     * columns for arrays, maps and rows. Unsupported types raise SQLException, and arrays whose
     * base types are in unsupportedBaseTypes raise RuntimeException from checkBaseType.
     */
    public static String globalToHiveTypesString(Column col) throws SQLException {
        GlobalTypes gType =  GlobalTypes.fromInt(col.getGlobalTypes());
        if (col.isUnsupportedType()) {
            throw new SQLException("Unsupported data type for column "+col.getName());
        }
        switch (gType) {
            case G_BigInt:
                return "bigint";
            case G_ByteInt:
                return "tinyint";
            case G_SmallInt:
                return "smallint";
            case G_Byte:
                return "binary";
            case G_Varbyte:
                return "binary";
            case G_Blob:
                return "binary";
            case G_Integer:
                return "int";
            case G_Boolean:
                return "boolean";
            case G_Double:
                return "double";
            case G_Float:
                return "float";
            case G_Number:
                // G_Number with a precision of 1 or more falls through to the decimal case, so
                // precision 10 and scale 2 give "decimal(10,2)"; without a precision it is
                // rejected.
                if (col.getPrecision() < 1) {
                    throw new SQLException("Number without precision and scale is not supported in hive connector");
                }
            case G_Decimal:
                return "decimal(" + col.getPrecision() + "," + col.getScale() + ")";
            case G_Clob_Latin:
            case G_Clob_UTF16:
                return "string";
            case G_Char_Latin:
            case G_Char_UTF8:
                return "char(" + col.getLength() + ")";
            case G_Char_UTF16:
                return "char(" + (col.getLength() / 2) + ")"; // jdbc length to hive char length
            case G_Varchar_Latin:
            case G_Varchar_UTF8:
                return "varchar(" + col.getLength() + ")";
            case G_Varchar_UTF16:
                return "varchar(" + (col.getLength() / 2) + ")"; // jdbc length to hive varchar length
            case G_TimeStamp:
                return "timestamp";
            case G_Date:
                return "date";
            case G_Array:
            case G_Array_VC_Latin:
            case G_Array_VC_UTF16:
            case G_Array_VC:
                // Base types are screened recursively before the element type is rendered, and
                // only the first base column is used, giving text such as "array<int>".
                checkBaseType(col);
                return "array<" + globalToHiveTypesString(col.getBaseTypes()[0]) + ">";
            case G_Map:
                // Key and value types come from base columns 0 and 1, giving text such as
                // "map<string,int>".
                return "map<" + globalToHiveTypesString(col.getBaseTypes()[0]) + "," + globalToHiveTypesString(col.getBaseTypes()[1]) + ">";
            case G_Row:
                StringBuilder s = new StringBuilder("struct<");
                Column[] cols = col.getBaseTypes();
                // Each base column contributes "name:type", comma separated, so columns a int and
                // b string give "struct<a:int,b:string>".
                s.append(cols[0].getName() + ":" + globalToHiveTypesString(cols[0]));
                if (cols.length > 1) {
                    for (int i = 1; i < cols.length; i++) {
                        s.append("," + cols[i].getName() + ":" + globalToHiveTypesString(cols[i]));
                    }
                }
                s.append(">");
                return s.toString();
            // Geometry, XML and JSON values are carried as Hive strings.
            case G_STGeometry:
            case G_XML:
                return "string";
            case G_JSON_Latin:
            case G_JSON_UTF16:
            case G_JSON:
                return "string";
            case G_Time:
                throw new SQLException("Time data type is not supported in Hive connector, " +
                "avoid interacting with tables on the target DB that contain the Time type");
            default:
                throw new SQLException("Unsupported data type for column "+col.getName());
        }
    }

    /**
     * Global types rejected anywhere inside an array's base types, held in an anonymous HashSet
     * subclass. Only checkBaseType reads the set, so map and row columns are screened against it
     * only when they sit inside an array.
     */
    final static Set<GlobalTypes> unsupportedBaseTypes = new HashSet<GlobalTypes>() {{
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
    }};

    /**
     * Walks base columns depth first and throws at the first unsupported one, naming the column
     * whose base list holds it; a null base list ends that branch.
     */
    private static void checkBaseType(Column column) {
        Column[] baseTypes = column.getBaseTypes();
        if (baseTypes != null) {
            for (Column c : baseTypes) {
                if (unsupportedBaseTypes.contains(GlobalTypes.fromInt(c.getGlobalTypes()))) {
                    throw new RuntimeException("unsupported type for column: " + column.getName());
                }
                checkBaseType(c);
            }
        }
    }

    /**
     * Builds column definitions from the JSON format, then overwrites their types index by index
     * from the Hive type string, resetting listColumnTypes and colTypes on the way. The JSON must
     * describe at least as many columns as the type string lists, in the same order, or the
     * indexing fails.
     */
    public Column[] getColumnsForLocalConnector(String colTypes, String initiatorFormat){
        Column[] columnDefinitions =  ColumnFactory.createColumnsFromJsonArrayStr(initiatorFormat,true);
        int i;
        // An empty type string leaves the JSON columns untouched and both type lists empty; a null
        // string throws NullPointerException.
        if (colTypes.length()==0){
            listColumnTypes = new ArrayList<TypeInfo>();
        }else {
            // TypeInfoUtils splits a Hive type string such as "int:string:array<int>" into one
            // TypeInfo per column.
            listColumnTypes = TypeInfoUtils.getTypeInfosFromTypeString(colTypes);
        }
        i = 0;
        this.colTypes = new String[listColumnTypes.size()];
        for (TypeInfo field : listColumnTypes) {
            String type = field.getTypeName().toLowerCase();
            this.colTypes[i] = type;
            // hiveToGlobal sets the base type first; the branches below then adjust length and,
            // for strings, the type itself.
            columnDefinitions[i].setGlobalTypes(hiveToGlobal(type));
            if (type.equals("binary")) {
                // Set it to max length. Binary is similar to varbyte except there is no length.
                columnDefinitions[i].setLength(Integer.MAX_VALUE);
            } else if (type.equals("string")) {
                // String columns get length Integer.MAX_VALUE - 1, precision -99 and G_Clob_UTF8,
                // which replaces the G_Clob_UTF16 that hiveToGlobal set.
                columnDefinitions[i].setLength(Integer.MAX_VALUE-1);
                columnDefinitions[i].setPrecision(-99);
                columnDefinitions[i].setGlobalTypes(GlobalTypes.G_Clob_UTF8);
            } else if (type.startsWith("array") || type.startsWith("struct") || type.startsWith("map")){
                // Complex columns get the same near-maximum length, and only arrays also get a
                // base column describing their element type.
                columnDefinitions[i].setLength(Integer.MAX_VALUE-1);
                if (type.startsWith("array")){
                    setBaseColumn(columnDefinitions[i],type);
                }
            }
            i++;
        }
        return columnDefinitions;
    }

    private void setBaseColumn(Column column,String type){
        // Takes the text after the first "<", so "array<decimal(10,2)>" leaves "decimal(10,2)>"
        // and the prefix tests decide. Nested element types get only their outer kind, such as
        // G_Struct for "array<struct<a:int>>".
        String baseType = type.substring(type.indexOf("<")+1,type.length());
        if (baseType.startsWith("struct")){
            setBaseType(column, GlobalTypes.G_Struct);
        } else if (baseType.startsWith("map")){
            setBaseType(column, GlobalTypes.G_Map);
        } else if (baseType.startsWith("array")){
            setBaseType(column, GlobalTypes.G_Array);
        } else if (baseType.startsWith("int")){
            setBaseType(column, GlobalTypes.G_Integer);
        } else if (baseType.startsWith("bigint")) {
            setBaseType(column, GlobalTypes.G_BigInt);
        } else if (baseType.startsWith("tinyint")) {
            setBaseType(column, GlobalTypes.G_ByteInt);
        } else if(baseType.startsWith("binary")){
            setBaseType(column, GlobalTypes.G_Varbyte);
        } else if(baseType.startsWith("boolean")){
            setBaseType(column, GlobalTypes.G_Boolean);
        } else if (baseType.startsWith("float")) {
            setBaseType(column, GlobalTypes.G_Float);
        } else if (baseType.startsWith("double")) {
            setBaseType(column, GlobalTypes.G_Double);
        } else if(baseType.startsWith("smallint")){
            setBaseType(column, GlobalTypes.G_SmallInt);
        } else if(baseType.startsWith("varchar")){
            setBaseType(column, GlobalTypes.G_Varchar_UTF16);
        } else if(baseType.startsWith("char")){
            setBaseType(column, GlobalTypes.G_Char_UTF16);
        } else if(baseType.startsWith("decimal")){
            setBaseType(column, GlobalTypes.G_Decimal);
        } else if(baseType.startsWith("date")){
            setBaseType(column, GlobalTypes.G_Date);
        } else if(baseType.startsWith("timestamp")){
            setBaseType(column, GlobalTypes.G_TimeStamp);
        } else if(baseType.startsWith("string")){
            // String elements map to G_Varchar_UTF16, unlike top-level strings, which become
            // G_Clob_UTF8; any element type matched by no test above gets the same value.
            setBaseType(column, GlobalTypes.G_Varchar_UTF16);
        } else {
            setBaseType(column, GlobalTypes.G_Varchar_UTF16);
        }
    }

    /**
     * Replaces the column's base types with one fresh Column that carries only the given global
     * type.
     */
    private void setBaseType(Column columnDefinition, GlobalTypes globalTypes){
        Column[] column = new Column[1];
        Column c = new Column();
        c.setGlobalTypes(globalTypes);
        column[0] = c;
        columnDefinition.setBaseTypes(column);
    }

    /**
     * Tests whether the configured "connectorPath" contains the version taken from this jar's file
     * name, and logs a warning if it does not. Any exception during the check, such as a missing
     * connectorPath or a malformed URI, is logged as a warning instead of propagating.
     */
    public static void checkForLoaderFactoryJarVersionMismatch(Map<String, String> configMap) {
        // Best effort check for a version mismatch.
        try {
            String versionInfo = QGUtils.getLoaderFactoryVersion();
            String connectorPath = configMap.get("connectorPath");
            if (!connectorPath.contains(versionInfo)) {
                QGILogger logger = QGILogger.getQGCLogger(QGUtils.class, "hive", configMap, String.valueOf(Thread.currentThread().getId()));
                logger.warn("LoaderFactory jar provided to hive does not match the connector version specified in Viewpoint.  Check your add jar command or HIVE_AUX_JARS_PATH to make sure they do not specify a path to the wrong loader-factory jar.");
            }
        } catch (Exception e) {
            QGILogger logger = QGILogger.getQGCLogger(QGUtils.class, "hive", configMap, String.valueOf(Thread.currentThread().getId()));
            logger.warn("Unable to check for LoaderFactory jar mismatch due to this exception: " + e);
        }
    }

    public static String getLoaderFactoryVersion() throws URISyntaxException {
        // Location of the code source that loaded QGConstants, as a URI string.
        String loaderFactoryUri = QGConstants.class.getProtectionDomain().getCodeSource().getLocation().toURI().toString();
        int startIndexOfLoaderFactory = loaderFactoryUri.indexOf(LOADER_FACTORY_VERSION_PREFIX);
        int startIndexOfVersion = startIndexOfLoaderFactory + LOADER_FACTORY_VERSION_PREFIX.length();
        // The version is the text between the prefix and the last four characters, so
        // ".../loaderfactory-abc.jar" gives "abc".
        return loaderFactoryUri.substring(startIndexOfVersion, loaderFactoryUri.length() - LENGTH_OF_JAR_EXTENSION);
    }
}
