/*
 * Builds the ordered lists of Spark SQL statements, each wrapped in a QueryStep tagged with a kind
 * such as ddl, dmlOther, dmlStats or dmlExplain, that a remote connector runs to describe, import,
 * export, explain, pass through or clean up after a request. Settings come from the config map
 * given to the constructor: staging and default database names, whether to collect row counts,
 * connector and user jar paths, extra Hadoop properties and the execution type. Data moves through
 * temporary views backed by the connector's data source and named from the request UUID, and
 * through staging tables in the staging database. Each list depends on its order: views and tables
 * are created before the statements that read them and dropped afterwards. Incoming query text is
 * rewritten on the way: double quotes become backticks, single quotes are backslash-escaped, and
 * with the default-schema flag the database in front of each table after FROM is replaced.
 */
package com.pribedex.querygrid.qgc.spark.remote;

import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.QGILogger;
import com.pribedex.querygrid.qgi.common.QueryBuilder;
import com.pribedex.querygrid.qgi.common.QueryBuilderUtils;
import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.QueryStep;
import com.pribedex.querygrid.qgi.common.RequestType;
import com.pribedex.querygrid.qgi.common.TableMetadata;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Holds the staging database, default database and counting flag, parsed once in the constructor;
 * the statement builders below only read these fields and the config map and never assign them.
 */
public class SparkQueryBuilder extends QueryBuilder {
  /**
   * Each prefix ends with a space so a table or view name can be appended directly; the DROP forms
   * carry IF EXISTS so cleanup steps do not fail when the object is already gone.
   */
  public static final String CREATE_TABLE = "CREATE TABLE ";
  public static final String CREATE_TMP_VIEW = "CREATE TEMPORARY VIEW ";
  public static final String DROP_TABLE = "DROP TABLE IF EXISTS ";
  public static final String DROP_VIEW = "DROP VIEW IF EXISTS ";

  public static final String IF_EXISTS = "IF EXISTS ";
  private final QGILogger log;

  // Regex Group#1: match everything until first FROM keyword
  // Regex Group#2: match all tables\aliases followed by FROM
  // Regex Group#3: match the query remaining tail
  private static final Pattern QUERY_PATTERN = Pattern.compile("(.*?\\s+[Ff][Rr][Oo][Mm]\\s+)([^\\s,]+(?:\\s+[Aa][Ss]\\s+[^\\s,]+)?(?:\\s*,\\s*[^\\s,]+(?:\\s+[Aa][Ss]\\s+[^\\s,]+)?)*)((?:.|\\s)*)");

  /**
   * Staging database that qualifies export temp tables, temp-table drops and the dynamic
   * statistics table; set from "tempDbName", or "default" when that key is missing or empty.
   */
  private String tempDB;
  /**
   * Database used when a request sets the default-schema flag, and the last fallback in
   * appendDatabaseName; "default" when the "databaseName" key is missing or empty.
   */
  private String databaseName;
  /**
   * Only a case-insensitive "true" under "collectActivityCount" turns this on; any other value, or
   * none, leaves it false.
   */
  private boolean collActCnt = false;

  /**
   * Kept after construction because later calls still read hadoopProperties, customAddJar and
   * connectorPath from it, and getNonNativeCTQuery copies its entries into the view options.
   */
  private Map<String, String> config;

  /**
   * The logger is built from the same config map, and then setProperties fills the derived fields
   * before any builder method can run.
   */
  public SparkQueryBuilder(Map<String, String> config) {
    this.config = config;
    this.log = QGILogger.getRCLogger(SparkQueryBuilder.class, "spark", config);
    setProperties();
  }

  /**
   * Each name is defaulted first and trimmed afterwards, so a configured value with surrounding
   * spaces such as " stage " becomes "stage".
   */
  private void setProperties() {
    tempDB = config.get("tempDbName"); // dbname for staging table
    if (tempDB == null || tempDB.isEmpty()) {
      tempDB = "default";
    }
    tempDB = tempDB.trim();
    databaseName = config.get("databaseName"); // dbname for default schema
    if (databaseName == null || databaseName.isEmpty()) {
      databaseName = "default";
    }
    databaseName = databaseName.trim();

    String collActCntStr = config.get("collectActivityCount");
    if (collActCntStr != null && collActCntStr.equalsIgnoreCase("true")) {
      collActCnt = true;
    }
    String executionType = config.get("executionType");
    // A case-insensitive "SPARKSUBMIT" execution type is the only value that switches the Thrift
    // server flag off; anything else keeps it true.
    if (executionType != null && executionType.equalsIgnoreCase("SPARKSUBMIT")){
      isThriftServerOn = false;
    }
  }

  /**
   * Declared after setProperties, but instance field initializers run before the constructor body,
   * so the false written by setProperties is not overwritten by this true.
   */
  public boolean isThriftServerOn = true;

  /**
   * Appends one SET statement per configured Hadoop property to the given list; with no
   * "hadoopProperties" key or an empty value nothing is added.
   */
  public void setCustomHadoopProperty(List<QueryStep> querySteps) {

    String hadoopProperties = config.get("hadoopProperties");

    if (hadoopProperties != null
        && !hadoopProperties.isEmpty()) {


      // Both '|' and ',' separate entries, so "a.b:1|c.d:2" yields two entries, "a.b:1" and
      // "c.d:2".
      String[] properties = hadoopProperties.split("[|,]");

      for (String property : properties) {
        // Every ':' becomes '=', not only the first, so "a.b:1" gives "SET a.b=1" while a value
        // containing colons also has those colons turned into '='.
        String stmt = "SET " + property.replace(":", "=");
        querySteps.add(new QueryStep(stmt, QueryStep.QueryType.ddl));
      }
    }

  }

  /**
   * The splitter is a regular expression passed to String.split; the import and export builders
   * both pass ",", so "x.jar,y.jar" gives two ADD JAR steps.
   */
  public void addUserJars(List<QueryStep> querySteps, String splitter) {
    String jarListString = config.get("customAddJar");

    if (jarListString != null && !jarListString.isEmpty()) {
      String[] jarsList = jarListString.split(splitter);
      for (String jar : jarsList) {
        String stmt = "ADD JAR " + jar;
        querySteps.add(new QueryStep(stmt, QueryStep.QueryType.ddl));
      }
    }
  }

  /**
   * With query text, wraps the first query in a temporary view, describes it and drops it, so the
   * result columns come from the DESCRIBE step; without text, describes the target table directly.
   */
  @Override
  public List<QueryStep> getMetaRequestQuery(QueryRequest request) throws SQLException {
    List<String> queryText = request.getQueryText();
    List<QueryStep> querySteps = new ArrayList<>();
    if (queryText != null && !queryText.isEmpty()) {
      String qryText;

      // The database rewrite runs on the raw text, before double quotes become backticks, so that
      // QUERY_PATTERN sees the text as it was received.
      if (request.isUseDefaultSchema()) {
        log.trace("replacing database to use default");
        qryText = replaceDatabaseInQueryIfExists(request.getQueryText().get(0), databaseName)
            .replace("\"", "`");
      } else {
        // Quotes around default are removed first so "default".t becomes default.t; the remaining
        // double-quoted identifiers are then quoted with Spark's backticks.
        qryText = request.getQueryText().get(0)
            .replace("\"default\".", "default.")
            .replace("\"", "`");
      }
      // Escaping runs after the quote swap; the swap only touches double quotes, so the
      // single-quote runs being escaped are unchanged by it.
      qryText = escapeSingleQuote(qryText);
      String view = getImportTmpViewName(request);
      String createViewQuery = CREATE_TMP_VIEW + view
          + " AS " + qryText;
      String describeQuery = "DESCRIBE " + view ;
      String dropViewQuery = DROP_VIEW + view ;
      // Create, describe, drop: the DESCRIBE needs the view to exist, and dropping it last keeps
      // the session free of the per-request view.
      querySteps.add(new QueryStep(createViewQuery, QueryStep.QueryType.ddl));
      querySteps.add(new QueryStep(describeQuery, QueryStep.QueryType.dmlOther));
      querySteps.add(new QueryStep(dropViewQuery, QueryStep.QueryType.ddl));
    } else {
      // getTableMetadata returns null for request types it does not list, so only those types
      // reach getTable here without a NullPointerException.
      TableMetadata tableMetadata = getTableMetadata(request); // get from import or export
      String tablename = appendDatabaseName(request, tableMetadata, tableMetadata.getTable().trim());

      // DESCRIBE FORMATTED is used on the qualified table, for example sales_eu.q1 when the schema
      // is "sales-eu" and the table "q1".
      String describeQuery = "DESCRIBE FORMATTED " + tablename;
      querySteps.add(new QueryStep(describeQuery, QueryStep.QueryType.dmlOther));
    }
    return querySteps;
  }

  /**
   * Creates every export staging table, then wraps the remote query in a temporary view that reads
   * from them, describes it, and drops the view before the staging tables.
   */
  @Override
  public List<QueryStep> getInsertWithCTMetaRequest(QueryRequest request) throws SQLException {

    List<QueryStep> querySteps = new ArrayList<>();
    List<String> dropExportedTableList = new ArrayList<>();


    createExportTable(request, querySteps, dropExportedTableList);

    String remoteQueryText = getRemoteQueryText(request);
    String view = getImportTmpViewName(request);

    String createViewQuery = CREATE_TMP_VIEW + view
        + " AS " + remoteQueryText;
    String describeQuery = "DESCRIBE " + view ;
    String dropViewQuery = DROP_VIEW + view ;

    querySteps.add(new QueryStep(createViewQuery, QueryStep.QueryType.ddl));
    querySteps.add(new QueryStep(describeQuery, QueryStep.QueryType.dmlOther));
    querySteps.add(new QueryStep(dropViewQuery, QueryStep.QueryType.ddl));
    // The staging-table drops come last because the view's query reads from those tables until the
    // view itself is dropped.
    for (String dropExportedTable : dropExportedTableList) {
      querySteps.add(new QueryStep(dropExportedTable, QueryStep.QueryType.ddl));
    }

    return querySteps;
  }

  /**
   * Import metadata at index 0 is read before the switch, so even SHOW DATABASES requests need a
   * non-empty import metadata list.
   */
  @Override
  public List<QueryStep> getSchemaDiscoveryMetaRequestQuery(QueryRequest request) throws SQLException {
    String query;

    TableMetadata tableMetadata = request.getQueryImportMetadata().get(0);
    switch (request.getRequestType()) {
      case listSchemas:
      case listDatabases:
        query = "SHOW DATABASES";
        break;
      case listTables:
        // getDbName throws SQLException when no session key, default-schema flag or table schema
        // gives a database.
        query = "SHOW TABLES IN " + getDbName(request,tableMetadata);
        break;
      case listColumns: {
        String tblname = tableMetadata.getTable().trim();
        query = "DESCRIBE " + getDbName(request,tableMetadata) + "." + tblname;
        break;
      }
      default:
        // Any request type other than the four listed is rejected here, before any step is built.
        throw new SQLException("Invalid request type");
    }
    List<QueryStep> querySteps = new ArrayList<>();
    querySteps.add(new QueryStep(query, QueryStep.QueryType.dmlOther));
    return querySteps;
  }

  /**
   * The explain variants reuse the plain builders; those builders add EXPLAIN themselves when the
   * request type is one of the explain types.
   */
  @Override
  public List<QueryStep> getExplainExportQuery(QueryRequest request,
      LinkedHashMap<String, String> columns, String partitionCols) throws SQLException {
    return getExportQuery(request, columns, partitionCols);
  }

  @Override
  public List<QueryStep> getExplainImportQuery(QueryRequest request,
      LinkedHashMap<String, String> columns, String partitionCols) throws SQLException {
    return getImportQuery(request, columns, partitionCols);
  }

  @Override
  public List<QueryStep> getExplainImportWExpQuery(QueryRequest request,
      LinkedHashMap<String, String> columns, String partitionCols) throws SQLException {
    return getImportwithExportQuery(request, columns, partitionCols);
  }

  /**
   * Execution uses exactly the same SHOW or DESCRIBE statement as the metadata phase.
   */
  @Override
  public List<QueryStep> getSchemaDiscoveryExecRequestQuery(QueryRequest request) throws SQLException {
    return getSchemaDiscoveryMetaRequestQuery(request);
  }

  /**
   * Steps, in order: Hadoop SETs, the connector jar, user jars, the ORC reader setting, the
   * connector-backed temporary view, the INSERT (or its EXPLAIN), the view drop, then a drop for
   * each temp table.
   */
  @Override
  public List<QueryStep> getImportQuery(QueryRequest request, LinkedHashMap<String, String> columns, String partitionCols) throws SQLException {

    UUID u = UUID.fromString(request.getUUID());
    // Only the low 64 bits of the UUID are used, printed in base 36; low bits of 71 would give the
    // tag "1z", and a negative value keeps its leading '-'.
    String uidString = Long.toString(u.getLeastSignificantBits(), 36);

    List<QueryStep> querySteps = new ArrayList<>();

    setCustomHadoopProperty(querySteps);
    addJars(querySteps);
    addUserJars(querySteps, ",");

    // With UUID text "a-b-c" the view is named import_ds__a_b_c_EXEC; the doubled underscore comes
    // from the prefix already ending in one.
    String getNonNativeTableName = getNonNativeTableName(request, getImportNNTableName());

    String nonNativeCTQuery = getNonNativeCTQuery(request, getNonNativeTableName, columns);
    String dropNonNativeViewQuery = DROP_VIEW + getNonNativeTableName;

    String insertQry;
    // These types insert from the import view made by getSelectWithInsertExecRequest or
    // getExpSelectWithInsertExecRequest, so one of those must have run first in the same session.
    if (request.getRequestType() == RequestType.ExplainSelectWithInsert
        || request.getRequestType() == RequestType.ExplainSelectWithUniqueInsert
        || request.getRequestType() == RequestType.SelectWithInsert) {
      insertQry = "INSERT INTO " + getNonNativeTableName + " SELECT * FROM " + getImportTmpViewName(request);
    } else {
      // " --" starts an SQL line comment, so the tag marks the statement text with the request
      // without changing what it does.
      String selectQuery = getSelectQuery(request) + " --" + uidString;
      insertQry = "INSERT INTO " + getNonNativeTableName + " " + selectQuery;
    }

    // SET applies to the session's later statements, so it is placed before the view and the
    // INSERT that reads through it.
    String disbleVectorizedOrcReader= "SET spark.sql.orc.enableVectorizedReader=false";
    querySteps.add(new QueryStep(disbleVectorizedOrcReader, QueryStep.QueryType.ddl));
    querySteps.add(new QueryStep(nonNativeCTQuery, QueryStep.QueryType.ddl));

    // For the explain types the INSERT is only planned, as a dmlExplain step; the view is still
    // created and dropped around it.
    if (request.getRequestType() == RequestType.ExplainSelect
        || request.getRequestType() == RequestType.ExplainSelectWithInsert
        || request.getRequestType() == RequestType.ExplainSelectWithUniqueInsert) {
      querySteps.add(new QueryStep("EXPLAIN " + insertQry, QueryStep.QueryType.dmlExplain));
    } else {
      querySteps.add(new QueryStep(insertQry, QueryStep.QueryType.dmlOther));
    }
    querySteps.add(new QueryStep(dropNonNativeViewQuery, QueryStep.QueryType.ddl));

    // Temp-table names have '-' replaced by '_' and are qualified with the staging database,
    // matching how the dynamic statistics step names them.
    if (request.getTempTableNames() != null && !request.getTempTableNames().isEmpty()) {
      for (String table : request.getTempTableNames()) {
        StringBuilder dropTableQuery = new StringBuilder("DROP TABLE IF EXISTS ");
        dropTableQuery.append(tempDB + '.' + table.replace('-', '_'));
        querySteps.add(new QueryStep(dropTableQuery.toString(), QueryStep.QueryType.ddl));
      }
    }
    return querySteps;
  }


  /**
   * Moves data from the connector-backed view into a Spark table: the staging export table for the
   * create-table and unique-insert types, otherwise the request's qualified target table.
   */
  @Override
  public List<QueryStep> getExportQuery(QueryRequest request,
      LinkedHashMap<String, String> columns, String partitionCols) throws SQLException {
    String table;
    TableMetadata tableMetadata = request.getQueryExportMetadata().get(0);
    // these request types insert into the staging export table
    if ((request.getRequestType() == RequestType.InsertWithCT
        || request.getRequestType() == RequestType.InsertWithUniqueCT)
        || request.getRequestType() == RequestType.ExplainSelectWithUniqueInsert) {
      table = getExportTempTableName(request, 0);
    } else {
      // The target is qualified by appendDatabaseName, so session, default-schema and table-schema
      // settings decide the database in that order.
      table = appendDatabaseName(request, tableMetadata, tableMetadata.getTable().trim());
    }

    // Named like the import view but with the export prefix, for example export_ds__a_b_c_EXEC for
    // UUID text "a-b-c".
    String getNonNativeTableName = getNonNativeTableName(request, getExportNNTableName());

    StringBuilder selectQuery = new StringBuilder();

    selectQuery.append(" SELECT  * ");
    String dropViewQuery = DROP_VIEW + getNonNativeTableName;
    selectQuery.append(" FROM " + getNonNativeTableName);
    UUID u = UUID.fromString(request.getUUID());
    String uidString = Long.toString(u.getLeastSignificantBits(), 36);
    selectQuery.append(" --" + uidString);
    List<QueryStep> querySteps = new ArrayList<>();

    String nonNativeCTQuery = getNonNativeCTQuery(request, getNonNativeTableName, columns);

    // "<partitionCols>" is written into the statement as literal text; this method does not
    // replace it.
    String insertQry = "INSERT INTO " + table + " <partitionCols> "
        + selectQuery.toString();

    // The property, jar and view steps are appended before the INSERT, since the view's data
    // source and settings must be in place when the INSERT runs.
    setCustomHadoopProperty(querySteps);
    addJars(querySteps);
    addUserJars(querySteps, ",");

    querySteps.add(new QueryStep(nonNativeCTQuery, QueryStep.QueryType.ddl));
    // ExplainInsert is explained here as well as the two select-with-insert explain types; every
    // other type runs the INSERT for real.
    if (request.getRequestType() == RequestType.ExplainSelectWithUniqueInsert
        || request.getRequestType() == RequestType.ExplainSelectWithInsert
        || request.getRequestType() == RequestType.ExplainInsert) {
      querySteps.add(new QueryStep("EXPLAIN " + insertQry, QueryStep.QueryType.dmlExplain));
    } else {
      // With counting on, the same COUNT(*) runs just before and just after the INSERT, both as
      // dmlStats steps, giving the table's row count on each side of it.
      String stmt = "SELECT COUNT(*) FROM " + table;

      if (collActCnt) {
        querySteps.add(new QueryStep(stmt, QueryStep.QueryType.dmlStats));
      }

      querySteps.add(new QueryStep(insertQry, QueryStep.QueryType.dmlOther));

      if (collActCnt) {
        querySteps.add(new QueryStep(stmt, QueryStep.QueryType.dmlStats));
      }
    }
    querySteps.add(new QueryStep(dropViewQuery, QueryStep.QueryType.ddl));
    return querySteps;
  }

  /**
   * For each export metadata entry, creates its staging table from the column list and describes
   * it; these tables are not dropped here.
   */
  @Override
  public List<QueryStep> getInsertWithCTExecRequest(QueryRequest request) throws SQLException {
    List<QueryStep> querySteps = new ArrayList<>();

    for (int i = 0; i < request.getQueryExportCount(); i++) {
      // Create the exported table
      TableMetadata tm = request.getQueryExportMetadata().get(i);
      StringBuilder createExportedTable = new StringBuilder(CREATE_TABLE);
      String tempExtableName = getExportTempTableName(request, i);
      createExportedTable.append(tempExtableName).append("(").append(getSparkColDefs(tm))
          .append(")");
      querySteps.add(new QueryStep(createExportedTable.toString(), QueryStep.QueryType.ddl));
      // get describe
      String describeQuery = "DESCRIBE " + tempExtableName;
      querySteps.add(new QueryStep(describeQuery, QueryStep.QueryType.dmlOther));
    }
    return querySteps;

  }

  /**
   * Creates and describes the import view over the remote query without dropping it, because the
   * import INSERT later reads SELECT * from this view.
   */
  @Override
  public List<QueryStep> getSelectWithInsertExecRequest(QueryRequest request) throws SQLException {
    List<QueryStep> querySteps = new ArrayList<>();
    String view = getImportTmpViewName(request);

    String remoteQueryText = getRemoteQueryText(request);
    String createViewQuery = CREATE_TMP_VIEW + view
        + " AS " + remoteQueryText;
    String describeQuery = "DESCRIBE " + view;
    querySteps
        .add(new QueryStep(createViewQuery, QueryStep.QueryType.ddl));
    querySteps.add(new QueryStep(describeQuery, QueryStep.QueryType.dmlOther));
    return querySteps;

  }

  /**
   * Like getSelectWithInsertExecRequest but first creates the export staging tables the WITH query
   * reads; the drop statements gathered by createExportTable are not added to this list.
   */
  @Override
  public List<QueryStep> getExpSelectWithInsertExecRequest(QueryRequest request)
      throws SQLException {

    List<QueryStep> querySteps = new ArrayList<>();

    List<String> dropExportedTableList = new ArrayList<>();

    createExportTable(request, querySteps, dropExportedTableList);

    String remoteQueryText = getRemoteQueryText(request);
    String view = getImportTmpViewName(request);

    String createViewQuery = CREATE_TMP_VIEW + view
        + " AS " + remoteQueryText;
    String describeQuery = "DESCRIBE " + view;
    querySteps
        .add(new QueryStep(createViewQuery, QueryStep.QueryType.ddl));
    querySteps.add(new QueryStep(describeQuery, QueryStep.QueryType.dmlOther));
    return querySteps;
  }


  /**
   * Create-table inserts get only the export steps; the select-with-insert types get the import
   * steps followed by drops of the export staging tables, and the explain types also drop the
   * import view.
   */
  @Override
  public List<QueryStep> getImportwithExportQuery(QueryRequest request, LinkedHashMap<String, String> columns, String partitionCols) throws SQLException {
    List<QueryStep> querySteps = new ArrayList<>();
    if (request.getRequestType() == RequestType.InsertWithCT
        || request.getRequestType() == RequestType.InsertWithUniqueCT) {
      querySteps.addAll(getExportQuery(request, columns, partitionCols));
    }

    if (request.getRequestType() == RequestType.ExplainSelectWithInsert
        || request.getRequestType() == RequestType.ExplainSelectWithUniqueInsert) {

      querySteps.addAll(getImportQuery(request, columns, partitionCols));
      String view = getImportTmpViewName(request);
      String dropViewQuery = DROP_VIEW + view;
      querySteps.add(new QueryStep(dropViewQuery, QueryStep.QueryType.ddl));

      // drop exported tables

      for (int i = 0; i < request.getQueryExportCount(); i++) {
        // One drop per export index, using the same names createExportTable and
        // getInsertWithCTExecRequest created.
        String dropExportedTable = DROP_TABLE + getExportTempTableName(request, i);
        querySteps.add(new QueryStep(dropExportedTable, QueryStep.QueryType.ddl));
      }
    } else if (request.getRequestType() == RequestType.SelectWithInsert) {
      querySteps.addAll(getImportQuery(request, columns, partitionCols));

      for (int i = 0; i < request.getQueryExportCount(); i++) {
        // Drop the exported table
        String dropExportedTable = DROP_TABLE + getExportTempTableName(request, i);
        querySteps.add(new QueryStep(dropExportedTable, QueryStep.QueryType.ddl));
      }
    }
    return querySteps;
  }

  /**
   * Returns an empty list, so a foreign function request produces no statements.
   */
  @Override
  public List<QueryStep> getForeignFunctionQuery(QueryRequest request) throws SQLException {
    List<QueryStep> querySteps = new ArrayList<>();

    return querySteps;
  }

  /**
   * Only the first query text is sent, single-quote escaped and otherwise unchanged, as one dcl
   * step.
   */
  @Override
  public List<QueryStep> getPassThruQuery(QueryRequest request) throws SQLException {
    List<QueryStep> querySteps = new ArrayList<>();

    querySteps.add(new QueryStep(escapeSingleQuote(request.getQueryText().get(0)), QueryStep.QueryType.dcl));
    return querySteps;
  }


  /**
   * connectorPath "/p/q/r/s/t/v1/" splits into "", "p", "q", "r", "s", "t", "v1" (the leading
   * slash gives the empty first token), so index 6 is "v1"; fewer than seven tokens throws
   * ArrayIndexOutOfBoundsException.
   */
  private String getVersion(String connectorPath) {
    // the version is the seventh segment of the connector path
    String []tokens = connectorPath.split("/");
    return tokens[6];
  }

  /**
   * connectorPath is joined to the jar file name with nothing in between, so it must end with '/';
   * a missing key makes getVersion throw a NullPointerException.
   */
  private void addJars(List<QueryStep> querySteps) {

    String connectorPath = config.get("connectorPath");
    String version = getVersion(connectorPath);
    String addJar = "ADD JAR " + connectorPath + "spark-loaderfactory-"+version+".jar";
    querySteps.add(new QueryStep(addJar, QueryStep.QueryType.ddl));
  }

  /**
   * Fills both lists index by index, so the nth drop statement matches the nth CREATE TABLE; the
   * caller decides when the drops run.
   */
  private void createExportTable(QueryRequest request, List<QueryStep> querySteps,
                                 List<String> dropExportedTableList) throws SQLException {
    // Create a tmp table for each exported table
    for (int i = 0; i < request.getQueryExportCount(); i++) {
      // Create the exported table
      TableMetadata tm = request.getQueryExportMetadata().get(i);
      StringBuilder createExportedTable = new StringBuilder(CREATE_TABLE);
      StringBuilder dropExportedTable = new StringBuilder(DROP_TABLE);

      createExportedTable.append(getExportTempTableName(request, i)).append("(")
          .append(getSparkColDefs(tm)).append(")");
      querySteps.add(new QueryStep(createExportedTable.toString(), QueryStep.QueryType.ddl));

      dropExportedTable.append(getExportTempTableName(request, i));
      dropExportedTableList.add(dropExportedTable.toString());
    }
  }

  /**
   * Unique types send the query text as is, since it already names the staging tables; the other
   * types prefix a WITH clause that maps each exported table name to its staging table.
   */
  private String getRemoteQueryText(QueryRequest request) {
    String withQuery;
    if (request.getRequestType() == RequestType.InsertWithUniqueCT
        || request.getRequestType() == RequestType.ExplainSelectWithUniqueInsert) {
      withQuery = escapeSingleQuote(request.getQueryText().get(0))
          .replace("\"default\".", "default.")
          .replace("\"", "`");
    } else {

      // One export "orders" staged as stage.orders_x gives "WITH orders AS ( SELECT * FROM
      // stage.orders_x) " followed by the query.
      StringBuilder withQueryBuilder = new StringBuilder("WITH ");

      for (int i = 0; i < request.getQueryExportCount(); i++) {
        if (i > 0) {
          withQueryBuilder.append(", ");
        }
        // Get the table name from export metadata
        TableMetadata tm = request.getQueryExportMetadata().get(i);
        withQueryBuilder.append(tm.getTable()).append(" AS ( SELECT * FROM ");
        withQueryBuilder.append(getExportTempTableName(request, i)).append(") ");
      }
      withQueryBuilder.append(
          escapeSingleQuote(request.getQueryText().get(0))
              .replace("\"default\".", "default.")
              .replace("\"", "`"));
      withQuery = withQueryBuilder.toString();
    }
    return withQuery;
  }


  /**
   * Builds cleanup statements only; which drops appear depends on the request type, and the
   * temp-table drops are added for every type.
   */
  @Override
  public List<QueryStep> getDropTableQuery(QueryRequest request) throws SQLException {
    List<QueryStep> querySteps = new ArrayList<>();
    String view = getImportTmpViewName(request);

    if (request.getRequestType() == RequestType.ExplainSelectWithInsert
        || request.getRequestType() == RequestType.SelectWithInsert
        || request.getRequestType() == RequestType.InsertWithCT
    ) {
      // Only the staging table at index 0 is dropped here, even when the request has several
      // exports.
      String dtQuery = DROP_TABLE + getExportTempTableName(request, 0);
      querySteps.add(new QueryStep(dtQuery,QueryStep.QueryType.ddl));
      String dvQuery = DROP_VIEW  + view;
      querySteps.add(new QueryStep(dvQuery,QueryStep.QueryType.ddl));
    }
    // ExplainSelectWithInsert and SelectWithInsert pass both checks, so they get the view drop
    // twice; IF EXISTS keeps the second one from failing.
    if (request.getRequestType() == RequestType.ExplainSelectWithInsert
        || request.getRequestType() == RequestType.SelectWithInsert
        || request.getRequestType() == RequestType.Select
        || request.getRequestType() == RequestType.ExplainSelect
        || request.getRequestType() == RequestType.ExplainSelectDBQL
        || request.getRequestType() == RequestType.Insert
    ) {
      String dvQuery = DROP_VIEW  + view;
      querySteps.add(new QueryStep(dvQuery,QueryStep.QueryType.ddl));
    }

    // getTempTableNames must not be null here. These names are qualified with tempDB and have '-'
    // replaced by '_'.
    for (String table : request.getTempTableNames()) {
      String dropTempTableQuery = DROP_TABLE + tempDB + '.' + table.replace('-', '_');
      querySteps.add(new QueryStep(dropTempTableQuery, QueryStep.QueryType.ddl));
    }
    return querySteps;
  }

  /**
   * Single-step list with an IF EXISTS table drop for the given name, which is used as passed.
   */
  List<QueryStep> dropTableQuery(String name) {
    StringBuilder query = new StringBuilder(DROP_TABLE).append(name);
    List<QueryStep> querySteps = new ArrayList<>();
    querySteps.add(new QueryStep(query.toString(), QueryStep.QueryType.ddl));
    return querySteps;
  }

  /**
   * Single-step list with an IF EXISTS view drop for the given name, which is used as passed.
   */
  List<QueryStep> dropViewQuery(String name) {
    StringBuilder query = new StringBuilder(DROP_VIEW).append(name);
    List<QueryStep> querySteps = new ArrayList<>();
    querySteps.add(new QueryStep(query.toString(), QueryStep.QueryType.ddl));
    return querySteps;
  }

  /**
   * Unique types reuse the export table name from metadata, the others take the name from
   * QueryBuilderUtils; either way '-' becomes '_' and the staging database is prefixed.
   */
  public String getExportTempTableName(QueryRequest request, int index) {
    if ((request.getRequestType() == RequestType.InsertWithUniqueCT
        || request.getRequestType() == RequestType.ExplainSelectWithUniqueInsert)) {
      return tempDB + '.' + request.getQueryExportMetadata().get(index).getTable().replace('-', '_');
    } else {
      return tempDB + '.' + QueryBuilderUtils.getExportTempTable(request, index).replace('-', '_');
    }
  }

  /**
   * With query text, returns the rewritten text; without it, builds a SELECT over the import
   * table, listing its columns or "*" when the list is null or empty.
   */
  public String getSelectQuery(QueryRequest request) throws SQLException {
    String selectStmt;
    if (request.getQueryText() != null && !request.getQueryText().isEmpty()) {

      if (request.getRequestType() == RequestType.SelectWithInsert
          || request.getRequestType() == RequestType.ExplainSelectWithInsert) {
        // The WITH clause lets the query keep its exported table names while reading from the
        // staging tables.
        selectStmt = "WITH ";
        for (int i = 0; i < request.getQueryExportCount(); i++) {
          if (i > 0) {
            selectStmt += ", ";
          }
          // Get the table name from export metadata
          TableMetadata tm = request.getQueryExportMetadata().get(i);
          selectStmt += tm.getTable() + " AS ( SELECT * FROM ";
          selectStmt += getExportTempTableName(request, i) + ") ";
        }
        // In this branch the text is only single-quote escaped; double quotes are not turned into
        // backticks.
        selectStmt += escapeSingleQuote(request.getQueryText().get(0));
      } else {

        // The default-schema path is not run through escapeSingleQuote here, unlike the other
        // branch.
        if (request.isUseDefaultSchema()) {
          log.trace("defaulschema on, so replacing the querytext");
          selectStmt = replaceDatabaseInQueryIfExists(request.getQueryText().get(0), databaseName)
              .replace("\"", "`");
        } else {
          selectStmt = escapeSingleQuote(request.getQueryText().get(0))
              .replace("\"default\".", "default.")
              .replace("\"", "`");
        }

      }
    } else {
      // Columns "a" and "b" on table "t" in schema "db" give " SELECT `a`, `b` FROM db.t"; the
      // comma is skipped after the last column.
      StringBuilder builder = new StringBuilder(" SELECT ");
      TableMetadata tableMetadata = request.getQueryImportMetadata().get(0);
      if (tableMetadata.getColumnList() == null ||
          tableMetadata.getColumnList().isEmpty()) {
        builder.append("*");
      } else {
        int i = 0;
        for (Column col : tableMetadata.getColumnList()) {
          i++;
          builder.append(escapeCharacter(col.getName().trim()));
          if (i != tableMetadata.getColumnList().size()) {
            builder.append(", ");
          }
        }
      }
      builder.append(" FROM ");

      String tempTable;

      // ExplainSelectWithUniqueInsert reads the first staging table, whose name already carries
      // the staging database before appendDatabaseName prefixes a database.
      if (request.getRequestType() == RequestType.ExplainSelectWithUniqueInsert) {
        tempTable = getExportTempTableName(request, 0); // parse one exported metadata
      } else {
        tempTable = tableMetadata.getTable();
      }
      String tablename = appendDatabaseName(request, tableMetadata, tempTable);

      builder.append(tablename);
      selectStmt = builder.toString();
    }
    return selectStmt;
  }

  /**
   * A constant probe statement that needs no table, returned as one dmlOther step.
   */
  @Override
  public List<QueryStep> getValidationQuery() throws SQLException
  {
    List<QueryStep> querySteps = new ArrayList<>();
    querySteps.add(new QueryStep("SELECT 1",  QueryStep.QueryType.dmlOther));
    return querySteps;
  }

  /**
   * Joins backticked column names with their converted Spark types, separated by ", "; a null list
   * throws, while an empty list returns "" and yields "()".
   */
  public String getSparkColDefs(TableMetadata tableMetadata) throws SQLException {
    String fields = "";
    List<Column> columns = tableMetadata.getColumnList();
    if (columns == null) {
      throw new SQLException("Columns list is empty.");
    }
    int i = 0;
    for (Column col : columns) {
      i++;
      // The converter's text is appended right after the closing backtick, with no separator added
      // here.
      fields = fields.concat(escapeCharacter(col.getName()) + DatatypeConverter.globalToSparkTypesString(col));
      if (i != columns.size()) {
        fields = fields.concat(", ");
      }
    }
    return fields;
  }


  /**
   * Wraps the name in backticks and changes nothing inside it.
   */
  public String escapeCharacter(String str){
    return "`" + str+ "`";
  }

  /**
   * UUID text "a-b-c" gives import_a_b_c_view; each request has its own view name, so requests in
   * one session do not clash.
   */
  private String getImportTmpViewName(QueryRequest request) {
    return "import_" + (request.getUUID()).replace("-", "_") + "_view";
  }

  /**
   * Precedence: the "tempDbName" session key, then the default-schema flag, then the table's
   * trimmed schema; when none applies this throws instead of falling back.
   */
  private String getDbName(QueryRequest request,  TableMetadata tableMetadata)throws SQLException {
    String dbname  = null;
    // Only the key's presence is checked; the configured staging database is used, not the value
    // stored in the session properties.
    if (request.getSessionProperties()!=null && request.getSessionProperties().containsKey("tempDbName")) {
      dbname = tempDB;
    } else if (request.isUseDefaultSchema()) {
      dbname = databaseName;
    } else if (tableMetadata.getSchema() !=null && !tableMetadata.getSchema().isEmpty())
      dbname = tableMetadata.getSchema().trim();
    if (dbname == null) {
      throw new SQLException("Database name found null");
    }
    return dbname;
  }
  /**
   * Same precedence as getDbName but falls back to databaseName; '-' becomes '_' in the joined
   * name, so schema "sales-eu" and table "q-1" give sales_eu.q_1.
   */
  private String appendDatabaseName(QueryRequest request,  TableMetadata tableMetadata, String tablename)
  {
    String dbname  = null;
    if (request.getSessionProperties()!=null && request.getSessionProperties().containsKey("tempDbName")) {
      dbname = tempDB;
    }else if (request.isUseDefaultSchema()) {
      dbname = databaseName;
    } else if (tableMetadata.getSchema() !=null && !tableMetadata.getSchema().isEmpty())
      dbname = tableMetadata.getSchema().trim();

    if (dbname ==null || dbname.isEmpty())
      tablename = (databaseName + '.' + tablename).replace("-", "_");
    else
      tablename = (dbname + '.' + tablename).replace("-", "_");
    return tablename;
  }

  /**
   * Insert types describe the first export entry and select types the first import entry, or an
   * empty TableMetadata when there are no imports; other types get null.
   */
  private TableMetadata getTableMetadata(QueryRequest request) {
    TableMetadata tableMetadata = null;
    if (request.getRequestType() == RequestType.Insert || request.getRequestType() == RequestType.ExplainInsert
        || request.getRequestType() == RequestType.InsertWithCT || request.getRequestType() == RequestType.InsertWithUniqueCT) {
      tableMetadata = request.getQueryExportMetadata().get(0);
    } else if (request.getRequestType() == RequestType.Select
        || request.getRequestType() == RequestType.ExplainSelect
        || request.getRequestType() == RequestType.ExplainSelectWithInsert
        || request.getRequestType() == RequestType.ExplainSelectWithUniqueInsert
        || request.getRequestType() == RequestType.SelectWithInsert) {
      if (request.getQueryImportCount() > 0) {
        tableMetadata = request.getQueryImportMetadata().get(0);
      } else {
        tableMetadata = new TableMetadata();
      }
    }
    return tableMetadata;
  }

  /**
   * Rewrites only the table list right after the first FROM; text that QUERY_PATTERN does not
   * match is returned unchanged.
   */
  private String replaceDatabaseInQueryIfExists(String query, String databaseName) throws SQLException {
    String[] splits = splitQuery(query);

    if(splits != null) {
      StringBuilder builder = new StringBuilder(splits[0])
          .append(replaceDatabaseInTableIfExists(splits[1], databaseName))
          .append(splits[2]);
      query = builder.toString();
    }

    return query;
  }

  /**
   * Replaces the database name in table names
   * Table names can be a single table, comma-delimited table list or a table join clause
   */

  private String replaceDatabaseInTableIfExists(String tables, String newDatabase) {
    // "db1.t1 AS x, db2.t2" with "d" gives "d.t1 AS x,d.t2": text up to the last dot is replaced,
    // so the space after the comma goes too, and names without a dot are kept.
    String[] tablesArray = tables.split(",");
    for(int i = 0; i < tablesArray.length; i++) {
      String table = tablesArray[i];
      int dotIndex = table.lastIndexOf(".");
      if(dotIndex != -1) {
        tablesArray[i] = newDatabase + table.substring(dotIndex);
      }
    }
    return String.join(",", tablesArray);
  }

  /**
   * matches() must cover the whole text; group 1 is lazy so it stops at the first FROM, and group
   * 3 uses (.|\s) because '.' alone skips line breaks.
   */
  private String[] splitQuery(String query) {
    String[] splits = null;
    Matcher matcher = QUERY_PATTERN.matcher(query);
    if(matcher.matches()) {
      splits = new String[] {
          matcher.group(1),
          matcher.group(2),
          matcher.group(3)
      };
    }
    return splits;
  }


  /**
   * Entries are written as key:value each followed by '|', so {"a":"1"} gives "a:1|"; a null map
   * gives "".
   */
  private String toConfigString(Map<String,String> configs) {
    StringBuilder configBuilder = new StringBuilder();
    if (configs != null){
      for (Map.Entry<String, String> entry : configs.entrySet())
        configBuilder.append(entry.getKey()).append(":").append(entry.getValue()).append("|");
    }
    return configBuilder.toString();
  }

  /**
   * Returns an empty list, so no statistics statements are produced.
   */
  @Override
  public List<QueryStep> getStatisticsQuery(QueryRequest request) throws SQLException{
    List<QueryStep> querySteps = new ArrayList<>();
    return querySteps;
  }

  /**
   * Materializes the select into the staging database under the first temp-table name, counts its
   * rows as a dmlSelect step, then drops it; the temp-table list needs at least one entry.
   */
  @Override
  public List<QueryStep> getDynamicStatisticsQuery(QueryRequest request) throws SQLException{
    List<QueryStep> querySteps = new ArrayList<>();
    String tempTable = request.getTempTableNames().get(0).replace('-','_');
    String dynStatsTable = tempDB + '.' + tempTable;

    String createTableQuery = CREATE_TABLE + dynStatsTable  + " AS "
        + getSelectQuery(request);
    String rowCount= "SELECT COUNT(*) FROM " + dynStatsTable;
    String dropQuery = DROP_TABLE + dynStatsTable;

    querySteps.add(new QueryStep(createTableQuery, QueryStep.QueryType.ddl));
    querySteps.add(new QueryStep(rowCount, QueryStep.QueryType.dmlSelect));
    querySteps.add(new QueryStep(dropQuery, QueryStep.QueryType.ddl));
    return querySteps;
  }

  /**
   * Joins the prefix, the UUID with '-' turned into '_', and "_EXEC", so each request gets its own
   * view name.
   */
  private String getNonNativeTableName(QueryRequest request, String tableName){
    return tableName + '_' + request.getUUID().replace("-", "_") + "_EXEC";
  }

  private String getExportNNTableName(){
    return "export_ds_";
  }

  private String getImportNNTableName(){
    return "import_ds_";
  }

  /**
   * Builds the CREATE TEMPORARY VIEW statement for the connector's data source, passing the
   * filtered config, the node configuration, the initiator format and the schema-inference flag as
   * OPTIONS.
   */
  private String getNonNativeCTQuery(QueryRequest request, String getNonNativeTableName,
                                         LinkedHashMap<String, String> cols) throws SQLException{

    // Keys listed in SparkConstants.removeFromConfig are dropped; Collectors.toMap throws a
    // NullPointerException on a null value, so the remaining config values must be non-null.
    Map<String, String> configs = config.entrySet()
        .stream()
        .filter(p -> !SparkConstants.removeFromConfig.contains(p.getKey())) // Filter non-config parametres
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    configs.put("uuid", request.getUUID());
    configs.put("nodeinfo", request.getNodeInfo());
    // The config string has ";;" replaced by "[semicolon]", node_config has every ";" replaced,
    // and commas in the initiator format become "[comma]".
    String remoteConfig = toConfigString(configs).replace(";;", "[semicolon]");
    // "node_config" must be present in the session properties, otherwise replace is called on null
    // and throws.
    String nodeConfig = request.getSessionProperties().get("node_config").replace(";", "[semicolon]");
    String initformat = request.getInitiatorTypeFormat().replace(",", "[comma]");

    StringBuilder sb = new StringBuilder();

    sb.append("CREATE TEMPORARY VIEW ")

        .append(getNonNativeTableName)
        .append("(");

    // Map order is kept, so {"id":"INT","name":"STRING"} gives "`id` INT, `name` STRING"; the
    // comma goes before every entry but the first.
    if (cols != null) {
      StringBuilder collist = new StringBuilder();
      int i = 0;
      for (Map.Entry<String, String> col : cols.entrySet()) {
        if (i > 0 && i < cols.size()) {
          collist.append(", ");
        }
        collist.append("`").append(col.getKey()).append("` ").append(col.getValue());
        i++;
      }
      sb.append(collist.toString());
    } else {
      // With no column map, the literal text " <colList> " is written between the parentheses.
      sb.append(" <colList> ");
    }

    sb.append(")");

    sb.append("   " + "USING com.pribedex.querygrid.qgc.spark ")

        .append("   OPTIONS(")
        .append("tdqg.remote.configs")
        .append(" '").append(remoteConfig).append("',")
        .append("tdqg.remote.node_config")
        .append(" '").append(nodeConfig).append("',");
    String inferSchemaval;
    // Schema inference is always passed as "true".
    inferSchemaval = "true";
    sb.append("tdqg.inferschema").append(" '").append(inferSchemaval).append("',")
        .append("tdqg.remote.initiator_format").append(" '").append(initformat).append("'")
        .append("   )");
    return sb.toString();
  }


  /**
   * The schema lookups return empty lists, so they produce no statements.
   */
  @Override
  public List<QueryStep> getDatabaseSchemaQuery(QueryRequest request) throws SQLException{
    return new ArrayList<>();
  }
  @Override
  public List<QueryStep> getDatabasesSchema(QueryRequest request) throws SQLException {
    return new ArrayList<>();
  }

  @Override
  public List<QueryStep> getForeignFunctionSchemaQuery(QueryRequest request) throws SQLException{
    return new ArrayList<>();
  }

  @Override
  public List<QueryStep> getSchemaSchemaQuery(QueryRequest request) throws SQLException{
    return new ArrayList<>();
  }

  @Override
  public List<QueryStep> getTableSchemaQuery(QueryRequest request) throws SQLException{
    return new ArrayList<>();
  }

  /**
   * These single-argument overloads return null rather than an empty list; the overloads that take
   * a column map build the actual steps.
   */
  @Override
  public List<QueryStep> getExplainImportQuery(QueryRequest request) throws SQLException
  {
    return null;
  }

  @Override
  public List<QueryStep> getExplainExportQuery(QueryRequest request) throws SQLException
  {
    return null;
  }

  @Override
  public List<QueryStep> getExplainImportWExpQuery(QueryRequest request) throws SQLException
  {
    return null;
  }

  @Override
  public List<QueryStep> getImportwithExportQuery(QueryRequest request) throws SQLException
  {
    return null;
  }

  @Override
  public List<QueryStep> getExportQuery(QueryRequest request) throws SQLException
  {
    return null;
  }

  @Override
  public List<QueryStep> getImportQuery(QueryRequest request) throws SQLException
  {
    return null;
  }

  // escape with backslash the last odd number of single quote in a consecutive series of single quotes.
  public static String escapeSingleQuote(String query)
  {
    // Traces: 'it''s' gives 'it\'s' (the opening quote makes the pair count as inside a literal);
    // '' alone outside a literal stays; '''a' gives '\'a'; 'a''' gives 'a\''.
    int queryLength = query.length();
    char[] charArray = query.toCharArray();

    int firstMatch = -1;
    int lastMatch = -1;
    int meetOddSingleQuoteCount = 0;

    // Runs once past the end so a run of quotes at the very end of the text is still handled.
    for (int i = 0; i < queryLength + 1; i ++) {
      // invarient: charArray[firstMatch..lastMatch] are all single quote, firstMatch is the index of first single quote, lastMatch is the index of last single quote.
      // charArray[lastMatch+ 1] is not a single quote
      // we know nothing for any characters before i

      if (i < queryLength && charArray[i] == '\'') {
        if (firstMatch == -1) {
          firstMatch = i;
        } else {
          lastMatch = i;
        }
        continue;
      }

      // now invarient holds again, charArray[i] is not a single quote, everything after i is unknown
      if (firstMatch != -1 && lastMatch != -1) {
        int singleQuoteCount = lastMatch + 1 - firstMatch;
        // Two quotes while not inside a literal are an empty string, left as is and not counted.
        if (singleQuoteCount == 2 && meetOddSingleQuoteCount == 0) { // ignore the common empty string case
          firstMatch = -1;
          lastMatch = -1;
          continue;
        }

        if (singleQuoteCount % 2 != 0) {
          // meet a odd number of single quote, need to escape the last one of this sequence of single quotes
          meetOddSingleQuoteCount++;
        }

        // When this run does not bring the count to two, quotes at lastMatch-1, lastMatch-3 and so
        // on become backslashes; for a run of three only the middle one changes, giving '\'.
        if (meetOddSingleQuoteCount < 2) {
          // escape this entire sequence of singe quotes
          //    \'
          //. \'\'
          int pos = lastMatch + 1;
          for (int j = 2; j <= singleQuoteCount; j += 2) {
            pos -= 2;
            charArray[pos] = '\\';
          }
        } else {
          // escape the 1st, 3rd, 5th .... single quote
          for (int j = 2; j <= singleQuoteCount; j += 2) {
            // escape charArray[firstMatch]
            charArray[firstMatch] = '\\';
            // When a run reaches the count of two, the 1st, 3rd and later quotes of the run become
            // backslashes instead, so a run of three gives \'' and the trailing quote closes the
            // literal.
            firstMatch += 2;
          }
          // Reset because the run's final unpaired quote closed the literal.
          meetOddSingleQuoteCount = 0;
        }
      } else if (firstMatch != -1) {
        // the sequence of single quotes only has one single quote, i.e. lastMatch == -1
        if (meetOddSingleQuoteCount == 0) {
          // A lone quote toggles between outside (0) and inside (1) a string literal.
          meetOddSingleQuoteCount ++;
        } else {
          meetOddSingleQuoteCount = 0;
        }
      }

      firstMatch = -1;
      lastMatch = -1;
    }

    // The result always has the same length as the input, because quotes are replaced by
    // backslashes rather than backslashes being inserted.
    return String.valueOf(charArray);
  }

}
