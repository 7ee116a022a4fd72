/*
 * Runs Hive work for a remote query connector over pooled JDBC connections: metadata, explain,
 * schema discovery, export, import, pass-through and dynamic statistics. Each public entry point
 * normalizes the request's schema hierarchy, then calls a private do-method through
 * authenticator.doAs, and wraps failures in SQLExceptions that carry a HiveErrors code. A
 * do-method borrows a connection and opens a statement through createStatement, which registers it
 * under the request UUID and may switch role. It then executes the HiveQueryBuilder steps in order
 * and fills the response through buildResponse. Its finally block drops leftover tables and views
 * on failure and calls cleanUp, which reverses what createStatement set up.
 */
package com.pribedex.querygrid.qgc.hive.remote;

import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.Conditions;
import com.pribedex.querygrid.qgi.common.ConnectorType;
import com.pribedex.querygrid.qgi.common.KeyedObjectPool;
import com.pribedex.querygrid.qgi.common.QGILogger;
import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.QueryResponse;
import com.pribedex.querygrid.qgi.common.QueryStep;
import com.pribedex.querygrid.qgi.common.RemoteConnector;
import com.pribedex.querygrid.qgi.common.RequestType;
import com.pribedex.querygrid.qgi.common.SchemaHierarchy;
import com.pribedex.querygrid.qgi.common.SchemaType;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hive.jdbc.HiveStatement;

/**
 * One pool, one query builder and one authenticator are built in the constructor and shared by all
 * requests. Per-request state lives in local variables and in the activeStatements map, which is
 * also how handleAbortRequest reaches a statement started by another call.
 */
public class HiveConnector extends RemoteConnector {

  /**
   * Connections are borrowed per request in getConnection, or without a request in
   * doValidateConnection. They are handed back in cleanUp and the whole pool is closed in
   * shutDown.
   */
  private final KeyedObjectPool<String, Connection, HiveJDBCConnectionFactory> hiveJDBCConnectionPool;
  /**
   * Not final because setup recreates the logger from the same config.
   */
  private QGILogger log;
  private final static String CONNECTOR_EXCEPTION = "[ConnectorException]";
  private final Map<String, String> config;
  private final HiveQueryBuilder hiveQueryBuilder;
  /**
   * (2147483647 + 2147483647) + 2 = 4294967296, that is 2^32. doExport adds it to a negative
   * activity count.
   */
  private final static long POWER_2_RAISE_32 = (long) Integer.MAX_VALUE + (long) Integer.MAX_VALUE + 2;
  /**
   * Maps a request UUID to its statement context. createStatement adds entries, setApplicationId
   * fills in the application id, and cleanUp or handleAbortRequest removes them. It is
   * synchronized because aborts arrive on a different call from the running request.
   */
  private final Map<String, ConnectionContext> activeStatements = Collections.synchronizedMap(new HashMap<>());
  /**
   * Holds the raw hive.server2.logging.operation.enabled value from the Hadoop Hive configuration.
   * getQueryMetrics reads the query log only when this equals "true", ignoring case.
   */
  private String hiveOpLog;
  /**
   * Every public operation runs its do-method through this authenticator's doAs, so the security
   * mode chosen in the constructor applies to all JDBC work.
   */
  private final ConnectionAuthenticator authenticator;


  /**
   * HiveConnector
   * This class is where the connector interface to the Hive Connector is implemented.
   *
   * @param hostname
   * @param port
   * @param localuser - secured user login through TD
   * @param proxyuser - user to submit the query with
   * @param password - login password
   * @param remoteUsername - username for login through TD
   * @param config - map of property:value pairs
   */
  public HiveConnector(String hostname, int port, String localuser, String proxyuser, String password, String remoteUsername, Map<String, String> config) {
    // The map is kept by reference, so the connectorName entry added below is also visible to the
    // caller that passed the map in.
    this.config = config;
    hiveQueryBuilder = new HiveQueryBuilder(this.config);
    log = QGILogger.getRCLogger(HiveConnector.class, "hive", this.config);
    log.trace("Enter HiveConnector");
    // Only the thread that constructs the connector gets its context class loader changed.
    setThreadContextClassLoader();

    HiveConnectionConfig hiveConnectionConfig = new HiveConnectionConfig(config);
    String security = config.get("security");
    String keytab = config.get("keytab");

    AuthorizationType authType;
    // A security value that matches no AuthorizationType is rethrown with the raw value in the
    // message, so a bad configuration is reported before any pool is created.
    try {
      authType = AuthorizationType.valueOf(security);
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("Unsupported security type: " + security);
    }

    HiveJDBCConnectionFactory factory;
    switch (authType) {
      // Kerberos mode: the authenticator is given the proxy user's password and the configured
      // keytab, and connections are opened as the proxy user.
      case KERBEROS:
        authenticator = new HiveKRBConnectionAuthenticator(proxyuser, password, keytab, hiveConnectionConfig, this.config);
        factory = new HiveJDBCConnectionFactory(hiveConnectionConfig, this.config, proxyuser, password, hostname, port);
        break;
      case TRUSTED_KERBEROS:
        authenticator = new HiveKRBConnectionAuthenticator(proxyuser, password, keytab, hiveConnectionConfig, this.config);
        factory = new HiveJDBCConnectionFactory(hiveConnectionConfig, this.config, proxyuser, password, hostname, port);
        // For trusted Kerberos the session is impersonated as remoteUsername when one was given.
        // Otherwise the lowercased local user is used.
        if (remoteUsername !=null) {
          factory.setImpersonatedUser(remoteUsername);
        } else {
          factory.setImpersonatedUser(localuser.toLowerCase());
        }
        break;
      // HS2ONLY uses the plain JDBC authenticator and connects as the proxy user with no
      // impersonation.
      case HS2ONLY:
        authenticator = new HiveJDBCConnectionAuthenticator();
        factory = new HiveJDBCConnectionFactory(hiveConnectionConfig, this.config, proxyuser, password, hostname, port);
        break;
      default:  //Hive impersonation
        // Every other security type picks the connecting user by precedence: remoteUsername first,
        // then a non-empty localuser, then proxyuser. Each branch breaks out of the switch as soon
        // as it has built the factory.
        if(remoteUsername != null) {
          authenticator = new HiveJDBCConnectionAuthenticator();
          factory = new HiveJDBCConnectionFactory(hiveConnectionConfig,this.config,remoteUsername, password, hostname, port);
          break;
        } else if ((localuser != null) && (!localuser.isEmpty())) {
          authenticator = new HiveJDBCConnectionAuthenticator();
          factory = new HiveJDBCConnectionFactory(hiveConnectionConfig,this.config,localuser, password, hostname, port);
          break;
        }
        authenticator = new HiveJDBCConnectionAuthenticator();
        factory = new HiveJDBCConnectionFactory(hiveConnectionConfig, this.config, proxyuser, password, hostname, port);
        break;
    }

    // Set before the pool is built so that the pool's constructor sees it in the shared config.
    config.put("connectorName", "hive");
    hiveJDBCConnectionPool = new KeyedObjectPool<>(factory, config);

    HadoopConfiguration hadoopConfiguration = hiveConnectionConfig.getHadoopConfiguration();
    // The query builder gets the Hadoop configuration file paths here, after its construction at
    // the top of the constructor, so it only has them once the constructor finishes.
    hiveQueryBuilder.setConfList(hadoopConfiguration.getConfFilePathList());
    hiveOpLog = hadoopConfiguration.getHiveConf().get("hive.server2.logging.operation.enabled");
  }

  @Override
  public void setup() {
    log = QGILogger.getRCLogger(HiveConnector.class, "hive", this.config);
    // Logs the full connector configuration as rendered by HiveConnectorUtils.configToString.
    log.info("hive connector initialize with configs: {}", HiveConnectorUtils.configToString(config));
    log.trace("Exit setup");
  }

  /**
   *
   * @return
   * @throws SQLException
   */
  @Override
  public boolean validateConnection() throws SQLException {
    try {
      log.trace("Enter validateConnection");
      // doAs returns an Object here, so the cast restores the boolean that doValidateConnection
      // produced. Any failure, including a failed borrow, is wrapped as ValidateConnectionFailed.
      return (boolean) authenticator.doAs(() -> doValidateConnection());
    } catch (Exception e) {
      log.error("Validate connection exception:", e);
      throw createSQLException(HiveErrors.ValidateConnectionFailed, e, getErrorMsg(e));
    }
  }

  private boolean doValidateConnection() throws SQLException {
    Connection conn = null;
    ResultSet resultSet = null;
    HiveStatement statement = null;
    try {
      log.trace("Enter doValidateConnection");
      // Borrows without a request key, unlike getConnection, because validation has no
      // QueryRequest.
      conn = hiveJDBCConnectionPool.borrowPooledObject(true);
      ConnectionContext ctx = createStatement(conn, null);
      statement = (HiveStatement) ctx.statement;

      // Success only requires that the query runs. Its result is discarded, and any exception
      // flows up to validateConnection.
      resultSet = statement.executeQuery("select 1");
      resultSet.close();
      return true;
    } finally {
      // With a null request and null role, cleanUp closes the statement and returns the connection
      // but restores no role and unregisters no UUID.
      cleanUp(statement, resultSet, conn, null, null);
      log.trace("Exit doValidateConnection");
    }
  }

  /**
   *
   * @param request
   * @return
   * @throws SQLException
   */
  @Override
  public QueryResponse getQueryMetadata(QueryRequest request) throws SQLException {
    try {
        log.trace("Enter getQueryMetadata");
        // The SCHEMA_TRANSFORMED session property marks a request as already transformed, so
        // repeated entry points do not transform it twice.
        if (!schemaHierarchyTransformed(request)) {
      SchemaHierarchy.transformQueryRequest(request, HiveConstants.CONNECTOR_SCHEMA_TYPE);
    }
      log.info("getQueryMetadata:Request is " + request.toString());
      return authenticator.doAs(() -> doMetaData(request));
    } catch (Exception e) {
      log.error("Metadata exception:", e);
      throw createSQLException(HiveErrors.QueryMetadataFailed, e, getErrorMsg(e));
    }
  }

  private QueryResponse doMetaData(QueryRequest request) throws SQLException {
      log.trace("Enter doMetaData");
      Connection conn = null;
      HiveStatement stmt = null;
      String defaultRole = null;
      ResultSet rs = null;
      List<QueryStep> querySteps = null;
      boolean isSuccessful = false;
      List<String> remoteQueryText= new ArrayList<>();
      // Stays "utf-16" unless a dmlDatabaseInfo step runs before the dmlOther step and finds a
      // serialization.encoding table property.
      String encoding = "utf-16";
      try {
          // The request type picks the builder method. Any other type fails before a connection is
          // borrowed, and since querySteps is then null the cleanup in finally drops only the
          // builder's own drop-list names.
          switch (request.getRequestType()) {
              case Select:
              case Insert:
                  querySteps = hiveQueryBuilder.getMetaRequestQuery(request);
                  break;
              case InsertWithCT:
              case InsertWithUniqueCT:
                  querySteps = hiveQueryBuilder.getInsertWithCTMetaRequest(request);
                  break;
              default:
                  throw new SQLException(HiveErrors.InvalidMetaReqType.getMessage(), CONNECTOR_EXCEPTION, HiveErrors.InvalidMetaReqType.getCode());
          }
          conn = getConnection(request);

          ConnectionContext ctx = createStatement(conn, request);
          stmt = (HiveStatement) ctx.statement;
          defaultRole = ctx.defaultRole;

          QueryResponse response = new QueryResponse();
          response.setConditionList(getConditionList());

          long elapsedTime = 0;
          for (QueryStep step : querySteps) {
              String queryText = step.getQueryText();
              log.info("{}: {}", step::getQueryType, step::getQueryText);
              // DDL here goes through execute directly, so unlike executeDDL an ADD JAR failure is
              // not ignored and ends the request.
              if (step.getQueryType() == QueryStep.QueryType.ddl) {
                  stmt.execute(queryText);
              } else if (step.getQueryType() == QueryStep.QueryType.dmlDatabaseInfo) {
                  rs = stmt.executeQuery(queryText);
                  String pattern = "serialization\\.encoding=([^,}]*)";
                  // getParsedTableProperty scans the whole describe output. For a row whose value
                  // holds "serialization.encoding=UTF-8, ..." the capture group yields "UTF-8",
                  // which then replaces the default.
                  encoding = getParsedTableProperty(rs,pattern,encoding);
                  log.debug("Encoding :: {}",encoding);
                  rs.close();
              } else if (step.getQueryType() == QueryStep.QueryType.dmlOther) {

                  long startTime = System.nanoTime();
                  rs = stmt.executeQuery(queryText);
                  // Only the column-describing step is timed, so the reported elapsed time covers
                  // that single query.
                  elapsedTime = System.nanoTime() - startTime;

                  TableMetadata tableMetadata = getTableMetadata(request);
                  LinkedHashMap<String, String> columns = getMetadataColumns(rs);
                  // For Insert the requested target columns must all exist, and the returned
                  // column list is reordered to match them. Other types report the table's columns
                  // in describe order.
                  if (request.getRequestType() == RequestType.Insert) {
                      validateInsertColumns(columns, request);
                      tableMetadata.setColumnList(buildInsertColumnList(columns, request, encoding));

                  } else {
                      tableMetadata.setColumnList(buildColumnList(columns, encoding));
                  }
                  // getTableMetadata returns the request's own metadata entry for insert and
                  // import types, so setColumnList above also changes the request.
                  response.setTableMetadata(Arrays.asList(tableMetadata));
                  rs.close();
              }
              // Appended only after the step ran without throwing. The failure cleanup treats
              // exactly these texts as completed.
              remoteQueryText.add(queryText);
          } // querystep loop
          buildResponse(response, elapsedTime, remoteQueryText);
          isSuccessful=true;
          return response;
      } catch(Exception sqle) {
        // getCustomException shortens a Hive error message that contains the CustomQGHiveException
        // marker. Other messages pass through unchanged.
        throw new SQLException(getCustomException(sqle.getMessage()), sqle);
      } finally {
          if (!isSuccessful) {
              // Runs before cleanUp because the cleanup needs the still-open statement to issue
              // DROP queries.
              unsuccessfulQueryDropCreatedTablesAndViews(stmt, querySteps, remoteQueryText, request);
          }
          cleanUp(stmt, rs, conn, request, defaultRole);
          log.trace("Exiting getMetaData...");
      }
  }

  /**
   * Supports Describe  and List query types only
   *
   * @param request
   * @return QueryResponse
   * @throws SQLException
   */
  @Override
  public QueryResponse getSchemaDiscoveryMetadata(QueryRequest request) throws SQLException {
    log.trace("Enter getSchemaDiscoveryMetadata");
    try{
      return authenticator.doAs(() -> doSchemaDiscoveryMetadata(request));
     } catch (Exception e) {
      log.error("SchemaDiscoveryMetadata exception:", e);
      throw createSQLException(HiveErrors.QueryMetadataFailed, e, getErrorMsg(e));
    }
  }

  public QueryResponse doSchemaDiscoveryMetadata(QueryRequest request) throws SQLException{
    log.trace("Enter doSchemaDiscoveryMetadata");
    Connection conn = null;
    HiveStatement stmt = null;
    String defaultRole = null;
    ResultSet rs = null;

    if (!schemaHierarchyTransformed(request)) {
      SchemaHierarchy.transformQueryRequest(request, HiveConstants.CONNECTOR_SCHEMA_TYPE);
    }

     // Only these four list types are served here. The case body always returns or throws, so
     // control never reaches default from it.
     switch (request.getRequestType()) {
       case listSchemas:
       case listTables:
       case listColumns:
       case listFunctionDescr:
           List<QueryStep> querySteps = hiveQueryBuilder.getSchemaDiscoveryMetaRequestQuery(request);
           try {
             conn = getConnection(request);

             ConnectionContext ctx = createStatement(conn, request);
             stmt = (HiveStatement) ctx.statement;
             defaultRole = ctx.defaultRole;

             QueryResponse response = new QueryResponse();
             response.setConditionList(getConditionList());

             List<String> remoteQueryText = new ArrayList<>(querySteps.size());
             long elapsedTime = 0;

             for (QueryStep step : querySteps) {
               String queryText = step.getQueryText();
               log.info("{}: {}", step::getQueryType, step::getQueryText);

               // The text is recorded before execution, so the response lists a step even if it
               // fails.
               remoteQueryText.add(queryText);

               long startTime = System.nanoTime();
               rs = stmt.executeQuery(queryText);
               elapsedTime = System.nanoTime() - startTime;

               // The first row is advanced to but not read. Only the result set metadata, whose
               // column names and lowercased type names come from getHelpMetadataColumns, shapes
               // the response.
               rs.next();
               LinkedHashMap<String, String> columns = getHelpMetadataColumns(rs.getMetaData());
               rs.close();

               TableMetadata tableMetadata = getTableMetadata(request);
               tableMetadata.setColumnList(buildColumnList(columns, null));
               // Each step replaces the table metadata, so with several steps the last one
               // determines the columns. A null encoding is passed since no table encoding
               // applies.
               response.setTableMetadata(Arrays.asList(tableMetadata));
             } // querystep loop
             buildResponse(response, elapsedTime, remoteQueryText);
             return response;
           } catch (Exception sqlException) {
             throw new SQLException(getCustomException(sqlException.getMessage()), sqlException);
           } finally {
             cleanUp(stmt, rs, conn, request, defaultRole);
             log.trace("Exit doSchemaDiscoveryMetadata");
           }

       default:
         throw new SQLException(HiveErrors.InvalidMetaReqType.getMessage(), CONNECTOR_EXCEPTION, HiveErrors.InvalidMetaReqType.getCode());
     }
  }

  /**
   *
   * @param request
   * @return
   * @throws SQLException
   */
  @Override
  public QueryResponse getExplain (QueryRequest request) throws SQLException {
      try {
          log.trace("Enter getExplain");
          // Transformation and dispatch run inside the try, so an invalid request type is also
          // reported under ExplainFailed.
          if (!schemaHierarchyTransformed(request)) {
              SchemaHierarchy.transformQueryRequest(request, HiveConstants.CONNECTOR_SCHEMA_TYPE);
          }
          log.info("getExplain:Request is " + request.toString());
          QueryResponse response;
          switch (request.getRequestType()) {
              // ExplainInsert takes the export path, and the four select-style explain types take
              // the import path.
              case ExplainInsert:
                  response = getExplainExport(request);
                  break;
              case ExplainSelectDBQL:
              case ExplainSelectWithInsert:
              case ExplainSelectWithUniqueInsert:
              case ExplainSelect:
                  response = getExplainImport(request);
                  break;
              default:
                  throw new SQLException(HiveErrors.InvalidRequestType.getMessage(), CONNECTOR_EXCEPTION
                      , HiveErrors.InvalidRequestType.getCode());
          }
          return response;
      } catch (Exception e) {
          throw createSQLException(HiveErrors.ExplainFailed, e, getErrorMsg(e));
      }
  }

  private QueryResponse getExplainExport(QueryRequest request) throws SQLException {
    log.trace("Enter getExplainExport");
    try {
      return authenticator.doAs(() -> doExplainExport(request));
     } catch (Exception e) {
      log.error("Explain export exception:", e);
      throw createSQLException(HiveErrors.ExplainExportFailed, e, getErrorMsg(e));
    }
  }

  private QueryResponse doExplainExport(QueryRequest request) throws SQLException {
    log.trace("Enter doExplainExport");
    Connection conn = null;
    HiveStatement stmt = null;
    String defaultRole = null;
    ResultSet rs = null;
    List<QueryStep> querySteps = null;
    boolean isSuccessful = false;
    List<String> remoteQueryText= new ArrayList<>();
    String encoding = "utf-16";
    QueryResponse response = new QueryResponse();
    StringBuilder queries = new StringBuilder("Remote Queries:\n");
    List<String> expList = new ArrayList<String>();
    long elapsedTime = 0;

    try {
      conn = getConnection(request);

      ConnectionContext ctx = createStatement(conn, request);
      stmt = (HiveStatement) ctx.statement;
      defaultRole = ctx.defaultRole;

      StringBuilder partitionColsSb = new StringBuilder();
      // getTableColumnInfo runs the describe steps, appends their texts to remoteQueryText and
      // writes the partition column list into partitionColsSb. All of this happens before the
      // explain steps are built.
      LinkedHashMap<String, String> columns = getTableColumnInfo(request,stmt,remoteQueryText,partitionColsSb);
      // Explain of an insert fails early when any target column named in the request is missing
      // from the Hive table.
      validateInsertColumns(columns, request);
      String partitionColsStr = partitionColsSb.toString();

      int temp = 1;
      // The describe queries already run are numbered first, so the explain text lists them ahead
      // of the explain steps.
      for(String query : remoteQueryText) {
        queries.append(temp).append(". ").append(query).append("\n");
        temp++;
      }

      if(request.getRequestType() == RequestType.ExplainInsert) {
        // Only ExplainInsert gets steps here, and it is the only type getExplain routes to this
        // method.
        querySteps = hiveQueryBuilder.getExplainExportQuery(request, columns, partitionColsStr); //explain insert
      }
      for (int i = 0; i < querySteps.size(); i++) {
        QueryStep step = querySteps.get(i);
        remoteQueryText.add(step.getQueryText());
        queries.append(i + 1).append(". ").append(step.getQueryText()).append("\n");
        log.info("{}: {}", step::getQueryType, step::getQueryText);

        // Only the dmlExplain step feeds the response. Its result set metadata becomes the column
        // list of the request's first export table, and its rows become the explain text.
        if (step.getQueryType() == QueryStep.QueryType.dmlExplain) {
          ResultSet metaResultSet = null;
          ResultSetMetaData meta = null;

          long startTime = System.nanoTime();
          metaResultSet = stmt.executeQuery(step.getQueryText());
          elapsedTime = System.nanoTime() - startTime;
          meta = metaResultSet.getMetaData();
          response.setTableMetadata(Arrays.asList(request.getQueryExportMetadata().get(0)));
          response.getTableMetadata().get(0).setColumnList(buildColumnListFromMetadata(meta,encoding));
          List<String> partitionColsList;

          if(partitionColsStr.length() != 0) {
            // Splits the string built by getPartitionColumns on commas. An empty string yields an
            // empty list rather than one empty entry.
            partitionColsList = Arrays.asList(partitionColsStr.split(","));
          } else {
            partitionColsList = new ArrayList<String>(0);
          }
          StringBuilder text = new StringBuilder();
          // With 3 table columns, 1 partition column and the default encoding, the header reads
          // "Target Table in Hive: 3 column(s), with 1 partition column(s); with table encoding
          // 'utf-16'".
          text.append("Target Table in Hive: ").append(columns.size())
              .append(" column(s), with ").append(partitionColsList.size()).append(" partition column(s); ")
              .append("with table encoding '").append(encoding).append("'").append("\n");
          for (Map.Entry<String, String> col : columns.entrySet()) {
            String colName = col.getKey();
            String colType = col.getValue();
            // Columns whose names appear in the partition list get a leading asterisk, as the
            // trailing legend line explains.
            if(partitionColsList.contains(colName))
                text.append("*");
            text.append("(" + colName + " " + colType + ") "+"\n");
          }
          text.append("* denotes partition column; ").append("\n");

          expList.add(text.toString());
          // Each result row becomes one entry whose column values are each preceded by a newline.
          while (metaResultSet.next()) {
            StringBuilder exptest = new StringBuilder();
            for (int j = 0; j < meta.getColumnCount(); j++) {
              exptest.append("\n").append(metaResultSet.getString(j + 1));
            }
            expList.add(exptest.toString());
          }

        } else if (step.getQueryType() == QueryStep.QueryType.ddl) {
          executeDDL(stmt, step.getQueryText());
        } else if (step.getQueryType() == QueryStep.QueryType.dmlDatabaseInfo) {
          rs = stmt.executeQuery(step.getQueryText());
          String pattern = "serialization\\.encoding=([^,}]*)";
          encoding = getParsedTableProperty(rs,pattern,encoding);
          log.debug("Encoding :: {}",encoding);
          rs.close();
        } else {
          // Step types other than the three above run as updates with their results ignored.
          stmt.executeUpdate(step.getQueryText());
        }
      } // end for step loop
      // The explain text is a single string: the numbered queries, a blank line, then the
      // List.toString form of the entries, which is bracketed and comma-separated.
      response.setExplainText(Arrays.asList(queries.append("\n").append(expList.toString()).toString()));
      buildResponse(response, elapsedTime, remoteQueryText);
      isSuccessful=true;
      return response;
    } catch(Exception e) {
      throw new SQLException(getCustomException(e.getMessage()), e);
    } finally {
      if (!isSuccessful) {
        unsuccessfulQueryDropCreatedTablesAndViews(stmt, querySteps, remoteQueryText, request);
      }
      cleanUp(stmt,rs,conn,request,defaultRole);
      log.trace("Exit doExplainExport");
    }
  }

  private QueryResponse getExplainImport(QueryRequest request) throws SQLException {
    try {
      log.trace("Enter getExplainImport");
      return authenticator.doAs(() -> doExplainImport(request));
    } catch (Exception e) {
      log.error("Explain Import exception:", e);
      throw createSQLException(HiveErrors.ExplainImportFailed, e, getErrorMsg(e));
    }
  }

  private QueryResponse doExplainImport(QueryRequest request) throws SQLException {
    log.trace("Enter doExplainImport");
    Connection conn = null;
    HiveStatement stmt = null;
    String defaultRole = null;
    ResultSet rs = null;
    List<QueryStep> querySteps = null;
    boolean isSuccessful = false;
    List<String> remoteQueryText= new ArrayList<>();
    String encoding = "utf-16";
    QueryResponse response = new QueryResponse();
    long elapsedTime = 0;
    StringBuilder queries = new StringBuilder("Remote Queries:\n");
    List<String> expList = new ArrayList<String>();

    try {
      conn = getConnection(request);

      ConnectionContext ctx = createStatement(conn, request);
      stmt = (HiveStatement) ctx.statement;
      defaultRole = ctx.defaultRole;

      StringBuilder partitionCols = new StringBuilder();
      // The partition column string is passed to both builder methods. It comes from the same
      // describe result that produced columns.
      LinkedHashMap<String, String> columns = getTableColumnInfo(request,stmt,remoteQueryText,partitionCols);

      int temp = 1;
      for(String query : remoteQueryText) {
        queries.append(temp).append(". ").append(query).append("\n");
        temp++;
      }

      // ExplainSelectDBQL passes getExplain's dispatch but has no case here or in
      // getTableColumnInfo, so it ends with an InvalidRequestType error.
      switch(request.getRequestType()) {
        case ExplainSelectWithInsert:
        case ExplainSelectWithUniqueInsert: // Explain select with Insert or Unique Insert Request
          querySteps = hiveQueryBuilder.getExplainImportWExpQuery(request, columns, partitionCols.toString());
          break;
        case ExplainSelect:
          querySteps = hiveQueryBuilder.getExplainImportQuery(request, columns, partitionCols.toString());
          break;
        default:
          throw new SQLException(HiveErrors.InvalidRequestType.getMessage(), CONNECTOR_EXCEPTION, HiveErrors.InvalidRequestType.getCode());
      }

      for (int i = 0; i < querySteps.size(); i++) {
        QueryStep step = querySteps.get(i);
        String queryText = step.getQueryText();
        remoteQueryText.add(queryText);
        queries.append(temp + i + 1).append(". ").append(queryText).append("\n");
        log.info("{}: {}", step::getQueryType, step::getQueryText);

        if (step.getQueryType() == QueryStep.QueryType.dmlExplain) {

          long startTime = System.nanoTime();
          rs = stmt.executeQuery(queryText);
          elapsedTime = System.nanoTime() - startTime;
          ResultSetMetaData meta = rs.getMetaData();

          // Unlike the export header, no column counts are given here. The encoding is whatever a
          // dmlDatabaseInfo step set before this point.
          StringBuilder text = new StringBuilder();
          text.append("Target Table in Hive: ").append("with table encoding '")
              .append(encoding).append("'").append("\n");

          expList.add(text.toString());
          while (rs.next()) {
            StringBuilder exptest = new StringBuilder();
            for (int j = 0; j < meta.getColumnCount(); j++) {
              exptest.append("\n").append(rs.getString(j + 1));
            }
            expList.add(exptest.toString());
          }
          // The explain output's columns are attached to the request's first import table rather
          // than an export table.
          response.setTableMetadata(Arrays.asList(request.getQueryImportMetadata().get(0)));
          response.getTableMetadata().get(0).setColumnList(buildColumnListFromMetadata(meta,encoding));
          rs.close();
        } else if (step.getQueryType() == QueryStep.QueryType.ddl) {
          executeDDL(stmt, step.getQueryText());
        } else if (step.getQueryType() == QueryStep.QueryType.dmlDatabaseInfo) {
          rs = stmt.executeQuery(queryText);
          String pattern = "serialization\\.encoding=([^,}]*)";
          encoding = getParsedTableProperty(rs,pattern,encoding);
          log.debug("Encoding :: {}",encoding);
          rs.close();
        } else {
          stmt.executeUpdate(queryText);
        }
      } // end for step loop
      response.setExplainText(Arrays.asList(queries.append("\n").append(expList.toString()).toString()));
      buildResponse(response, elapsedTime, remoteQueryText);
      isSuccessful=true;
      return response;
    } catch(Exception e) {
      throw new SQLException(getCustomException(e.getMessage()), e);
    } finally {
      if (!isSuccessful) {
        log.error("query Unsuccessful.");
        unsuccessfulQueryDropCreatedTablesAndViews(stmt, querySteps, remoteQueryText, request);
      }
      cleanUp(stmt,rs,conn,request,defaultRole);
      log.trace("Exit doExplainImport");
    }
  }

  /**
   * Handles both Describe and List requests
   *
   */
  @Override
  public QueryResponse getSchemaDiscovery(QueryRequest request) throws SQLException {
    log.trace("Enter getSchemaDiscovery");
    log.info("getSchemaDiscovery:Request is " + request.toString());

    // The transform runs outside the try, so a failure there propagates unwrapped instead of as
    // SchemaDiscoveryFailed.
    if (!schemaHierarchyTransformed(request)) {
      SchemaHierarchy.transformQueryRequest(request, HiveConstants.CONNECTOR_SCHEMA_TYPE);
    }

    try {
     return authenticator.doAs(() -> doSchemaDiscovery(request));
    } catch (Exception e) {
      log.error("Exception in getSchemaDiscovery :", e);
      throw createSQLException(HiveErrors.SchemaDiscoveryFailed, e, getErrorMsg(e));
    }
  }

  private QueryResponse doSchemaDiscovery(QueryRequest request) throws SQLException {
      log.trace("Enter doSchemaDiscovery");
      Connection conn = null;
      HiveStatement statement = null;
      String defaultRole = null;
      QueryResponse queryResponse = new QueryResponse();

      // Steps are built before any connection is borrowed. More than one step is rejected, and an
      // empty list makes the get(0) below throw outside the inner try.
      List<QueryStep> querySteps = hiveQueryBuilder.getSchemaDiscoveryMetaRequestQuery(request);
      if (querySteps.size() > 1) {
          throw new RuntimeException("DESCRIBE/HELP should be single SQL statement");
      }

      String queryText = querySteps.get(0).getQueryText();

      log.info("{}: {}", querySteps.get(0)::getQueryType, querySteps.get(0)::getQueryText);
      List<String> remoteQueryText = Collections.singletonList(queryText);

      // Timing starts before the connection is borrowed, so the reported elapsed time includes the
      // borrow and statement setup.
      long startTime = System.nanoTime();
      try {
          conn = getConnection(request);

          ConnectionContext ctx = createStatement(conn, request);
          statement = (HiveStatement) ctx.statement;
          defaultRole = ctx.defaultRole;

          try (ResultSet resultSet = statement.executeQuery(queryText)) {
              long elapsedTime = System.nanoTime() - startTime;
              ResultSetMetaData resultSetMetaData = resultSet.getMetaData();

              List<Column> columnList = buildColumnListFromMetadata(resultSetMetaData, null);
              Column[] rcColumnList = columnList.toArray(new Column[columnList.size()]);
              // The same column array serves as both source and target layout, so rows are only
              // converted from Java values to the binary row format.
              QGRowConverter rowConverter = new QGRowConverter(rcColumnList, rcColumnList, RCType.JAVA_TO_BINARY);

              // The inherited buildIndicBuff packs the rows into ByteBuffers sized by the
              // linkBufferSize config value. Integer.parseInt throws when that key is missing or
              // not numeric.
              List<ByteBuffer> indiclist = buildIndicBuff(resultSet, resultSetMetaData, rowConverter,
                  Integer.parseInt(config.get("linkBufferSize")), HiveErrors.BufferOverflow
                      .getMessage(), HiveErrors.BufferOverflow.getCode());

              log.debug("Number of buffers: {}", indiclist.size());
              queryResponse.setSchemaDiscovery(indiclist);

              buildResponse(queryResponse, elapsedTime, remoteQueryText);
              return queryResponse;
          } catch (BufferOverflowException e) {
              log.error("buffer overflow exception: ", e);
              throw new SQLException(getCustomException(e.getMessage()), e);
          }
      } catch (Exception e) {
          // Every failure, including the SQLException built for a buffer overflow, is wrapped once
          // more here, and getSchemaDiscovery then wraps it again.
          throw new SQLException(e);
      } finally {
          cleanUp(statement, null, conn, request, defaultRole);
          log.trace("Exit getSchemaDiscovery");
      }
  }

  /**
   *
   * @param request
   * @return
   * @throws SQLException
   */
  @Override
  public QueryResponse executeExport(QueryRequest request) throws SQLException {
    log.trace("Enter executeExport");

    if (!schemaHierarchyTransformed(request)) {
      SchemaHierarchy.transformQueryRequest(request, HiveConstants.CONNECTOR_SCHEMA_TYPE);
    }

    log.info("executeExport:Request is " + request.toString());
    try {
    // Export errors carry the request UUID, so createSQLException can prefix the Hive error text
    // with a recorded application id.
    return authenticator.doAs(() -> doExport(request));
     } catch (Exception e) {
      log.error("Export exception:", e);
      throw createSQLException(HiveErrors.ExportFailed, e, getErrorMsg(e), request.getUUID());
    }
  }

  private QueryResponse doExport(QueryRequest request) throws SQLException {
      log.trace("Enter doExport");
      String defaultRole = null;
      List<String> remoteQueryText = new ArrayList<>();
      // Connection and column discovery happen inside the try, so failures there still run cleanUp
      // and return the connection to the pool.
      Connection conn = null;
      HiveStatement stmt = null;
      boolean isSuccessful = false;

      // Filled by getTableColumnInfo and passed unchanged to whichever export query builder is
      // chosen below.
      StringBuilder partitionCols = new StringBuilder();

      List<QueryStep> querySteps = null;
      long elapsedTime = 0;
      long stepQueryTime = 0;
      try {
          conn = getConnection(request);
          ConnectionContext ctx = createStatement(conn, request);
          stmt = (HiveStatement) ctx.statement;
          defaultRole = ctx.defaultRole;
          LinkedHashMap<String, String> columns = getTableColumnInfo(request, stmt, remoteQueryText, partitionCols);
          // Insert requests that create the target table use the combined import-with-export
          // steps. Every other type uses the plain export steps.
          if (request.getRequestType() == RequestType.InsertWithCT || request.getRequestType() == RequestType.InsertWithUniqueCT) {
              querySteps = hiveQueryBuilder.getImportwithExportQuery(request, columns, partitionCols.toString()); // import with export
          } else {
              querySteps = hiveQueryBuilder.getExportQuery(request, columns, partitionCols.toString()); // Normal Export Insert
          }
          QueryResponse response = new QueryResponse();
          // -1 means no stats row was seen. Both still being -1 after the loop means no count
          // query produced rows.
          int count1 = -1;
          int count2 = -1;
          boolean isFirstTime = true;

          for (QueryStep step : querySteps) {
              log.info("{}: {}", step::getQueryType, step::getQueryText);
              // The text is recorded before execution, so the failure cleanup counts a step that
              // threw as executed.
              remoteQueryText.add(step.getQueryText());
              if (step.getQueryType() == QueryStep.QueryType.dmlStats) {
                  stepQueryTime = System.nanoTime();
                  ResultSet rs = stmt.executeQuery(step.getQueryText());
                  log.debug("the time to execute count query " + (System.nanoTime() - stepQueryTime));

                  // The first row returned by any stats step goes to count1, and every later row
                  // overwrites count2. A count before the insert and one after it therefore end up
                  // as count1 and count2.
                  while (rs.next()) {
                      if (isFirstTime) {
                          count1 = rs.getInt(1);
                          log.debug("count1 is ... " + count1);
                          isFirstTime = false;
                      } else {
                          count2 = rs.getInt(1);
                          log.debug("count2 is... " + count2);
                      }
                  }
              } else if (step.getQueryType() == QueryStep.QueryType.dmlOther) {

                  long startTime = System.nanoTime();
                  stmt.execute(step.getQueryText());
                  elapsedTime = System.nanoTime() - startTime;
                  // Reads the query log after each insert statement to record its application id
                  // and, for MapReduce, CPU time in the response session info.
                  getQueryMetrics(response, stmt, request.getUUID());
                  log.debug("the time to execute insert with sh query " + elapsedTime);
              } else if (step.getQueryType() == QueryStep.QueryType.ddl) {
                  executeDDL(stmt, step.getQueryText());
              }
              else {
                  log.error("executeExport unexpected QueryType {}", step.getQueryType().name());
              }
          } // end of step loop

          // With count1 = 100 and count2 = 250 the activity count is 150. When no stats rows
          // arrived it is 1.
          long activityCount = (count1 == -1 && count2 == -1) ? 1 : (count2 - count1);

          // The difference is computed in int and may be negative. For example count1 = 10 and
          // count2 = 4 gives -6, which becomes 4294967290.
          if (activityCount < 0) {
              activityCount = (POWER_2_RAISE_32 + activityCount);
          }

          log.debug("Insert activityCount: {}", activityCount);
          response.setInsertCount(activityCount);
          buildResponse(response, elapsedTime, remoteQueryText);
          // The response reports the request's first export table as the target metadata.
          response.setTableMetadata(Arrays.asList(request.getQueryExportMetadata().get(0)));
          log.trace("Exiting executeExport-doExport...");
          isSuccessful = true;
          return response;

      } catch (Throwable t) {
          // appendAppIdInException always throws, so this return never completes normally. The
          // Throwable's message is prefixed with the application id when one is known.
          return appendAppIdInException(stmt, t, request.getUUID());
      } finally {
          if (!isSuccessful) {
              unsuccessfulQueryDropCreatedTablesAndViews(stmt, querySteps, remoteQueryText, request);
          }
          cleanUp(stmt, null, conn, request, defaultRole);
          log.trace("Exit doExport");
      }

  }

  /**
   *
   * @param request
   * @return
   * @throws SQLException
   */
  @Override
  public QueryResponse executeImport(QueryRequest request) throws SQLException {
    log.trace("Enter executeImport");

    // Unlike the other entry points, import transforms the schema hierarchy without checking the
    // SCHEMA_TRANSFORMED marker.
    SchemaHierarchy.transformQueryRequest(request, HiveConstants.CONNECTOR_SCHEMA_TYPE);

    log.info("executeImport:Request is " + request.toString());
    try {
      return authenticator.doAs(() -> doImport(request));
    } catch (Exception e) {
      log.error("Exception thrown in executeImport", e);
      throw createSQLException(HiveErrors.ImportFailed, e, getErrorMsg(e), request.getUUID());
    }
  }

  /**
   * Extracts the Hive error description from a CustomQGHiveException message,
   * prefixed with the application id of the request when known.
   * @param input
   * @param uuid
   * @return
   */
  public String getCustomException(String input, String uuid) {
    // Null and empty messages are returned as they are, so callers may still receive null.
    if(input == null || input.equals("")) return input;
    String output = input;

    Pattern pattern= Pattern.compile("CustomQGHiveException");
    Matcher matcher = pattern.matcher(input);
    int beginIndex=0;
    try {
      // After the loop beginIndex holds the start of the last marker occurrence. It stays 0 when
      // there is none, and a marker at position 0 is treated the same way.
      while(matcher.find()){
        beginIndex = matcher.start();
      }
    } catch(Exception exception) {
      return input;
    }
    if(beginIndex != 0) {
      // With the last marker at index 10, cutting starts at 10 + 21 (the marker's length) + 40 =
      // 71. The text is then cut again just past the first colon after that point plus one more
      // character.
      beginIndex=beginIndex+("CustomQGHiveException").length()+37+3; // Message + UUID + 3 colen seperator
            output=output.substring(beginIndex);
            output=output.substring(output.indexOf(":")+2); // at the Hive error desc

      // The prefix is added only when the UUID is registered and setApplicationId has stored an id
      // for it.
      ConnectionContext c = activeStatements.get(uuid);
      String appId = null;
      if (c != null) {
        appId = activeStatements.get(uuid).appId;
      }
      if(appId != null) {
            output = appId+": "+output;
        }
    }
    return output;
  }

  /**
   * Without a UUID no application id prefix is ever added.
   */
  public String getCustomException(String input) {
    return getCustomException(input, null);
  }

  private QueryResponse doImport(QueryRequest request) throws SQLException {
    log.trace("Enter doImport");
    Connection conn = null;
    HiveStatement stmt = null;
    String defaultRole = null;
    boolean isSuccessful = false;
    List<QueryStep> querySteps = null;
    List<String> remoteQueryText= new ArrayList<>();
    long elapsedTime = 0;
    try {
      conn = getConnection(request);

      ConnectionContext ctx = createStatement(conn, request);
      stmt = (HiveStatement) ctx.statement;
      defaultRole = ctx.defaultRole;

      StringBuilder partitionCols = new StringBuilder();
      LinkedHashMap<String, String> columns = getTableColumnInfo(request,stmt,remoteQueryText,partitionCols);
      // columns is null when the builder's steps held no dmlOther describe step. It is then passed
      // on to the query builder as is.
      if(columns == null)
        log.debug("null columns");

      // SelectWithInsert gets the combined steps. All other import types get the plain import
      // steps.
      if(request.getRequestType() == RequestType.SelectWithInsert) {
        querySteps = hiveQueryBuilder.getImportwithExportQuery(request, columns, partitionCols.toString()); // Export query with import
      } else {
        querySteps = hiveQueryBuilder.getImportQuery(request, columns, partitionCols.toString()); //Normal Import
      }
      QueryResponse response = new QueryResponse();

      for (QueryStep step : querySteps) {
        log.info("{}: {}", step::getQueryType, step::getQueryText);
        remoteQueryText.add(step.getQueryText());

        // Only dmlOther steps are timed and mined for metrics, so elapsed time reflects the last
        // such step. DDL goes through executeDDL, which tolerates ADD JAR failures.
        if (step.getQueryType() == QueryStep.QueryType.dmlOther) {

          long startTime = System.nanoTime();
          stmt.executeUpdate(step.getQueryText());
          elapsedTime = System.nanoTime()-startTime;
          getQueryMetrics(response, stmt, request.getUUID());

        } else if (step.getQueryType() == QueryStep.QueryType.ddl) {
          executeDDL(stmt, step.getQueryText());
        } else {
          // Steps of other types are skipped but stay in remoteQueryText, so the failure cleanup
          // treats them as executed.
          log.error("executeImport unexpected QueryType {}", step.getQueryType().name());
        }
      } // end for step loop
      // Redundant with buildResponse, which sets the same list again.
      response.setRemoteQueryText(remoteQueryText);
      buildResponse(response, elapsedTime, remoteQueryText);
      log.trace("Exiting executeImport...");
      isSuccessful = true;
      return response;
    } catch (Throwable t) {
      log.error("Exception thrown in doImport {}", t);
      return appendAppIdInException(stmt, t, request.getUUID());
    } finally {
      if (!isSuccessful) {
        unsuccessfulQueryDropCreatedTablesAndViews(stmt, querySteps, remoteQueryText, request);
      }
      cleanUp(stmt, null, conn, request, defaultRole);
      log.trace("Exit doImport");
    }
  }

  /**
   *
   * @param request
   * @return
   * @throws SQLException
   */
  @Override
  public QueryResponse executePassThru(QueryRequest request) throws SQLException {
    try {
      log.trace("Enter executePassThru");

      if (!schemaHierarchyTransformed(request)) {
        SchemaHierarchy.transformQueryRequest(request, HiveConstants.CONNECTOR_SCHEMA_TYPE);
      }
      log.info("executePassThru:Request is " + request.toString());
      return authenticator.doAs(() -> doPassThru(request));

    } catch (Exception e) {
      log.error("Pass thru exception:", e);
      throw createSQLException(HiveErrors.PassThruFailed, e, getErrorMsg(e), request.getUUID());
    }
  }

  private QueryResponse doPassThru(QueryRequest request) throws SQLException {
      log.trace("Enter doPassThru");
      QueryResponse response = new QueryResponse();
      Connection conn = null;
      HiveStatement stmt = null;
      String defaultRole = null;
      long elapsedTime = 0;

      try {
          conn = getConnection(request);

          ConnectionContext ctx = createStatement(conn, request);
          stmt = (HiveStatement) ctx.statement;
          defaultRole = ctx.defaultRole;

          // Unlike most do-methods, the steps are built after the connection is borrowed. A
          // builder failure still reaches cleanUp through finally.
          List<QueryStep> querySteps = hiveQueryBuilder.getPassThruQuery(request);
          List<String> remoteQueryText = new ArrayList<>();

          for (int i = 0; i < querySteps.size(); i++) {
              QueryStep step = querySteps.get(i);
              log.info("{}: {}", step::getQueryType, step::getQueryText);
              remoteQueryText.add(step.getQueryText());
              // Only dcl steps run. Any other type is logged and skipped but still listed in the
              // response's query text.
              if (step.getQueryType() == QueryStep.QueryType.dcl) {
                  // The first whitespace-separated token decides rejection. "  SELECT * FROM t" is
                  // rejected because the tokenizer skips leading spaces and the comparison ignores
                  // case.
                  StringTokenizer tokens = new StringTokenizer(step.getQueryText());
                  if (tokens.hasMoreTokens()) {
                      String firstToken = tokens.nextToken();
                      if ("select".equalsIgnoreCase(firstToken)) {
                          log.error("executePassThru: unsupported query {}", () -> step.getQueryText());
                          throw new SQLException(HiveErrors.UnsupportedQuery.getMessage(), CONNECTOR_EXCEPTION, HiveErrors.UnsupportedQuery.getCode());
                      }
                  }

                  long startTime = System.nanoTime();
                  stmt.executeUpdate(step.getQueryText());
                  elapsedTime = System.nanoTime() - startTime;

                  // Called after each statement, so the session info keeps the application id of
                  // the last statement that logged one.
                  getQueryMetrics(response, stmt, request.getUUID());
              } else {
                  log.error("executePassThru: unexpected QueryType {}: {}", step.getQueryType().name(), step.getQueryText());
              }
          } // end for step loop
          buildResponse(response, elapsedTime, remoteQueryText);
      } catch (Exception e) {
          // Rethrown unchanged; executePassThru does the wrapping with PassThruFailed and the
          // UUID.
          throw e;
      } finally {
          cleanUp(stmt, null, conn, request, defaultRole);
          log.trace("Exit doPassThru");
      }
      return response;
  }

  /**
   *
   * @param request
   * @return
   * @throws SQLException
   */
  @Override
  public QueryResponse getDynamicStats(QueryRequest request) throws SQLException {
      try {
          log.trace("Enter getDynamicStats");
          if (!schemaHierarchyTransformed(request)) {
              SchemaHierarchy.transformQueryRequest(request, HiveConstants.CONNECTOR_SCHEMA_TYPE);
          }
          log.info("getDynamicStats:Request is " + request.toString());
          return authenticator.doAs(() -> doDynamicStatistics(request));
      } catch (Exception e) {
          log.error("Dynamic stats exception:", e);
          throw createSQLException(HiveErrors.DynamicStatsFailed, e, getErrorMsg(e), request.getUUID());
      }
  }

  private QueryResponse doDynamicStatistics(QueryRequest request) throws SQLException {
      log.trace("Enter doDynamicStatistics");
      // Only plain Select requests are accepted, and the rejected type name is appended to the
      // error message.
      if (request.getRequestType() != RequestType.Select) {
          throw new SQLException(
                  HiveErrors.InvalidStatsRequest.getMessage() + request.getRequestType().toString(),
                  CONNECTOR_EXCEPTION,
                  HiveErrors.InvalidStatsRequest.getCode());
      }
      // Both checks run before a connection is borrowed.
      if (request.getTempTableNames() == null || request.getTempTableNames().isEmpty()) {
          throw new SQLException(HiveErrors.DynamicStatsEmptyTempTbl.getMessage() + request.getRequestType().toString(),
                  CONNECTOR_EXCEPTION,
                  HiveErrors.DynamicStatsEmptyTempTbl.getCode());
      }
      QueryResponse response = new QueryResponse();
      Connection conn = null;
      ResultSet resultSet = null;
      HiveStatement stmt = null;
      String defaultRole = null;
      boolean isSuccessful = false;
      long elapsedTime = 0;
      try {
          conn = getConnection(request);

          ConnectionContext ctx = createStatement(conn, request);
          stmt = (HiveStatement) ctx.statement;
          defaultRole = ctx.defaultRole;

          List<QueryStep> querySteps = hiveQueryBuilder.getDynamicStatisticsQuery(request);
          // Starts as "0", so DDL steps that come before any stats step always run.
          String rowCntStr = "0";
          Map<String, String> dynamicStats;
          // An empty step list returns a response with no statistics, session properties or query
          // text.
          if (querySteps.size() > 0) {
              List<String> remoteQueryText = new ArrayList<>();
              List<Map<String, String>> listStats = new ArrayList<>();
              for (QueryStep step : querySteps) {
                  remoteQueryText.add(step.getQueryText());
                  log.info("{}: {}", step::getQueryType, step::getQueryText);
                  if (step.getQueryType() == QueryStep.QueryType.dmlStats) {

                      // Two clocks are used: wall-clock milliseconds for the stats entry computed
                      // in setStatistics, and nanoTime for the response's elapsed_time.
                      long startTime = System.currentTimeMillis();
                      long startNanos = System.nanoTime();
                      resultSet = stmt.executeQuery(step.getQueryText());
                      elapsedTime = System.nanoTime() - startNanos;
                      dynamicStats = setStatistics(resultSet, StatsCnfLvl.HighConf.toString(), startTime);
                      listStats.add(dynamicStats);
                      resultSet.close();
                      rowCntStr = dynamicStats.get(StatsFields.RowCount.toString());
                  } else if (step.getQueryType() == QueryStep.QueryType.ddl) {
                      // A DDL step runs only while the latest row count is "0". numRows = 0 lets
                      // it run, while 500, or a missing numRows (reported as "-1"), skips it.
                      if ("0".equals(rowCntStr)) {
                          stmt.execute(step.getQueryText());
                      }
                  }
              } // end for step
              response.setStatistics(listStats);
              log.debug(response.getStatistics().toString());
              buildResponse(response, elapsedTime, remoteQueryText);
              isSuccessful = true;
              log.trace("Exiting doDynamicStatistics...");
          }
      } finally {
          // No exception is wrapped here; getDynamicStats turns failures into DynamicStatsFailed
          // with the UUID.
          if(!isSuccessful) {
              log.error("Query unsuccessful");
          }
          cleanUp(stmt,null,conn,request,defaultRole);
      }
      log.trace("END GETQUERYDYNAMICSTATISTICS");
      return response;
  }

  /**
   *
   * @param request
   * @return
   * @throws SQLException
   */
  @Override
  public QueryResponse getStaticStats(QueryRequest request) throws SQLException {
    log.error("Static stats are not supported");
    // Always throws, consistent with canSupportStaticStats returning false.
    throw new SQLException(HiveErrors.StaticStatsNotSupported.getMessage());
  }

  /**
   * setStatistics will request actual row count and average row size for the requested Hive table
   *
   * @param resultSet describetable request result
   * @param cnfLvl confidence level
   * @param startTime - time in milliseconds at which the statistics query was started
   * @return a map following <StatsFields, value> format with row count, row size, confidence level and elapsed time
   * @throws SQLException
   */
  Map<String, String> setStatistics(ResultSet resultSet, String cnfLvl, long startTime) throws SQLException {
    log.trace("Enter setStatistics");

    Map<String, String> tableProperties = new HashMap<>();
    long rowCount = -1;
    long allRowsSize = -1;
    long avgRowSize = -1;

    // Rows are read as key and value pairs from the first two columns. Keys other than numRows and
    // rawDataSize are ignored, and a repeated key keeps its last value. A non-numeric value makes
    // Long.parseLong throw.
    while (resultSet.next()) { // parse row count and row size first.
      String key=resultSet.getString(1);
            if("numRows".equalsIgnoreCase(key)) {
                rowCount=Long.parseLong(resultSet.getString(2));   //REF 2 = SECOND COLUMN
            } else if("rawDataSize".equalsIgnoreCase(key)) {
                allRowsSize=Long.parseLong(resultSet.getString(2)); // REF 2 = SECOND COLUMN
            }
    }

        // Integer division: rawDataSize 1000 with numRows 3 gives an average of 333. If either
        // value is not positive, the row size stays -1.
        if(rowCount > 0 && allRowsSize > 0) {
            avgRowSize = allRowsSize/rowCount;
        }

        // A missing numRows leaves -1, which forces low confidence whatever level the caller
        // passed.
        if(rowCount < 0) {
            cnfLvl = StatsCnfLvl.LowConf.toString(); // cnfLvl is always Low if rowCount is negative
        }

      String rowCountStr=Long.toString(rowCount);
      String rowSizeStr=Long.toString(avgRowSize);
      // The ElapsedSecs entry is a difference of two currentTimeMillis readings, so its unit is
      // milliseconds.
      String elapsedSecsStr=String.valueOf(System.currentTimeMillis() - startTime);

      tableProperties.put(StatsFields.RowCount.toString(), rowCountStr);
      tableProperties.put(StatsFields.RowSize.toString(), rowSizeStr);
      tableProperties.put(StatsFields.CnfLvl.toString(), cnfLvl);
      tableProperties.put(StatsFields.ElapsedSecs.toString(), elapsedSecsStr);

    log.debug("stats = {} {} {} {}", rowCountStr, rowSizeStr, cnfLvl, elapsedSecsStr);
    log.trace("Exit setStatistics");
    return tableProperties;
  }

  private void getQueryMetrics(QueryResponse response, HiveStatement stmt, String uuid) {
      // Does nothing unless operation logging is enabled. Any failure while reading the log or
      // extracting ids is only logged, so metrics never fail a request.
      if(hiveOpLog != null && hiveOpLog.equalsIgnoreCase("true") ) {
        try {
            List<String> querylog = stmt.getQueryLog();
            setApplicationId(response, querylog, uuid);
      } catch (Exception e) {
        log.error("executeImport: Failed to get query metrics", e);
      }
    }
  }

    private void setApplicationId(QueryResponse response, List<String> querylog, String uuid) {
      String cpuTime = null;
      // The id is stored in the request's context as well as the response, so later error messages
      // and aborts can name it.
      String appId = getAppId(querylog);

      ConnectionContext connectionContext = activeStatements.get(uuid);
      if (connectionContext != null) {
          connectionContext.setAppId(appId);
      }

      // CPU time is only parsed for the mr engine. The config must contain hiveEngine, since
      // equals is called on its value.
      if(config.get("hiveEngine").equals("mr")) {
          cpuTime = getCpuTime(querylog);
      }
      Map<String, String> sessionInfo = response.getSessionInfo();
      // An existing session info map is reused, so a later call overwrites queryId and cpuTime in
      // place.
      if (sessionInfo == null) {
          sessionInfo = new HashMap<>();
          response.setSessionInfo(sessionInfo);
      }
      if (appId != null) {
          sessionInfo.put("queryId", appId);
          log.info("ApplicationId:" + appId);
      }

      if(cpuTime != null) {
          sessionInfo.put("cpuTime", cpuTime);
      }
      response.setSessionInfo(sessionInfo);
  }

  /**
   * Uses the first line that contains "cpu time" in any case. The value starts 5 characters after
   * "time": for "cpu time: 1.5s" that is index 9, and trimming gives "1.5s".
   */
  private static String getCpuTime(List<String> queryLog) {
    String cpuTime = null;
    for (String line : queryLog) {
      if (line.toLowerCase().contains("cpu time")) {
        int startIndex = line.indexOf("time") + 5;
        cpuTime = line.substring(startIndex, line.length());
        return cpuTime.trim();
      }
    }
    return null;
  }

  /**
   * The last matching line wins. The id runs from "application_" up to the line's last character,
   * which is dropped: a line ending "App id application_1_2)" yields "application_1_2".
   */
  private static String parseAppId(List<String> queryLog, String keyword) {
    String appId = null;
    for (String line : queryLog) {
      if (line.contains(keyword)) {
        int startIndex = line.indexOf("application_");
        appId = line.substring(startIndex, line.length() - 1);
      }
    }
    return appId;
  }

  /**
   * The engine picks the marker text. Engines other than mr and tez, or a null log, give null.
   */
  private String getAppId(List<String> querylog) {
    String appId = null;
    if (querylog != null) {
      if (config.get("hiveEngine").equals("mr")) {
        appId = parseAppId(querylog, "track the job:");
      } else if (config.get("hiveEngine").equals("tez")) {
        appId = parseAppId(querylog, "App id");
      }
    }
    return appId;
  }

  /**
   * get a list of columns and ResultSetMetaData
   * @param metadata
   * @return
   * @throws SQLException
   */
  private LinkedHashMap<String, String> getHelpMetadataColumns(ResultSetMetaData metadata) throws SQLException {
      // Names come from the result set metadata, with types lowercased and positions 1-based. The
      // insertion order of the LinkedHashMap keeps the column order.
      int columnCount = metadata.getColumnCount();
      LinkedHashMap<String, String> columns = new LinkedHashMap<>();
      for(int i = 0; i < columnCount; i++) {
          String name = metadata.getColumnName(i + 1);
          columns.put(name, metadata.getColumnTypeName(i + 1).toLowerCase());
      }
      return columns;
  }

  /**
   * Falls back to the cause's message when the exception has none. It can still return null.
   */
  private String getErrorMsg(Exception e){
      String msg = e.getMessage();
      if(msg == null) {
         Throwable th = e.getCause();
         if(th != null) {
            msg = th.getMessage();
         }
      }
      return msg;
  }

  /**
   * Reads describe output rows as name and type pairs, lowercasing names. Blank names are skipped,
   * and a repeated name keeps its first position but takes the later type.
   */
  private LinkedHashMap<String, String> getMetadataColumns(ResultSet resultSet) throws SQLException {
      LinkedHashMap<String, String> columns = new LinkedHashMap<>();
      while (resultSet.next()) {
          String rawColumnName = resultSet.getString(1);
          String columnName = rawColumnName == null ? null : rawColumnName.toLowerCase();
          String rowValue = resultSet.getString(2);
          if (columnName == null || columnName.isEmpty()){ // skip any empty lines
              continue;
          } else if (columnName.trim().contains("partition information")){
              // Stopping here leaves the cursor on the partition header row, which
              // getPartitionColumns starts from. It must therefore be called next on the same
              // result set.
              break; // stop processing if partition information starts...
          }
          columns.put(columnName, rowValue);
      }
      columns.forEach((key, value) -> log.info("ColumnName :: " + key +" ColumnType :: " + value));
      return columns;
  }

  /**
   * Runs the describe steps for the request type and returns the last describe's columns,
   * appending partition names to partitionCols. Executed texts are appended to the caller's
   * remoteQueryText, so the caller's numbering and cleanup include them.
   */
  private LinkedHashMap<String, String> getTableColumnInfo(QueryRequest request, Statement stmt, List<String> remoteQueryText, StringBuilder partitionCols) throws SQLException {
      ResultSet resultSet = null;
      List<QueryStep> querySteps = null;
      boolean isSuccessful = false;
      LinkedHashMap<String, String> columns = null; //to hold column and the column type
      try {
          log.trace("Entering...  getTableColumnInfo");
          // Only these seven request types have describe steps. Any other type fails with
          // InvalidRequestType.
          switch (request.getRequestType()) {
              case Select:
              case Insert:
              case ExplainInsert:
              case ExplainSelect:
                  querySteps = hiveQueryBuilder.getMetaRequestQuery(request);
                  break;
              case InsertWithCT:
              case InsertWithUniqueCT:
                  querySteps = hiveQueryBuilder.getInsertWithCTExecRequest(request);
                  break;
              case ExplainSelectWithInsert:
              case ExplainSelectWithUniqueInsert: // Explain select with Insert or Unique Insert Request
                  querySteps = hiveQueryBuilder.getExpSelectWithInsertExecRequest(request);
                  break;
              case SelectWithInsert:
                  querySteps = hiveQueryBuilder.getSelectWithInsertExecRequest(request);
                  break;
              default:
                  throw new SQLException(HiveErrors.InvalidRequestType.getMessage(),
                      CONNECTOR_EXCEPTION, HiveErrors.InvalidRequestType.getCode());
          }
          for (QueryStep step : querySteps) {
              log.info("{}: {}", step::getQueryType, step::getQueryText);
              if (step.getQueryType() == QueryStep.QueryType.dmlOther) {
                  // Extended describe steps are neither executed nor recorded here. A
                  // dmlDatabaseInfo step elsewhere handles them.
                  if (step.getQueryText().contains("DESCRIBE EXTENDED ")) //Ignore extended describe here.
                      continue;
                  remoteQueryText.add(step.getQueryText());
                  resultSet = stmt.executeQuery(step.getQueryText());
                  // The order matters: getMetadataColumns leaves the cursor at the partition
                  // section that getPartitionColumns reads.
                  columns = getMetadataColumns(resultSet);
                  partitionCols.append(getPartitionColumns(resultSet,columns));
              } else if(step.getQueryType() == QueryStep.QueryType.ddl) {
                  remoteQueryText.add(step.getQueryText());
                  stmt.execute(step.getQueryText());
              }
          }
          isSuccessful = true;
      } catch (Exception sqle) {
          log.error("getTableColumnInfo Exception: ", sqle);
          throw new SQLException(getCustomException(sqle.getMessage()), sqle);
      }  finally {
          if(!isSuccessful) {
              // On failure, tables created by steps already run here are dropped before the
              // exception leaves. The caller's own finally also runs this cleanup.
              unsuccessfulQueryDropCreatedTablesAndViews(stmt, querySteps, remoteQueryText, request);
          }
      }
      log.trace("Exiting...  getTableColumnInfo");
      return columns;
  }

  /**
   * Starts at the current row, switches to collecting after a row containing "Partition
   * Information", skips the col_name header, and stops at "Detailed Table Information". Only names
   * that are exact keys of cols are kept.
   */
  private String getPartitionColumns(ResultSet resultSet, LinkedHashMap<String, String> cols) throws SQLException {
      StringBuffer partitionCols = new StringBuffer();
      try {

          boolean collectInfo = false;

          do {
              String columnName = resultSet.getString(1);

              // In a do-while, continue jumps to the resultSet.next() condition, so blank rows are
              // skipped without ending the loop.
              if (columnName == null || columnName.isEmpty()) continue;

              if (!collectInfo && columnName.trim().contains("Partition Information")) {
                  collectInfo = true;
              } else if (collectInfo && !columnName.trim().contains("col_name")) {
                  if(columnName.contains("Detailed Table Information")){ // Crawl over Partition Info until detailed column information starts...
                      break;
                  }
                  if (cols.containsKey(columnName)) {
                      if (partitionCols.length() != 0) {
                          partitionCols.append(", ");
                      }
                      // For partition columns a then b, the result is "`a` , `b` ", with
                      // backticks, a space after each name and ", " between them.
                      partitionCols.append("`").append(columnName).append("` ");
                  }
              }
          } while (resultSet.next());

      } catch(Exception e){
          // Any failure, including the cursor being past the last row, becomes
          // ParsingPartitionColumnError, and the original exception is not attached.
          throw new SQLException(HiveErrors.ParsingPartitionColumnError.getMessage(),
              CONNECTOR_EXCEPTION, HiveErrors.ParsingPartitionColumnError.getCode());
      }
      return partitionCols.toString();
  }

  private void setQueryInfo(QueryResponse response, long elapsedTime) throws SQLException {
      if (response.getQueryInfo() != null) {
          // An existing query info map is updated in place. elapsed_time holds nanoseconds from
          // System.nanoTime differences.
          response.getQueryInfo().put("elapsed_time", String.valueOf(elapsedTime));
      }
      else {
          Map<String, String> queryInfo = new HashMap<>();
          queryInfo.put("elapsed_time", String.valueOf(elapsedTime));
          response.setQueryInfo(queryInfo);
      }
  }

  /**
   * Ensures a session info map exists, replaces the session properties with the Hive type and a
   * fixed version string, and sets the query text and elapsed time.
   */
  private void buildResponse(QueryResponse response, long elapsedTime, List<String> remoteQueryText) throws SQLException {
      Map<String, String> sessionInfo = response.getSessionInfo();
      if (sessionInfo == null) {
          sessionInfo = new HashMap<>();
          response.setSessionInfo(sessionInfo);
      }
      Map<String, String> sessionProperties = new HashMap<>();
      sessionProperties.put("TARGET_TYPE", ConnectorType.HIVE.getTypeString());
      sessionProperties.put("TARGET_VERSION", "1.2.1");
      response.setSessionProperties(sessionProperties);
      response.setRemoteQueryText(remoteQueryText);
      setQueryInfo(response, elapsedTime);
  }

  private List<Column> buildColumnList(LinkedHashMap<String, String> columns, String encoding) {
      List<Column> columnList = new ArrayList<>();
      // Size defaults are read from config on every call. A missing key makes Integer.parseInt
      // throw, while a missing lobSupport simply parses as false.
      int defaultStringSize = Integer.parseInt(config.get("defaultStringSize"));
      int defaultBinarySize = Integer.parseInt(config.get("defaultBinarySize"));
      boolean supportLob = Boolean.parseBoolean(config.get("lobSupport"));
      for (Map.Entry<String, String> col: columns.entrySet()) {
          String name = col.getKey();
          String type = col.getValue();
          columnList.add(
                  HiveColumnBuilder.createColumnFromType(name, type, defaultBinarySize, defaultStringSize, encoding, supportLob));
      }
      return columnList;
  }

  private List<Column> buildColumnListFromMetadata(ResultSetMetaData meta, String encoding) throws SQLException {
      LinkedHashMap<String, String> columns = new LinkedHashMap<>();
      int columnCount = meta.getColumnCount();
      for(int i = 1; i <= columnCount; i++) {
          String colName = meta.getColumnName(i);
          // Drops a table qualifier: "t.col" becomes "col". A name without a dot is unchanged
          // because indexOf returns -1 and the substring starts at 0.
          colName = colName.substring(colName.indexOf(".") + 1);
          log.debug("column = {} {} {} {} {}", colName, meta.getColumnTypeName(i),
                  meta.getScale(i), meta.getPrecision(i), meta.getColumnDisplaySize(i));
          columns.put(colName, meta.getColumnTypeName(i));
      }
      return buildColumnList(columns, encoding);
  }

  /**
   * Returns the table's columns ordered like the request's insert columns, matched ignoring case.
   * For insert columns [B, a] over table columns a, b, c the result is b then a, and c is left
   * out. An empty or null insert list returns every table column.
   */
  private List<Column> buildInsertColumnList(LinkedHashMap<String, String> columns, QueryRequest request, String encoding) throws SQLException {
      TableMetadata tableMetadata = request.getQueryExportMetadata().get(0);
      List<Column> insertCols = tableMetadata.getColumnList();
      List<Column> resultColList = buildColumnList(columns, encoding);
      List<Column> finalColsList = new ArrayList<>();

      if (insertCols == null || insertCols.isEmpty()) {
          return resultColList;
      }
      for (Column col : insertCols){
          Iterator<Column> iter = resultColList.iterator();
          boolean isPresent = false;
          while (iter.hasNext()) {
              Column temp = iter.next();
              if (temp.getName().equalsIgnoreCase(col.getName())) {
                  finalColsList.add(temp);
                  isPresent = true;
                  // Removing the matched column means each table column can satisfy only one
                  // insert name. A duplicated insert name therefore fails on its second
                  // occurrence.
                  iter.remove();
                  break;
              }
          }
          if(!isPresent){
              throw new SQLException(HiveErrors.MismatchInsertColumns.getMessage(),
                  CONNECTOR_EXCEPTION, HiveErrors.MismatchInsertColumns.getCode());
          }
      }
      // Every loop pass either adds a column or throws, so this check agrees with the loop above.
      if (finalColsList.size() != insertCols.size()) {
          throw new SQLException(HiveErrors.MismatchInsertColumns.getMessage(),
              CONNECTOR_EXCEPTION, HiveErrors.MismatchInsertColumns.getCode());
      }
      return finalColsList;
  }

  private void setThreadContextClassLoader() {
      // Use the connector's own class loader as the thread context class loader
      ClassLoader classLoader = HiveConnector.this.getClass().getClassLoader();
      Thread.currentThread().setContextClassLoader(classLoader);
  }

  private void validateInsertColumns(LinkedHashMap<String, String> columns, QueryRequest request) throws SQLException {
      // Requested names are lowercased before lookup because getMetadataColumns stores lowercased
      // keys. The first missing name stops validation with ExportValidationFailed.
      TableMetadata tableMetadata = request.getQueryExportMetadata().get(0);
      for (Iterator<Column> it = tableMetadata.getColumnList().iterator(); it.hasNext(); ) {
          String colName = it.next().getName().toLowerCase();
          if(!columns.containsKey(colName)) {
              log.error("Insert column does not exist:{}", colName);
              throw new SQLException(HiveErrors.ExportValidationFailed.getMessage(),
                  CONNECTOR_EXCEPTION, HiveErrors.ExportValidationFailed.getCode());
          }
      }
  }

  /**
   * Execute any DDL queries for the input stmt.
   * @param stmt
   * @param queryText
   */
  private void executeDDL(Statement stmt, String queryText) throws SQLException {
      try {
          stmt.executeUpdate(queryText);
      } catch(SQLException e) {
          // A failed statement is tolerated only when it begins exactly with "ADD JAR " in upper
          // case with no leading space. Every other failure is rethrown with the shortened Hive
          // message.
          if (!queryText.startsWith("ADD JAR ")) {
              throw new SQLException(getCustomException(e.getMessage()), e);
          }
          log.warn("Ignore add exception " + e.getMessage());
      }
  }

  /**
   * schematype
   * @return the type of schema used
   */
  @Override
  public SchemaType getSchemaType() {
      return HiveConstants.CONNECTOR_SCHEMA_TYPE;
  }

  private SQLException createSQLException(HiveErrors error, Throwable t, String errorMsg) {
    // The message is the error's own text followed directly by the processed detail message. The
    // original exception is kept as the cause.
    return new SQLException(error.getMessage() + getCustomException(errorMsg),
        CONNECTOR_EXCEPTION, error.getCode(), t);
  }
  private SQLException createSQLException(HiveErrors error, Throwable t, String errorMsg, String uuid) {
    return new SQLException(error.getMessage() + getCustomException(errorMsg, uuid),
        CONNECTOR_EXCEPTION, error.getCode(), t);
  }

  /**
   * Each resource is released in its own try, so a failure closing one does not stop the rest. The
   * UUID is removed last, so an abort can still find the statement until then.
   */
  private void cleanUp(Statement stmt, ResultSet rs, Connection conn, QueryRequest request, String defaultRole) {
    if (rs != null) {
      try {
        rs.close();
      } catch (SQLException sqle) {
          log.error("Exception thrown during ResultSet close.", sqle);
      }
    }

    if (stmt != null) {
      try {
        if (defaultRole != null) {
          // The default role is restored on the pooled session before the statement closes, so the
          // connection returns to the pool in its original role.
          setRole(stmt, defaultRole);
        }
        stmt.close();
      } catch (SQLException sqle) {
        log.error("Exception thrown during Statement close.", sqle);
      }
    }

    if (conn != null) {
      try {
        // The connection goes back to the pool keyed by the request, with the false flag the other
        // calls also pass.
        hiveJDBCConnectionPool.returnPooledObject(conn, request, false);
      }catch (Exception e) {
        log.error("Exception thrown during return connection object.", e);
      }
    }

    if (request != null) {
      activeStatements.remove(request.getUUID());
    }
  }

  private boolean schemaHierarchyTransformed(QueryRequest request) {
      // Assumes session properties are present; only the presence of the key counts, not its
      // value.
      return request.getSessionProperties().containsKey("SCHEMA_TRANSFORMED");
  }

    /**
     * Extracts the table name from a CREATE query
     * @param query
     * @param prefix
     * @return
     */
    private String getTableNameFromCreate(String query, String prefix) {
        // The table name ends at the first " WITH (", else " AS ", else "(". For "CREATE TABLE
        // db.t AS SELECT 1" this gives " db.t" after the prefix is removed, which callers trim.
        int endIndex = query.indexOf(" WITH (");

        if (endIndex == -1) {
            endIndex = query.indexOf(" AS ");
        }
        if (endIndex == -1) {
            endIndex = query.indexOf("(");
        }

        return query.substring(prefix.length(), endIndex);
    }

    /**
     * Collects the table and view names dropped by the given DROP ... IF EXISTS query.
     *
     * @param droppedTables
     * @param droppedViews
     * @param dropQuery
     */
    private void trackDroppedTablesAndViews(Set<String> droppedTables, Set<String> droppedViews, String dropQuery) {
        // For "DROP TABLE IF EXISTS db.t PURGE;" the semicolon and then " PURGE" are stripped,
        // leaving "db.t". The prefixes match ignoring case, and other statements add nothing.
        String query = dropQuery.trim();

        if (query.endsWith(";")) {
            query = query.substring(0, query.length() - 1); // Remove ;
        }
        if (query.endsWith(" PURGE")) {
            query = query.substring(0, query.length() - " PURGE".length());
        }

        if (query.regionMatches(true, 0, "DROP TABLE IF EXISTS ", 0, "DROP TABLE IF EXISTS ".length())) {
            String table = query.substring("DROP TABLE IF EXISTS ".length())
                    .trim();
            // Handles a doubled "IF EXISTS" by stripping the second one as well.
            if (table.startsWith("IF EXISTS ")) {
                droppedTables.add(table.substring("IF EXISTS ".length()).trim());
            } else {
                droppedTables.add(table);
            }
        } else if (query.regionMatches(true, 0, "DROP VIEW IF EXISTS ", 0, "DROP VIEW IF EXISTS ".length())) {
            String view = query.substring("DROP VIEW IF EXISTS ".length())
                    .trim();
            if (view.startsWith("IF EXISTS ")) {
                droppedViews.add(view.substring("IF EXISTS ".length()).trim());
            } else {
                droppedViews.add(view);
            }
        }
    }

    /**
     * Drops tables and views that a failed request left behind. Names come from the builder's drop
     * list and from executed CREATE steps, and are corrected by what the steps dropped or never
     * reached. Every exception is swallowed so the original error still propagates.
     */
    private void unsuccessfulQueryDropCreatedTablesAndViews(Statement statement,
                                                            List<QueryStep> querySteps,
                                                            List<String> executedQueries,
                                                            QueryRequest request) {

        try {
            if (statement != null) {
                Set<String> createdTables = new HashSet<>();
                Set<String> createdViews = new HashSet<>();

                // The request's standard drop list seeds the candidates, so those names are
                // dropped even when querySteps is null.
                List<QueryStep> dropQueries = hiveQueryBuilder.getDropTableQuery(request);
                for (QueryStep step : dropQueries) {
                    trackDroppedTablesAndViews(createdTables, createdViews, step.getQueryText());
                }

                if (querySteps != null) {
                    Set<String> droppedTables = new HashSet<>();
                    Set<String> droppedViews = new HashSet<>();

                    /*
                    * Handle situations where non-executed queries must be considered.
                    * Examples of, and handling of, those situations are:
                    *     CREATE, EXECUTE, DROP, DROP
                    *         Created table should not be dropped since all queries finished
                    *     CREATE, DROP, DROP, EXECUTE
                    *         Created table should be dropped
                    *     CREATE, DROP, EXECUTE, DROP
                    *         Created table should be dropped
                    * Using Hashset to allow multiple matches for table that must be dropped and/or created
                    * */
                    Set<String> nonCreatedTables = new HashSet<>();
                    Set<String> nonCreatedViews = new HashSet<>();
                    Set<String> nonDroppedTables = new HashSet<>();
                    Set<String> nonDroppedViews = new HashSet<>();

                    /* Check tables and views created/dropped, only relevant for queries with multiple statements
                     * Examples of what this solves:
                     *     CREATE, DROP, CREATE, EXECUTE         Create table, drop, create table again, fails so second table won't be dropped
                     *     DROP, CREATE, DROP, EXECUTE           Table dropped first, create, drop, fails so table won't be dropped
                     *                                           Table must be created/dropped twice to avoid this scenario before considering it
                     * */
                    for (QueryStep step : querySteps) {
                        String query = step.getQueryText();
                        // Completion is judged by text equality with remoteQueryText, so two
                        // identical statement texts count as executed together.
                        if (executedQueries.contains(query)) {
                            // Query completed
                            trackCreatedTablesAndViews(createdTables, createdViews, query);
                            trackDroppedTablesAndViews(droppedTables, droppedViews, query);
                        } else {
                            // Query not completed
                            trackCreatedTablesAndViews(nonCreatedTables, nonCreatedViews, query);
                            trackDroppedTablesAndViews(nonDroppedTables, nonDroppedViews, query);
                        }
                    }

                    // Handle Tables
                    // Don't drop table if EXECUTE failed at some point
                    // Example: CREATE, DROP, CREATE, EXECUTE
                    createdTables.removeAll(nonCreatedTables);
                    // Handle Views
                    createdViews.removeAll(nonCreatedViews);
                    // Don't drop table twice nor table not created
                    // Example: CREATE, CREATE, EXECUTE, DROP, DROP
                    createdTables.removeAll(droppedTables);
                    createdViews.removeAll(droppedViews);
                    // Must drop a table that wasn't dropped and not created
                    // Example: DROP, CREATE, DROP, EXECUTE
                    nonDroppedTables.removeAll(nonCreatedTables);
                    nonDroppedViews.removeAll(nonCreatedViews);
                    // Add tables and views to drop
                    createdTables.addAll(nonDroppedTables);
                    createdViews.addAll(nonDroppedViews);
                }

                // Tables are dropped before views, each through its own builder-generated steps.
                if (!createdTables.isEmpty()) {
                    unsuccessfulQueryDropCreatedTables(statement, createdTables);
                }
                if (!createdViews.isEmpty()) {
                    unsuccessfulQueryDropCreatedViews(statement, createdViews);
                }
            }
        } catch (Exception e) {
            log.warn("Failed drop queries.");
        }
    }

    /**
     * Collects the table and view names created by the given CREATE query
     * @param createdTables
     * @param createdViews
     * @param createQuery
     */
    private void trackCreatedTablesAndViews(Set<String> createdTables, Set<String> createdViews, String createQuery) {
        // Matches CREATE TABLE, CREATE TEMPORARY TABLE and CREATE VIEW prefixes ignoring case,
        // after trimming. Other statements add nothing.
        String query = createQuery.trim();
        if (query.regionMatches(true, 0, "CREATE TABLE ", 0, "CREATE TABLE ".length())) {
            createdTables.add(getTableNameFromCreate(query, "CREATE TABLE ").trim());
        } else if (query.regionMatches(true, 0, "CREATE TEMPORARY TABLE ", 0, "CREATE TEMPORARY TABLE ".length())) {
            createdTables.add(getTableNameFromCreate(query, "CREATE TEMPORARY TABLE ").trim());
        } else if (query.regionMatches(true, 0, "CREATE VIEW ", 0, "CREATE VIEW ".length())) {
            createdViews.add(getTableNameFromCreate(query, "CREATE VIEW ").trim());
        }
    }

    /**
     * Each drop statement runs on its own. A failure is logged and the remaining tables are still
     * tried.
     */
    private void unsuccessfulQueryDropCreatedTables(Statement statement, Set<String> createdTables) {
        log.warn("Query unsuccessful, dropping created tables: {}", createdTables);
        for (String table : createdTables) {
            List<QueryStep> dropSteps = hiveQueryBuilder.dropTableQuery(table);
            for (QueryStep step : dropSteps) {
                log.info("{}: {}", step::getQueryType, step::getQueryText);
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
     * Same per-statement handling as for tables, using the builder's view drop steps.
     */
    private void unsuccessfulQueryDropCreatedViews(Statement statement, Set<String> createdViews) {
        log.warn("Query unsuccessful, dropping created views: {}", createdViews);
        for (String view : createdViews) {
            List<QueryStep> dropSteps = hiveQueryBuilder.dropViewQuery(view);
            for (QueryStep step : dropSteps) {
                log.info("{}: {}", step::getQueryType, step::getQueryText);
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
     * Insert-style types use the first export table, other requests with imports use the first
     * import table, and the rest get a new empty TableMetadata. The first two return the request's
     * own object.
     */
    private TableMetadata getTableMetadata(QueryRequest request) { // return corresponding Table Metadata using request type
        TableMetadata tableMetadata;
        if (request.getRequestType() == RequestType.Insert || request.getRequestType() == RequestType.ExplainInsert
                || request.getRequestType() == RequestType.InsertWithCT
                || request.getRequestType() == RequestType.InsertWithUniqueCT) {
            tableMetadata = request.getQueryExportMetadata().get(0);
        } else if (request.getQueryImportCount() > 0) {
            tableMetadata = request.getQueryImportMetadata().get(0);
        } else {
            tableMetadata = new TableMetadata();
        }
        return tableMetadata;
    }

    /**
     * Scans every row and applies the regex to the second column of rows whose first column
     * contains "Detailed Table Information". The last match wins. Any exception, such as a null
     * first column, ends the scan and keeps the value found so far.
     */
    private String getParsedTableProperty(ResultSet resultSet, String pattern, String defaultValue){
      String value = defaultValue;
      try {
        while (resultSet.next()) {
          String columnName = resultSet.getString(1);
          String rowValue = resultSet.getString(2);
          if (columnName.contains("Detailed Table Information")) {
            Pattern compiled = Pattern.compile(pattern);
            Matcher matcher = compiled.matcher(rowValue);
            if (matcher.find()) {
              value = matcher.group(1);
            }
          }
        }
      } catch (Exception e) { // ignored, the value found so far is kept
      }
      return value;
    }

    /**
     * Registers the statement under the request UUID before any role work, so an abort can cancel
     * it from then on. When roleSupport is true the current role is saved for later restore, and
     * the request's role is applied. A failure closes the statement and rethrows.
     */
    private ConnectionContext createStatement(Connection connection, QueryRequest request) throws SQLException {
        Statement statement = null;
        try {
            statement = connection.createStatement();
            String defaultRole = null;
            ConnectionContext ctx = new ConnectionContext(statement, defaultRole);

        if (request != null) {
            String uuid = request.getUUID();
            if (uuid != null) {
                activeStatements.put(uuid, ctx);
            }
                if (Boolean.parseBoolean(config.get("roleSupport"))) {
                    try {
                ctx.defaultRole = getCurrentRole(statement);
            } catch (SQLException e) {
                log.warn("Unable to get current role.", e);
            }
            if (ctx.defaultRole != null) {
              // The request's role is applied only when the current role could be read, so there
              // is always a role to restore in cleanUp or an abort.
              setRole(request, statement);
                    }
                }
                log.debug("Default role: {}", ctx.defaultRole);
            }

            return ctx;
        } catch (SQLException e) {
            if (statement != null) {
                statement.close();
            }
            throw e;
        }
    }

    /**
     * Reads the first row of the current-role query. More than one row, or a null value, yields
     * "ALL".
     */
    private String getCurrentRole(Statement statement) throws SQLException {
        String query = hiveQueryBuilder.getCurrentRole();
        log.info("Executing... {}", query);
        ResultSet rs = statement.executeQuery(query);
        rs.next();
        String role = rs.getString(1);
        if (rs.next()) {
            role = "ALL"; // Current role is ALL if there is more than one
        }
        rs.close();
        return (role != null)? role : "ALL";
    }

    private void setRole(QueryRequest request, Statement statement) throws SQLException {
        // A missing or blank roleName leaves the session's role unchanged.
        String role = (String) request.getSessionProperties().get("roleName");
        if (role == null || role.trim().isEmpty()) {
            return;
        }
        String query = hiveQueryBuilder.setRole(role);
        log.info("Executing... {}", query);
        statement.executeUpdate(query);
    }

    /**
     * Used by cleanUp and handleAbortRequest to put back the role saved in createStatement.
     */
    private void setRole(Statement statement, String defaultRole) throws SQLException {
        String query = hiveQueryBuilder.setRole(defaultRole);
        log.info("Executing... {}", query);
        statement.executeUpdate(query);
    }

    /**
     * Borrows a connection, runs the table drops, and returns the connection through cleanUp even
     * when the drop fails.
     */
    public void dropTmpTablesForTest(QueryRequest request, Set<String> table) throws SQLException { // This method is only for dropping tmp tables for test scenarios
      Connection conn = null;
      Statement stmt = null;
      try {
        conn = getConnection(request);
        stmt = conn.createStatement();
        unsuccessfulQueryDropCreatedTables(stmt, table);
      } catch (SQLException e) {
        log.warn("Failed to drop temporary view.", e);
      }
      cleanUp(stmt, null, conn, request, null);
    }

    /**
     * Prefers the application id already stored for the UUID, then tries the statement's query
     * log. A null statement makes getQueryLog throw, which is logged, and leaves the id null.
     */
    private QueryResponse appendAppIdInException(HiveStatement stmt, Throwable t, String uuid) throws SQLException {
        ConnectionContext connectionContext = activeStatements.get(uuid);
        String appId = null;
        if (connectionContext != null) {
            appId = connectionContext.appId;
        }
        if(appId == null) {
            List<String> querylog = null;
            try{
                querylog = stmt.getQueryLog();
            }catch(Exception e)
            {
                log.error(e);
            }
            appId = getAppId(querylog);
        }
        log.debug("AppId is:" + appId);
        if (appId == null) {
            appId = "";
        }
        // Always throws. The message is the id, a space and the original message, or just a
        // leading space when no id was found.
        throw new SQLException(appId + " " + t.getMessage(), t);
    }

    /**
     * Per-request state kept in activeStatements: the open statement, the role to restore (null
     * when role support is off or the lookup failed), and the application id set from the query
     * log.
     */
    class ConnectionContext {
        public Statement statement;
        public String defaultRole;
        String appId;

        public ConnectionContext(Statement statement, String defaultRole) {
            this.statement = statement;
            this.defaultRole = defaultRole;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }
    }

    /**
   * For a clean disconnect from the Hive side, we should shutdown the JDBC pool.
   *
   */
  @Override
  public void shutDown() {
    // Closes the pool before ending logging, so any messages logged while the pool closes are
    // still written.
    hiveJDBCConnectionPool.close();
    log.finishLogging();
  }

  /**
   *
   * @return
   */
  @Override
  public List<Conditions> getConditionList() {
      // Builds a new list of 22 conditions on each call. getQueryMetadata and
      // doSchemaDiscoveryMetadata attach it to their responses.
      List<Conditions> conditionList = new ArrayList<>();
      conditionList.add(Conditions.And);
      conditionList.add(Conditions.Or);
      conditionList.add(Conditions.Not);
      conditionList.add(Conditions.Lt);
      conditionList.add(Conditions.Gt);
      conditionList.add(Conditions.Ge);
      conditionList.add(Conditions.Ne);
      conditionList.add(Conditions.Le);
      conditionList.add(Conditions.Eq);
      conditionList.add(Conditions.Case);
      conditionList.add(Conditions.IsNULL);
      conditionList.add(Conditions.Between);
      conditionList.add(Conditions.In);
      conditionList.add(Conditions.Abs);
      conditionList.add(Conditions.Concat);
      conditionList.add(Conditions.Lower);
      conditionList.add(Conditions.Upper);
      conditionList.add(Conditions.AO_Plus);
      conditionList.add(Conditions.AO_Minus);
      conditionList.add(Conditions.AO_Mult);
      conditionList.add(Conditions.AO_Div);
      conditionList.add(Conditions.Like);
      return conditionList;
  }

  /**
   * Cancels the running statement of the given request and restores its default role.
   */
  @Override
  public void handleAbortRequest(String uuid) {
    // Any failure, including a UUID with no registered context, is only logged at info level, so
    // an abort never throws to its caller.
    String appId = null;
    try {
      log.info("Aborting request... {}", uuid);
      if(activeStatements.get(uuid) != null) {
        appId = activeStatements.get(uuid).appId;
      }

      // Removing the entry before cancelling means the running request's later cleanUp finds
      // nothing left to unregister.
      ConnectionContext ctx = activeStatements.remove(uuid);
      Statement stmt = ctx.statement;

      if (stmt != null && !stmt.isClosed()) {
        if(appId == null) {
          List<String> querylog = null;
          try {
            // When no id was recorded yet, the query log is read just before cancelling so the log
            // line can still name the application.
            querylog = ((HiveStatement) ctx.statement).getQueryLog();
            appId = getAppId(querylog);
          } catch(Exception e) {
            log.info(e);
          }
        }
        // Cancellation goes through the same statement the request is running on, which is why
        // contexts are kept in a shared map.
        stmt.cancel();
        if (appId != null) {
          log.info("Statement canceled for appId:" + appId);
        } else {
          log.info("Statement canceled.");
        }

        if (ctx.defaultRole != null) {
          // The role is restored on the cancelled statement.
          setRole(ctx.statement, ctx.defaultRole);
        }
      }
    } catch (Exception e) {
      if (appId != null) {
        log.info("Abort request exception: {}", appId + " " + e);
      } else {
        log.info("Abort request exception:", e);
      }

    }
  }

  @Override
  public QueryResponse executeForeignFunction(QueryRequest request) throws SQLException {
    // not implemented
    return null;
  }

  /**
   *
   * @return
   */
  public boolean canSupportExplain()
  {
    return true;
  }

  /**
   *
   * @return
   */
  public boolean canSupportExport(){
    return true;
  }

  /**
   *
   * @return
   */
  public boolean canSupportImport(){
    return true;
  }

  /**
   *
   * @param requestType
   * @return
   */
  public boolean canSupportSchemaDiscovery(RequestType requestType) {
      // Reports six list types as supported. doSchemaDiscoveryMetadata serves only four of them,
      // while getSchemaDiscovery passes any type to the query builder.
      switch (requestType) {
          case listSchemas:
          case listTables:
          case listColumns:
          case listFunctionDescr:
          case listDatabases:
          case listSchemasOrTables:
              return true;
          default:
              return false;
      }
  }

  /**
   * Always returns false as static stats are not supported for Hive.
   * @return
   */
  @Override
  public boolean canSupportStaticStats(QueryRequest request) throws SQLException {
      // Matches getStaticStats, which always throws.
      return false; // For Hive static stats will not be collected.
  }

  /**
   *
   * @return
   */
  @Override
  public boolean canSupportDynamicStats(QueryRequest request) throws SQLException {
    // Dynamic statistics are gathered by doDynamicStatistics, which accepts only Select requests
    // that name temp tables.
    return true; // For Hive dynamic stats will be collected.
  }


  private Connection getConnection(QueryRequest request) throws SQLException {
    // Borrows a connection keyed by the request. cleanUp hands it back with the same request.
    return hiveJDBCConnectionPool.borrowPooledObject(request,true);
  }

  /**
   * Exposes the live pool itself, so callers share its state with this connector.
   */
  public KeyedObjectPool<String, Connection, HiveJDBCConnectionFactory> getHiveJDBCConnectionPool() {
    return hiveJDBCConnectionPool;
  }

  //The following methods are deprecated.
  @Deprecated
  public void beginTransaction() throws SQLException {
  }

  @Deprecated
  public QueryResponse createTempTable(QueryRequest request) throws SQLException {
    // Kept only for the interface. It creates nothing and returns null.
    return null;
  }

  @Deprecated
  public QueryResponse dropTable(QueryRequest request) throws SQLException {
    return null;
  }

  @Deprecated
  public void endTransaction() throws SQLException {
  }
}
