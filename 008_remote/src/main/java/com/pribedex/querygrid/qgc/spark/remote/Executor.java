/*
 * Defines the contract a Spark connector executor fulfils for the remote service, together with
 * default helpers shared by implementations. The abstract methods each take a QueryRequest and the
 * lists of QueryStep objects for one kind of request, such as import, export, explain, statistics
 * or passthrough, and return a QueryResponse. The defaults pick the table metadata for a request
 * and fill in the response's session properties and timing. They also turn a name-to-type map into
 * Column lists checked against the export target, and wrap errors with SparkErrors codes. Finally,
 * they record the names of tables and temporary views made by CREATE statements in sets owned by
 * the caller.
 */
package com.pribedex.querygrid.qgc.spark.remote;

import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.Conditions;
import com.pribedex.querygrid.qgi.common.ConnectorType;
import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.QueryResponse;
import com.pribedex.querygrid.qgi.common.QueryStep;
import com.pribedex.querygrid.qgi.common.RequestType;
import com.pribedex.querygrid.qgi.common.TableMetadata;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Executor interface provides a link between the RemoteServiceHandler and the connector/executor.
 */
public interface Executor {

    //2^32
    long POWER_2_RAISE_32 = 4294967296L;

    /**
     * Get the table metadata, which may be stored in the QueryRequest in various ways depending on the RequestType.
     */
    default TableMetadata getTableMetadata(QueryRequest request) {
        // Insert-style requests (plain, explain, and both CT variants) take the first export
        // metadata entry. Every other request takes the first import entry, or an empty
        // TableMetadata when the import count is zero.
        TableMetadata tableMetadata;
        if(request.getRequestType() == RequestType.Insert || request.getRequestType() == RequestType.ExplainInsert
            || request.getRequestType() == RequestType.InsertWithCT || request.getRequestType() == RequestType.InsertWithUniqueCT) {
                tableMetadata = request.getQueryExportMetadata().get(0);
        }
        else {
            // We won't use Table Metadata for certain request types (such as Passthru).
            // But we must have something to return.
            if (request.getQueryImportCount() > 0) {
                tableMetadata = request.getQueryImportMetadata().get(0);
            } else {
                tableMetadata = new TableMetadata();
            }
        }
        return tableMetadata;
    }

    /**
     * Util method to Set QueryInfo
     * */
    default void setQueryInfo(QueryResponse response, long elapsedTime){
        // An existing queryInfo map is reused, so any entries already in it are kept; a new map is
        // created only when none is present. The elapsed time is stored as a decimal string, so
        // 1530 becomes "1530".
        if(response.getQueryInfo() != null){
            response.getQueryInfo().put("elapsed_time", String.valueOf(elapsedTime));
        }
        else{
            Map<String,String> queryInfo = new HashMap<>();
            queryInfo.put("elapsed_time", String.valueOf(elapsedTime));
            response.setQueryInfo(queryInfo);
        }
    }

    /**
     * Util method to build up QueryResponse
     * */
    default void buildResponse(QueryResponse response, long elapsedTime, List<String> remoteQueryText, String appId) {
        // Session properties and session info are replaced with fresh maps on every call, while
        // query info is merged through setQueryInfo. The queryId entry is added only for a
        // non-null appId, so sessionInfo may be left empty.
        Map<String,String> sessionInfo = new HashMap<>();
        Map<String,String> sessionProperties = new HashMap<>();
        sessionProperties.put("TARGET_TYPE",ConnectorType.SPARK.getTypeString());
        sessionProperties.put("TARGET_VERSION", "2.1");
        if(appId != null){
            sessionInfo.put("queryId", appId);
        }
        response.setSessionProperties(sessionProperties);
        response.setSessionInfo(sessionInfo);
        response.setRemoteQueryText(remoteQueryText);
        setQueryInfo(response, elapsedTime);
    }

    /**
     * Util method to build exported column list
     * */
    default List<Column> buildExportColsList(LinkedHashMap<String, String> columns, QueryRequest request, String encoding, int defaultStringSize, int defaultBinarySize, Boolean supportLob) throws SQLException{
        // Only the first export metadata entry is compared. The remote columns are built first, so
        // both lists are in hand before validation starts.
        TableMetadata tableMetadata = request.getQueryExportMetadata().get(0);
        List<Column> insertCols = tableMetadata.getColumnList();
        List<Column> resultColList =  buildColumnList(columns, encoding, defaultStringSize, defaultBinarySize, supportLob);
        List<Column> finalColsList = new ArrayList<>();
        // When the target lists no columns, the remote column list is returned as built, with no
        // name or count check.
        if(insertCols != null && (insertCols == null || !insertCols.isEmpty())) {
            // The counts must match exactly, so inserting into a subset of the target's columns is
            // rejected with SubsetInsertColumns.
            if (insertCols.size() != resultColList.size()) {
                throw new SQLException(SparkErrors.SubsetInsertColumns.getMessage(), "[ConnectorException]", SparkErrors.SubsetInsertColumns.getCode());
            }

            Iterator colsIt = resultColList.iterator();

            // Walks both lists in step and compares names by position, ignoring case. Target (ID,
            // NAME) against remote (id, name) passes, while remote (name, id) raises
            // MismatchOrderInsertColumns at the first pair. The remote Column objects, not the
            // target ones, are collected.
            for (Column col: insertCols) {
                Column temp = (Column) colsIt.next();
                if(temp.getName().equalsIgnoreCase(col.getName())) {
                    finalColsList.add(temp);
                } else {
                    throw new SQLException(SparkErrors.MismatchOrderInsertColumns.getMessage(), "[ConnectorException]", SparkErrors.MismatchOrderInsertColumns.getCode());
                }
            }

            if(finalColsList.size() != insertCols.size()) {
                throw new SQLException(SparkErrors.MismatchInsertColumns.getMessage(), "[ConnectorException]", SparkErrors.MismatchInsertColumns.getCode());
            }

            return finalColsList;
        }

        return resultColList;
    }

    /**
     * Util method that builds a column list from string columns map
     * */
    default List<Column> buildColumnList(LinkedHashMap<String, String> columns, String encoding, int defaultStringSize, int defaultBinarySize, Boolean supportLob){
        // Iterating the LinkedHashMap keeps the columns in the order their names were inserted.
        // Each type string goes to SparkColumnBuilder together with the default sizes, the
        // encoding and the LOB flag.
        List<Column> columnList = new ArrayList<>();
        for(Map.Entry<String,String> col : columns.entrySet()){
            String name = col.getKey();
            String type = col.getValue();
            Column column = SparkColumnBuilder.createColumnFromType(name, type, defaultBinarySize, defaultStringSize, encoding, supportLob);
            columnList.add(column);
        }
        return columnList;
    }

    /**
     * Util method to create SQL Exception
     */
    default SQLException createSQLException(SparkErrors error, Throwable t) {
        // The cause's message is appended right after the SparkErrors text with no separator, and
        // the SQL state is fixed to "[ConnectorException]". A cause with a null message adds the
        // text "null".
        return new SQLException(error.getMessage() + t.getMessage(), "[ConnectorException]", error.getCode(), t);
    }

    /**
     * Util method to create SQL Exception
     */
    default SQLException createSQLException(SparkErrors error, Throwable t, String errorMsg) {
        // Works like the two-argument form, but the caller supplies the text appended to the
        // SparkErrors message instead of the cause's message.
        return new SQLException(error.getMessage() + errorMsg, "[ConnectorException]", error.getCode(), t);
    }

    /**
     * Returns the conditions supported by this connector
     * */
    default List<Conditions> getConditionList(){
        // A new list is built on each call, so a caller may change it without affecting later
        // calls.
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
        conditionList.add(Conditions.Like);
        return conditionList;
    }

    default String getTableNameFromCreate(String query, String prefix) {
        // The name ends at the first case-insensitive " WITH (", else at the first " AS ", else at
        // the first opening parenthesis. With prefix "CREATE TABLE ", the query "CREATE TABLE t1
        // AS SELECT 1" yields "t1 ", and callers trim it. If none of the three markers appears,
        // endIndex stays -1 and substring throws.
        Matcher withMatcher = Pattern.compile(" WITH \\(", Pattern.CASE_INSENSITIVE).matcher(query);
        int endIndex = withMatcher.find() ? withMatcher.start() : -1;
        if (endIndex == -1) {
            Matcher asMatcher = Pattern.compile(" AS ", Pattern.CASE_INSENSITIVE).matcher(query);
            endIndex = asMatcher.find() ? asMatcher.start() : -1;
        }

        if (endIndex == -1) {
            endIndex = query.indexOf("(");
        }

        return query.substring(prefix.length(), endIndex);
    }

    default void trackCreatedTablesAndViews(Set<String> createdTables, Set<String> createdViews, String query) {
        // Trimming first lets a statement with leading whitespace still match, and the prefix test
        // ignores case. So "create table x (a int)" records "x", found by cutting at the
        // parenthesis and trimming. Other statements, including CREATE VIEW without TEMPORARY, add
        // nothing.
        query = query.trim();
        if(query.regionMatches(true, 0, "CREATE TABLE ", 0, "CREATE TABLE ".length())) {
            createdTables.add(getTableNameFromCreate(query, "CREATE TABLE ").trim());
        } else if (query.regionMatches(true, 0, "CREATE TEMPORARY VIEW ", 0, "CREATE TEMPORARY VIEW ".length())) {
            createdViews.add(getTableNameFromCreate(query, "CREATE TEMPORARY VIEW ").trim());
        }
    }

    boolean doValidateConnection() throws SQLException;

    QueryResponse getQueryMetadata(QueryRequest request, List<QueryStep> queryMetadataDiscoverySteps) throws SQLException;

    QueryResponse getSchemaDiscoveryMetadata(QueryRequest request, List<QueryStep> similitudeFuncSteps) throws SQLException;

    QueryResponse getExplainImport(QueryRequest request, List<QueryStep> queryText, List<QueryStep> getPlan, List<QueryStep> dropStatement) throws SQLException;

    QueryResponse getExplainExport(QueryRequest request, List<QueryStep> createStatement, List<QueryStep> insertStatement, List<QueryStep> dropStatement) throws SQLException;

    QueryResponse getImport(QueryRequest request, List<QueryStep> importQuerySteps, List<QueryStep> getCompileTimeSteps, List<QueryStep> dropTableSteps) throws SQLException;

    QueryResponse getExport(QueryRequest request, List<QueryStep> createTableSteps, List<QueryStep> insertTableSteps, List<QueryStep> dropTableSteps) throws SQLException;

    QueryResponse getSchemaDiscovery(QueryRequest request, List<QueryStep> getMetadataSteps) throws SQLException;

    QueryResponse getPassThru(QueryRequest request, List<QueryStep> getPassthruSteps) throws SQLException;

    QueryResponse getDynamicStatistics(QueryRequest request, List<QueryStep> getPlan, List<QueryStep> dropStatement) throws SQLException;

    QueryResponse getStaticStats(QueryRequest request, List<QueryStep> getStatsSteps) throws SQLException;

    void shutDown();

    void handleAbortRequest(String queryId);
}
