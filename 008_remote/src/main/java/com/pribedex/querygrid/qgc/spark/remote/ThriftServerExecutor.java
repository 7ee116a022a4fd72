/*
 * Runs connector requests against a Spark Thrift Server over pooled JDBC connections, turning
 * lists of QueryStep objects into a QueryResponse. Each public get... entry point runs its do...
 * method inside authenticator.doAs, which borrows a connection, creates a Statement registered
 * under the request UUID, calls the matching execute... method and ends in cleanUp to return the
 * connection and unregister the statement. Import, export and their explain variants first run
 * executeGetTableColumnInfo, which parses a table-description result into column and partition
 * lists that fill the <colList> and <partitionCols> placeholders of later steps. On failure,
 * several execute... methods call unsuccessfulQueryDropCreatedTablesAndViews to drop tables and
 * views left by the steps, and handleAbortRequest cancels a running statement found through the
 * shared activeStatements map.
 */
package com.pribedex.querygrid.qgc.spark.remote;

import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.KeyedObjectPool;
import com.pribedex.querygrid.qgi.common.QGILogger;
import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.QueryResponse;
import com.pribedex.querygrid.qgi.common.QueryStep;
import com.pribedex.querygrid.qgi.common.RequestType;
import com.pribedex.querygrid.qgi.common.StatsCnfLvl;
import com.pribedex.querygrid.qgi.common.StatsFields;
import com.pribedex.querygrid.qgi.common.TableMetadata;
import com.pribedex.querygrid.rc2.qgc.QGRowConverter;
import com.pribedex.querygrid.rc2.qgc.RCType;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class ThriftServerExecutor implements Executor {
  
  /**
   * Chosen once in the constructor; wraps every public entry point, statement creation and
   * result-set close in doAs so they run under the configured identity.
   */
  private ConnectionAuthenticator authenticator = null;
  /**
   * Connections are borrowed per call, keyed by the request when there is one, and handed back in
   * cleanUp with the flag false.
   */
  private KeyedObjectPool<String, Connection, SparkJDBCConnectionFactory> sparkJDBCConnectionPool;
  private Map<String, String> config;
  /**
   * UUID to running Statement, filled by createStatement and emptied by cleanUp or
   * handleAbortRequest; the synchronized wrapper lets an abort touch it while a request is still
   * executing.
   */
  public final Map<String, Statement> activeStatements = Collections.synchronizedMap(new HashMap<>());
  private SparkQueryBuilder sparkQueryBuilder;
  private QGILogger log;
  /**
   * Default sizes and the LOB flag are passed unchanged into every buildColumnList and
   * buildExportColsList call.
   */
  private int defaultStringSize;
  private int defaultBinarySize;
  private Boolean isSupportLob;

  public ThriftServerExecutor(String hostname, Integer port, String finalUser, String password, boolean isKerberos, String keytab, Map<String, String> config, SparkQueryBuilder sparkQueryBuilder, SparkConnectionConfig sparkConnectionConfig, int defaultStringSize, int defaultBinarySize) {
    this.sparkQueryBuilder = sparkQueryBuilder;
    this.config = config;
    this.defaultBinarySize = defaultBinarySize;
    this.defaultStringSize = defaultStringSize;
    // Boolean.parseBoolean yields false for a missing key or any text other than "true" in any
    // case.
    isSupportLob = Boolean.parseBoolean(config.get("lobSupport"));
    log = QGILogger.getRCLogger(ThriftServerExecutor.class, "spark", config);

    // Kerberos selects an authenticator that takes the user, password and keytab; otherwise only
    // the connection config is used.
    if (isKerberos) {
      authenticator = new SparkKRBConnectionAuthenticator(finalUser, password, keytab, sparkConnectionConfig, config);
    } else {
      authenticator = new SparkJDBCConnectionAuthenticator(sparkConnectionConfig);
    }

    // The factory and the pool share the same config map, so pool settings and connection settings
    // come from one source.
    SparkJDBCConnectionFactory factory = new SparkJDBCConnectionFactory(sparkConnectionConfig, authenticator, this.config, hostname, port, finalUser, password);
    sparkJDBCConnectionPool = new KeyedObjectPool<>(factory, config);
  }
  
  @Override
  public boolean doValidateConnection() throws SQLException {
    // doAs hands back the lambda's result, which is cast back to the Boolean that
    // getValidateConnection returns.
    return (Boolean) authenticator.doAs(() -> getValidateConnection());
  }
  
  /**
   * A null request makes getConnection borrow without a key and getStmt skip registering the
   * statement; executeValidateQueries does the cleanup, so nothing else here needs to.
   */
  public boolean getValidateConnection () throws SQLException {
    try {
      Connection conn = getConnection(null);
      Statement stmt = getStmt(null, conn);
      return (executeValidateQueries(conn, stmt));
    } catch (SQLException e) {
      throw e;
    }
  }
  
  /**
   * Returns true only when "select 1" runs; any failure is logged and rethrown. The finally block
   * passes a null request, so the connection is returned and the statement closed but no UUID is
   * removed.
   */
  public Boolean executeValidateQueries (Connection conn, Statement stmt) throws SQLException {
    log.trace("Entering executeValidateQueries...");
    ResultSet metaResultSet = null;
    try {
      metaResultSet = stmt.executeQuery("select 1");
      metaResultSet.close();
      return true;
    } catch (Throwable e) {
      log.debug(e.toString());
      log.error("Exception thrown when executing validate connection query", e);
      throw e;
    } finally {
      cleanUp(stmt, metaResultSet, conn, null);
    }
  }
  
  @Override
  public QueryResponse getQueryMetadata(QueryRequest request, List<QueryStep> querySteps) throws SQLException{
    return authenticator.doAs(() -> doMetaData(request, querySteps));
  }
  
  /**
   * Metadata entry: one connection and statement serve all steps, and cleanUp runs whether
   * executeMetadataQueries returns or throws.
   */
  public QueryResponse doMetaData(QueryRequest request, List<QueryStep> querySteps) throws SQLException {
    Connection conn = null;
    Statement stmt = null;
    try {
      conn = getConnection(request);
      stmt = getStmt(request, conn);
      return (executeMetadataQueries(request, querySteps, stmt));
    } catch (SQLException e) {
      throw e;
    } finally {
      cleanUp(stmt, (ResultSet)null, conn, request);
    }
  }
  
  /**
   * Runs ddl steps with execute and dmlOther steps with executeQuery, building table metadata from
   * each dmlOther result; other step types are only recorded. When several dmlOther steps run, the
   * last one's metadata and timing are what the response carries. Any failure drops tables and
   * views created so far before the exception propagates.
   */
  public QueryResponse executeMetadataQueries(QueryRequest request, List<QueryStep> querySteps, Statement stmt) throws SQLException {
    log.trace("Entering executeMetadataQueries...");
    boolean isSuccessful = false;
    ResultSet rs;
    TableMetadata tableMetadata;
    long elapsedTime = 0;
    QueryResponse response = new QueryResponse();
    response.setConditionList(getConditionList());
    List<String> remoteQueryText = new ArrayList<>(querySteps.size());
    
    // A configured queue name has no effect under the Thrift Server path; it is only reported as a
    // warning.
    String queue = config.get("queueName");
    if (queue != null && !queue.isEmpty()) {
      log.warn("Queue Name is set to" + queue + "in connector config, but is not supported while Spark Execution Mechanism is set to Thrift Server. Ignoring Queue Name.");
    }
  
    try {
      for (QueryStep step : querySteps) {
        String queryText = step.getQueryText();
        log.info("{}: {}", step::getQueryType, step::getQueryText);
        
        if (step.getQueryType() == QueryStep.QueryType.ddl){
          stmt.execute(queryText);
        } else if (step.getQueryType() == QueryStep.QueryType.dmlOther) {
          // Only the query execution itself is timed, and each dmlOther step overwrites
          // elapsedTime, so the response reports the last such step.
          long startTime = System.nanoTime();
          rs = stmt.executeQuery(queryText);
          elapsedTime = System.nanoTime() - startTime;
        
          tableMetadata = getTableMetadata(request);
          // Insert requests get the export-style column list, which also takes the request; every
          // other type gets the plain column list.
          if (request.getRequestType() == RequestType.Insert) {
            // getMetadataColumns leaves the cursor on the first blank or marker row, and
            // getParsedTableProperty continues from that row to find serialization.encoding,
            // falling back to "utf-16"; the call order must stay as it is.
            LinkedHashMap<String, String> columns = getMetadataColumns(rs);
            String encodingPattern = "serialization.encoding";
            String encoding = getParsedTableProperty(rs, encodingPattern, "utf-16", true);
            log.debug("Encoding :: " + encoding);
            tableMetadata.setColumnList(buildExportColsList(columns, request, encoding, defaultStringSize, defaultBinarySize, isSupportLob));
          } else {
            LinkedHashMap<String, String> columns = getMetadataColumns(rs);
            String encodingPattern = "serialization.encoding";
            String encoding = getParsedTableProperty(rs, encodingPattern, "utf-16", true);
            log.debug("Encoding :: " + encoding);
            tableMetadata.setColumnList(buildColumnList(columns, encoding, defaultStringSize, defaultBinarySize, isSupportLob));
          }
          response.setTableMetadata(Arrays.asList(tableMetadata));
        }
        // A step's text is recorded only after it ran without throwing, so the failing step is
        // absent from the list the cleanup compares against.
        remoteQueryText.add(step.getQueryText());
      }
      buildResponse(response, elapsedTime, remoteQueryText, null);
      isSuccessful = true;
      return response;
    } catch (Exception sqle) {
        log.error("Metadata Exception: ", sqle);
        throw sqle;
    } finally {
      // Cleanup runs only on failure; the exception from the catch block still propagates after
      // it.
      if (!isSuccessful) {
        unsuccessfulQueryDropCreatedTablesAndViews(stmt, querySteps, remoteQueryText, request);
      }
      log.trace("Exiting executeMetadataQueries...");
    }
  }

  @Override
  public QueryResponse getSchemaDiscoveryMetadata(QueryRequest request, List<QueryStep> querySteps) throws SQLException {
    return authenticator.doAs(() -> doSchemaDiscoveryMetadata(request, querySteps));
  }
  
  /**
   * Schema-discovery metadata entry; the empty list passed down collects every step's text for the
   * response.
   */
  private QueryResponse doSchemaDiscoveryMetadata(QueryRequest request, List<QueryStep> querySteps) throws SQLException {
    Connection conn = null;
    Statement stmt = null;
    try {
      conn = getConnection(request);
      stmt = getStmt(request, conn);
      List<String> remoteQueryText = new ArrayList<>();
      return executeSchemaDiscoveryQueries(request, querySteps, stmt, remoteQueryText);
    } catch (SQLException e) {
      throw e;
    } finally {
      cleanUp(stmt, (ResultSet)null, conn, request);
    }
  }

  /**
   * Runs each step as a query and reads the column names and type names from the result's
   * metadata, not from its rows. Each step replaces the response's table metadata, so the last
   * step wins. No dropping of tables is done here on failure.
   */
  public QueryResponse executeSchemaDiscoveryQueries (QueryRequest request, List<QueryStep> querySteps, Statement stmt, List<String> remoteQueryText) throws SQLException {
    log.trace("Entering executeSchemaDiscoveryQueries...");
    TableMetadata tableMetadata;
    long elapsedTime = 0;
    try {
      ResultSet rs;
      QueryResponse response = new QueryResponse();
      response.setConditionList(getConditionList());
      for (QueryStep step : querySteps) {
        String queryText = step.getQueryText();
        // Text is recorded before execution, unlike executeMetadataQueries, so a failing step
        // still appears in the response list.
        remoteQueryText.add(queryText);
        log.info("{}: {}", step::getQueryType, step::getQueryText);
      
        long startTime = System.nanoTime();
        rs = stmt.executeQuery(queryText);
        elapsedTime = System.nanoTime() - startTime;
      
        // The return value of next() is not checked; columns come from ResultSetMetaData, which is
        // available even when the result has no rows.
        rs.next();

        LinkedHashMap<String, String> columns = getHelpMetadataColumns(rs.getMetaData());
        rs.close();

        tableMetadata = getTableMetadata(request);
        // No encoding is parsed on this path, so null is passed to the column builder.
        tableMetadata.setColumnList(buildColumnList(columns, null, defaultStringSize, defaultBinarySize, isSupportLob));
        response.setTableMetadata(Arrays.asList(tableMetadata));
      }

      buildResponse(response, elapsedTime, remoteQueryText, null);
      log.trace("Exiting executeSchemaDiscoveryQueries...");
      return response;
    } catch (Exception sqle) {
      log.error("Metadata Exception: ", sqle);
      throw sqle;
    } finally {
      log.trace("Exiting executeSchemaDiscoveryQueries...");
    }
  }

  @Override
  public QueryResponse getExplainImport(QueryRequest request, List<QueryStep> metaQuerySteps, List<QueryStep> querySteps, List<QueryStep> dropQuerySteps)
          throws SQLException {
    return authenticator.doAs(() -> doExplainImport(request, metaQuerySteps, querySteps));
  }
  
  /**
   * Explain-import entry: the metadata steps run first to collect column and partition info, and
   * their texts start remoteQueryText before the explain steps add theirs.
   */
  private QueryResponse doExplainImport(QueryRequest request, List<QueryStep> metaQuerySteps, List<QueryStep> querySteps) throws SQLException {
    Connection conn = null;
    Statement stmt = null;
    try {
      conn = getConnection(request);
      stmt = getStmt(request, conn);
      StringBuilder partitionCols = new StringBuilder();
      List<String> remoteQueryText = new ArrayList<>();
      LinkedHashMap<String, String> columns =  executeGetTableColumnInfo(request, stmt, metaQuerySteps, remoteQueryText, partitionCols);
      return executeExplainImportQueries(request, querySteps, stmt, remoteQueryText, columns, partitionCols);
    } catch (SQLException e) {
      throw e;
    } finally {
      cleanUp(stmt, (ResultSet)null, conn, request);
    }
  }
  
  /**
   * Expands placeholders in each step, runs dmlExplain steps as queries and collects every result
   * row into the explain text, and runs other steps as updates. The response's table metadata is
   * the first import metadata entry of the request with its column list rebuilt from the explain
   * result. Any exception is wrapped as an ExplainImport SQLException, and on failure created
   * tables and views are dropped.
   */
  public QueryResponse executeExplainImportQueries(QueryRequest request, List<QueryStep> querySteps, Statement stmt, List<String> remoteQueryText, LinkedHashMap<String, String> columns, StringBuilder partitionCols) throws SQLException {
    boolean isSuccessful = false;
    QueryResponse response = new QueryResponse();
    StringBuilder queries = new StringBuilder("Remote Queries:\n");
    List<String> expList = new ArrayList<>();
    long elapsedTime = 0;
    try {
      for (int i = 0; i < querySteps.size(); i++) {
        String queryText;
        QueryStep step = querySteps.get(i);
        // Only one placeholder kind is filled per step: a step holding both gets <colList>
        // replaced and <partitionCols> left as is.
        if (step.getQueryText().contains(" <colList> ")) {
          queryText = addCollist_to_Query(step.getQueryText(), columns);
        } else if (step.getQueryText().contains(" <partitionCols> ")) {
          queryText = addPartitionCols(step.getQueryText(), stmt, partitionCols.toString(), remoteQueryText);
        } else {
          queryText = step.getQueryText();
        }
        // remoteQueryText may already hold metadata step texts and a SET statement from
        // addPartitionCols, so the numbering in the explain text counts those too.
        remoteQueryText.add(queryText);
        log.info("{}: {}", step::getQueryType, step::getQueryText);
      
        ResultSetMetaData meta = null;
        if (step.getQueryType() == QueryStep.QueryType.dmlExplain) {
          long startTime = System.nanoTime();
          ResultSet metaResultSet = stmt.executeQuery(queryText);
          elapsedTime = System.nanoTime() - startTime;
        
          meta = metaResultSet.getMetaData();
  
          // The request's import metadata is reused, but its column list is replaced by columns
          // derived from the explain result set.
          response.setTableMetadata(Arrays.asList(request.getQueryImportMetadata().get(0)));
          response.getTableMetadata().get(0).setColumnList(buildColumnListFromMetadata(meta, null));
        
          if (step.getQueryType() == QueryStep.QueryType.dmlExplain) {
            // Each row becomes one string with a newline before every column value; for a
            // two-column row ("plan", "cost") the entry is "\nplan\ncost".
            while (metaResultSet.next()) {
              StringBuilder exptest = new StringBuilder();
              for (int j = 0; j < meta.getColumnCount(); j++) {
                exptest.append("\n").append(metaResultSet.getString(j + 1));
              }
              expList.add(exptest.toString());
            }
          }
        } else if (step.getQueryType() == QueryStep.QueryType.ddl) {
          stmt.executeUpdate(queryText);
        } else {
          stmt.executeUpdate(queryText);
        }
      }
      // For texts q1 and q2 and one row entry e, the explain text becomes "Remote Queries:\n1.
      // q1\n2. q2\n\n[e]", the bracketed part being List.toString of expList.
      for (int i=0; i < remoteQueryText.size(); i++) {
        queries.append(i+1).append(". ").append(remoteQueryText.get(i)).append("\n");
      }
      response.setExplainText(Arrays.asList(queries.append("\n").append(expList.toString()).toString()));
      buildResponse(response, elapsedTime, remoteQueryText, null);
      isSuccessful = true;
      return response;
    } catch (Exception e) {
      log.error("Exception thrown in getExplainImport: ", e);
      // getErrorMsg supplies the cause's message when the exception itself has none.
      throw createSQLException(SparkErrors.ExplainImport, e, getErrorMsg(e));
    } finally {
      if (!isSuccessful) {
        unsuccessfulQueryDropCreatedTablesAndViews(stmt, querySteps, remoteQueryText, request);
      }
    }
  }
  
  @Override
  public QueryResponse getExplainExport(QueryRequest request, List<QueryStep> metaQuerySteps, List<QueryStep> querySteps, List<QueryStep> dropQuerySteps) throws SQLException {
    return authenticator.doAs(() -> doExplainExport(request, metaQuerySteps, querySteps));
  }
  
  /**
   * Explain-export entry; same flow as doExplainImport with export metadata.
   */
  private QueryResponse doExplainExport(QueryRequest request, List<QueryStep> metaQuerySteps, List<QueryStep> querySteps) throws SQLException {
    Connection conn = null;
    Statement stmt = null;
    StringBuilder partitionCols = new StringBuilder();
    List<String> remoteQueryText = new ArrayList<>();
    try {
      conn = getConnection(request);
      stmt = getStmt(request, conn);
      LinkedHashMap<String, String> columns = executeGetTableColumnInfo(request, stmt, metaQuerySteps, remoteQueryText, partitionCols);
      return executeExplainExportQueries(request, querySteps, stmt, remoteQueryText, columns, partitionCols);
    } catch (SQLException e) {
      throw e;
    } finally {
      cleanUp(stmt, (ResultSet) null, conn, request);
    }
  }

  /**
   * Same flow as executeExplainImportQueries but takes the first export metadata entry, runs ddl
   * steps with execute instead of executeUpdate, and wraps failures as ExplainExport.
   */
  public QueryResponse executeExplainExportQueries(QueryRequest request, List<QueryStep> querySteps, Statement stmt, List<String> remoteQueryText, LinkedHashMap<String, String> columns, StringBuilder partitionCols) throws SQLException {
    boolean isSuccessful = false;
    QueryResponse response = new QueryResponse();
    StringBuilder queries = new StringBuilder("Remote Queries:\n");
    List<String> expList = new ArrayList<>();
    long elapsedTime = 0;
    try {
      for (int i = 0; i < querySteps.size(); i++) {
        String queryText;
        QueryStep step = querySteps.get(i);
        if (step.getQueryText().contains(" <colList> ")) {
          queryText = addCollist_to_Query(step.getQueryText(), columns);
        } else if (step.getQueryText().contains(" <partitionCols> ")) {
          queryText = addPartitionCols(step.getQueryText(), stmt, partitionCols.toString(), remoteQueryText);
        } else {
          queryText = step.getQueryText();
        }
        remoteQueryText.add(queryText);
        log.info("{}: {}", step::getQueryType, step::getQueryText);
      
        ResultSetMetaData meta;
        if (step.getQueryType() == QueryStep.QueryType.dmlExplain) {
          long startTime = System.nanoTime();
          ResultSet metaResultSet = stmt.executeQuery(queryText);
          elapsedTime = System.nanoTime() - startTime;
        
          meta = metaResultSet.getMetaData();
          response.setTableMetadata(Arrays.asList(request.getQueryExportMetadata().get(0)));
          response.getTableMetadata().get(0).setColumnList(buildColumnListFromMetadata(meta, null));
        
          // Every row of the explain result becomes one newline-joined entry in expList.
          while (metaResultSet.next()) {
            StringBuilder exptest = new StringBuilder();
            for (int j = 0; j < meta.getColumnCount(); j++) {
              exptest.append("\n").append(metaResultSet.getString(j + 1));
            }
            expList.add(exptest.toString());
          }
        } else if (step.getQueryType() == QueryStep.QueryType.ddl) {
          stmt.execute(queryText);
        } else {
          stmt.executeUpdate(queryText);
        }
      }
      for (int i=0; i < remoteQueryText.size(); i++) {
        queries.append(i+1).append(". ").append(remoteQueryText.get(i));
        queries.append("\n");
      }
      response.setExplainText(Arrays.asList(queries.append("\n").append(expList.toString()).toString()));
      buildResponse(response, elapsedTime, remoteQueryText, null);
      isSuccessful = true;
      return response;
    } catch (Exception e) {
      log.error("Exception thrown in executeExplainExportQueries: ", e);
      throw createSQLException(SparkErrors.ExplainExport, e, getErrorMsg(e));
    } finally {
      if (!isSuccessful) {
        unsuccessfulQueryDropCreatedTablesAndViews(stmt, querySteps, remoteQueryText, request);
      }
    }
  }
  
  @Override
  public QueryResponse getSchemaDiscovery(QueryRequest request, List<QueryStep> querySteps) throws SQLException {
    return authenticator.doAs(() -> doSchemaDiscovery(request, querySteps));
  }

  /**
   * Schema-discovery entry returning binary row buffers instead of column metadata.
   */
  private QueryResponse doSchemaDiscovery(QueryRequest request, List<QueryStep> querySteps) throws SQLException {
    Connection conn = null;
    Statement stmt = null;
    try {
      conn = getConnection(request);
      stmt = getStmt(request, conn);
      return executeSchemaDiscovery(request, querySteps, stmt);
    } catch (SQLException e) {
      throw e;
    } finally {
      cleanUp(stmt, (ResultSet)null, conn, request);
    }
  }
  
  /**
   * Runs each dmlOther step and converts the whole result into binary buffers through
   * QGRowConverter, sized by the linkBufferSize setting. A step of any other type aborts the loop
   * with an SQLException before it runs. With no steps the response's buffer list is null.
   */
  public QueryResponse executeSchemaDiscovery(QueryRequest request, List<QueryStep> querySteps, Statement statement) throws SQLException {
    log.trace("Entering executeSchemaDiscovery...");
    ResultSet resultSet = null;
    List<ByteBuffer> indiclist = null;
    QueryResponse response = new QueryResponse();
    List<String> remoteQueryText = new ArrayList<>(querySteps.size());
    long elapsedTime = 0;
    try {
      for (int i = 0; i < querySteps.size(); i++) {
        QueryStep step = querySteps.get(i);
        remoteQueryText.add(step.getQueryText());
        log.info("{}: {}", step::getQueryType, step::getQueryText);
        if (step.getQueryType() != QueryStep.QueryType.dmlOther) {
          throw new SQLException("invalid query step for SchemaDiscovery");
        }

        long startTime = System.nanoTime();
        resultSet = statement.executeQuery(step.getQueryText());
        elapsedTime = System.nanoTime() - startTime;

        ResultSetMetaData rsMetaData = resultSet.getMetaData();

        // Column definitions are built from the result's metadata with no encoding, and the same
        // array serves as both source and target layout for the converter.
        List<Column> list1 = buildColumnListFromMetadata(rsMetaData, null);
        Column[] defs = new Column[list1.size()];
        list1.toArray(defs);
        QGRowConverter rowC = new QGRowConverter(defs, defs, RCType.JAVA_TO_BINARY);

        SparkConnector s = new SparkConnector();
        // Integer.parseInt throws NumberFormatException when linkBufferSize is missing or not
        // numeric; the BufferOverflow message and code are handed to the buffer builder for its
        // own overflow reporting.
        indiclist = s.buildIndicBuffWrapper(resultSet, rsMetaData, rowC, Integer.parseInt(config.get("linkBufferSize")), SparkErrors.BufferOverflow.getMessage(), SparkErrors.BufferOverflow.getCode());

        log.debug("Number of buffers: {}", indiclist.size());
        // The buffer list comes from the latest step. Each query
        // text is added twice to the remote query list.
        for (ByteBuffer buf : indiclist) {
          log.debug("Buffer size: {}", buf.remaining());
        }

        remoteQueryText.add(step.getQueryText());
      }

      response.setSchemaDiscovery(indiclist);
      buildResponse(response, elapsedTime, remoteQueryText, null);
      return response;
    } catch (BufferOverflowException e) {
      log.error("buffer overflow exception: ", e);
      throw e;
    } catch (Exception e) {
      log.error("Exception thrown in getHelpExec: ", e);
      throw e;
    } finally {
      log.trace("Exiting executeSchemaDiscovery...");
    }
  }
  
  @Override
  public QueryResponse getExport(QueryRequest request, List<QueryStep> metaQuerySteps, List<QueryStep> querySteps, List<QueryStep> dropQuerySteps) throws SQLException {
    return authenticator.doAs(() -> doExport(request, metaQuerySteps, querySteps));
  }
  
  /**
   * Export entry: metadata steps fill columns and partition columns, then the export steps run on
   * the same statement.
   */
  public QueryResponse doExport(QueryRequest request, List<QueryStep> metaQuerySteps, List<QueryStep> querySteps) throws SQLException {
    Connection conn = null;
    Statement stmt = null;
    try {
      conn = getConnection(request);
      stmt = getStmt(request, conn);
      StringBuilder partitionCols = new StringBuilder();
      List<String> remoteQueryText = new ArrayList<>();
      LinkedHashMap<String, String> columns = executeGetTableColumnInfo(request, stmt, metaQuerySteps, remoteQueryText, partitionCols);
      return executeExportQueries(request, querySteps, stmt, remoteQueryText, columns, partitionCols);
    } catch (SQLException e) {
      throw e;
    } finally {
      cleanUp(stmt, (ResultSet)null, conn, request);
    }
  }
  
  /**
   * Runs dmlStats steps as queries to read row counts, dmlOther steps as updates and ddl steps
   * with execute, skipping any other type after recording it. The insert count in the response is
   * derived from the counts read by the dmlStats steps. On failure the tables and views created by
   * the steps are dropped.
   */
  public QueryResponse executeExportQueries(QueryRequest request, List<QueryStep> querySteps, Statement stmt, List<String> remoteQueryText, LinkedHashMap<String, String> columns, StringBuilder partitionCols) throws SQLException {
    QueryResponse response = new QueryResponse();
    // Both counts start at -1 so the activity-count step can tell whether any dmlStats row was
    // read.
    int count1 = -1;
    int count2 = -1;
    boolean isFirstTime = true;
    boolean isSuccessful = false;
    long elapsedTime = 0;
    try {
      for (QueryStep step : querySteps) {
        String queryText;
        if (step.getQueryText().contains(" <colList> ")) {
          queryText = addCollist_to_Query(step.getQueryText(), columns);
        } else if (step.getQueryText().contains(" <partitionCols> ")) {
          queryText = addPartitionCols(step.getQueryText(), stmt, partitionCols.toString(), remoteQueryText);
        } else {
          queryText = step.getQueryText();
        }
        remoteQueryText.add(queryText);
        log.info("{}: {}", step::getQueryType, step::getQueryText);
     
        if (step.getQueryType() == QueryStep.QueryType.dmlStats) {
          log.debug("Executing dmlStats query:" + queryText);
          ResultSet rs = stmt.executeQuery(queryText);
          while (rs.next()) {
            // The first row of all dmlStats results sets count1; every later row overwrites
            // count2, so count2 ends as the last row seen.
            if (isFirstTime) {
              count1 = rs.getInt(1);
              log.debug("count1 is ... " + count1);
              isFirstTime = false;
            } else {
              count2 = rs.getInt(1);
              log.debug("count2 is... " + count2);
            }
          }
        } else {
          if (step.getQueryType() == QueryStep.QueryType.dmlOther) {
            log.debug("Executing dmlOther query:" + queryText);
            // Only dmlOther updates are timed, and each overwrites elapsedTime.
            long startTime = System.nanoTime();
            stmt.executeUpdate(queryText);
            elapsedTime = System.nanoTime() - startTime;
          } else if (step.getQueryType() == QueryStep.QueryType.ddl){
            log.debug("Executing ddl query:" + queryText);
            stmt.execute(queryText);
          } else {
            log.error("executeExport unexpected QueryType {}", step.getQueryType().name());
            continue;
          }
        }
      }
  
      // No stats rows gives 1; otherwise the difference, e.g. count1 100 and count2 150 gives 50.
      // With only count1 read, count2 stays -1 and the difference is negative.
      long activityCount = (count1 == -1 && count2 == -1) ? 1 : (count2 - count1); // dmlStats vs dmlOther
      if (activityCount < 0) {
        // Adding 2^32 maps a negative difference into the unsigned 32-bit range, e.g. -1 becomes
        // 4294967295.
        activityCount = 4294967296L + activityCount;
      }
      log.debug("Insert activityCount: {}", activityCount);
      
      response.setInsertCount(activityCount);
      buildResponse(response, elapsedTime, remoteQueryText, null);
      // The first export metadata entry from the request is returned unchanged as the response's
      // table metadata.
      response.setTableMetadata(Arrays.asList(request.getQueryExportMetadata().get(0)));
      log.trace("Exiting executeExport-doExport...");
      isSuccessful = true;
      return response;
    } catch (Exception e) {
      log.error("Exception thrown in execute export", e);
      throw e;
    } finally {
      if (!isSuccessful) {
        unsuccessfulQueryDropCreatedTablesAndViews(stmt, querySteps, remoteQueryText, request);
      }
    }
  }
  
  @Override
  public QueryResponse getImport(QueryRequest request, List<QueryStep> metaQuerySteps, List<QueryStep> querySteps, List<QueryStep> dropQuerySteps) throws SQLException {
    return authenticator.doAs(() -> doImport(request, metaQuerySteps, querySteps));
  }
  
  /**
   * Import entry: metadata steps fill columns and partition columns, then the import steps run on
   * the same statement.
   */
  public QueryResponse doImport(QueryRequest request, List<QueryStep> metaQuerySteps, List<QueryStep> querySteps) throws SQLException {
    Connection conn = null;
    Statement stmt = null;
    StringBuilder partitionCols = new StringBuilder();
    List<String> remoteQueryText = new ArrayList<>();
    try {
      conn = getConnection(request);
      stmt = getStmt(request, conn);
      LinkedHashMap<String, String> columns = executeGetTableColumnInfo(request, stmt, metaQuerySteps, remoteQueryText, partitionCols);
      return executeImportQueries(request, querySteps, stmt, remoteQueryText, columns, partitionCols);
    } catch (SQLException e) {
      throw e;
    } finally {
      cleanUp(stmt, (ResultSet)null, conn, request);
    }
  }  
  
  /**
   * Runs dmlOther steps as updates and ddl steps with execute after placeholder expansion; other
   * types are logged and skipped. The response carries the full remoteQueryText, including
   * metadata steps and any SET statement added for partitions.
   */
  public QueryResponse executeImportQueries(QueryRequest request, List<QueryStep> querySteps, Statement stmt, List<String> remoteQueryText, LinkedHashMap<String, String> columns, StringBuilder partitionCols) throws SQLException {
    log.trace("Entering executeImport...");
    boolean isSuccessful = false;
    long elapsedTime = 0;
    try {
      QueryResponse response = new QueryResponse();
      for (QueryStep step : querySteps){
        String queryText;
        if (step.getQueryText().contains(" <colList> ")) {
          queryText = addCollist_to_Query(step.getQueryText(), columns);
        } else if (step.getQueryText().contains(" <partitionCols> ")) {
          queryText = addPartitionCols(step.getQueryText(), stmt, partitionCols.toString(), remoteQueryText);
        } else {
          queryText = step.getQueryText();
        }
        remoteQueryText.add(queryText);
        log.info("{}: {}", step::getQueryType, step::getQueryText);
      
        if (step.getQueryType() == QueryStep.QueryType.dmlOther) {
          long startTime = System.nanoTime();
          stmt.executeUpdate(queryText);
          // Only dmlOther updates are timed; the last one wins.
          elapsedTime = System.nanoTime() - startTime;
        } else if (step.getQueryType() == QueryStep.QueryType.ddl){
          stmt.execute(queryText);
        } else {
            log.error("executeImport unexpected QueryType {}", step.getQueryType().name());
            continue;
        }
      }
      response.setRemoteQueryText(remoteQueryText);
      buildResponse(response, elapsedTime, remoteQueryText, null);
      log.trace("Exiting executeImport...");
      isSuccessful = true;
      return response;
    } catch (SQLException e) {
      log.error("Exception thrown in doImport", e);
      throw e;
    } catch(Throwable t) {
      log.error("Exception thrown in getDataExeImport {}", t);
      throw t;
    } finally {
      if (!isSuccessful) {
        unsuccessfulQueryDropCreatedTablesAndViews(stmt, querySteps, remoteQueryText, request);
      }
    }
  }
  
  @Override
  public QueryResponse getPassThru(QueryRequest request, List<QueryStep> querySteps) throws SQLException {
    return authenticator.doAs(() -> doPassThru(request, querySteps));
  }
  
  /**
   * Pass-through entry; one statement runs every step.
   */
  private QueryResponse doPassThru(QueryRequest request, List<QueryStep> querySteps) throws SQLException {
    Connection conn = null;
    Statement stmt = null;
    try {
      conn = getConnection(request);
      stmt = getStmt(request, conn);      
      return executePassThruQueries(request, stmt, querySteps);
    } catch (SQLException e) {
      throw e;
    } finally {
      cleanUp(stmt, (ResultSet)null, conn, request);
    }
  }
  
  /**
   * Executes only dcl steps, each with executeUpdate, and rejects a dcl step whose first
   * whitespace-separated token is "select" in any case. Other step types are logged and skipped
   * after being recorded. There is no table or view cleanup on failure.
   */
  public QueryResponse executePassThruQueries(QueryRequest request, Statement stmt, List<QueryStep> querySteps) throws SQLException {
    long elapsedTime = 0;
    try {
      String firstToken;
      QueryResponse response = new QueryResponse();
      List<String> remoteQueryText = new ArrayList<>();
      for (QueryStep step : querySteps) {
        log.info("{}: {}", step::getQueryType, step::getQueryText);
        remoteQueryText.add(step.getQueryText());
        if (step.getQueryType() == QueryStep.QueryType.dcl) {
          // StringTokenizer splits on whitespace, so "  SELECT x" yields "SELECT"; empty text has
          // no token and goes straight to execution.
          StringTokenizer tokens = new StringTokenizer(step.getQueryText());
          if (tokens.hasMoreTokens()) {
            firstToken = tokens.nextToken();
            if (firstToken.equalsIgnoreCase("select")) {
              // The statement is closed before the error is raised; cleanUp later still returns
              // the connection and unregisters the UUID.
              stmt.close();
              log.error("executePassThru: unsuppored query {}", step.getQueryText());
              throw new SQLException(SparkErrors.PassThruQueryFailed.getMessage(), "[ConnectorException]", SparkErrors.PassThruQueryFailed.getCode());
            }
          }
          long startTime = System.nanoTime();
          log.debug("Executing... " + step.getQueryText());
          stmt.executeUpdate(step.getQueryText());
          // Only the last executed dcl step's time reaches the response.
          elapsedTime = System.nanoTime() - startTime;
        } else {
          log.error("executePassThru: unexpected QueryType {}", step.getQueryType().name());
          continue;
        }
      }
      buildResponse(response, elapsedTime, remoteQueryText, null);
      return response;
    } catch (Exception e) {
      log.error("Failed to execute foreign query", e);
      throw e;
    } finally {
      log.trace("END EXECUTEPASSTHRU");
    }
  }

  /**
   * Runs the metadata steps, executing ddl with execute and reading dmlOther results into a
   * name-to-type map plus partition columns. Each dmlOther step replaces the map, so the last one
   * is returned, while partitionCols is appended to across steps. Every step's text goes into the
   * caller's remoteQueryText, and on failure created tables and views are dropped.
   */
  public LinkedHashMap<String, String> executeGetTableColumnInfo(QueryRequest request, Statement stmt, List<QueryStep> querySteps, List<String> remoteQueryText, StringBuilder partitionCols) throws SQLException {
    boolean isSuccessful = false;
    try {
      LinkedHashMap<String, String> columns = new LinkedHashMap<>();
      log.trace("Entering...  executeGetTableColumnInfo");
      for (QueryStep step : querySteps) {
        log.info("{}: {}", step::getQueryType, step::getQueryText);
        remoteQueryText.add(step.getQueryText());
  
        if (step.getQueryType() == QueryStep.QueryType.dmlOther) {
          ResultSet resultSet = stmt.executeQuery(step.getQueryText());
          // getMetadataColumns stops on the first blank or marker row, and setPartitionColumns
          // must start from that same cursor position, so these two calls stay in this order on
          // the same result set.
          columns = getMetadataColumns(resultSet);
          log.debug("executeGetTableColumnInfo columns size is:" + columns.size());
          setPartitionColumns(resultSet, columns, partitionCols);
        } else if (step.getQueryType() == QueryStep.QueryType.ddl) {
          stmt.execute(step.getQueryText());
        }
      }
      
      log.trace("Exiting...  executeGetTableColumnInfo");
      isSuccessful = true;
      return columns;
    } catch (Exception e) {
      log.error("Exception thrown in executeGetTableColumnInfo", e);
      throw e;
    } finally {
      if (!isSuccessful) {
        unsuccessfulQueryDropCreatedTablesAndViews(stmt, querySteps, remoteQueryText, request);
      }
    }
  }
  
  @Override
  public QueryResponse getDynamicStatistics(QueryRequest request, List<QueryStep> querySteps, List<QueryStep> dropQuerySteps) throws SQLException {
    return authenticator.doAs(() -> doDynamicStatistics(request, querySteps));
  }
  
  /**
   * Dynamic-statistics entry; one statement runs the select and ddl steps.
   */
  public QueryResponse doDynamicStatistics(QueryRequest request, List<QueryStep> querySteps) throws SQLException {
    log.trace("Entering...  doDynamicStatistics");
    Connection conn = null;
    Statement stmt = null;
  
    try {
      conn = getConnection(request);
      stmt = getStmt(request, conn);
      return executeDynamicStatistics(request, stmt, querySteps);
    } catch (SQLException e) {
      throw e;
    } finally {
      cleanUp(stmt, (ResultSet)null, conn, request);
    }
  }
  
  /**
   * Runs dmlSelect steps to collect row-count statistics with high confidence and runs ddl steps
   * only while the latest row count is "0". Any failure is wrapped in a new SQLException carrying
   * the original message and cause. With an empty step list the response stays empty and the
   * success flag is never set, so the drop logic still runs.
   */
  public QueryResponse executeDynamicStatistics(QueryRequest request, Statement stmt, List<QueryStep> querySteps) throws SQLException {
    log.trace("executeDynamicStatistics");
    QueryResponse response = new QueryResponse();
    List<String> remoteQueryText = new ArrayList<>();
    boolean isSuccessful = false;
    long elapsedTime = 0;
    try {
      ResultSet resultSet;
      // Starts at "0" so ddl steps before any select run; each select then replaces it with its
      // reported count.
      String rowCntStr = "0";
      if (querySteps.size() > 0) {
        List<Map<String, String>> listStats = new ArrayList<>();
        for (QueryStep step : querySteps) {
          remoteQueryText.add(step.getQueryText());
          log.info("{}: {}", step::getQueryType, step::getQueryText);
      
          if (step.getQueryType() == QueryStep.QueryType.dmlSelect) {
            // Timing is in milliseconds and measured inside setStatistics; elapsedTime passed to
            // buildResponse stays 0.
            long startTime = System.currentTimeMillis();
            resultSet = stmt.executeQuery(step.getQueryText());
            Map<String, String> dynamicStats = setStatistics(resultSet, StatsCnfLvl.HighConf.toString(), startTime);
            listStats.add(dynamicStats);
            resultSet.close();
            rowCntStr = dynamicStats.get(StatsFields.RowCount.toString());
            log.debug("rowCntStr:" + rowCntStr);
          } else if ((step.getQueryType() == QueryStep.QueryType.ddl) && ("0".equals(rowCntStr))){
            stmt.execute(step.getQueryText());
            log.debug("Executed ddl (create/drop table)");
          }
        }
        response.setStatistics(listStats);
        log.debug(response.getStatistics().toString());
        response.setRemoteQueryText(remoteQueryText);
    
        buildResponse(response, elapsedTime, remoteQueryText, null);
        isSuccessful = true;
        log.trace("Exiting doDynamicStatistics...");
      }
    } catch (Exception e) {
      log.error("Exception thrown in get dynamic statistics", e);
      throw new SQLException(e.getMessage(), e);
    } finally {
      if (!isSuccessful) {
        log.warn("Query unsuccessful");
        // With empty querySteps the drop logic still seeds its sets from the builder's drop
        // queries, so those tables and views are dropped.
        unsuccessfulQueryDropCreatedTablesAndViews(stmt, querySteps, remoteQueryText, request);
      }
    }
    log.trace("END executeDynamicStatistics");
    return response;
  }
  
  @Override
  public QueryResponse getStaticStats(QueryRequest request,  List<QueryStep> querySteps) throws SQLException {
    return authenticator.doAs(() -> doGetStaticStats(request, querySteps));
  }
  
  /**
   * Static-statistics entry; cleanUp runs even when executeGetStaticStats rejects the request
   * type.
   */
  public QueryResponse doGetStaticStats(QueryRequest request, List<QueryStep> querySteps) throws SQLException {
    log.trace("Entering...  doGetStaticStats");
    Connection conn = null;
    Statement stmt = null;
    try {
      conn = getConnection(request);
      stmt = getStmt(request, conn);
      return executeGetStaticStats(request, stmt, querySteps);
    } catch (SQLException e) {
      throw e;
    } finally {
      cleanUp(stmt, (ResultSet)null, conn, request);
    }
  }
  
  /**
   * Accepts only Select requests, failing before any query runs; for others the exception is
   * thrown outside the try, so no drop logic runs. Each dmlOther step yields one low-confidence
   * statistics map; other step types are only recorded. A null or empty step list leaves the
   * response empty and triggers the drop logic.
   */
  public QueryResponse executeGetStaticStats(QueryRequest request, Statement stmt, List<QueryStep> querySteps) throws SQLException {
    if (request.getRequestType() != RequestType.Select) {
      throw new SQLException(SparkErrors.InvalidStatsRequest.getMessage() + request.getRequestType().toString(), "[ConnectorException]", SparkErrors.InvalidStatsRequest.getCode());
    }
    QueryResponse response = new QueryResponse();
    boolean isSuccessful = false;
    List<String> remoteQueryText = new ArrayList<>();
    try {
      // startTime is taken once before the loop, so each map's elapsed value counts from the start
      // of all steps, not of its own query.
      long startTime = System.currentTimeMillis();
      long elapsedTime = 0;
      if (querySteps != null && querySteps.size() > 0) {
        List<Map<String, String>> listStats = new ArrayList<>();
        for (QueryStep step : querySteps) {
          remoteQueryText.add(step.getQueryText());
          log.info("{}: {}", step::getQueryType, step::getQueryText);
      
          if (step.getQueryType() == QueryStep.QueryType.dmlOther) {
            ResultSet resultSet = stmt.executeQuery(step.getQueryText());
            listStats.add(setStatistics(resultSet, StatsCnfLvl.LowConf.toString(), startTime));
            resultSet.close();
          }
        }
        response.setStatistics(listStats);
        buildResponse(response, elapsedTime, remoteQueryText, null);
        isSuccessful = true;
      }
    } finally {
      if (!isSuccessful) {
        log.warn("Query unsuccessful");
        unsuccessfulQueryDropCreatedTablesAndViews(stmt, querySteps, remoteQueryText, request);
      }
    }
    log.trace("Exiting getStaticStats...");
    return response;
  }
  
  /**
   * Created under doAs like every other remote call; a non-null UUID registers the statement so
   * handleAbortRequest can cancel it, and cleanUp must later remove it.
   */
  private Statement createStatement(Connection connection, String uuid) throws SQLException {
    Statement statement = authenticator.doAs(() -> connection.createStatement());
    if (uuid != null) {
      activeStatements.put(uuid, statement);
    }
    return statement;
  }
  
  private Connection getConnection(QueryRequest request) throws SQLException {
    // With a request the pool is keyed by it; the null branch is used by connection validation.
    return (request == null) ? sparkJDBCConnectionPool.borrowPooledObject(true) : sparkJDBCConnectionPool.borrowPooledObject(request, true);
  }
  
  public Statement getStmt(QueryRequest request, Connection conn)  throws SQLException {
    return createStatement(conn, (request == null ? null : request.getUUID()));
  }
  
  /**
   * Closes the result set under doAs, returns the connection to the pool, closes the statement and
   * finally unregisters the UUID. Each step catches and logs its own failure so later steps still
   * run; a null argument skips its step.
   */
  private void cleanUp(Statement stmt, ResultSet rs, Connection conn, QueryRequest request) {
    if (rs != null) {
      try {
        authenticator.doAs(() -> {
          rs.close();
          return null;
        });
      } catch (SQLException sqle) {
        log.error("Exception thrown during ResultSet close.", sqle);
      }
    }
    
    if (conn != null) {
      try {
        sparkJDBCConnectionPool.returnPooledObject(conn, request, false);
      } catch (Exception e) {
        log.error("Exception thrown during return connection object.", e);
      }
    }
    
    if (stmt != null) {
      try {
        stmt.close();
      } catch (SQLException sqle) {
        log.error("Exception thrown during Statement close.", sqle);
      }
    }
    
    if (request != null) {
      activeStatements.remove(request.getUUID());
    }
  }
  
  /**
   * Keys are the result's column names in order and values are the JDBC type names lowercased;
   * indexes are shifted by one because JDBC columns are 1-based.
   */
  private LinkedHashMap<String, String> getHelpMetadataColumns(ResultSetMetaData metadata) throws SQLException {
    int columnCount = metadata.getColumnCount();
    LinkedHashMap<String, String> columns = new LinkedHashMap<>();
    for (int i = 0; i < columnCount; i++) {
      String name = metadata.getColumnName(i + 1);
      columns.put(name, metadata.getColumnTypeName(i + 1).toLowerCase());
    }
    return columns;
  }
  
  /**
   * Falls back to the cause's message when the exception has none; returns null when neither has
   * one.
   */
  private String getErrorMsg(Exception e) {
    String msg = e.getMessage();
    if (msg == null) {
      Throwable th = e.getCause();
      if (th != null) {
        msg = th.getMessage();
      }
    }
    return msg;
  }
  
  /**
   * Scans from the current row, not from the first, so it depends on where the caller left the
   * cursor. An exact match on the first column ends the scan; otherwise, with isMap, a second
   * column containing field is parsed as a braced key=value list. Any exception, including reading
   * past the last row, just ends the scan and keeps the value found so far.
   */
  private String getParsedTableProperty(ResultSet resultSet, String field, String defaultValue, boolean isMap) {
    String value = defaultValue;
    try {
      while (true) {
        String columnName = resultSet.getString(1);
        String rowValue = resultSet.getString(2);
        if (columnName.trim().equals(field)) {
          value = rowValue.trim();
          break;
        } else if (rowValue.contains(field) && isMap) {
          // Drops the first and last character, e.g. "{a=1, serialization.encoding=gbk}" becomes
          // "a=1, serialization.encoding=gbk", whose second pair gives "gbk".
          rowValue = rowValue.substring(1, rowValue.length() - 1);
          String[] keyVals = rowValue.split(",");
          for (String keyVal : keyVals) {
            String[] tmp = keyVal.split("=");
            if (tmp[0].toLowerCase().contains(field)) {
              value = tmp[1].trim();
              // This break leaves only the inner loop; scanning goes on, so a later matching row
              // can replace the value.
              break;
            }
          }
        }
        if (!resultSet.next()) {
          break;
        }
      }
    } catch (Exception e) {
      // ignore
    }
    return value;
  }
  
  /**
   * Recognizes only the "DROP TABLE IF EXISTS " and "DROP VIEW IF EXISTS " forms,
   * case-insensitively, after trimming and removing one trailing semicolon. For "drop table if
   * exists db.t;" it adds "db.t" to droppedTables; any other statement adds nothing.
   */
  private void trackDroppedTablesAndViews(Set<String> droppedTables, Set<String> droppedViews, String dropQuery) {
    String query = dropQuery.trim();
    if (query.endsWith(";")) {
      query = query.substring(0,query.length() - 1);
    }
    if (query.regionMatches(true, 0, "DROP TABLE IF EXISTS ", 0, "DROP TABLE IF EXISTS ".length())) {
      String table = query.substring("DROP TABLE IF EXISTS ".length()).trim();
      // Handles a doubled clause such as "DROP TABLE IF EXISTS IF EXISTS t", which still yields
      // "t".
      if (table.startsWith("IF EXISTS ")) {
        droppedTables.add(table.substring("IF EXISTS ".length()).trim());
      } else {
        droppedTables.add(table);
      }
    } else if (query.regionMatches(true, 0, "DROP VIEW IF EXISTS ", 0, "DROP VIEW IF EXISTS ".length())) {
      String view = query.substring("DROP VIEW IF EXISTS ".length()).trim();
      if (view.startsWith("IF EXISTS ")) {
        droppedViews.add(view.substring("IF EXISTS ".length()).trim());
      } else {
        droppedViews.add(view);
      }
    }
  }
  
  /**
   * Works out which tables and views to drop after a failed request and drops them on the given
   * statement. The sets start from the builder's drop queries for the request and are then
   * adjusted by comparing each step against the list of executed query texts. Does nothing when
   * the statement is null.
   */
  private void unsuccessfulQueryDropCreatedTablesAndViews(Statement statement, List<QueryStep> querySteps, List<String> executedQueries, QueryRequest request) {
    if (statement != null) {
      Set<String> createdTables = new HashSet<>();
      Set<String> createdViews = new HashSet<>();
      try {
        // If building or parsing the drop queries fails, the sets just start empty and the cleanup
        // continues.
        List<QueryStep> dropQueries = sparkQueryBuilder.getDropTableQuery(request);
        for(QueryStep step : dropQueries) {
          trackDroppedTablesAndViews(createdTables, createdViews, step.getQueryText());
        }
      } catch (Exception e) {
        log.warn("Failed drop queries.");
      }
      // Example with no builder queries: an unexecuted step "DROP TABLE IF EXISTS x" puts x in
      // nonDroppedTables, and unless x is also in nonCreatedTables the last additions put x into
      // createdTables, so it is dropped.
      if (querySteps != null) {
        Set<String> droppedTables = new HashSet<>();
        Set<String> droppedViews = new HashSet<>();
        Set<String> nonCreatedTables = new HashSet<>();
        Set<String> nonCreatedViews = new HashSet<>();
        Set<String> nonDroppedTables = new HashSet<>();
        Set<String> nonDroppedViews = new HashSet<>();
        for (QueryStep step : querySteps) {
          String query = step.getQueryText();
          // A step counts as executed only when its exact text appears in executedQueries.
          if (executedQueries.contains(query)) {
            trackCreatedTablesAndViews(createdTables, createdViews, query);
            trackDroppedTablesAndViews(droppedTables, droppedViews, query);
          } else {
            trackCreatedTablesAndViews(nonCreatedTables, nonCreatedViews, query);
            trackDroppedTablesAndViews(nonDroppedTables, nonDroppedViews, query);
          }
        }
        // tables/views that are created in non executed queries should not be dropped
        createdTables.removeAll(nonCreatedTables);
        createdViews.removeAll(nonCreatedViews);
        // remove already dropped table/views
        createdTables.removeAll(droppedTables);
        createdViews.removeAll(droppedViews);
        // tables/views referenced but not dropped should be dropped
        nonDroppedTables.removeAll(nonCreatedTables);
        nonDroppedViews.removeAll(nonCreatedViews);
        createdTables.addAll(nonDroppedTables);
        createdViews.addAll(nonDroppedViews);
      }
      if (!createdTables.isEmpty()) {
        unsuccessfulQueryDropCreatedTables(statement, createdTables);
      }
      if (!createdViews.isEmpty()) {
        unsuccessfulQueryDropCreatedViews(statement, createdViews);
      }
    }
  }
  
  /**
   * Each name gets its own drop steps from the query builder; a failing drop is logged and the
   * rest still run.
   */
  private void unsuccessfulQueryDropCreatedTables(Statement statement, Set<String> createdTables) {
    log.warn("Query unsuccessful, dropping created tables: {}", createdTables);
    for (String table : createdTables) {
      List<QueryStep> dropSteps = sparkQueryBuilder.dropTableQuery(table);
      for (QueryStep step : dropSteps) {
        log.warn("Dropping table: {}", step.getQueryText());
        try {
          statement.executeUpdate(step.getQueryText());
        } catch (SQLException e) {
          log.warn("Failed to drop temporary table.", e);
        }
      }
    }
  }
  
  /**
   * Same as the table variant, using the builder's view drop steps.
   */
  private void unsuccessfulQueryDropCreatedViews(Statement statement, Set<String> createdViews) {
    log.warn("Query unsuccessful, dropping created views: {}", createdViews);
    for (String view : createdViews) {
      List<QueryStep> dropSteps = sparkQueryBuilder.dropViewQuery(view);
      for (QueryStep step : dropSteps) {
        log.warn("Dropping view: {}", step.getQueryText());
        try {
          statement.executeUpdate(step.getQueryText());
        } catch (SQLException e) {
          log.warn("Failed to drop temporary view.", e);
        }
      }
    }
  }
  
  /**
   * Borrows a keyed connection and registers the statement under the request UUID, then drops the
   * named tables; a SQLException while connecting is only logged before cleanUp runs.
   */
  public void dropTmpTablesForTest(QueryRequest request, Set<String> table) throws SQLException {
    Connection conn = null;
    Statement stmt = null;
    try {
      conn = sparkJDBCConnectionPool.borrowPooledObject(request, true);
      stmt = createStatement(conn, request.getUUID());
      unsuccessfulQueryDropCreatedTables(stmt, table);
    } catch (SQLException e) {
      log.warn("Failed to drop temporary view.", e);
    }
    cleanUp(stmt, (ResultSet)null, conn, request);
  }
  
  /**
   * Scans from the current row for the "Partition Information" marker, skips the header row
   * containing "col_name", and collects until a blank name or "Detailed Table Information". Only
   * names already in cols are appended, each back-quoted with a trailing space and separated by ",
   * ", e.g. dt then hr gives "`dt` , `hr` ". Any exception becomes a ParsingPartitionColumnError
   * SQLException.
   */
  private void setPartitionColumns(ResultSet resultSet, LinkedHashMap<String, String> cols, StringBuilder partitionCols) throws SQLException {
    try {
      boolean collectInfo = false;
      while (true) {
        String columnName = resultSet.getString(1);
        if (!collectInfo && columnName.trim().contains("Partition Information")) {
          collectInfo = true;
        } else if (collectInfo && columnName.trim().contains("col_name")) {
          // skip
        } else if (collectInfo) {
          if (columnName.trim().isEmpty() || columnName.contains("Detailed Table Information")) {
            break;
          }
          if (cols.containsKey(columnName)) {
            if (partitionCols.length() != 0) {
              partitionCols.append(", ");
            }
            partitionCols.append("`").append(columnName).append("` ");
          }
        }
        if (!resultSet.next()) {
          break;
        }
      }
    } catch (Exception e) {
      throw new SQLException(SparkErrors.ParsingPartitionColumnError.getMessage(), "[ConnectorException]", SparkErrors.ParsingPartitionColumnError.getCode());
    }
  }
  
  /**
   * Reads name/type pairs from the first two columns until the result ends, a name is empty, or a
   * section marker appears; rows (id, int), (name, string), ("", …) give {id=int, name=string}.
   * The cursor is left on the stopping row for the parsers that read after it.
   */
  private LinkedHashMap<String, String> getMetadataColumns(ResultSet resultSet) throws SQLException {
    String columnName, rowValue;
    LinkedHashMap<String, String> columns = new LinkedHashMap<>();
    while(resultSet.next()) {
      columnName = resultSet.getString(1);
      rowValue = resultSet.getString(2);
      if (columnName.isEmpty() || columnName.contains("Partition Information") || columnName.contains("Detailed Table Information")) {
        break;
      }
      columns.put(columnName, rowValue);
    }
    columns.forEach((key, value) -> log.info("ColumnName :: " + key + " ColumnType :: " + value));
    return columns;
  }
  
  /**
   * Builds a name-to-type map from result metadata and passes it to buildColumnList with the
   * configured defaults.
   */
  private List<Column> buildColumnListFromMetadata (ResultSetMetaData meta, String encoding) throws SQLException{
    String colName;
    LinkedHashMap<String, String> columns = new LinkedHashMap<>();
    int columnCount = meta.getColumnCount();
    for (int i = 1; i <= columnCount; i++){
      colName = meta.getColumnName(i);
      // Keeps the text after the first dot, so "t.col" becomes "col" and a name without a dot
      // stays whole; two names equal after this collapse into one entry with the later type.
      colName = colName.substring(colName.indexOf(".") + 1);
      log.debug("column = {} {} {} {}", colName, meta.getColumnTypeName(i), meta.getScale(i), meta.getPrecision(i), meta.getColumnDisplaySize(i));
      columns.put(colName, meta.getColumnTypeName(i));
    }
    return buildColumnList(columns, encoding, defaultStringSize, defaultBinarySize, isSupportLob);
  }

  @Override
  public void shutDown() {
    // Closing the pool ends all further borrowing by this executor.
    sparkJDBCConnectionPool.close();
  }
  
  @Override
  public void handleAbortRequest(String uuid) {
    try {
      log.info("Aborting request... {}", uuid);
      Statement stmt = activeStatements.remove(uuid);
      if (stmt != null && !stmt.isClosed()) {
        stmt.cancel();
        log.info("Statement canceled.");
      }
    } catch (Exception e) {
      log.info("Abort request exception:", e);
    }
  }
  
  /**
   * Row count is the first column of the last row, or -1 when there are no rows. The ElapsedSecs
   * entry holds a millisecond difference from startTime, taken after the rows are read.
   */
  public Map<String, String> setStatistics(ResultSet resultSet, String cnfLvl, long startTime) throws SQLException{
    Map<String, String> tableProperties = new HashMap<>();
    long rowCount = -1;
    while(resultSet.next()){
      rowCount = resultSet.getInt(1);
    }
    String elapsedSecsStr = String.valueOf(System.currentTimeMillis() - startTime);
    tableProperties.put(StatsFields.RowCount.toString(), String.valueOf(rowCount));
    tableProperties.put(StatsFields.CnfLvl.toString(), cnfLvl);
    tableProperties.put(StatsFields.ElapsedSecs.toString(), elapsedSecsStr);
    log.debug("stats = {} {} {}", String.valueOf(rowCount), cnfLvl, elapsedSecsStr);
    return tableProperties;
  }
  
  /**
   * Builds a back-quoted "name type" list joined by ", " and substitutes it for " <colList> "
   * including its surrounding spaces; {a=int, b=string} gives "`a` int, `b` string".
   */
  public String addCollist_to_Query(String query, LinkedHashMap<String, String> columns){
    StringBuilder collist = new StringBuilder();
    int j = 0;
    for (Map.Entry<String, String> col : columns.entrySet()) {
      if (j > 0 && j < columns.size()) {
        collist.append(", ");
      }
      collist.append("`").append(col.getKey()).append("` ").append(col.getValue());
      j++;
    }
    return query.replace(" <colList> ", collist.toString());

  }
  
  /**
   * With no partition columns the placeholder collapses to a single space. Otherwise the SET
   * statement runs on the same statement first and is recorded before the caller records the
   * rewritten query, which gets " PARTITION (" plus the column list plus ")", e.g. " PARTITION
   * (`dt` )".
   */
  public String addPartitionCols(String query, Statement stmt, String partitionCols, List<String> remoteQueryText) throws SQLException {
    log.trace("Enter addPartitionCols:: query " + query);
    if (partitionCols == null || partitionCols.isEmpty()) {
      return query.replace(" <partitionCols> ", " ");
    }
    // Set mode as nonstrict for dynamic partition

    String partitionStmt = "SET hive.exec.dynamic.partition.mode=nonstrict";
    log.info(partitionStmt);
    log.debug("Executing... " + partitionStmt);
    stmt.execute(partitionStmt);
    remoteQueryText.add(partitionStmt);
    return query.replace(" <partitionCols> ", " PARTITION (" + partitionCols + ")");
  }
}
