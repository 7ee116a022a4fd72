/*
 * Runs queries on Spark for each request type (metadata, import, export, their explain forms,
 * validation, schema discovery, pass-through and statistics). Each public method forwards its
 * query-step lists to executeHelper with a StmtType. executeHelper runs doExecHelper through the
 * authenticator. doExecHelper serializes the query text into a JSON SparkAppRequest, launches a
 * Spark job, reads the job's JSON reply from the file system and turns it into a QueryResponse.
 * The activeJobs map is handed to every launcher, and handleAbortRequest reads from it.
 */
package com.pribedex.querygrid.qgc.spark.remote;

import com.pribedex.querygrid.qgc.spark.sparkapplication.SparkAppJSONConverter;
import com.pribedex.querygrid.qgc.spark.sparkapplication.SparkAppRequest;
import com.pribedex.querygrid.qgc.spark.sparkapplication.SparkAppRequest.StmtType;
import com.pribedex.querygrid.qgc.spark.sparkapplication.SparkAppResponse;
import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.QGILogger;
import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.QueryResponse;
import com.pribedex.querygrid.qgi.common.QueryStep;
import com.pribedex.querygrid.qgi.common.QueryStep.QueryType;
import com.pribedex.querygrid.qgi.common.RequestType;
import com.pribedex.querygrid.qgi.common.TableMetadata;
import com.pribedex.querygrid.rc2.qgc.QGRowConverter;
import com.pribedex.querygrid.rc2.qgc.RCType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.spark.launcher.SparkAppHandle;

public class SparkLauncherExecutor implements Executor {
  private Map<String, String> config;
  private QGILogger log;
  Configuration conf;
  private String finalUser;
  private int defaultStringSize;
  private int defaultBinarySize;
  /**
   * Maps a request UUID to its Spark job handle. It is wrapped as synchronized because it is
   * handed to each QGSparkLauncher and is also read by handleAbortRequest.
   */
  public final Map<String, SparkAppHandle> activeJobs = Collections.synchronizedMap(new HashMap<String, SparkAppHandle>());
  private Authenticator authenticator;
  /**
   * Stays at its default of false unless setup takes the Kerberos branch; it is passed to every
   * launcher.
   */
  private boolean isKerberos;
  private String hiveConfFilePath;

  public SparkLauncherExecutor(String finalUser, String password, boolean isKerberos, String keytab, Map<String, String> config, SparkConnectionConfig sparkConnectionConfig, int defaultStringSize, int defaultBinarySize) {
    
    // The logger is created before setup because setup logs the connector path.
    this.log = QGILogger.getRCLogger(SparkLauncherExecutor.class, "spark", config);
    HadoopConfiguration hadoopConf = sparkConnectionConfig.getHadoopConfiguration();
    this.conf = hadoopConf.getConfiguration();
    this.hiveConfFilePath = hadoopConf.getHiveConfPath();
    setup(finalUser, password, isKerberos, keytab, config, sparkConnectionConfig, defaultStringSize, defaultBinarySize);
  }

  private void setup(String finalUser, String password, boolean isKerberos, String keytab, Map<String, String> config
                        , SparkConnectionConfig sparkConnectionConfig, int defaultStringSize, int defaultBinarySize) {
    this.config = config;
    
    String connectorPath = config.get("connectorPath");
    log.debug("connectorPath :: "+connectorPath);

    this.finalUser = finalUser;
    this.defaultBinarySize = defaultBinarySize;
    this.defaultStringSize = defaultStringSize;

    // Only this branch assigns isKerberos, so the non-Kerberos path keeps false and uses the plain
    // SparkAuthenticator.
    if(isKerberos) {
      this.isKerberos = isKerberos;
      this.authenticator = new SparkKRBAuthenticator(finalUser, password, keytab, sparkConnectionConfig, config);
    } 
    else{
      this.authenticator = new SparkAuthenticator(finalUser);
    }
    
  }

  @Override
  public SQLException createSQLException(SparkErrors error, Throwable t) {
    // The text joins the error's message and the cause's message with a space, so a cause with no
    // message ends in "null". The SQLState is "[ApplicationException]" and the vendor code is the
    // error's code.
    return new SQLException(error.getMessage() + " " + t.getMessage(), "[ApplicationException]", error.getCode(), t);
  }

  /**
   * Parses the JSON reply. A non-null, non-empty error message first deletes the stored reply for
   * that id and then throws. A null or empty message returns the parsed response.
   */
  public SparkAppResponse getResp(String result, String uuidString, FileHandle fileHandle) throws SQLException {
    SparkAppResponse appRes = SparkAppJSONConverter.convertToResp(result);
    if (appRes.getErrorMsg()!= null && !appRes.getErrorMsg().isEmpty())
    {
      fileHandle.delResponseFromFileSystem(uuidString);
      throw new SQLException(appRes.getErrorMsg());
    }
    return appRes;
  }

  /**
   * Unlike the other request methods, this one does not rewrap failures, so the SQLException from
   * executeHelper reaches the caller unchanged.
   */
  public QueryResponse getQueryMetadata(QueryRequest request, List<QueryStep> querySteps) throws SQLException {
    return executeHelper(request, querySteps, null, null, StmtType.metadata);
  }

  public QueryResponse getExplainImport(QueryRequest request, List<QueryStep> metaQuerySteps, List<QueryStep> querySteps,
      List<QueryStep> dropQuerySteps) throws SQLException {
    try {
      return executeHelper(request, metaQuerySteps, querySteps, dropQuerySteps, StmtType.explainImportExecute);
    } catch (Exception e) {
      e.printStackTrace();
      log.error("Explain Import Exception: ", e);
      throw new SQLException(e);
    }
  }

  public QueryResponse getExplainExport(QueryRequest request, List<QueryStep> metaQuerySteps, List<QueryStep> querySteps,
      List<QueryStep> dropQuerySteps) throws SQLException {
        try {
          return executeHelper(request, metaQuerySteps, querySteps, dropQuerySteps, StmtType.explainExportExecute);
        } catch (Exception e) {
          e.printStackTrace();
          log.error("Explain Export Exception: ", e);
          throw new SQLException(e);
        }
  }

  public QueryResponse getExport(QueryRequest request, List<QueryStep> metaQuerySteps, List<QueryStep> querySteps,
      List<QueryStep> dropQuerySteps) throws SQLException {
    try {
      log.debug("Inside getExport");
      return executeHelper(request, metaQuerySteps, querySteps, dropQuerySteps, StmtType.exportExecute);
    } catch (Exception e) {
      e.printStackTrace();
      log.error("Export Exception: ", e);
      throw new SQLException(e);
    }

  }

  public QueryResponse getImport(QueryRequest request, List<QueryStep> metaQuerySteps, List<QueryStep> querySteps,
      List<QueryStep> dropQuerySteps) throws SQLException {
    try {
      return executeHelper(request, metaQuerySteps, querySteps, dropQuerySteps, StmtType.importExecute);
    } catch (Exception e) {
      e.printStackTrace();
      log.error("Import Exception: ", e);
      throw new SQLException(e);
    }
  }

  /**
   * Sends a single "SELECT 1" step with a new QueryRequest. It returns true only when the round
   * trip succeeds; a failure is thrown, never returned as false.
   */
  @Override
  public boolean doValidateConnection() throws SQLException {
    try {
      List<QueryStep> querySteps = new ArrayList<>();
      QueryRequest request = new QueryRequest();
  
      querySteps.add(new QueryStep("SELECT 1", QueryType.dmlOther));
      executeHelper(request, null, querySteps, null, StmtType.validate);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      log.error("Validate Exception: ", e);
      throw new SQLException(e);
    }
  }

  public QueryResponse getSchemaDiscoveryMetadata(QueryRequest request, List<QueryStep> querySteps) throws SQLException {
    try {
      return executeHelper(request, querySteps, null, null, StmtType.helpMetadata);
    } catch (Exception e) {
      e.printStackTrace();
      log.error("getSchemaDiscoveryMetadata Exception: ", e);
      throw new SQLException(e);
    }
  }

  public QueryResponse getSchemaDiscovery(QueryRequest request, List<QueryStep> querySteps) throws SQLException {
    try {
      return executeHelper(request, null, querySteps, null, StmtType.helpExecute);
    } catch (Exception e) {
      e.printStackTrace();
      log.error("getSchemaDiscovery Exception: ", e);
      throw new SQLException(e);
    }
  }

  @Override
  public QueryResponse getPassThru(QueryRequest request, List<QueryStep> querySteps) throws SQLException {
    try {
      return executeHelper(request, null, querySteps, null, StmtType.passthru);
    } catch (Exception e) {
      e.printStackTrace();
      log.error("PassThru Exception: ", e);
      throw new SQLException(e);
    }
  }

  /**
   * Dynamic statistics use the same stats statement type as static ones, but also pass drop steps.
   */
  @Override
  public QueryResponse getDynamicStatistics(QueryRequest request, List<QueryStep> querySteps,
      List<QueryStep> dropQuerySteps) throws SQLException {
    try{
      return executeHelper(request, null, querySteps, dropQuerySteps, StmtType.stats);
    } catch (Exception e) {
      e.printStackTrace();
      log.error("DynamicStatistics Exception: ", e);
      throw new SQLException(e);
    }
  }

  @Override
  public QueryResponse getStaticStats(QueryRequest request, List<QueryStep> querySteps) throws SQLException {
    try{
      return executeHelper(request, null, querySteps, null, StmtType.stats);
    } catch (Exception e) {
      e.printStackTrace();
      log.error("StaticStats Exception: ", e);
      throw new SQLException(e);
    }
  }

  public void shutDown() {
  }

  /**
   * Removes the handle first so the job is no longer listed, then stops it through a listener.
   * When no job is registered under the UUID, a null handle reaches the listener. Any exception is
   * logged at info level and swallowed, so an abort never throws.
   */
  @Override
  public void handleAbortRequest(String uuid) {
    try {
      log.info("Aborting request... {}", uuid);
      SparkAppHandle appHandle = activeJobs.remove(uuid);
      SparkAppListener sparkAppListener = new SparkAppListener(appHandle, config);
      sparkAppListener.stop();
    }
    catch(Exception e){
      log.info("Abort request exception:", e);
    }
  }

  public QueryResponse executeHelper(QueryRequest request, List<QueryStep> metaQuerySteps, List<QueryStep> querySteps,
      List<QueryStep> dropQuerySteps, StmtType stmtType) throws SQLException{
    
        // For Kerberos, one ticket file name is created here and given both to doAs and to the job
        // launch, so both use the same file.
        if(authenticator instanceof SparkKRBAuthenticator){
          String tgtFile = SparkConnectorUtils.generateKerberosTicketFileName();
          return authenticator.doAs(() -> {
            return doExecHelper(request, metaQuerySteps, querySteps, dropQuerySteps, stmtType, tgtFile);
          }, tgtFile);
        }

    return authenticator.doAs(() -> {
      return doExecHelper(request, metaQuerySteps, querySteps, dropQuerySteps, stmtType, null);
    });
  }

  private QueryResponse doExecHelper(QueryRequest request, List<QueryStep> metaQuerySteps, List<QueryStep> querySteps,
      List<QueryStep> dropQuerySteps, StmtType stmtType, String tgtFile) throws SQLException {
    // A null step list becomes an empty text list, so the request always carries three lists.
    List<String> metaQueryList = new ArrayList<>();
    if(metaQuerySteps != null){
      for (QueryStep q : metaQuerySteps) {
        metaQueryList.add(q.getQueryText());
      }
    }

    List<String> queryList = new ArrayList<>();
    if(querySteps != null){
      for (QueryStep q : querySteps) {
              queryList.add(q.getQueryText());
      }
    }

    List<String> dropQueryList = new ArrayList<>();
    if(dropQuerySteps != null){
      for (QueryStep q : dropQuerySteps) {
              dropQueryList.add(q.getQueryText());
      }
    }

    FileHandle fileHandle;
    try {
      // A failure to open the file system or to get full access to /tdqg-spark/ ends the request
      // as RequiredPathNotExist before any job is launched.
      fileHandle = new FileHandle(conf,log,config);
      fileHandle.getFileSystem().access(new Path("/tdqg-spark/"), FsAction.ALL);        
    } catch (IOException e) {
      throw createSQLException(SparkErrors.RequiredPathNotExist, e);
    }
   
    String appId;
    List<String> remoteQueryText = new ArrayList<>();
    // The request UUID goes into the job request along with the three query lists and the
    // statement type.
    SparkAppRequest appRequest = new SparkAppRequest(metaQueryList, queryList, dropQueryList, stmtType, request.getUUID());
    String jsonQuery = SparkAppJSONConverter.convertFromReq(appRequest);

    QGSparkLauncher qgSparkLauncher = new QGSparkLauncher(config, log, activeJobs)
                                        .setUser(finalUser)
                                        .isKerberos(isKerberos)
                                        .setHiveConfFilePath(hiveConfFilePath);
    // The returned application id is used as the fallback key for the reply and is passed on to
    // buildResponse.
    appId = qgSparkLauncher.launchSparkApplicationJob(jsonQuery, request.getUUID(), stmtType, tgtFile);
    
    String uniqueID;
    // The reply is stored under the request UUID when there is one, otherwise under the
    // application id. For example, a null UUID and id "app-7" read the reply for "app-7".
    if (request.getUUID() == null)
      uniqueID = appId;
    else
      uniqueID = request.getUUID();
    String result = fileHandle.readResponseFromFileSystem(uniqueID);
    SparkAppResponse appRes = getResp(result, uniqueID, fileHandle);
    QueryResponse response = new QueryResponse();

    LinkedHashMap<String, String> queryProperties = appRes.getQueryProperties();
    log.debug("queryProperties :: "+queryProperties);
    // The encoding defaults to utf-16 and is replaced only when the reply names one. columnList
    // and partitionColsList stay "" only when no properties came back at all.
    String encoding = "utf-16";
    String columnList = "";
    String partitionColsList = "";
    if (queryProperties != null) {
      encoding = Optional.ofNullable(queryProperties.get("encoding")).orElse(encoding);
      columnList = queryProperties.get("columnList");
      partitionColsList = queryProperties.get("partitionColsList");
    }
    // A non-null explain text switches the response to explain output, which starts with a "Remote
    // Queries:" header.
    boolean isExplain = false;
    StringBuilder queries = new StringBuilder();
    if (appRes.getExplainText() != null)
    {
      isExplain = true;
      queries.append("Remote Queries:\n");
    }
    // Meta queries come first, then each main query with its placeholder filled in. Drop queries
    // are not listed. A query is checked for " <colList> " first, so a query holding both
    // placeholders gets only the column list.
    remoteQueryText.addAll(metaQueryList);
    for (int i=0; i < queryList.size(); i++)
    {
      String queryText = queryList.get(i);
      if (queryText.contains(" <colList> "))
        queryText = addCollist_to_Query(queryText, columnList);
      else if (queryText.contains(" <partitionCols> "))
        queryText = addPartitionCols(queryText, partitionColsList, remoteQueryText);
      remoteQueryText.add(queryText);
    }
    // Queries are numbered from 1, for example "1. SELECT ...". The encoding is set to null before
    // any column list is built.
    if (isExplain) {
      for (int i = 0; i < remoteQueryText.size(); i++) {
        queries.append(i + 1).append(". ").append(remoteQueryText.get(i)).append("\n");
      }
      encoding = null;
      response.setExplainText(Arrays.asList(queries.append("\n").append(appRes.getExplainText()
        .toString()).toString()));
    }
    // elapsedTime stays -1 when there is no query info or no elapsedTime entry. A non-numeric
    // value throws NumberFormatException.
    Long elapsedTime = -1L;
    if (appRes.getQueryInfo() != null)
      elapsedTime = Long.parseLong(appRes.getQueryInfo().getOrDefault("elapsedTime", "-1"));

    // A zero insert count is not copied, so the response keeps its own default.
    if (appRes.getInsertCount() != 0)
      response.setInsertCount(appRes.getInsertCount());

    LinkedHashMap<String,String> columns = appRes.getColumnInfo();


    // Schema discovery rows take precedence. Column metadata is built only when there are no such
    // rows and the reply has column info.
    if (appRes.getSchemaDiscoveryRows() != null){
      List<ByteBuffer> indiclist = buildIndicBuff(appRes);
      log.debug("Number of buffers: {}", indiclist.size());
      response.setSchemaDiscovery(indiclist);
    }
    else {
        if (columns != null) {
        TableMetadata tableMetadata = getTableMetadata(request);
        // A missing lobSupport setting parses as false.
        boolean supportLob = Boolean.parseBoolean(config.get("lobSupport"));
        // Insert requests use the export column builder, which also takes the request. Every other
        // request type uses the plain column list.
        if (request.getRequestType() == RequestType.Insert) {
          tableMetadata.setColumnList(buildExportColsList(columns, request, encoding, defaultStringSize, defaultBinarySize, supportLob));
        }
        else {
          tableMetadata.setColumnList(buildColumnList(columns, encoding, defaultStringSize,defaultBinarySize, supportLob));
        }
        response.setTableMetadata(Arrays.asList(tableMetadata));
        response.setConditionList(getConditionList());
      }
    }

    // The single stats map is wrapped in a one-element list.
    if (appRes.getStats() != null && !appRes.getStats().isEmpty()) {
      List<Map<String, String>> listStats = new ArrayList<Map<String, String>>();
      listStats.add(appRes.getStats());
      response.setStatistics(listStats);
      log.debug(response.getStatistics().toString());
    }
    buildResponse(response, elapsedTime, remoteQueryText, appId);
    // On success, the stored reply is deleted only after the response is fully built.
    fileHandle.delResponseFromFileSystem(uniqueID);
    return response;
  }

  /**
   * Every occurrence is replaced, and the surrounding spaces are replaced with it.
   */
  public String addCollist_to_Query(String query, String columns){
    return query.replace(" <colList> ", columns);
  }

  /**
   * A non-empty partition list adds the nonstrict dynamic-partition SET statement to
   * remoteQueryText ahead of the query, which the caller adds next. For example, "INSERT INTO t
   * <partitionCols> SELECT" with "dt,region" becomes "INSERT INTO t PARTITION (dt,region)SELECT".
   * A null or empty list leaves a single space in place of the placeholder.
   */
  public String addPartitionCols(String query, String partitionCols, List<String> remoteQueryText) throws SQLException{
    
    log.trace("Enter addPartitionCols:: query "+query);

    if( partitionCols != null && partitionCols.isEmpty() == false){
      final String partitionStmt = "SET hive.exec.dynamic.partition.mode=nonstrict";
      log.debug("Executing... " + partitionStmt);
      remoteQueryText.add(partitionStmt);
      return query.replace(" <partitionCols> "," PARTITION (" + partitionCols + ")");
    }
    else
      return query.replace(" <partitionCols> "," ");
  }

    /**
     * Encodes schema discovery rows into indicator buffers. A missing linkBufferSize makes
     * Integer.parseInt throw NumberFormatException. Column definitions are always built as utf-16,
     * whatever encoding the reply gives. The same definitions serve as both the source and target
     * layouts for the row converter. The BufferOverflow message and code are passed along with the
     * buffer size.
     */
    protected List<ByteBuffer> buildIndicBuff(SparkAppResponse appRes) throws SQLException  {
        LinkedHashMap<String,String> columns = appRes.getColumnInfo();
        List<Object[]> rows = appRes.getSchemaDiscoveryRows();
        Integer linkBufferSize = Integer.parseInt(config.get("linkBufferSize"));
        String errorMsg = SparkErrors.BufferOverflow.getMessage();
        int errorCode = SparkErrors.BufferOverflow.getCode();
        Boolean supportLob =  Boolean.parseBoolean(config.get("lobSupport"));
        List<com.pribedex.querygrid.qgi.common.Column> list1 = buildColumnList(columns, "utf-16", defaultStringSize,defaultBinarySize , supportLob);
        Column[] defs = new Column[list1.size()];
        list1.toArray(defs);
        QGRowConverter rowC = new QGRowConverter(defs, defs, RCType.JAVA_TO_BINARY);
        SparkConnector s = new SparkConnector();
        return s.buildIndicBuffWarpper(rows,defs, rowC,linkBufferSize,errorMsg,errorCode);
    } 
}
