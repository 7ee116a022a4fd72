/*
 * Runs the SQL statements of one request in a Spark session and saves the response as JSON through
 * SparkAppUtils. executeSqlQueries opens the session and sets up the logger. It reads the request
 * from separate spark.* settings when spark.formatType is CSV, and otherwise from a JSON string in
 * spark.query.request, then dispatches on the statement type. Metadata queries fill an ordered
 * column map (name to type) that doExecute later substitutes for the <colList> placeholder, while
 * DESCRIBE FORMATTED output feeds the shared partitionCols buffer used for <partitionCols>.
 * Explain text, counts, stats, timings and errors collect in the shared response, which the
 * finally block serializes after stopping the session.
 */
package com.pribedex.querygrid.qgc.spark.sparkapplication;

import com.pribedex.querygrid.qgi.common.QGILogger;
import com.pribedex.querygrid.qgi.common.StatsCnfLvl;
import com.pribedex.querygrid.qgi.common.StatsFields;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.StructField;

import scala.Option;

/**
 * Fields carry state between the steps of one executeSqlQueries run; partitionCols is only ever
 * appended to, so a second run on the same instance would extend the earlier list.
 */
public class SparkApplication {

    SparkAppResponse response;
    SparkAppRequest request;
    String resultString;
    /**
     * Partition column names, each wrapped in backticks and followed by a space, separated by ",
     * ", e.g. "`a` , `b` ".
     */
    StringBuilder partitionCols;
    private QGILogger log;
    SparkSession spark = null;
    /**
     * Value of spark.formatType; "CSV" switches both the logger setup and the source of the
     * request.
     */
    Option<String> formatType;
    /**
     * Taken from spark.app.id; used in log and error messages and as the fallback id of the result
     * file.
     */
    String appID;
    /**
     * 2^32, added to a negative insert count in setActivityCount.
     */
    private static final long POWER_2_RAISE_32 = 4294967296L;


    /**
     * The logger stays null until executeSqlQueries assigns it, and the methods that log do not
     * check for null, except executeCleanup and the paths in executeSqlQueries.
     */
    public SparkApplication() {
        response = new SparkAppResponse();
        request = new SparkAppRequest();
        resultString = null;
        partitionCols = new StringBuilder();
        log = null;
    }

    /**
     * Rows before the first blank name or section header are column name/type pairs put into
     * columns. For export and explain-export, the rows after the Partition Information header
     * (minus its col_name row) become partition columns until a blank name or Detailed Table
     * Information. For rows (id,int), (dt,string), (# Partition Information), (# col_name,…),
     * (dt,string), (blank) in an export, columns gets id and dt, and partitionCols gets "`dt` ".
     */
    private void executeDescFormatted(String query, LinkedHashMap<String, String> columns) {
        log.trace("Entering executeDescFormatted ");
        Dataset<Row> queryOutput = spark.sql(query);
        List<Row> result = queryOutput.collectAsList();
        // Reads the table's serialization encoding from this same output and stores it in the
        // query properties.
        setEncoding(queryOutput);
        boolean collectInfo = false;
        boolean isParitionInfoNeeded = false;
        if ((request.getStmtType() == SparkAppRequest.StmtType.exportExecute
                || request.getStmtType() == SparkAppRequest.StmtType.explainExportExecute)) {
            isParitionInfoNeeded = true;
        }
        for (Row row : result) {
            String columnName = row.getString(0);
            String rowValue = row.getString(1);
            log.debug("ColumnName :: " + columnName + "rowValue :: " + rowValue);
            // Once collectInfo is set, every row enters this branch whatever its name.
            if (columnName.isEmpty() || columnName.contains("Partition Information")
                    || columnName.contains("Detailed Table Information") || collectInfo) {
                if (!collectInfo && columnName.trim().contains("Partition Information") && isParitionInfoNeeded) {
                    collectInfo = true;
                    continue;
                }
                if (collectInfo) {
                    if (columnName.trim().contains("col_name")) {
                        continue;
                    }
                    if (columnName.trim().isEmpty() || columnName.contains("Detailed Table Information")) {
                        break;
                    }
                    else {
                        generatePartitionColumnList(columnName);
                    }
                } else {
                    // Without an export type, the first blank name or section header ends the
                    // scan, so partition rows are never read.
                    break;
                }
            } else {
                columns.put(columnName, rowValue);
            }
        }
        // setQueryProperties ignores empty values, so an empty partition list adds no key.
        if (partitionCols != null) {
            setQueryProperties("partitionColsList", partitionCols.toString());
        }
        log.trace("Exiting executeDescFormatted ");
    }

    public void setEncoding(Dataset<Row> queryOutput) {
        String encoding = getEncoding(queryOutput);
        setQueryProperties("encoding", encoding);
    }

    /**
     * The separator goes only before the second and later names.
     */
    public void generatePartitionColumnList(String columnName){
        if (partitionCols.length() != 0) {
            partitionCols.append(", ");
        }
        partitionCols.append("`").append(columnName).append("` ");
    }

    /**
     * Keeps only the DESCRIBE rows whose col_name or data_type mentions serialization.encoding,
     * and returns "utf-16" when none of them yields a value.
     */
    private String getEncoding(Dataset<Row> queryOutput) {
        String encodingPattern = "serialization.encoding";
        List<Row> resultEncoding = queryOutput.where("data_type like '%" + encodingPattern + "%' OR col_name like '%" + encodingPattern + "%'").collectAsList();
        return getParsedTableProperty(resultEncoding, encodingPattern, "utf-16", true);
    }

    /**
     * An exact match on the trimmed first column returns the trimmed second column at once.
     * Otherwise, when isMap is set and the second column contains field, the fixed regex takes the
     * text after "serialization.encoding=" up to a comma, brace or bracket. For example,
     * "{serialization.encoding=UTF-8, x=y}" gives "UTF-8". A later match overwrites an earlier
     * one.
     */
    public String getParsedTableProperty(List<Row> result, String field, String defaultValue, boolean isMap) {
        String value = defaultValue;
        try {
            for (Row row : result) {
                String columnName = row.getString(0);
                String rowValue = row.getString(1);
                if (columnName.trim().equals(field)) {
                    value = rowValue.trim();
                    break;
                } else if (rowValue.contains(field) && isMap) {
                    String pattern = "serialization\\.encoding=([^,}\\]]*)";
                    // Create a Pattern object
                    Pattern r = Pattern.compile(pattern);
                    Matcher m = r.matcher(rowValue);
                    if (m.find()) {
                        value = m.group(1);
                    }
                }
            }
        } catch (Exception e) {
            return value;
        }
        return value;
    }

    /**
     * Because columns is a LinkedHashMap, a repeated name keeps its first position but takes the
     * last value.
     */
    private void executeDesc(String query, LinkedHashMap<String, String> columns) {
        log.trace("Entering executeDesc ");
        List<Row> result = spark.sql(query).collectAsList();
        for (Row row : result) {
            String columnName = row.getString(0);
            String rowValue = row.getString(1);
            columns.put(columnName, rowValue);
        }
        log.trace("Exiting executeDesc ");
    }

    /**
     * Each row's first column becomes one line of the explain text passed to the response.
     */
    public void executeExplain(String query){
        log.trace("Entering executeExplain "+query);
        List<Row> result = spark.sql(query).collectAsList();
        List<String> explainText = new LinkedList<>();
        for (Row row : result) {
            explainText.add(row.getString(0));
        }
        response.setExplainText(explainText);
        log.trace("Exiting executeExplain ");
    }

    /**
     * Only the schema is used and no rows are collected; each type is written in Spark's
     * simpleString form, such as "int" or "decimal(10,2)".
     */
    private void executeSelMeta(String query, LinkedHashMap<String, String> columns) {
        log.trace("Entering executeSelMeta ");
        StructField[] result = spark.sql(query).schema().fields();
        log.trace("result size is :" + result.length);
        for (StructField field : result) {
            columns.put(field.name(), field.dataType().simpleString());
        }
        log.trace("Exiting executeSelMeta ");
    }

    private void executeHelpMeta(String query, LinkedHashMap<String, String> columns) {
        log.debug("Entering executeHelpMeta ");
        StructField[] result = spark.sql(query).schema().fields();
        log.debug("result size is :" + result.length);
        for (StructField field : result) {
            columns.put(field.name(), field.dataType().simpleString());
        }
        log.debug("Exiting executeHelpMeta ");
    }

    /**
     * Runs each statement in order and discards its result.
     */
    private void executeQuery(List<String> queryText) {
        for (String query : queryText) {
            log.info("QueryText :: " + queryText);
            spark.sql(query);
        }
    }

    /**
     * Prefixes are matched case-insensitively. "DESCRIBE FORMATTED" must be tested before
     * "DESCRIBE", because the shorter prefix matches both. Any other statement runs only for its
     * side effects.
     */
    private void doMetadata(LinkedHashMap<String, String> columns) {
        log.trace("Entering doMetadata ");
        for (String query : request.getMetaQueries()) {
            log.info("QueryText :: " + query);
            String queryUpper = query.toUpperCase();
            if (queryUpper.startsWith("DESCRIBE FORMATTED")) {
                executeDescFormatted(query, columns);
            } else if (queryUpper.startsWith("DESCRIBE")) {
                executeDesc(query, columns);
            } else if (queryUpper.startsWith("SELECT") || queryUpper.startsWith("WITH")) {
                executeSelMeta(query, columns);
            } else {
                spark.sql(query);
            }
        }
        log.trace("Exiting doMetadata ");

    }

    /**
     * Every meta query is treated as a schema lookup, whatever its prefix.
     */
    private void doHelpMetadata(LinkedHashMap<String, String> columns) {
        log.debug("Entering doHelpMetadata ");
        for (String query : request.getMetaQueries()) {
            executeHelpMeta(query, columns);
        }
        log.debug("Exiting doHelpMetadata ");
    }

    /**
     * Returns the first column of the last row as a long, or -1 when the query gives no rows.
     */
    private long getCount(String query) {
        log.trace("Inside getCount");
        long count = -1;
        List<Row> result = spark.sql(query).collectAsList();
        for (Row row : result) {
            count = row.getLong(0);
        }
        log.trace("Inside getCount" + count);
        return count;
    }

    /**
     * Metadata runs first so that columns and partitionCols are filled before the placeholders are
     * replaced. The result is the time of the last timed step: nanoseconds for view creation or
     * insert, milliseconds for stats, and -1 if nothing was timed.
     */
    private long doExecute(LinkedHashMap<String, String> columns) throws SQLException {
        long elapsedTime = -1;
        doMetadata(columns);
        long count1 = -1;
        boolean isFirstTime = true;
        log.trace("Entering doExecute ");

        for (String query : request.getQueries()) {
            log.info("query is :: " + query);
            // Prefixes here are case-sensitive, unlike in doMetadata.
            if (query.startsWith("CREATE TEMPORARY VIEW") && query.contains(" <colList> ")) {
                StringBuilder collist = getColumnList(columns);
                if(collist != null) {
                    setQueryProperties("columnList", collist.toString());
                }
                // The placeholder, with its surrounding spaces, becomes e.g. "`id` int, `name`
                // string" for the map {id=int, name=string}.
                String replacedQuery = query.replace(" <colList> ", collist.toString());
                log.trace("replaced Executing query :  " + replacedQuery);
                long startTime = System.nanoTime();
                spark.sql(replacedQuery);
                elapsedTime = System.nanoTime() - startTime;
            } else if ((query.startsWith("EXPLAIN INSERT INTO") || query.startsWith("INSERT INTO"))
                    && query.contains(" <partitionCols> ")) {
                query = addPartitionCols(query);
                long startTime = System.nanoTime();
                // For any other statement type the placeholder is replaced, but neither branch
                // runs the query.
                if (request.getStmtType() == SparkAppRequest.StmtType.exportExecute) {
                    spark.sql(query);
                } else if (request.getStmtType() == SparkAppRequest.StmtType.explainExportExecute) {
                    executeExplain(query);
                }
                elapsedTime = System.nanoTime() - startTime;
            } else if (query.startsWith("EXPLAIN INSERT INTO") && request.getStmtType() == SparkAppRequest.StmtType.explainImportExecute) {
                executeExplain(query);
            } else if (query.startsWith("SELECT COUNT(*) FROM") && request.getStmtType() == SparkAppRequest.StmtType.exportExecute) {
                // The first count sets the baseline, and each later count is compared against that
                // same baseline.
                if (isFirstTime) {
                    count1 = getCount(query);
                    isFirstTime = false;
                } else {
                    setActivityCount(count1, query);
                }
            } else if (query.startsWith("SELECT COUNT(*) FROM") && request.getStmtType() == SparkAppRequest.StmtType.stats) {
                // Stats time is measured in milliseconds, while the other branches measure
                // nanoseconds.
                elapsedTime = setStatistics(StatsCnfLvl.HighConf.toString(), query, System.currentTimeMillis());
            }
            else if(query.startsWith("ADD JAR")){
                // A failing ADD JAR is logged and skipped, so the remaining queries still run.
                try{
                spark.sql(query);
                } catch (Exception exception) {
                    log.warn("AppID : "+appID+" Ignoring exception as ADD JAR can fail on Ranger", exception);
                }
            }
            else {
                spark.sql(query);
            }
        }
        log.trace("Exiting doExecute ");
        return elapsedTime;
    }

    /**
     * The elapsed milliseconds include the count query itself; row count, confidence level and
     * elapsed time go into the response under the StatsFields keys.
     */
    public long setStatistics(String cnfLvl, String query, long startTime) throws SQLException {
        long noOfRows = getCount(query);
        long elapsedTime = System.currentTimeMillis() - startTime;
        String elapsedSecsStr = String.valueOf(elapsedTime);
        LinkedHashMap<String, String> stats = new LinkedHashMap<>();
        stats.put(StatsFields.RowCount.toString(), String.valueOf(noOfRows));
        stats.put(StatsFields.CnfLvl.toString(), cnfLvl);
        stats.put(StatsFields.ElapsedSecs.toString(), elapsedSecsStr);
        response.setStats(stats);
        log.debug("stats = {} {} {}", String.valueOf(noOfRows), cnfLvl, elapsedSecsStr);
        return elapsedTime;
    }

    /**
     * Copies each row's values into an array per row; each query passes its own list to the
     * response, and the returned time is that of the last query.
     */
    private long doHelpExecute() {
        long elapsedTime = -1;
        log.debug("Entering doHelpExecute ");
        for (String query : request.getQueries()) {
            long startTime = System.nanoTime();
            List<Row> result = spark.sql(query).collectAsList();
            elapsedTime = System.nanoTime() - startTime;
            List<Object[]> schemaDiscoveryRows = new LinkedList<>();
            for (Row row : result) {
                Object[] rowList = new Object[row.length()];
                for (int i = 0; i < row.length(); i++) {
                    rowList[i] = row.get(i);
                }
                schemaDiscoveryRows.add(rowList);
            }
            response.setSchemaDiscoveryRows(schemaDiscoveryRows);
        }
        return elapsedTime;
    }

    /**
     * ", " goes before every entry but the first; an empty map yields an empty builder, so the
     * placeholder simply disappears from the view statement.
     */
    private StringBuilder getColumnList(LinkedHashMap<String, String> columns) {
        StringBuilder collist = new StringBuilder();
        int j = 0;
        for (Map.Entry<String, String> col : columns.entrySet()) {
            if (j > 0 && j < columns.size()) {
                collist.append(", ");
            }
            collist.append("`").append(col.getKey()).append("` ").append(col.getValue());
            j++;
        }
        return collist;
    }

    /**
     * Counts of 100 then 150 give 50. When both queries return no rows (-1 and -1) the count is 1.
     * Counts of 10 then 5 give -5, which becomes 4294967291.
     */
    private void setActivityCount(long count1, String query) {
        long count2 = getCount(query);
        log.trace("count1 is :: " + count1 + "count2 is :: " + count2);
        long activityCount = (count1 == -1 && count2 == -1) ? 1 : (count2 - count1);
        if (activityCount < 0) {
            activityCount = POWER_2_RAISE_32 + activityCount;
        }
        response.setInsertCount(activityCount);
        log.trace("Insert activityCount: {}", activityCount);
    }

    /**
     * With a non-empty list, nonstrict dynamic partition mode is set in the session first, and "
     * <partitionCols> " becomes " PARTITION (`dt` )". Otherwise the placeholder becomes one space,
     * so the surrounding words stay apart.
     */
    private String addPartitionCols(String query) {
        if (partitionCols != null && !partitionCols.toString().isEmpty()) {
            String partitionStmt = "SET hive.exec.dynamic.partition.mode=nonstrict";
            log.info("QueryText :: " + partitionStmt);
            spark.sql(partitionStmt);
            query = query.replace(" <partitionCols> ", " PARTITION (" + partitionCols + ")");
        } else {
            query = query.replace(" <partitionCols> ", " ");
        }
        return query;
    }

    /**
     * Runs the request's drop queries; it is called only from the failure path of
     * executeSqlQueries.
     */
    private void executeCleanup() {
        if (log != null) {
            log.trace("Entering executeCleanup ");
        }
        for (String query : request.getDropQueries()) {
            spark.sql(query);
        }
        if (log != null) {
            log.trace("Exiting executeCleanup ");
        }
    }

    /**
     * "a=1 b=2" gives {a=1, b=2}; a token without "=" throws ArrayIndexOutOfBoundsException, and a
     * repeated key throws IllegalStateException from Collectors.toMap.
     */
    private Map<String, String> splitToMap(String input) {
        return Arrays.stream(input.split(" ")).map(s -> s.split("=")).collect(Collectors.toMap(a -> a[0], a -> a[1]));
    }

    /**
     * Logger setup happens before the try, so an exception there propagates without a result file
     * being written.
     */
    public void executeSqlQueries(Boolean enableHiveSupport) throws SQLException {
        if (enableHiveSupport) {
            spark = SparkSession.builder().appName("Spark Application").enableHiveSupport().getOrCreate();
        } else {
            spark = SparkSession.builder().appName("Spark Application").getOrCreate();
        }
        formatType = spark.conf().getOption("spark.formatType");
        appID = getAppID();
        String loggingProperties = null;
        if(formatType.nonEmpty() && formatType.get().equals("CSV")){
            Map<String, String> configMap = new HashMap<>();
            String logFilePath = "/tmp/";
            Option<String> logFilePath1 = spark.conf().getOption("spark.logfilePath");
            if(logFilePath1.nonEmpty()){
                logFilePath = logFilePath1.get();
            }
            configMap.put("logfilePath", logFilePath);
            configMap.put("connectorPath", "/tmp/");
            configMap.put("enableLogging", "DEBUG");
            log = QGILogger.getRCLogger(SparkApplication.class, "sparkapp", configMap);
        }
        else{
            // spark.loggingProperties must be set, since Option.get throws on None. Braces and
            // commas are stripped, so "{fabricPath=/x, connectorName=c}" becomes "fabricPath=/x
            // connectorName=c" for splitToMap.
            loggingProperties = spark.conf().getOption("spark.loggingProperties").get();
            loggingProperties = loggingProperties.replaceAll("[{,}]", "");
            Map<String, String> logConfig = splitToMap(loggingProperties);
            log = QGILogger.getLogger(logConfig.get("fabricPath"), SparkApplication.class, logConfig.get("connectorName"), logConfig);
        }
        // On a bad request the error is set in the response; the finally block still stops the
        // session and writes the result file.
        try {
            if (!convertToReq()) {
                return;
            }
            LinkedHashMap<String, String> columns = new LinkedHashMap<>();
            switch (request.getStmtType()) {
                case metadata:
                    doMetadata(columns);
                    response.setColumnInfo(columns);
                    break;

                case helpMetadata:
                    doHelpMetadata(columns);
                    response.setColumnInfo(columns);
                    break;

                case passthru:
                case validate:
                    executeQuery(request.getQueries());
                    break;

                case helpExecute:
                    // The first query goes through spark.sql twice: here for its schema, and again
                    // in doHelpExecute for its rows.
                    executeHelpMeta(request.getQueries().get(0), columns);
                    response.setColumnInfo(columns);
                    // elapsedTime is declared in this case and is reused by the later cases, since
                    // a switch shares one scope.
                    long elapsedTime = doHelpExecute();
                    setQueryInfo(elapsedTime);
                    break;

                case importExecute:
                case exportExecute:
                case explainExportExecute:
                case explainImportExecute:
                    elapsedTime = doExecute(columns);
                    response.setColumnInfo(columns);
                    setQueryInfo(elapsedTime);
                    break;

                case stats:
                    elapsedTime = doExecute(columns);
                    response.setColumnInfo(columns);
                    setQueryInfo(elapsedTime);
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (log != null) {
                log.error("AppID : "+appID+" "+ e);
            }
            setError(e);
            executeCleanup();
            return;
        } finally {
            // The session is stopped before the response is serialized, and the write still
            // receives this same spark reference.
            spark.stop();
            resultString = SparkAppJSONConverter.convertFromResp(response);
            if(log != null) {
                log.trace("resultString is :" + resultString);
                log.trace("calling writeToFileSystem");
            }
            writeToFileSystem();
        }
    }

    /**
     * Sets appID from spark.app.id when present; otherwise appID keeps its current value.
     */
    private String getAppID() {
        Option<String> appID1 = spark.conf().getOption("spark.app.id");
        if(appID1.nonEmpty()){
            appID = appID1.get();
        }
        else{
            log.warn("Unable to get ApplicationID");
        }
        return appID;
    }

    /**
     * Writes to "/tdqg-spark/spark_app_<id>.txt". A failure is logged and rethrown, and since this
     * runs in a finally block, that exception replaces any earlier outcome.
     */
    private void writeToFileSystem() throws SQLException {
        try{
            SparkAppUtils.writeToFileSystem(resultString, "/tdqg-spark/" + "spark_app_" + getUniqueId() + ".txt", spark);
        } catch (Exception e) {
            if(log != null) {
                log.error("AppID : " + appID + " " + e);
            }
            throw e;
        }
    }

    /**
     * Uses the request uuid unless it is null or empty, and falls back to appID; if both are
     * missing it throws.
     */
    public String getUniqueId(){
        String uniqueID = Optional.ofNullable(request.getUuid()).filter(s -> !s.isEmpty()).orElse(appID);
        if(uniqueID != null && !uniqueID.isEmpty()){
            return uniqueID;
        }
        else{
            throw new RuntimeException("Unable to get uniqueID");
        }
    }

    /**
     * Each list is split on commas, so a single statement cannot contain a comma. Without
     * spark.stmtType the request stays as it was. An unknown type name makes Enum.valueOf throw,
     * which convertToReq catches.
     */
    private void setRequestForCSV(){
        String[] metaQueries = null;
        String[] queries = null;
        String[] dropQueries = null;
        String statementType = "";
        String uuid = "";
        Option<String> metaQueries1 = spark.conf().getOption("spark.metaQueries");
        if(metaQueries1.nonEmpty()) {
            metaQueries = metaQueries1.get().split(",");
        }
        Option<String> queries1 = spark.conf().getOption("spark.queries");
        if(queries1.nonEmpty()) {
            queries = queries1.get().split(",");
        }
        Option<String> dropQueries1 = spark.conf().getOption("spark.dropQueries");
        if(dropQueries1.nonEmpty()) {
            dropQueries = dropQueries1.get().split(",");
        }
        Option<String> statementType1 = spark.conf().getOption("spark.stmtType");
        if(statementType1.nonEmpty()){
            statementType = statementType1.get();
        }
        Option<String> uuid1 = spark.conf().getOption("spark.uuid");
        if(uuid1.nonEmpty()){
            uuid = uuid1.get();
        }
        if(statementType != null && !statementType.isEmpty()){
            SparkAppRequest.StmtType stmtType = Enum.valueOf(SparkAppRequest.StmtType.class, statementType);
            request = new SparkAppRequest(Arrays.asList(metaQueries), Arrays.asList(queries),
            Arrays.asList(dropQueries), stmtType, uuid);
        }
    }

    /**
     * Any parse failure, including Option.get on a missing spark.query.request, records the error
     * and returns false.
     */
    private boolean convertToReq() {
        try {
            log.trace("Entering convertToReq:");
            if(formatType.nonEmpty() && formatType.get().equals("CSV")){
                setRequestForCSV();
            }
            else {
                String sparkQuery = spark.conf().getOption("spark.query.request").get();
                request = SparkAppJSONConverter.convertToReq(sparkQuery);
            }
            log.info("Got request:" + request.toString());
            log.trace("End convertToReq:");
            return true;
        } catch (Exception ex) {
            log.debug("AppID : "+appID+" "+ ex);
            setError(ex);
            return false;
        }
    }

    /**
     * The message is the error's message followed directly by the cause's message, with SQLState
     * "[ApplicationException]" and the error's code as vendor code.
     */
    public static SQLException createSQLException(SparkAppErrors error, Throwable t) {
        return new SQLException(error.getMessage() + t.getMessage(), "[ApplicationException]", error.getCode(), t);
    }

    /**
     * The message is prefixed with the app id; an exception without a message yields "null".
     */
    private void setError(Exception e) {
        response.setErrorMsg("AppID : "+appID+" "+e.getMessage());
    }

    /**
     * Creates the query-info map on first use; later calls overwrite elapsed_time.
     */
    private void setQueryInfo(long elapsedTime) {
        log.trace("Entering setQueryInfo:");
        if(response.getQueryInfo() != null) {
            response.getQueryInfo().put("elapsed_time", String.valueOf(elapsedTime));
        }
        else{
            LinkedHashMap<String, String> queryInfo = new LinkedHashMap<>();
            queryInfo.put("elapsed_time", String.valueOf(elapsedTime));
            response.setQueryInfo(queryInfo);
        }
        log.trace("Exiting setQueryInfo");
    }

    /**
     * Null or empty values are skipped; a repeated key overwrites the earlier value.
     */
    private void setQueryProperties(String key, String value){
       if(value != null && !value.isEmpty()) {
           if (response.getQueryProperties() != null) {
               response.getQueryProperties().put(key, value);
           } else {
               LinkedHashMap<String, String> queryProperties = new LinkedHashMap<>();
               queryProperties.put(key, value);
               response.setQueryProperties(queryProperties);
           }
       }

    }
}
