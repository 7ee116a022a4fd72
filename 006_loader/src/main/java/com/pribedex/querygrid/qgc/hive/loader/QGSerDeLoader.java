/*
 * Converts Hive rows between ArrayWritable form and lists of Java objects, using a struct type
 * built from comma-separated column names and Hive type strings. initialize picks one of three
 * ways to get those strings. With "tdqg.remote.configs" present, it reads the table's "columns"
 * and "columns.types". When the Configuration has no "mapred.task.id", it opens a QGI context,
 * runs a metadata request for the table and writes columns, conditions and session values into the
 * HiveConf under keys ending in the table's "name" property. Otherwise it reads the "column" and
 * "column.types" keys back. serialize and deserialize need initialize to have set rowTypeInfo and
 * isV2 first.
 */
package com.pribedex.querygrid.qgc.hive.loader;

import com.pribedex.querygrid.qgc.hive.QGHiveLoader;
import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.Conditions;
import com.pribedex.querygrid.qgi.common.Constants;
import com.pribedex.querygrid.qgi.common.QGILogger;
import com.pribedex.querygrid.qgi.common.QueryInfo;
import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.QueryResponse;
import com.pribedex.querygrid.qgi.common.SchemaType;
import com.pribedex.querygrid.qgi.common.SessionResponse;
import com.pribedex.querygrid.qgi.common.TableMetadata;
import com.pribedex.querygrid.qgi.common.UserInfo;
import com.pribedex.querygrid.qgi.context.QGIChannelConfigParameters;
import com.pribedex.querygrid.qgi.context.QGIContext;
import com.pribedex.querygrid.qgi.context.QGIContextConfig;
import com.pribedex.querygrid.rc2.qgc.ColumnFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.metadata.Hive;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.StructTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Hive Data Loader , which performs serialization and deserialization of the java objects
 * to Hive writables .
 */
public class QGSerDeLoader implements QGHiveLoader {
  /**
   * Assigned only in getMetadata, so it stays null on the remote and task paths.
   */
  private QGILogger log;

  private ObjectInspector rowOI;
  /**
   * Reused by every deserialize call, so a row returned earlier is cleared and refilled by the
   * next call.
   */
  private List<Object> row = new ArrayList<>();
  private StructTypeInfo rowTypeInfo;
  /**
   * Passed unchanged to QGUtils on both conversion directions; set at the start of initialize.
   */
  private boolean isV2;

  /**
   * Field i of the ArrayWritable is converted with the type of struct field i, so the writable
   * must follow rowTypeInfo's column order. Every failure, including a non-ArrayWritable blob or
   * more values than fields, is rethrown as RuntimeException.
   */
  public Object deserialize(Writable blob) {
    try {
      if(blob == null ) {
        throw new RuntimeException("Unable to get data from Hive");
      }
      row.clear();
      Writable[] input = ((ArrayWritable) blob).get();
      for (int i = 0; i < input.length; i++) {
        if (input[i] == null) {
          row.add(null);
          continue;
        }
        // create appropriate java types described by hive types from
        // Hive struct
        TypeInfo t = rowTypeInfo.getAllStructFieldTypeInfos().get(i);
        // The Java object inspector is derived again from the field's TypeInfo for each value on
        // every call.
        row.add(QGUtils.writableToJava(input[i], TypeInfoUtils.getStandardJavaObjectInspectorFromTypeInfo(t), false, isV2));
      }
      return row;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public ObjectInspector getObjectInspector() {
    return rowOI;
  }

  public Class<? extends Writable> getSerializedClass() {
    return MapWritable.class;
  }


  @Override
  public void initialize_for_remote(Properties tblProperties) throws SerDeException {
    try {
      String columnNameProperty = tblProperties.getProperty("columns");
      String columnTypeProperty = tblProperties.getProperty("columns.types");
      buildObjectInspector(columnNameProperty, columnTypeProperty);
    } catch(Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds three comma-joined lists from the first table metadata entry: names, double-quoted
   * names and Hive type strings. For columns a and b it gives "a,b" and "\"a\",\"b\"". Every key
   * is suffixed with name, so name "t1" writes "columnt1". These keys are what initialize's task
   * path and QGStorageHandlerLoader read.
   */
  private void setProperties(HiveConf hiveConf, QueryResponse metaResponse, SessionResponse sessionResponse,
                             String name, String user, String database, String schema, String table) throws SerDeException {
    log.trace("Entering setProperties...");
    try {
      List<Column> columns = metaResponse.getTableMetadata().get(0).getColumnList();
      Objects.requireNonNull(columns, "columns is null");
      Map<String, String> overridden = metaResponse.getRemoteOverriddenProperties();
      // conditions from meta response
      List<Conditions> remoteConditions = Objects.requireNonNull(
              metaResponse.getConditionList(), "remote condition list is null");
      // Condition codes are joined with ";", so values 1 and 3 become "1;3". An empty list fails
      // on get(0) and is rethrown.
      StringBuilder conds = new StringBuilder(Integer.toString(remoteConditions.get(0).getValue()));
      for (int i = 1; i < remoteConditions.size(); ++i) {
        conds.append(";" + Integer.toString(remoteConditions.get(i).getValue()));
      }
      StringBuilder colNamesSb = new StringBuilder();
      StringBuilder colTypesSb = new StringBuilder();
      StringBuilder colNamesWithQuoteSb = new StringBuilder();
      int i = 0;
      // The counter keeps the comma off the first entry. After the loop it holds the column count,
      // which the log line below prints.
      for (Column column : columns) {
        if (i == 0) {
          colTypesSb.append(QGUtils.globalToHiveTypesString(column));
          colNamesSb.append(column.getName());
          colNamesWithQuoteSb.append("\"" + column.getName() + "\"");
        } else {
          colTypesSb.append("," + QGUtils.globalToHiveTypesString(column));
          colNamesSb.append("," + column.getName());
          colNamesWithQuoteSb.append(",\"" + column.getName() + "\"");
        }
        i++;
      }
      String colTypes = colTypesSb.toString();
      String colNames = colNamesSb.toString();
      String colNamesWithQuotes = colNamesWithQuoteSb.toString();

      try {
        // The object inspector is built here too, so the driver-side instance can convert rows
        // without a second initialize.
        buildObjectInspector(colNames, colTypes);
      } catch (Exception e) {
        log.error("Error in buildObjectInspector..." + colNames + "  " + colTypes);
        e.printStackTrace();
        throw new RuntimeException(e);
      }

      String initaitorFormat;
      try {
        // Column definitions are passed on as JSON array text produced by ColumnFactory from the
        // metadata columns.
        initaitorFormat = ColumnFactory.generateJsonArray(columns.toArray(new Column[columns.size()]));
      } catch (Exception e) {
        log.error("Error in initatorformat..." + i);
        e.printStackTrace();
        throw new RuntimeException(e);
      }

      String uuid = sessionResponse.getUUID();
      String nodeConfig = sessionResponse.getSessionConfigInfo();
      String logLevel = sessionResponse.getDebugLevel();

      hiveConf.set("localUser" + name, user);
      hiveConf.set("column.types" + name, colTypes);
      hiveConf.set("column" + name, colNames);
      hiveConf.set("columns.with.quotes" + name, colNamesWithQuotes);
      hiveConf.set("initiator.format" + name, initaitorFormat);
      hiveConf.set("uuid" + name, uuid);
      hiveConf.set("nodeConfig" + name, nodeConfig);
      hiveConf.set("enableLogging" + name, logLevel);
      hiveConf.set("conds" + name, conds.toString());
      hiveConf.set("overridden" + name, QGUtils.getStringFromMap(overridden));
      // Database and schema keys are skipped when null, so readers of these keys must allow them
      // to be absent.
      if(database != null) hiveConf.set("database" + name, database);
      if(schema != null) hiveConf.set("schema" + name, schema);
      // table here is only the last segment of the dotted name split in getMetadata.
      hiveConf.set("tableOnly" + name, table);
    } catch(Exception e) {
      log.error("Error in setProperties...");
      e.printStackTrace();
      throw new RuntimeException(e);
    }
    log.trace("Exiting setProperties...");
  }

  /**
   * Splits the "table" property on dots: "t" sets the table only, "s.t" adds the schema, "d.s.t"
   * adds the database, and four or more parts are rejected. It then opens a context, starts a
   * session and sets the link, and only then creates the logger. It sends a metadata request for
   * that one table, hands the response to setProperties, and closes the link.
   */
  private void getMetadata(HiveConf hiveConf, Properties tbl, QueryInfo queryInfo) throws SerDeException {
    QGIContext context = null;
    try {
      SessionResponse sessionResponse = null;
      String shName = tbl.getProperty("name");
      String link = tbl.getProperty("link");
      String version = tbl.getProperty("version");
      String database = Constants.NULL_DATABASE;
      String schema = Constants.NULL_SCHEMA;
      String table = tbl.getProperty("table");
      // A table without a "version" property is requested as "active".
      if(version == null) version = "active";
      String tt[] = table.split("\\.");
      if(tt.length == 1)
        table = tt[0];
      else if(tt.length == 2) {
        schema = tt[0];
        table = tt[1];
      } else if(tt.length == 3) {
        database = tt[0];
        schema = tt[1];
        table = tt[2];
      } else {
        throw new RuntimeException("Invalid table name format.");
      }
      // Reads "<name>.override" as comma-separated key=value pairs: "a=1, b=2" gives {a=1, b=2}.
      // An entry with no "=" throws, and "a=b=c" keeps only "b" as the value.
      String props = hiveConf.get(shName + ".override");
      Map<String, String> overridden = new HashMap<>();
      if(props != null && !props.isEmpty()) {
        for(String prop: props.split(",")) {
          String kv[] = prop.split("=");
          overridden.put(kv[0].trim(), kv[1].trim());
        }
      }
      // Uses the Hive session user and falls back to the current Hadoop UGI user when that is
      // null.
      String user = SessionState.get().getUserName();
      if(user == null) {
        try {
          user = UserGroupInformation.getCurrentUser().getUserName();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
      Map<String, String> configMap = QGUtils.getConfigMap(hiveConf, shName);

      // "enableLogging"+name must already hold a LogLevel constant name before this point;
      // Enum.valueOf throws on a null or unknown value.
      QGIContextConfig qgiContextConfig = new QGIContextConfig.QGIContextConfigBuilder(configMap,
              "hive",
              QGIChannelConfigParameters.LogLevel.valueOf(hiveConf.get("enableLogging" + shName)))
              .addUserName(user)
              .buildMetadataConfig(link, version, QGIContext.RequestFlow.META_REQ,
              UserInfo.builder(user).build(), queryInfo);
      context = QGIContext.openContext(qgiContextConfig);

      sessionResponse = context.initializeSession();
      context.setLink();
      log = QGILogger.getLogger(configMap.get("fabricPath"),
              QGSerDeLoader.class,
              "hive",
              configMap);
      QGUtils.checkForLoaderFactoryJarVersionMismatch(configMap);

      TableMetadata metadata = new TableMetadata(null, database, schema, table, Constants.EMPTY_LIST, null);
      QueryRequest request = new QueryRequest();

      // The session query band carries the new session's UUID and the link name, e.g.
      // "QG_UUID=u;QG_LINKNAME=l;".
      QueryBandBuilder queryBandBuilder = new QueryBandBuilder();
      queryBandBuilder.add(QueryBandBuilder.QG_UUID, sessionResponse.getUUID());
      queryBandBuilder.add(QueryBandBuilder.QG_LINKNAME, tbl.getProperty("link"));
      request.setSessionProperties(queryBandBuilder.buildSessionProperties());
      request.setQueryImportMetadata(Arrays.asList(metadata));
      request.setOverridePropertyNVPs(overridden);
      request.setSchemaHierarchy(SchemaType.SCHEMA);

      QueryResponse metaResponse = null;
      try {
        metaResponse = context.executeMetaDataRequest(request);
        Objects.requireNonNull(metaResponse, "response is null");
        log.trace("finished metadata request");
      } catch(Throwable t) {
        throw new RuntimeException(t);
      }
      // setProperties runs before the link is closed, while the session response is still current.
      setProperties(hiveConf, metaResponse, sessionResponse, shName, user, database, schema, table);

      if (context != null) {
        context.closeLink();
      }
    } catch(Throwable t) {
      try {
        t.printStackTrace();
        if (log != null) {
          log.error("Exception in QGSerDeLoader.getMetadata", t);
        }
        if (context != null) {
          context.closeLinkWithError(t.getMessage(), t);
        }
      } catch (Throwable e) {
        throw new RuntimeException(t);
      }
      throw new RuntimeException(t);
    }
  }

  @Override
  public void initialize(Configuration conf, Properties tbl, boolean v2) {
    isV2 = v2;
    try {
      String remoteConfigs = tbl.getProperty("tdqg.remote.configs");
      if(remoteConfigs != null) {
        initialize_for_remote(tbl);
      } else if(conf.get("mapred.task.id") == null) {
        //get hive conf object of driver thread
        HiveConf hiveConf = Hive.get().getConf();
        String queryId = conf.get("hive.query.id");
        String sessId = conf.get("hive.session.id");
        QueryInfo queryInfo = QueryInfo.builder().addQueryId(queryId).addSessionId(sessId).build();
        getMetadata(hiveConf, tbl, queryInfo);
      } else {
        // Task path: rebuilds the struct from the keys setProperties stored under this table's
        // name.
        String name = tbl.getProperty("name");
        String colNamesStr = conf.get("column" + name);
        String colTypesStr = conf.get("column.types" + name);
        buildObjectInspector(colNamesStr, colTypesStr);
      }
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  // private methods
  private void buildObjectInspector(String columnNamesStr, String columnTypeProperty) throws SerDeException {
    try {
      String columnNameDelimiter = ",";
      List<String> columnNames;
      if (columnNamesStr.length() == 0) {
        columnNames = new ArrayList<String>();
      } else {
        columnNames = Arrays.asList(columnNamesStr.split(","));
      }

      // Parse the configuration parameters
      List<TypeInfo> listColumnTypes;
      if (columnTypeProperty.length() == 0) {
        listColumnTypes = new ArrayList<TypeInfo>();
      } else {
        listColumnTypes = TypeInfoUtils.getTypeInfosFromTypeString(columnTypeProperty);
      }

      if (columnNames.size() != listColumnTypes.size()) {
        throw new IllegalArgumentException("Error Storage Handler table initialization failed."
                + " Number of column name and column type differs. " + "columnNames = " + columnNames + ", columnTypes = "
                + listColumnTypes);
      }
      rowTypeInfo = (StructTypeInfo) TypeInfoFactory.getStructTypeInfo(columnNames, listColumnTypes);
      rowOI = TypeInfoUtils.getStandardJavaObjectInspectorFromTypeInfo(rowTypeInfo);
    } catch(Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * obj must be an Object[] in the field order of oi's struct. Null entries stay null, and the
   * rest are converted with their field's inspector and isV2. A row longer than the field list
   * fails on refs.get.
   */
  public Writable serialize(Object obj, ObjectInspector oi) {
    Object[] row = (Object[]) obj;
    Writable[] values = new Writable[row.length];
    List<? extends StructField> refs = ((StructObjectInspector) oi).getAllStructFieldRefs();
    for (int i = 0; i < row.length; ++i) {
      Object data = row[i];
      if (data == null) {
        values[i] = null;
      } else {
        values[i] =
                QGUtils.javaToWritable(data, refs.get(i).getFieldObjectInspector(), false, isV2);
      }
    }
    return new ArrayWritable(Writable.class, values);
  }

}
