package com.pribedex.querygrid.qgi.common;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 *
 * This class is responsible for building the queries of the below execution flow as per
 * the request type.
 * 
 * Execution Flow: 
 * VALIDATE CONNECTOR: getValidationQuery SCHEMA DISCOVERY: {@link QueryController
 * #schemaDiscoveryRequest(QueryRequest, ConnectorContext)} 
 * EXPLAIN QUERY: {@link QueryController #explainRequest(QueryRequest,
 * ConnectorContext)} 
 * ALIGNER:	{@link QueryController #importQueryMetadataRequest(QueryRequest,
 * ConnectorContext)}] 
 * IMPORT QUERY: {@link QueryController #importRequest(QueryRequest,
 * ConnectorContext)}] 
 * EXPORT QUERY: {@link QueryController #exportQueryMetadataRequest(QueryRequest,
 * ConnectorContext)} getExportQuery() PASS-THRU: {@link QueryController
 * #passThruRequest(QueryRequest, ConnectorContext)}
 */
public abstract class QueryBuilder {

    /**
     * Builds connector validating query.
     * 
     * @return Query Steps
     */
    public abstract List<QueryStep> getValidationQuery() throws SQLException;

    /**
     * Builds Foreign Function Schema Discovery query. By default no steps are built.
     * 
     * @return Query Steps
     */
    public List<QueryStep> getForeignFunctionSchemaQuery(QueryRequest request) throws SQLException {
        return new ArrayList<>();
    }

    /**
     * Builds Table Schema Discovery query for user selected table.
     * 
     * @return Query Steps
     */
    public abstract List<QueryStep> getTableSchemaQuery(QueryRequest request) throws SQLException;

    /**
     * Builds SchemaSchema Discovery query for user selected schema.
     * Example:
     * Desired Output:
     * database A
     *	table T1
     *	table T2
     *
     * @return Query Steps
     */
    public abstract List<QueryStep> getSchemaSchemaQuery(QueryRequest request) throws SQLException;

    /**
     * Builds DatabaseSchema Discovery query for user selected database.
     * Example:
     * Desired Output:
     * database A
     * table T1
     * table T2
     *
     * @return Query Steps
     */
    public abstract List<QueryStep> getDatabaseSchemaQuery(QueryRequest request) throws SQLException;

    /**
     * Builds Databases Discovery query.
     * Example:
     * Desired Output:
     * database A
     * database B
     *
     * @return Query Steps
     */
    public abstract List<QueryStep> getDatabasesSchema(QueryRequest request) throws SQLException;

    /**
     * Builds Schema Meta Request Query.
     * 
     * @return Query Steps
     */
    public abstract List<QueryStep> getSchemaDiscoveryMetaRequestQuery(QueryRequest request) throws SQLException;

    /**
     * Builds Schema Exec Request Query.
     * 
     * @return Query Steps
     */
    public abstract List<QueryStep> getSchemaDiscoveryExecRequestQuery(QueryRequest request) throws SQLException;

    /**
     * Builds Meta Request Query, limited to a single row.
     * 
     * @return Query Steps
     */
    public List<QueryStep> getMetaRequestQuery(QueryRequest request) throws SQLException {
        TableMetadata tableMetadata;
        StringBuilder query = new StringBuilder();
        if (request.getQueryText() != null && !request.getQueryText().isEmpty()) {
            // Only the first statement of queryText is used; any later entries are ignored for the
            // meta query.
            int pos = request.getQueryText().get(0).indexOf(" LIMIT");
            // The match is case-sensitive and on the first " LIMIT", so " limit 10" is kept and
            // the result gets a second limit; pos 0 cannot occur because of the leading space.
            if (pos > 0) {
                // Everything from the first " LIMIT" on is cut, so "SELECT a FROM t LIMIT 50"
                // becomes "SELECT a FROM t" before " LIMIT 1" is added.
                query.append(request.getQueryText().get(0).substring(0, pos));
            } else {
                query.append(request.getQueryText().get(0));
            }
            query.append(" LIMIT 1");
        } else {
            // An Insert request reads its table from the export metadata, every other type from
            // the import metadata; that list must hold at least one entry or get(0) throws.
            if (request.getRequestType() == RequestType.Insert) {
                tableMetadata = request.getQueryExportMetadata().get(0);
            } else {
                tableMetadata = request.getQueryImportMetadata().get(0);
            }
            query.append("SELECT ");
            // A null or empty column list selects every column with "*".
            if (tableMetadata.getColumnList() != null) {
                Iterator<Column> itrCol = tableMetadata.getColumnList().iterator();
                if (itrCol.hasNext()) {
                    query.append(itrCol.next().getName());
                    while (itrCol.hasNext()) {
                        query.append(", ");
                        query.append(itrCol.next().getName());
                    }
                } else {
                    query.append("*");
                }
            } else {
                query.append("*");
            }
            query.append(" FROM ");
            // A null or empty database falls back to the "default" qualifier, so the table is
            // always written as database.table.
            if (tableMetadata.getDatabase() != null && !tableMetadata.getDatabase().isEmpty()) {
                query.append(tableMetadata.getDatabase().trim());
                query.append(".");
            } else {
                query.append("default.");
            }
            // The table name must be non-null; it is trimmed but not quoted, so names that need
            // quoting must already carry their quotes.
            query.append(tableMetadata.getTable().trim());
            query.append(" LIMIT 1");
        }
        List<QueryStep> querySteps = new ArrayList<>();
        // A single dmlSelect step is always returned, so callers can read element 0.
        querySteps.add(new QueryStep(query.toString(), QueryStep.QueryType.dmlSelect));
        return querySteps;
    }

    /**
     * Builds explanation Query for QueryGrid import query.
     * @return Query Steps
     */
    public abstract List<QueryStep> getExplainImportQuery(QueryRequest request) throws SQLException;

    /**
     * Builds explanation Query for QueryGrid export query.
     * @return Query Steps
     */
    public abstract List<QueryStep> getExplainExportQuery(QueryRequest request) throws SQLException;

    /**
     * Builds explanation Query for QueryGrid import with export query pattern.
     * @return Query Steps
     */
    public abstract List<QueryStep> getExplainImportWExpQuery(QueryRequest request) throws SQLException;

    /**
     * Builds Import query for QueryGrid import query.
     * @return Query Steps
     */
    public List<QueryStep> getImportQuery(QueryRequest request) throws SQLException {
        TableMetadata tableMetadata;
        StringBuilder selectQuery = new StringBuilder();
        if (request.getQueryText() != null && !request.getQueryText().isEmpty()) {
            // Query text is passed through unchanged, with no LIMIT stripping, unlike
            // getMetaRequestQuery.
            selectQuery.append(request.getQueryText().get(0));
        } else {
            // Unlike getMetaRequestQuery, this always reads import metadata, whatever the request
            // type.
            tableMetadata = request.getQueryImportMetadata().get(0);
            selectQuery.append("SELECT ");
            if (tableMetadata.getColumnList() != null) {
                Iterator<Column> itrCol = tableMetadata.getColumnList().iterator();
                if (itrCol.hasNext()) {
                    selectQuery.append(itrCol.next().getName());
                    while (itrCol.hasNext()) {
                        selectQuery.append(", ");
                        selectQuery.append(itrCol.next().getName());
                    }
                } else {
                    selectQuery.append("*");
                }
            } else {
                selectQuery.append("*");
            }
            selectQuery.append(" FROM ");
            // Same database.table form as the meta query, with "default." when no database is set.
            if (tableMetadata.getDatabase() != null && !tableMetadata.getDatabase().isEmpty()) {
                selectQuery.append(tableMetadata.getDatabase().trim());
                selectQuery.append(".");
            } else {
                selectQuery.append("default.");
            }
            selectQuery.append(tableMetadata.getTable().trim());
        }
        List<QueryStep> querySteps = new ArrayList<>();
        querySteps.add(new QueryStep(selectQuery.toString(), QueryStep.QueryType.dmlSelect));
        return querySteps;
    }

    /**
     * Builds Import query for QueryGrid import with export query pattern.
     * @return Query Steps
     */
    public abstract List<QueryStep> getImportwithExportQuery(QueryRequest request) throws SQLException;

    /**
     * Builds Export query for QueryGrid export query.
     * @return Query Steps
     */
    public abstract List<QueryStep> getExportQuery(QueryRequest request) throws SQLException;

    /**
     * Builds Statistics query. By default no steps are built.
     * @return Query Steps
     */
    public List<QueryStep> getStatisticsQuery(QueryRequest request) throws SQLException {
        return new ArrayList<>();
    }

    /**
     * Builds Dynamic Statistics query. By default no steps are built.
     * @return Query Steps
     */
    public List<QueryStep> getDynamicStatisticsQuery(QueryRequest request) throws SQLException {
        return new ArrayList<>();
    }
    
    /**
     * Builds Foreign Function query for foreign function query. By default no steps are built.
     * @return QueryStep list
     */
    public List<QueryStep> getForeignFunctionQuery(QueryRequest request) throws SQLException {
        return new ArrayList<>();
    }
    /**
     * Builds Pass Thru query for QueryGrid pass thru query.
     * @return Query Steps
     */
    public abstract List<QueryStep> getPassThruQuery(QueryRequest request) throws SQLException;

    /**
     * Builds explain query of an import, for the given columns and partition columns. By default no steps are built.
     * @return Query Steps
     */
    public List<QueryStep> getExplainImportQuery(QueryRequest request, LinkedHashMap<String, String> columns, String partitionCols) throws SQLException {
        return new ArrayList<>();
    }

    /**
     * Builds explain query of an export, for the given columns and partition columns. By default no steps are built.
     * @return Query Steps
     */
    public List<QueryStep> getExplainExportQuery(QueryRequest request, LinkedHashMap<String, String> columns, String partitionCols) throws SQLException {
        return new ArrayList<>();
    }

    /**
     * Builds explain query of an import with export, for the given columns and partition columns. By default no steps are built.
     * @return Query Steps
     */
    public List<QueryStep> getExplainImportWExpQuery(QueryRequest request, LinkedHashMap<String, String> columns, String partitionCols) throws SQLException {
        return new ArrayList<>();
    }

    /**
     * Builds import query for the given columns and partition columns. By default no steps are built.
     * @return Query Steps
     */
    public List<QueryStep> getImportQuery(QueryRequest request, LinkedHashMap<String, String> columns, String partitionCols) throws SQLException {
        return new ArrayList<>();
    }

    /**
     * Builds export query for the given columns and partition columns. By default no steps are built.
     * @return Query Steps
     */
    public List<QueryStep> getExportQuery(QueryRequest request, LinkedHashMap<String, String> columns, String partitionCols) throws SQLException {
        return new ArrayList<>();
    }

    /**
     * Builds import with export query for the given columns and partition columns. By default no steps are built.
     * @return Query Steps
     */
    public List<QueryStep> getImportwithExportQuery(QueryRequest request, LinkedHashMap<String, String> columns, String partitionCols) throws SQLException {
        return new ArrayList<>();
    }

    /**
     * Builds queries dropping the temporary tables of a request. By default no steps are built.
     * @return Query Steps
     */
    public List<QueryStep> getDropTableQuery(QueryRequest request) throws SQLException {
        return new ArrayList<>();
    }

    /**
     * Builds metadata queries of an insert with create table. By default no steps are built.
     * @return Query Steps
     */
    public List<QueryStep> getInsertWithCTMetaRequest(QueryRequest request) throws SQLException {
        return new ArrayList<>();
    }

    /**
     * Builds execution queries of an insert with create table. By default no steps are built.
     * @return Query Steps
     */
    public List<QueryStep> getInsertWithCTExecRequest(QueryRequest request) throws SQLException {
        return new ArrayList<>();
    }

    /**
     * Builds execution queries of a select with insert. By default no steps are built.
     * @return Query Steps
     */
    public List<QueryStep> getSelectWithInsertExecRequest(QueryRequest request) throws SQLException {
        return new ArrayList<>();
    }

    /**
     * Builds execution queries of an export select with insert. By default no steps are built.
     * @return Query Steps
     */
    public List<QueryStep> getExpSelectWithInsertExecRequest(QueryRequest request) throws SQLException {
        return new ArrayList<>();
    }

    /**
     * Builds queries beginning a transaction. By default no steps are built.
     * @return Query Steps
     */
    public List<QueryStep> getBeginTransaction() throws SQLException {
        return new ArrayList<>();
    }

    /**
     * Builds queries ending a transaction. By default no steps are built.
     * @return Query Steps
     */
    public List<QueryStep> getEndTransaction() throws SQLException {
        return new ArrayList<>();
    }

    /**
     * Builds queries creating the target table. By default no steps are built.
     * @return Query Steps
     */
    public List<QueryStep> getCreateTableQuery(QueryRequest request) throws SQLException {
        return new ArrayList<>();
    }
}
