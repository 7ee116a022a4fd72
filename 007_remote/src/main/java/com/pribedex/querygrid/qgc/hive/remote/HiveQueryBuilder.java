/*
 * Turns QueryGrid requests into ordered lists of Hive statements, each wrapped in a QueryStep
 * tagged with the kind of statement it is. The constructor reads the config once into shared
 * fields: the temp database, the default database, the execution engine and the activity-count
 * switch. These fields decide whether the generated temporary table and view names are qualified
 * with the temp database. Names built from the request UUID tie steps together, so an object
 * created by one step is described, filled or read by a later step and dropped by a final one,
 * sometimes in a separate call such as getDropTableQuery. Several builders also run shell commands
 * to read the Hadoop and Hive versions and add version-specific SET statements.
 */
package com.pribedex.querygrid.qgc.hive.remote;

import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.QGILogger;
import com.pribedex.querygrid.qgi.common.QueryBuilder;
import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.QueryStep;
import com.pribedex.querygrid.qgi.common.QueryStep.QueryType;
import com.pribedex.querygrid.qgi.common.RequestType;
import com.pribedex.querygrid.qgi.common.TableMetadata;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The step-building methods return statements in the order they must run: SET and ADD JAR steps
 * first, then objects are created, used and dropped last. Reordering a list can leave a statement
 * pointing at an object that does not exist yet or has already been dropped.
 */
class HiveQueryBuilder extends QueryBuilder
{

    /**
     * Statement prefixes end with a space so a name can be appended directly, and PURGE starts
     * with one so it can follow the name. DROP_TABLE and DROP_VIEW carry IF EXISTS, so dropping an
     * object that was never created does not fail.
     */
    public static final String CREATE_TABLE = "CREATE TABLE ";
    public static final String CREATE_VIEW = "CREATE VIEW ";
    public static final String CREATE_TMP_TABLE = "CREATE TEMPORARY TABLE ";
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS ";
    public static final String DROP_VIEW = "DROP VIEW IF EXISTS ";
    public static final String PURGE = " PURGE";
    public static final String IF_EXISTS = "IF EXISTS ";
    private final QGILogger log;
    /**
     * Splits a query into three groups: the text up to and including the last FROM (any case) that
     * has whitespace on both sides, a comma-separated table list whose entries may carry an AS
     * alias, and the remainder. For example 'SELECT * FROM s.t AS x WHERE y=1' splits into 'SELECT
     * * FROM ', 's.t AS x' and ' WHERE y=1'. The leading .* does not cross line breaks, so a query
     * with a line break earlier than the whitespace directly before that FROM does not match and
     * is left unchanged.
     */
    private static final Pattern QUERY_PATTERN = Pattern.compile("(.*\\s+[Ff][Rr][Oo][Mm]\\s+)([^\\s,]+(?:\\s+[Aa][Ss]\\s+[^\\s,]+)?(?:\\s*,\\s*[^\\s,]+(?:\\s+[Aa][Ss]\\s+[^\\s,]+)?)*)((?:.|\\s)*)");
    /**
     * Execution engine from the hiveEngine config key. A value of spark makes getDropTableQuery
     * start with, and getDynamicStatisticsQuery end with, a SET back to mr.
     */
    private String hiveEngine = "mr";
    /**
     * Database for temporary tables and views. When it equals databaseName (ignoring case)
     * generated names stay unqualified; otherwise they get a tempDB prefix with a dot.
     */
    private String tempDB;
    /**
     * Database treated as the default; names in it are written without a database prefix, and
     * comparisons against it ignore case.
     */
    private String databaseName;

    /**
     * When true, getExportQuery runs a COUNT(*) of the target table both before and after the
     * insert.
     */
    private boolean collActCnt = false;
    private Map<String, String> config;
    private ArrayList<String> confList;

    /**
     * config must not be null, since setProperties reads it straight away and addjars,
     * getExportQuery and getNonNativeCTQuery read it again later.
     */
    HiveQueryBuilder(Map<String, String> config)
    {
        this.config = config;
        log = QGILogger.getRCLogger(HiveQueryBuilder.class, "hive", config);
        setProperties();
    }

    /**
     * Missing or empty database names fall back to default; only tempDbName, databaseName,
     * collectActivityCount and hiveEngine are read here.
     */
    private void setProperties()
    {
        tempDB = config.get("tempDbName");
        if (tempDB == null || tempDB.isEmpty())
        {
            tempDB = "default";
        }
        tempDB = tempDB.trim();
        databaseName = config.get("databaseName");
        if (databaseName == null || databaseName.isEmpty())
        {
            databaseName = "default";
        }
        databaseName = databaseName.trim();
        String collActCntStr = config.get("collectActivityCount");
        // Only the text true, in any case, turns activity counting on; a missing or other value
        // leaves it off.
        if (collActCntStr != null && collActCntStr.equalsIgnoreCase("true"))
        {
            collActCnt = true;
        }

        // Keeps the default "mr" when hiveEngine is not set in the config.
        hiveEngine = config.getOrDefault("hiveEngine", hiveEngine);
        // setDatabase re-reads the raw value and trims before its empty check, so its result is
        // the databaseName every other method sees; for example a value of only spaces ends up as
        // default.
        setDatabase(config.get("databaseName"));
    }

    void setConfList(ArrayList<String> confList)
    {
        this.confList = confList;
    }

    /**
     * Builds the steps that reveal the column layout of a request's data source. With no query
     * text it describes the remote table twice, extended first. With query text it wraps the query
     * in a temporary view, describes the view and drops it.
     */
    public List<QueryStep> getMetaRequestQuery(QueryRequest request)
            throws SQLException
    {
        try
        {
            String tablename;
            String view;
            String dropViewQuery;
            String qryText;
            String describeQuery = null;
            List<String> queryText = request.getQueryText();
            List<QueryStep> querySteps = new ArrayList<>();
            // A null list, an empty list, or a null or empty first entry all mean the request
            // names a table rather than carrying a query.
            if ((queryText == null) || queryText.isEmpty() || (queryText.get(0) == null) || queryText.get(0).isEmpty())
            {
                /* handle remote table */
                TableMetadata tableMetadata = getTableMetadata(request);
                // getTableMetadata returns null for request types outside its insert and select
                // groups; the resulting exception is logged and rethrown as an SQLException by the
                // catch below.
                tablename = appendDatabaseName(request, tableMetadata,
                                               tableMetadata.getTable().trim());
                describeQuery =
                        new StringBuilder("DESCRIBE EXTENDED ").append(tablename).toString();
                querySteps.add(new QueryStep(describeQuery, QueryType.dmlDatabaseInfo));
                describeQuery = new StringBuilder("DESCRIBE ").append(tablename).toString();
                querySteps.add(new QueryStep(describeQuery, QueryType.dmlOther));
            }
            else
            {
                view = getImportTmpViewName(request);
                // With the default-schema flag, database prefixes in the FROM list are replaced
                // before double quotes become backticks. For example SELECT * FROM sales.orders
                // becomes SELECT * FROM default.orders when databaseName is default.
                if(request.isUseDefaultSchema())
                {
                    log.trace("replacing database to use default");
                    qryText = replaceDatabaseInQueryIfExists(request.getQueryText().get(0), databaseName)
                            .replace("\"", "`");
                }
                else
                {
                    // Only the quoted default prefix is unquoted, then every double quote becomes
                    // a backtick; for example "default"."t" turns into default.`t`.
                    qryText = request.getQueryText().get(0)
                            .replace("\"default\".", "default.")
                            .replace("\"", "`");
                }
                // Pairs of adjacent single quotes inside literals become backslash-escaped quotes
                // before the text is embedded in the CREATE VIEW statement.
                qryText = escapeSingleQuote(qryText);
                // appendLimit forces limit 0, so the view returns no rows while keeping the
                // query's column names and types for DESCRIBE.
                String createViewQuery = CREATE_VIEW + view + " AS " + appendLimit(qryText);
                describeQuery = new StringBuilder("DESCRIBE ").append(view).toString();
                dropViewQuery = DROP_VIEW + view;
                // avoid query rewrite for materialized view on Hive 3
                String outputHiveVCmd = HiveConnectorUtils.executeCommand("hive --version");
                // The version check runs a shell command on every call. Only output containing
                // Hive 3 adds the SET, placed before CREATE VIEW so it is in effect when the view
                // is created; null or empty output adds nothing.
                if ((outputHiveVCmd != null) && (!outputHiveVCmd.isEmpty())) {
                    if (outputHiveVCmd.contains("Hive 3")) {
                        querySteps.add(new QueryStep("SET hive.materializedview.rewriting=false", QueryType.ddl));
                    }
                }
                // DESCRIBE must sit between CREATE VIEW and DROP VIEW, since it reads the view
                // those two steps create and remove.
                querySteps.add(new QueryStep(createViewQuery, QueryType.ddl));
                querySteps.add(new QueryStep(describeQuery, QueryType.dmlOther));
                querySteps.add(new QueryStep(dropViewQuery, QueryType.ddl));
            }
            return querySteps;
        }
        catch (Exception sqle)
        {
            log.error("Metadata Exception: ", sqle);
            throw new SQLException(sqle);
        }
    }

    /**
     * Builds the metadata steps for a query that reads exported tables. It emits one CREATE TABLE
     * per export table, a temporary view over a WITH query that maps each export table name to its
     * temp table, DESCRIBE and DROP VIEW, and then the drops of the export temp tables. The table
     * drops come last because the view reads those tables until it is dropped.
     */
    public List<QueryStep> getInsertWithCTMetaRequest(QueryRequest request)
        throws SQLException
    {
        try
        {
            List<QueryStep> querySteps = new ArrayList<>();
            List<String> dropExportedTableList = new ArrayList<>();

            // createExportTable adds the CREATE TABLE steps now and fills dropExportedTableList
            // with matching DROP statements, which are appended at the end.
            createExportTable(request, querySteps, dropExportedTableList);
            String remoteQueryText = getRemoteQueryText(request);
            String view = getImportTmpViewName(request);
            String createViewQuery = CREATE_VIEW + view + " AS "+ appendLimit(remoteQueryText);
            String describeQuery = "DESCRIBE " + view;
            String dropViewQuery = DROP_VIEW + view;
            // avoid query rewrite for materialized view on Hive 3
            String outputHiveVCmd = HiveConnectorUtils.executeCommand("hive --version");
            if ((outputHiveVCmd != null) && (!outputHiveVCmd.isEmpty())) {
                if (outputHiveVCmd.contains("Hive 3")) {
                    querySteps.add(new QueryStep("SET hive.materializedview.rewriting=false", QueryType.ddl));
                }
            }
            querySteps.add(new QueryStep(createViewQuery, QueryType.ddl));
            querySteps.add(new QueryStep(describeQuery, QueryType.dmlOther));
            querySteps.add(new QueryStep(dropViewQuery, QueryType.ddl));
            for(String dropExportedTable : dropExportedTableList)
            {
                querySteps.add(new QueryStep(dropExportedTable, QueryType.ddl));
            }
            return querySteps;
        }
        catch (Exception sqle)
        {
            log.error("Metadata Exception: ", sqle);
            throw new SQLException(sqle);
        }
    }

    /**
     * Builds one statement for a schema-discovery request. The first import metadata entry must be
     * present and non-null for every type, including listSchemas, which does not use it; an empty
     * list throws and is wrapped by the catch.
     */
    @Override
    public List<QueryStep> getSchemaDiscoveryMetaRequestQuery(QueryRequest request) throws SQLException
    {
        try
        {
            TableMetadata tableMetadata = Objects.requireNonNull(request.getQueryImportMetadata().get(0), "Import table metadata is null.");
            String query = null;
            String tblname = null;
            String dbName = null;
            switch (request.getRequestType())
            {
                case listSchemas:
                    query = "SHOW DATABASES";
                    break;
                case listTables:
                    // getDbName picks the database from the session tempDbName key, the
                    // default-schema flag or the table's schema, in that order, and throws when
                    // none applies.
                    query = "SHOW TABLES IN " + getDbName(request, tableMetadata);
                    break;
                case listColumns:
                    tblname = Objects.requireNonNull(tableMetadata.getTable(), "Table name is null.");
                    dbName = getDbName(request, tableMetadata);
                    // The database prefix is left out when it matches databaseName, ignoring case.
                    // For example databaseName default, schema sales and table ' orders ' give
                    // DESCRIBE sales.orders.
                    if (dbName.equalsIgnoreCase(databaseName))
                    {
                        query = "DESCRIBE " + tblname.trim();
                    }
                    else
                    {
                        query = "DESCRIBE " + dbName + "." + tblname.trim();
                    }
                    break;
                case listFunctionDescr:
                    tblname = Objects.requireNonNull(tableMetadata.getTable(), "Table name is null.");
                    dbName = getDbName(request, tableMetadata);
                    if (dbName.equalsIgnoreCase(databaseName))
                    {
                        query = "DESCRIBE FUNCTION EXTENDED " + tblname.trim();
                    }
                    else
                    {
                        query = "DESCRIBE FUNCTION EXTENDED " + dbName + "." + tblname.trim();
                    }
                    break;
                default:
                    // This SQLException is caught below and wrapped again, so the caller receives
                    // it as the cause of a new SQLException.
                    throw new SQLException("Invalid request type");
            }
            List<QueryStep> querySteps = new ArrayList<>();
            querySteps.add(new QueryStep(query, QueryType.dmlOther));
            return querySteps;
        }
        catch (Exception sqle)
        {
            log.error("getSchemaDiscoveryMetaRequestQuery Exception: ", sqle);
            throw new SQLException(sqle);
        }
    }

    /**
     * For a remote-table request a DESCRIBE EXTENDED of that table runs before the export steps.
     * For a query-text request getDescribeExtendedQuery returns null and the export steps are
     * returned alone.
     */
    @Override
    public List<QueryStep> getExplainExportQuery(QueryRequest request, LinkedHashMap<String, String> columns, String partitionCols)
                    throws SQLException
    {
        String describeQuery = getDescribeExtendedQuery(request);
        if (describeQuery == null)
        {
            return getExportQuery(request, columns, partitionCols);
        }
        List<QueryStep> querySteps = new ArrayList<>();
        querySteps.add(new QueryStep(describeQuery, QueryType.dmlDatabaseInfo));
        querySteps.addAll(getExportQuery(request, columns, partitionCols));
        return querySteps;
    }

    /**
     * Same shape as getExplainExportQuery, with the import steps after the optional DESCRIBE
     * EXTENDED.
     */
    @Override
    public List<QueryStep> getExplainImportQuery(QueryRequest request, LinkedHashMap<String, String> columns, String partitionCols)
                    throws SQLException
    {
        String describeQuery = getDescribeExtendedQuery(request);
        if (describeQuery == null)
        {
            return getImportQuery(request, columns, partitionCols);
        }
        List<QueryStep> querySteps = new ArrayList<>();
        querySteps.add(new QueryStep(describeQuery, QueryType.dmlDatabaseInfo));
        querySteps.addAll(getImportQuery(request, columns, partitionCols));
        return querySteps;
    }

    /**
     * The choice between EXPLAIN and a real run is made inside getExportQuery and getImportQuery
     * from the request type, so this method only delegates.
     */
    @Override
    public List<QueryStep> getExplainImportWExpQuery(QueryRequest request, LinkedHashMap<String, String> columns, String partitionCols)
        throws SQLException
    {
        return getImportwithExportQuery(request, columns, partitionCols);
    }

    /**
     * The execution and metadata phases build the same single statement for schema discovery.
     */
    @Override
    public List<QueryStep> getSchemaDiscoveryExecRequestQuery(QueryRequest request)
            throws SQLException
    {
        return getSchemaDiscoveryMetaRequestQuery(request);
    }

    /**
     * Builds the import steps. Custom SETs and ADD JAR come first, then a temporary table stored
     * by the QueryGrid storage handler, then an INSERT (or its EXPLAIN) of the select into that
     * table, then its drop. Plain Select requests also drop their temp tables.
     */
    @Override
    public List<QueryStep> getImportQuery(QueryRequest request, LinkedHashMap<String, String> columns, String partitionCols)
            throws SQLException {
        // UUID.fromString throws IllegalArgumentException if the request UUID is not in UUID form.
        // The low 64 bits are printed in base 36, with a leading minus sign when they are negative
        // as a long.
        UUID u = UUID.fromString(request.getUUID());
        String uidString = Long.toString(u.getLeastSignificantBits(), Character.MAX_RADIX);
        List<QueryStep> querySteps = new ArrayList<>();
        setCustomHadoopProperty(querySteps);
        addjars(querySteps);
        String insertQry;
        // The temporary table name is unique per request: import_sh_, an underscore, the UUID with
        // dashes turned into underscores, then _EXEC, prefixed with tempDB when it differs from
        // databaseName.
        String getNonNativeTableName = getNonNativeTableName(request, getImportNNTableName());
        String nonNativeCTQuery = getNonNativeCTQuery(request, getNonNativeTableName, columns);
        String dropNonNativeTableQuery = DROP_TABLE + getNonNativeTableName + PURGE;

        // For the select-with-insert types the user query is prefixed with a WITH clause that
        // binds each export table's name to its export temp table, so the query text keeps its
        // original names. For example export table t gives WITH t AS ( SELECT * FROM <export temp
        // name>) INSERT INTO <temp table> <query>.
        if (request.getRequestType() == RequestType.ExplainSelectWithInsert ||
                            request.getRequestType() == RequestType.SelectWithInsert)
        {
            StringBuilder withQuery = new StringBuilder("WITH ");
            for (int i = 0; i < request.getQueryExportCount(); i++)
            {
                if (i > 0)
                {
                    withQuery.append(", ");
                }
                TableMetadata tm = request.getQueryExportMetadata().get(i);
                withQuery.append(tm.getTable()).append(" AS ( SELECT * FROM ");
                withQuery.append(getExportTempTableName(request, i)).append(") ");
            }
            withQuery.append("INSERT INTO " + getNonNativeTableName + " ");
            withQuery.append(escapeSingleQuote(request.getQueryText().get(0)).replace(
                    "\"default\".", "default.").replace("\"", "`"));
            insertQry = withQuery.toString();
        }
        else
        {
            // Other types take their SELECT from getSelectQuery and end it with -- and the base-36
            // id, which Hive reads as a trailing line comment.
            String selectQuery = getSelectQuery(request) + " --" + uidString;
            insertQry = "INSERT INTO " + getNonNativeTableName + " " + selectQuery;
        }
        querySteps.add(new QueryStep(nonNativeCTQuery, QueryType.ddl));
        // Only the explain types put EXPLAIN in front of the insert, so a plan is produced without
        // moving rows; the temporary table is still created and dropped around it.
        if (request.getRequestType() == RequestType.ExplainSelect ||
                request.getRequestType() == RequestType.ExplainSelectWithInsert ||
                request.getRequestType() == RequestType.ExplainSelectWithUniqueInsert)
        {
            querySteps.add(new QueryStep("EXPLAIN " + insertQry, QueryType.dmlExplain));
        }
        else
        {
            querySteps.add(new QueryStep(insertQry, QueryType.dmlOther));
        }
        querySteps.add(new QueryStep(dropNonNativeTableQuery, QueryType.ddl));

        // Plain selects also drop their temp tables right away
        if ((request.getRequestType() == RequestType.Select) &&
                (request.getTempTableNames() != null) &&
                (!request.getTempTableNames().isEmpty()))
        {
            // Each name is qualified with tempDB only when tempDB differs from databaseName,
            // matching how getDropTableQuery qualifies the same names.
            for (String table: request.getTempTableNames())
            {
                StringBuilder dropTableQuery = new StringBuilder(DROP_TABLE);
                if(tempDB.equalsIgnoreCase(databaseName))
                {
                    dropTableQuery.append(table);
                }
                else
                {
                    dropTableQuery.append(tempDB + "." + table);

                }
                dropTableQuery.append(PURGE);
                querySteps.add(new QueryStep(dropTableQuery.toString(), QueryType.ddl));
            }
        }
        return querySteps;
    }

    /**
     * Builds the steps that load rows from a storage-handler temporary table into a Hive table.
     * The order is ADD JAR and custom SETs, an optional dynamic-partition SET, and creation of the
     * temporary table. Then comes either an EXPLAIN of the insert or the insert itself with
     * optional counts and attempt settings, and the temporary table is always dropped last.
     */
    @Override
    public List<QueryStep> getExportQuery(QueryRequest request, LinkedHashMap<String, String> columns, String partitionCols)
            throws SQLException
    {
        List<QueryStep> querySteps = new ArrayList<>();
        String stmt = "";
        addjars(querySteps);
        setCustomHadoopProperty(querySteps);

        if(columns != null && !columns.isEmpty())
        {
            log.debug("columns.size() : " + columns.size());
        }
        else
        {
            log.debug("columns.size() :  empty or null ");
        }

        // A non-empty partition spec sets dynamic partitioning to nonstrict, which lets every
        // partition column take its value from the SELECT instead of a constant.
        if(partitionCols != null && !partitionCols.isEmpty())
        {
            String partitionstmt = "SET hive.exec.dynamic.partition.mode=nonstrict";
            querySteps.add(new QueryStep(partitionstmt, QueryType.ddl));
        }

        String table;
        TableMetadata tableMetadata = request.getQueryExportMetadata().get(0);
        // For these types the target is the export temp table created by an earlier step.
        // getExportTempTableName returns the export table's own name for the unique types and a
        // UUID-suffixed name otherwise.
        if (request.getRequestType() == RequestType.InsertWithCT ||
                        request.getRequestType() == RequestType.InsertWithUniqueCT ||
                        request.getRequestType() == RequestType.ExplainSelectWithUniqueInsert)
        {
            table = getExportTempTableName(request, 0);
        }
        else
        {
            // appendDatabaseName adds a database prefix only when the chosen database differs from
            // databaseName.
            table = appendDatabaseName(request, tableMetadata, tableMetadata.getTable().trim());
        }

        /* Assuming if the output is not empty then it is CDH and if empty then it is HDP */
        boolean isCDH = false;
        // Two shell commands run on each call. Any output from the cdh grep marks CDH, and version
        // output containing Hive 1.1 marks Hive 1.1; only both together select the null-padded
        // SELECT below.
        boolean isHiveV1 = false;
        String outputCDHCmd = HiveConnectorUtils.executeCommand("hadoop version | grep cdh");
        if((outputCDHCmd != null) && (!outputCDHCmd.isEmpty())) {
            isCDH = true;
        }
        String outputHiveVCmd = HiveConnectorUtils.executeCommand("hive --version");
        if((outputHiveVCmd != null) && (!outputHiveVCmd.isEmpty())) {
            if (outputHiveVCmd.contains("Hive 1.1")) {
                isHiveV1 = true;
            }
        }
        // The full column map is copied before narrowing, so the null-padded SELECT can keep the
        // complete column order. columns must not be null here, as the copy constructor throws on
        // null.
        LinkedHashMap<String, String> metadataCols = new LinkedHashMap<String, String>(columns);
        // insertColsList holds the export metadata's column names in lower case.
        // updateColsForExport reorders columns to that list, so the temporary table gets only
        // those columns, in that order.
        List<String> insertColsList = getExportColumnList(request);
        columns = updateColsForExport(insertColsList, columns);

        if(columns != null && !columns.isEmpty())
        {
            log.debug("updatedCols.size() : " + columns.size());
        }
        else
        {
            log.debug("updatedCols.size() :  empty or null ");
        }

        String nonNativeTableName = getNonNativeTableName(request, getExportNNTableName());
        String nonNativeCTQuery = getNonNativeCTQuery(request, nonNativeTableName, columns);

        UUID u = UUID.fromString(request.getUUID());
        String uidString = Long.toString(u.getLeastSignificantBits(), Character.MAX_RADIX);
        StringBuilder selectQuery = new StringBuilder();
        String insertCols = "";

        // On CDH with Hive 1.1 no column list follows the target table; instead the SELECT names
        // every column of the full map and puts null where a column is not inserted. For example
        // full columns a, b, c with insert list c, a give SELECT `a`, null, `c` FROM <temp table>
        // --<id>.
        if (isCDH && isHiveV1)
        {
            selectQuery.append(" SELECT ");
            if(insertColsList.size() == 0)
                selectQuery.append("*");
            else
            {
                int i = 0;
                StringBuilder builder = new StringBuilder();
                for (String tblCol : metadataCols.keySet()) {
                    String colName = "null";
                    if (columns.containsKey(tblCol))
                        colName = "`" + tblCol + "`";
                    if (i != 0)
                        builder.append(", ");
                    builder.append(colName);
                    ++i;
                }
                selectQuery.append(builder.toString());
            }
            selectQuery.append(" FROM " + nonNativeTableName);
            selectQuery.append(" --" + uidString);
        }
        else
        {
            // Otherwise the insert names its columns explicitly in export order and selects the
            // same columns, for example (`c`, `a`) and SELECT `c`, `a`. An empty list gives SELECT
            // * with no column list.
            int i=0;
            StringBuilder builder = new StringBuilder();
            for(String insertCol : insertColsList)
            {
                if(i != 0)
                    builder.append(", ");
                builder.append("`");
                builder.append(insertCol);
                builder.append("`");
                ++i;
            }
            insertCols = builder.toString();
            selectQuery.append(" SELECT ");
            if(!insertCols.isEmpty())    {
                selectQuery.append(insertCols);
            }
            else    {
                selectQuery.append("*");
            }
            selectQuery.append(" FROM " + nonNativeTableName);
            selectQuery.append(" --" + uidString);
            if(!insertCols.isEmpty())
                insertCols = " (" + insertCols + ") ";
        }
        String dropTableQuery = DROP_TABLE + nonNativeTableName + PURGE;
        String insertQry;

        // With partition spec p the statement reads INSERT INTO TABLE t PARTITION (p) (`c`, `a`)
        // SELECT ..., with the column list following the PARTITION clause.
        if (partitionCols != null && !partitionCols.isEmpty())
        {
            insertQry = "INSERT INTO TABLE " + table + " PARTITION (" + partitionCols + ")"
                    + insertCols + selectQuery.toString();
        }
        else
        {
           insertQry = "INSERT INTO TABLE " + table + insertCols + selectQuery.toString();
        }
        querySteps.add(new QueryStep(nonNativeCTQuery, QueryType.ddl));

        // Explain types stop at the EXPLAIN step: no counts, no attempt settings and no rows
        // inserted.
        if (request.getRequestType() == RequestType.ExplainSelectWithUniqueInsert ||
            request.getRequestType() == RequestType.ExplainSelectWithInsert ||
            request.getRequestType() == RequestType.ExplainInsert)
        {
            querySteps.add(new QueryStep("EXPLAIN " + insertQry, QueryType.dmlExplain));
        }
        else
        {
            // With activity counting on, the same COUNT(*) of the target table is queued as a
            // dmlStats step both before and after the insert.
            stmt = "SELECT COUNT(*) FROM " + table;
            if (collActCnt)
                querySteps.add(new QueryStep(stmt, QueryType.dmlStats));
            String enableFTStr = config.get("enableHiveTaskRetries");
            boolean enableFT = (enableFTStr != null && enableFTStr.equalsIgnoreCase("true"));
            // When enableHiveTaskRetries is true, in any case, each SET caps task attempts at one
            // and turns off speculative execution for MapReduce, Tez and Spark. They precede the
            // insert, so they are in effect when it runs.
            if (enableFT)
            {
                querySteps.add(new QueryStep("SET mapreduce.map.maxattempts=1", QueryType.ddl));
                querySteps.add(new QueryStep("SET mapreduce.reduce.maxattempts=1", QueryType.ddl));
                querySteps.add(new QueryStep("SET tez.am.task.max.failed.attempts=1", QueryType.ddl));
                querySteps.add(new QueryStep("SET spark.task.maxFailures=1", QueryType.ddl));
                querySteps.add(new QueryStep("SET spark.blacklist.enabled=false", QueryType.ddl));
                querySteps.add(new QueryStep("SET mapreduce.map.speculative=false", QueryType.ddl));
                querySteps.add(new QueryStep("SET mapreduce.reduce.speculative=false", QueryType.ddl));
                querySteps.add(new QueryStep("SET tez.am.speculation.enabled=false", QueryType.ddl));
                querySteps.add(new QueryStep("SET spark.speculation=false", QueryType.ddl));
            }
            querySteps.add(new QueryStep(insertQry, QueryType.dmlOther));
            if (collActCnt)
            {
                querySteps.add(new QueryStep(stmt, QueryType.dmlStats));
            }
        }
        // The temporary table is dropped as the last step for explain and non-explain types alike.
        querySteps.add(new QueryStep(dropTableQuery, QueryType.ddl));

        return querySteps;
    }

    /**
     * For each export table, builds a CREATE TABLE of its temp table from the metadata's column
     * definitions, followed by a DESCRIBE of it. No drops are added here, so the tables remain
     * until other steps drop them, such as those from getImportwithExportQuery.
     */
    public List<QueryStep> getInsertWithCTExecRequest(QueryRequest request)
        throws SQLException
    {
        List<QueryStep> querySteps = new ArrayList<>();
        for (int i = 0; i < request.getQueryExportCount(); i++)
        {
            TableMetadata tm = request.getQueryExportMetadata().get(i);
            StringBuilder createExportedTable = new StringBuilder(CREATE_TABLE);
            String tempExtableName = getExportTempTableName(request, i);
            createExportedTable.append(tempExtableName).append("(").append(getHiveColDefs(tm)).append(")");
            querySteps.add(new QueryStep(createExportedTable.toString(), QueryType.ddl));
            String describeQuery = new StringBuilder("DESCRIBE ").append(tempExtableName).toString();
            querySteps.add(new QueryStep(describeQuery, QueryType.dmlOther));
        }
        return querySteps;
    }

    /**
     * Builds the view-describe steps over the query from getRemoteQueryText. For the non-unique
     * types that query reads the export temp tables, which must already exist when these steps
     * run, for example from getInsertWithCTExecRequest.
     */
    public List<QueryStep> getSelectWithInsertExecRequest(QueryRequest request)
            throws SQLException
    {
        List<QueryStep> querySteps = new ArrayList<>();
        String view = getImportTmpViewName(request);
        String remoteQueryText = getRemoteQueryText(request);
        String createViewQuery = CREATE_VIEW + view + " AS " + appendLimit(remoteQueryText);
        String describeQuery =  new StringBuilder("DESCRIBE ").append(view).toString();
        String dropViewQuery = DROP_VIEW + view;
        // avoid query rewrite for materialized view on Hive 3
        String outputHiveVCmd = HiveConnectorUtils.executeCommand("hive --version");
        if ((outputHiveVCmd != null) && (!outputHiveVCmd.isEmpty())) {
            if (outputHiveVCmd.contains("Hive 3")) {
                querySteps.add(new QueryStep("SET hive.materializedview.rewriting=false", QueryType.ddl));
            }
        }
        querySteps.add(new QueryStep(createViewQuery, QueryType.ddl));
        querySteps.add(new QueryStep(describeQuery, QueryType.dmlOther));
        querySteps.add(new QueryStep(dropViewQuery, QueryType.ddl));
        return querySteps;
    }

    /**
     * Creates the export temp tables and then the view steps, like getInsertWithCTMetaRequest, but
     * the returned list does not drop the export temp tables, so they remain after the view is
     * gone.
     */
    public List<QueryStep> getExpSelectWithInsertExecRequest(QueryRequest request)
        throws SQLException
    {
        List<QueryStep> querySteps = new ArrayList<>();
        List<String> dropExportedTableList = new ArrayList<>();

        createExportTable(request, querySteps, dropExportedTableList);
        String remoteQueryText = getRemoteQueryText(request);
        String view = getImportTmpViewName(request);
        String createViewQuery = CREATE_VIEW + view + " AS " + appendLimit(remoteQueryText);
        String describeQuery =  new StringBuilder("DESCRIBE ").append(view).toString();
        String dropViewQuery = DROP_VIEW + view;
        // avoid query rewrite for materialized view on Hive 3
        String outputHiveVCmd = HiveConnectorUtils.executeCommand("hive --version");
        if ((outputHiveVCmd != null) && (!outputHiveVCmd.isEmpty())) {
            if (outputHiveVCmd.contains("Hive 3")) {
                querySteps.add(new QueryStep("SET hive.materializedview.rewriting=false", QueryType.ddl));
            }
        }
        querySteps.add(new QueryStep(createViewQuery, QueryType.ddl));
        querySteps.add(new QueryStep(describeQuery, QueryType.dmlOther));
        querySteps.add(new QueryStep(dropViewQuery, QueryType.ddl));
        return querySteps;
    }

    /**
     * Insert-with-create types get only the export steps. The select-with-insert types get the
     * import steps followed by a drop of every export temp table. Any other type yields an empty
     * list.
     */
    @Override
    public List<QueryStep> getImportwithExportQuery(QueryRequest request,
        LinkedHashMap<String, String> columns, String partitionCols) throws SQLException
    {
        List<QueryStep> querySteps = new ArrayList<>();
        if (request.getRequestType() == RequestType.InsertWithCT ||
                request.getRequestType() == RequestType.InsertWithUniqueCT)
        {
            querySteps.addAll(getExportQuery(request, columns, partitionCols));
        }
        if (request.getRequestType() == RequestType.ExplainSelectWithInsert ||
                    request.getRequestType() == RequestType.ExplainSelectWithUniqueInsert ||
                    request.getRequestType() == RequestType.SelectWithInsert)
        {
            querySteps.addAll(getImportQuery(request, columns, partitionCols));
            for (int i = 0; i < request.getQueryExportCount(); i++)
            {
                String dropExportedTable = DROP_TABLE +
                    getExportTempTableName(request, i) + PURGE;
                querySteps.add(new QueryStep(dropExportedTable, QueryType.ddl));
            }
        }
        return querySteps;
    }

    /**
     * Pass-through text runs as one dcl step after escapeSingleQuote; no database or quote
     * rewriting is done.
     */
    public List<QueryStep> getPassThruQuery(QueryRequest request)
            throws SQLException
    {
        List<QueryStep> querySteps = new ArrayList<>();
        querySteps.add(new QueryStep(escapeSingleQuote(request.getQueryText().get(0)), QueryType.dcl));
        return querySteps;
    }

    /**
     * Builds the jar path from the seventh slash-separated segment of connectorPath. For example
     * /a/b/c/d/e/v1/ splits into an empty first token and a to v1, giving ADD JAR
     * /a/b/c/d/e/v1/hive-loaderfactory-v1.jar. The path must end with a slash and have at least
     * six segments after a leading slash, or tokens[6] throws; a missing connectorPath throws a
     * NullPointerException.
     */
    public void addjars(List<QueryStep> querySteps)
    {
        String connectorPath = config.get("connectorPath");
        String tokens[] = connectorPath.split("/");
        String addJar ="ADD JAR " + connectorPath + "hive-loaderfactory-" + tokens[6] + ".jar";
        querySteps.add(new QueryStep(addJar, QueryType.ddl));
    }

    /**
     * Uses the same no-query-text test and table naming as getMetaRequestQuery. The null returned
     * for query-text requests tells the explain builders to skip the describe.
     */
    private String getDescribeExtendedQuery(QueryRequest queryRequest)
    {
        List<String> queryText = queryRequest.getQueryText();
        if ((queryText == null) || queryText.isEmpty() || (queryText.get(0) == null) || queryText.get(0).isEmpty())
        {
            /* handle remote table */
            TableMetadata tableMetadata = getTableMetadata(queryRequest);
            String tablename = appendDatabaseName(queryRequest, tableMetadata,
                                                  tableMetadata.getTable().trim());
            return new StringBuilder("DESCRIBE EXTENDED ").append(tablename).toString();
        }
        else
        {
            //nothing for pass thru
            return null;
        }
    }

    /**
     * The name is used exactly as given, with no database prefix added.
     */
    List<QueryStep> dropTableQuery(String name)
    {
        StringBuilder query = new StringBuilder(DROP_TABLE).append(name).append(PURGE);
        List<QueryStep> querySteps = new ArrayList<>();
        querySteps.add(new QueryStep(query.toString(), QueryType.ddl));
        return querySteps;
    }

    List<QueryStep> dropViewQuery(String name)
    {
        StringBuilder query = new StringBuilder(DROP_VIEW).append(name);
        List<QueryStep> querySteps = new ArrayList<>();
        querySteps.add(new QueryStep(query.toString(), QueryType.ddl));
        return querySteps;
    }

    /**
     * Builds cleanup steps for a request; when the engine is spark the list starts by switching
     * the session back to mr.
     */
    @Override
    public List<QueryStep> getDropTableQuery(QueryRequest request) throws SQLException
    {
        List<QueryStep> querySteps = new ArrayList<>();
        if (hiveEngine.equalsIgnoreCase("spark"))
        {
            String stmt = "SET hive.execution.engine = mr";
            querySteps.add(new QueryStep(stmt, QueryType.dmlOther));
        }
        String view = getImportTmpViewName(request);
        // Only the export temp table at index 0 is dropped here, together with the import view.
        if ((request.getRequestType() == RequestType.ExplainSelectWithInsert) ||
                        (request.getRequestType() == RequestType.SelectWithInsert) ||
                        (request.getRequestType() == RequestType.InsertWithCT))
        {
            String dtQuery =DROP_TABLE +  getExportTempTableName(request, 0) + PURGE;
            querySteps.add(new QueryStep(dtQuery, QueryType.ddl));
            String dvQuery = DROP_VIEW + view;
            querySteps.add(new QueryStep(dvQuery, QueryType.ddl));
        }
        // These types drop the temporary view whose name comes from getImportTmpViewName, the same
        // name the metadata and exec builders create.
        if ((request.getRequestType() == RequestType.ExplainSelectWithInsert) ||
                (request.getRequestType() == RequestType.SelectWithInsert) ||
                (request.getRequestType() == RequestType.Select) ||
                (request.getRequestType() == RequestType.ExplainSelect) ||
                (request.getRequestType() == RequestType.Insert))
        {
            String dvQuery = DROP_VIEW + view;
            querySteps.add(new QueryStep(dvQuery, QueryType.ddl));
        }

        // getTempTableNames must not be null here. As on the Select path, these names are
        // qualified with tempDB when it differs from the default database.
        for (String table: request.getTempTableNames())
        {
            String dropTempTableQuery = DROP_TABLE +
                    (tempDB.equalsIgnoreCase(databaseName) ? table : tempDB + "." + table) + PURGE;
            querySteps.add(new QueryStep(dropTempTableQuery, QueryType.ddl));
        }
        return querySteps;
    }

    /**
     * Unlike appendDatabaseName, this throws when no database is found instead of returning a bare
     * name. Only the presence of the tempDbName session key matters; its value is ignored and the
     * config tempDB is used.
     */
    private String getDbName(QueryRequest request, TableMetadata tableMetadata) throws SQLException
    {
        String dbname = null;
        if ((request.getSessionProperties() != null) && request.getSessionProperties().containsKey("tempDbName"))
        {
            dbname = tempDB;
        }
        else if (request.isUseDefaultSchema())
        {
            dbname = databaseName;
        }
        else if ((tableMetadata.getSchema() != null) && (!tableMetadata.getSchema().isEmpty()))
        {
            dbname = tableMetadata.getSchema().trim();
        }
        if (dbname == null)
        {
            throw new SQLException("Database name found null");
        }
        return dbname;
    }

    @Override
    public List<QueryStep> getValidationQuery() throws SQLException
    {
        List<QueryStep> querySteps = new ArrayList<>();
        // SHOW DATABASES needs no table, so it can run on any connection to check that it works.
        querySteps.add(new QueryStep( "SHOW DATABASES", QueryType.dmlOther));
        return querySteps;
    }

    /**
     * hadoopProperties is split on | or , and every colon in each entry becomes =. For example
     * a.b:1|c.d:x gives SET a.b=1 and SET c.d=x, and a colon inside a value is turned into = as
     * well. A missing or empty value adds nothing.
     */
    private void setCustomHadoopProperty(List<QueryStep> querySteps) {
        String hadoopProperties = config.get("hadoopProperties");
        if (hadoopProperties != null && hadoopProperties.length() > 0) {
            String[] properties = hadoopProperties.split("\\||,");
            for(String property : properties)
            {
                String stmt = "SET " + property.replace(":", "=");
                querySteps.add(new QueryStep(stmt, QueryType.ddl));
            }
        }
    }

    /**
     * For example the name is import_<uuid with underscores>_view, or tmp.import_<uuid with
     * underscores>_view when tempDB is tmp and differs from databaseName.
     */
    private String getImportTmpViewName(QueryRequest request)
    {
        if (databaseName.equalsIgnoreCase(tempDB))
        {
            return "import_" + request.getUUID().replace("-", "_") + "_view";
        }
        else
        {
            return tempDB + ".import_" + request.getUUID().replace("-", "_") + "_view";
        }
    }

    /**
     * Builds the SELECT used by the import and dynamic-statistics steps. A non-null, non-empty
     * query-text list uses its first entry, even when that entry is empty; otherwise a SELECT is
     * built from the import table's column list.
     */
    private String getSelectQuery(QueryRequest request) throws SQLException
    {
        if((request.getQueryText() != null) && !request.getQueryText().isEmpty())
        {
            // The WITH branch only escapes single quotes; unlike the other branches it keeps
            // double quotes and quoted default prefixes as they are.
            if (request.getRequestType() == RequestType.SelectWithInsert ||
                            request.getRequestType() == RequestType.ExplainSelectWithInsert)
            {
                StringBuilder withQuery = new StringBuilder("WITH ");
                for (int i = 0; i < request.getQueryExportCount(); i++)
                {
                    if (i > 0)
                    {
                        withQuery.append(", ");
                    }
                    TableMetadata tm = request.getQueryExportMetadata().get(i);
                    withQuery.append(tm.getTable()).append(" AS ( SELECT * FROM ");
                    withQuery.append(getExportTempTableName(request, i)).append(") ");
                }
                withQuery.append(escapeSingleQuote(request.getQueryText().get(0)));
                return withQuery.toString();
            }
            else
            {
                String qryText = escapeSingleQuote(request.getQueryText().get(0));
                // Same rewriting as in getMetaRequestQuery: FROM-list databases are replaced under
                // the default-schema flag, and only the quoted default prefix is unquoted
                // otherwise.
                if(request.isUseDefaultSchema())
                {
                    log.trace("defaulschema on, so replacing the querytext");
                    return replaceDatabaseInQueryIfExists(qryText, databaseName).replace("\"", "`");
                }
                else
                {
                    return qryText.replace("\"default\".", "default.").replace("\"", "`");
                }
            }
        } else {
            // Building SELECT query from column list for import table.
            log.debug("building from column list");
            // For example columns id and name give ' SELECT `id`, `name` FROM t', and no columns
            // give SELECT *; the text starts with a space.
            StringBuilder builder = new StringBuilder(" SELECT ");
            TableMetadata tableMetadata = request.getQueryImportMetadata().get(0);
            if(tableMetadata.getColumnList() != null &&
                    !tableMetadata.getColumnList().isEmpty())    {
                builder.append(tableMetadata.getColumnList().stream().map(Column::getName).collect(Collectors.joining("`, `", "`", "`")));
            } else {
                builder.append("*");
            }
            builder.append(" FROM ");
            String tempTable;
            // ExplainSelectWithUniqueInsert reads from the export temp table at index 0 instead of
            // the import table name.
            if (request.getRequestType() == RequestType.ExplainSelectWithUniqueInsert) {
                tempTable = getExportTempTableName(request, 0);
            } else {
                tempTable = tableMetadata.getTable();
            }
            String tablename = appendDatabaseName(request, tableMetadata, tempTable);
            builder.append(tablename);
            return builder.toString();
        }
    }

    /**
     * For example the name is export_sh_, an underscore, the UUID with underscores, then _EXEC;
     * with a differing tempDB tmp it gets the tmp prefix.
     */
    private String getNonNativeTableName(QueryRequest request, String tableName)
    {
        if (tempDB.equalsIgnoreCase(databaseName))
        {
            return tableName + "_" + request.getUUID().replace("-", "_") + "_EXEC";
        }
        else
        {
            return tempDB + "." + tableName + "_" +
                        request.getUUID().replace("-", "_") + "_EXEC";
        }
    }

    /**
     * The prefixes already end in an underscore, so the separator added by getNonNativeTableName
     * gives two underscores in a row.
     */
    private String getExportNNTableName()
    {
        return "export_sh_";
    }

    private String getImportNNTableName()
    {
        return "import_sh_";
    }


    /**
     * Builds a CREATE TEMPORARY TABLE whose rows go through the QueryGrid SerDe and storage
     * handler classes named below. Its TBLPROPERTIES carry the filtered config string, the session
     * node config and the initiator format.
     */
    private String getNonNativeCTQuery(QueryRequest request, String getNonNativeTableName, LinkedHashMap<String, String> columns)
        throws SQLException
    {
        // Config keys listed in HiveConstants.removeFromConfig are left out. The request's uuid
        // and nodeinfo are then added, replacing any config entries with those keys.
        Map<String, String> configs = config.entrySet().stream()
                .filter(p -> !HiveConstants.removeFromConfig.contains(p.getKey()))
                .collect(Collectors.toMap( Map.Entry::getKey, Map.Entry::getValue ));
        configs.put("uuid", request.getUUID());
        configs.put("nodeinfo", request.getNodeInfo());

        // Certain characters are rewritten so they do not appear raw inside the single-quoted
        // TBLPROPERTIES literals. A double semicolon in the config string, every semicolon in
        // node_config and every comma in the initiator format become bracketed words, and every
        // dash in node_config becomes #. The session must carry node_config, or the replace call
        // throws.
        String remoteConfig = toConfigString(configs).replace(";;", "[semicolon]");
        String nodeConfig = request.getSessionProperties().get("node_config")
                .replace(";", "[semicolon]").replaceAll("-", "#");
        String initformat = request.getInitiatorTypeFormat().replace(",", "[comma]");

        StringBuilder sb = new StringBuilder();
        sb.append(CREATE_TMP_TABLE).append(getNonNativeTableName).append("(");
        StringBuilder collist = new StringBuilder();
        int i=0;
        for (Map.Entry<String, String> col : columns.entrySet()) {
            // Names are lowercased and backticked and types are written as given; for example
            // {ID=int, Name=string} gives `id` int, `name` string.
            if (i>0 && i<columns.size())
                collist.append(", ");
            collist.append("`").append(col.getKey().toLowerCase()).append("` ").append(col.getValue());
            i++;
        }
        sb.append(collist.toString());
        sb.append(")");
        sb.append("   ROW FORMAT SERDE 'com.pribedex.querygrid.qgc.hive.QGSerDe' ");
        sb.append("  STORED BY 'com.pribedex.querygrid.qgc.hive.QGStorageHandler' ");
        sb.append("   TBLPROPERTIES(");
        sb.append("'").append("tdqg.remote.configs").append("'='").append(remoteConfig).append("',");
        sb.append("'").append("tdqg.remote.node_config").append("'='").append(nodeConfig).append("',");
        sb.append("'").append("initiator.format").append("'='").append(initformat).append("'");

        sb.append("   )");

        return sb.toString();
    }

    /**
     * Returns the statement text itself rather than a QueryStep; the role name is wrapped in
     * backticks as given.
     */
    public String setRole(String role) throws SQLException
    {
        return "SET ROLE " + "`"+ role + "`";
    }

    public String getCurrentRole() throws SQLException
    {
        return "SHOW CURRENT ROLES";
    }

    /**
     * Returns lowercased names from the first export table's column list, in list order. An absent
     * or empty list gives an empty result, which getExportQuery turns into SELECT * with no column
     * list.
     */
    List<String> getExportColumnList(QueryRequest request)
    {
        TableMetadata tableMetadata = request.getQueryExportMetadata().get(0);
        List<String> colNames = new ArrayList<>();
        if(tableMetadata.getColumnList() != null &&
                !tableMetadata.getColumnList().isEmpty())    {
            for (Iterator<Column> it = tableMetadata.getColumnList().iterator(); it.hasNext(); )
            {
                colNames.add(it.next().getName().toLowerCase());
            }
        }
        return colNames;
    }

    /**
     * Returns columns unchanged when the list is null or empty; otherwise returns a new map in
     * list order, looking each type up by the lowercased name. For example [c, a] over {a=int,
     * b=string, c=date} gives {c=date, a=int}, and a name missing from columns maps to null.
     */
    LinkedHashMap<String, String> updateColsForExport(List<String> insertColsList,
                                                      LinkedHashMap<String, String> columns)
    {
        if (insertColsList == null || insertColsList.isEmpty())
            return columns;
        LinkedHashMap<String, String> updatedCols = new LinkedHashMap<String, String>();
        String type;
        for(String insertCol:insertColsList) {
            type = columns.get(insertCol.toLowerCase());
            updatedCols.put(insertCol, type);
        }
        return updatedCols;
    }


    /**
     * Each definition starts with a space and takes its type from
     * DatatypeConverter.globalToHiveTypesString; for example columns ID and Name give ' `id`
     * <type>,  `name` <type>'. The column list must not be null.
     */
    String getHiveColDefs(TableMetadata tableMetadata) throws SQLException
    {
        String fields = "";
        List<Column> columns = tableMetadata.getColumnList();
        int i = 0;
        for (Column col : columns)
        {
            ++i;
            fields = fields.concat(" `" + col.getName().toLowerCase() + "` "
                                           + DatatypeConverter.globalToHiveTypesString(col));
            if (i != columns.size())
            {
                fields = fields.concat(", ");
            }
        }
        return fields;
    }

    /**
     * Finds the first 'limit N' in any case and replaces every occurrence of that exact text with
     * limit 0, or appends ' limit 0' when there is none. For example SELECT * FROM t LIMIT 10
     * becomes SELECT * FROM t limit 0.
     */
    private String appendLimit(String queryText) {
        String pattern = "limit\\s+(\\d+)";
        Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = r.matcher(queryText);
        if (m.find( )) {
            queryText = queryText.replace(m.group(0), "limit 0");
        } else {
            queryText = queryText + " limit 0";
        }
        return queryText;
    }

    /**
     * Only the table list after the last FROM is rewritten; the text before and after it is copied
     * unchanged. A query that QUERY_PATTERN does not match is returned as is.
     */
    private String replaceDatabaseInQueryIfExists(String queryText,
                                                  String databaseName)
            throws SQLException
    {
        String[] splits = splitQuery(queryText);
        String result;
        if (splits != null)
        {
            StringBuilder builder = new StringBuilder(splits[0]).
                    append(replaceDatabaseInTableIfExists(splits[1], databaseName)).
                    append(splits[2]);
            result = builder.toString();
        }
        else
        {
            // Ignore since no need to convert the query
            result = queryText;
        }
        return result;
    }

    /**
     * Each comma-separated entry with a dot is rebuilt as the new database plus the text from its
     * last dot; entries without a dot stay as they are. For example, with default, 'a.t1, b.t2 AS
     * x' gives 'default.t1,default.t2 AS x', dropping the space after the comma, and 'x.y.z' gives
     * 'default.z'.
     */
    private String replaceDatabaseInTableIfExists(String tables,
                                                  String newDatabase)
    {
        String[] tablesArray = tables.split(",");
        for (int i = 0; i < tablesArray.length; i++)
        {
            String table = tablesArray[i];
            int dotIndex = table.lastIndexOf(".");
            if (dotIndex != -1)
            {
                tablesArray[i] = newDatabase +
                        table.substring(dotIndex);
            }
        }
        return String.join(",", tablesArray);
    }

    private String[] splitQuery(String queryText)
    {
        // matches() needs the whole text to fit the pattern, and the result is null when it does
        // not.
        Matcher matcher = QUERY_PATTERN.matcher(queryText);
        if (matcher.matches()) {
            // prefix up to FROM, table list, remainder
            String[] splits = new String[3];
            splits[0] = matcher.group(1);
            splits[1] = matcher.group(2);
            splits[2] = matcher.group(3);
            return splits;
        } else {
            return null;
        }
    }

    /**
     * For example {k1=v1, k2=v2} gives k1:v1|k2:v2| with a trailing pipe, in the map's iteration
     * order; a null map gives an empty string.
     */
    private String toConfigString(Map<String, String> configs) {
        StringBuilder configBuilder = new StringBuilder();
        if ( configs != null ) {
            for ( Map.Entry<String, String> entry : configs.entrySet()) {
                configBuilder.append(entry.getKey());
                configBuilder.append(":");
                configBuilder.append(entry.getValue());
                configBuilder.append("|");
            }
        }
        return configBuilder.toString();
    }

    /**
     * Returns an empty list rather than null, so no statistics steps are produced for this call.
     */
    @Override
    public List<QueryStep> getStatisticsQuery(QueryRequest request)
    {
        List<QueryStep> querySteps = new ArrayList<>();
        return querySteps;
    }

    /**
     * Sets the configured engine and turns on hive.stats.autogather, so Hive gathers basic
     * statistics while creating a table from getSelectQuery. SHOW TBLPROPERTIES then reads those
     * statistics as a dmlStats step before the table is dropped, and spark is switched back to mr
     * at the end.
     */
    @Override
    public List<QueryStep> getDynamicStatisticsQuery(QueryRequest request)
            throws SQLException
    {
        List<QueryStep> querySteps = new ArrayList<>();
        String gatherStatus = "set hive.stats.autogather = true";
        // The request must list at least one temp table name; only the first is used, qualified
        // with tempDB when it differs from databaseName.
        String tempTable = request.getTempTableNames().get(0);
        String dynStatsTable =  tempDB.equalsIgnoreCase(databaseName) ?
                tempTable : tempDB + "." + tempTable;
        String createTableQuery = CREATE_TABLE + dynStatsTable + " AS " + getSelectQuery(request);
        String query = "SHOW TBLPROPERTIES " + dynStatsTable;
        String dropQuery = DROP_TABLE + dynStatsTable + PURGE;
        String setEngine = "SET hive.execution.engine = " + hiveEngine;
        querySteps.add(new QueryStep(setEngine, QueryType.ddl));
        querySteps.add(new QueryStep(gatherStatus, QueryType.ddl));
        querySteps.add(new QueryStep(createTableQuery, QueryType.ddl));
        querySteps.add(new QueryStep(query,  QueryType.dmlStats));
        querySteps.add(new QueryStep(dropQuery, QueryType.ddl));
        if (hiveEngine.equalsIgnoreCase("spark"))
        {
            String stmt = "SET hive.execution.engine = mr";
            querySteps.add(new QueryStep(stmt, QueryType.ddl));
        }
        return querySteps;
    }

    /**
     * For example export table t, type InsertWithCT, tempDB tmp and databaseName default give
     * tmp.t_<uuid with underscores>. For InsertWithUniqueCT the same request gives tmp.t.
     */
    private String getExportTempTableName(QueryRequest request, int index)
    {
        if (tempDB.equalsIgnoreCase(databaseName))
        {
            return request.getRequestType() == RequestType.InsertWithUniqueCT ||
                    request.getRequestType() == RequestType.ExplainSelectWithUniqueInsert ?
                    request.getQueryExportMetadata().get(index).getTable() :
                    getExportTempTable(request, index);
        }
        else
        {
            return request.getRequestType() == RequestType.InsertWithUniqueCT ||
                    request.getRequestType() == RequestType.ExplainSelectWithUniqueInsert ?
                    tempDB + "." + request.getQueryExportMetadata().get(index).getTable() :
                    tempDB + "." + getExportTempTable(request, index);
        }
    }

    /**
     * The result is unqualified: the export table name, an underscore, and the UUID with dashes
     * turned into underscores. The request must have session properties, since they are read
     * without a null check.
     */
    static String getExportTempTable(QueryRequest request, int index)
    {
        TableMetadata tm = request.getQueryExportMetadata().get(index);
        // prefer the final uuid from the session so all tables share one suffix
        Map<String, String> sessionProperties = request.getSessionProperties();
        String uuid = sessionProperties.get("finalUUID");
        if (uuid == null || uuid.isEmpty())
        {
            uuid = request.getUUID();
        }
        return tm.getTable() + "_" + uuid.replaceAll("-", "_");
    }

    /**
     * Trimming before the empty check makes a value of only spaces count as missing.
     */
    private void setDatabase(String database)
    {
        if ((database == null) || database.trim().isEmpty())
        {
            databaseName = "default";
        }
        else
        {
            databaseName = database.trim();
        }
    }
    /**
     * Picks the first export metadata for the insert types and the first import metadata for the
     * select types, or a new empty TableMetadata when there is no import entry. Any other type
     * gives null.
     */
    private TableMetadata getTableMetadata(QueryRequest request)
    {
        TableMetadata tableMetadata = null;
        if (request.getRequestType() == RequestType.Insert || request.getRequestType() == RequestType.ExplainInsert ||
                request.getRequestType() == RequestType.InsertWithCT ||
                request.getRequestType() == RequestType.InsertWithUniqueCT)
        {
            tableMetadata = request.getQueryExportMetadata().get(0);
        }
        else if (request.getRequestType() == RequestType.Select ||
                request.getRequestType() == RequestType.ExplainSelect ||
                request.getRequestType() == RequestType.ExplainSelectWithInsert ||
                request.getRequestType() == RequestType.ExplainSelectWithUniqueInsert ||
                request.getRequestType() == RequestType.SelectWithInsert)
        {
            if(request.getQueryImportCount() > 0)
            {
                tableMetadata = request.getQueryImportMetadata().get(0);
            }
            else
            {
                tableMetadata = new TableMetadata();
            }
        }
        return tableMetadata;
    }

    /**
     * For example databaseName default and schema sales give sales.orders, and schema DEFAULT
     * gives orders. No session key, no default-schema flag and no schema also give orders.
     */
    private String appendDatabaseName(QueryRequest request, TableMetadata tableMetadata, String tablename)
    {
        String dbname = null;
        if ((request.getSessionProperties() != null) && request.getSessionProperties().containsKey("tempDbName"))
        {
            dbname = tempDB;
        }
        else if (request.isUseDefaultSchema())
        {
            dbname = databaseName;
        }
        else if ((tableMetadata.getSchema() != null) && (!tableMetadata.getSchema().isEmpty()))
        {
            dbname = tableMetadata.getSchema().trim();
        }
        if (dbname == null || dbname.isEmpty())
        {
            return tablename;
        }
        return (!dbname.equalsIgnoreCase(databaseName)) ? (dbname + "." + tablename) : tablename;
    }

    /**
     * Unique types use the query text with only quote rewriting, because their export temp tables
     * carry the user table names. Other types get a WITH clause binding each export table name to
     * its UUID-suffixed temp table.
     */
    private String getRemoteQueryText(QueryRequest request)
    {
        if (request.getRequestType() == RequestType.InsertWithUniqueCT ||
                request.getRequestType() == RequestType.ExplainSelectWithUniqueInsert)
        {
            return escapeSingleQuote(request.getQueryText().get(0)).replace(
                    "\"default\".", "default.").replace("\"", "`");
        }
        else
        {
            StringBuilder withQuery = new StringBuilder("WITH ");
            for (int i = 0; i < request.getQueryExportCount(); i++) {
                if (i > 0) {
                    withQuery.append(", ");
                }
                TableMetadata tm = request.getQueryExportMetadata().get(i);
                withQuery.append(tm.getTable()).append(" AS ( SELECT * FROM ");
                withQuery.append(getExportTempTableName(request, i)).append(") ");
            }
            withQuery.append(escapeSingleQuote(request.getQueryText().get(0)).replace(
                    "\"default\".", "default.").replace("\"", "`"));
            return withQuery.toString();
        }
    }

    /**
     * For each export table, queues a CREATE TABLE from its column definitions and records the
     * matching DROP ... PURGE in dropExportedTableList, in the same index order, for the caller to
     * append.
     */
    private void createExportTable(QueryRequest request, List<QueryStep> querySteps, List<String> dropExportedTableList)
        throws SQLException
    {
        for (int i = 0; i < request.getQueryExportCount(); i++)
        {
            TableMetadata tm = request.getQueryExportMetadata().get(i);
            StringBuilder createExportedTable = new StringBuilder(CREATE_TABLE);
            StringBuilder dropExportedTable = new StringBuilder(DROP_TABLE);
            String exportTableName = getExportTempTableName(request, i);
            createExportedTable.append(exportTableName).append("(").append(getHiveColDefs(tm)).append(")");
            querySteps.add(new QueryStep(createExportedTable.toString(), QueryType.ddl));
            dropExportedTable.append(exportTableName);
            dropExportedTable.append(PURGE);
            dropExportedTableList.add(dropExportedTable.toString());
        }
    }

    /**
     * These overrides and the one-argument overloads below return null rather than an empty list.
     * The working builders are the overloads that also take columns and partition columns.
     */
    @Deprecated
    @Override
    public List<QueryStep> getBeginTransaction() throws SQLException {
        return null;
    }

    @Deprecated
    @Override
    public List<QueryStep> getEndTransaction() throws SQLException {
        return null;
    }

    @Deprecated
    @Override
    public List<QueryStep> getCreateTableQuery(QueryRequest request) throws SQLException {
        return null;
    }

    @Override
    public List<QueryStep> getTableSchemaQuery(QueryRequest request) throws SQLException {
        return null;
    }

    @Override
    public List<QueryStep> getSchemaSchemaQuery(QueryRequest request) throws SQLException {
        return null;
    }

    @Override
    public List<QueryStep> getDatabaseSchemaQuery(QueryRequest request) throws SQLException {
        return null;
    }

    @Override
    public List<QueryStep> getDatabasesSchema(QueryRequest request) throws SQLException {
        return null;
    }

    @Override
    public List<QueryStep> getExplainImportQuery(QueryRequest request) throws SQLException {
        return null;
    }

    @Override
    public List<QueryStep> getExplainExportQuery(QueryRequest request) throws SQLException {
        return null;
    }

    @Override
    public List<QueryStep> getExplainImportWExpQuery(QueryRequest request) throws SQLException {
        return null;
    }

    @Override
    public List<QueryStep> getImportwithExportQuery(QueryRequest request) throws SQLException {
        return null;
    }

    @Override
    public List<QueryStep> getExportQuery(QueryRequest request) throws SQLException {
        return null;
    }

    @Override
    public List<QueryStep> getImportQuery(QueryRequest request) throws SQLException {
        return null;
    }

    /**
     * Turns each pair of adjacent single quotes inside a string literal into a backslash and a
     * quote, editing the characters in place, so the result keeps the input's length. It scans
     * runs of consecutive quotes, and meetOddSingleQuoteCount acts as an inside-a-literal flag: 0
     * outside, 1 inside. For example 'it''s' becomes 'it\'s', and '''a''' becomes '\'a\''. A null
     * query throws.
     */
    public static String escapeSingleQuote(String query) {
        int queryLength = query.length();
        char[] charArray = query.toCharArray();
        int firstMatch = -1;
        int lastMatch = -1;
        int meetOddSingleQuoteCount = 0;
        // The pass with i equal to the length acts as a non-quote character, so a run of quotes at
        // the very end is still processed.
        for (int i = 0; i < queryLength + 1; i++) { //adding 1 for last element
            if (i < queryLength && charArray[i] == '\'') {
                if (firstMatch == -1) {
                    firstMatch = i;
                } else {
                    lastMatch = i;
                }
            } else {
                if (firstMatch != -1 && lastMatch != -1) {
                    int singleQuoteCount = lastMatch+1-firstMatch;
                    // A run of exactly two quotes outside a literal is an empty literal and is
                    // left unchanged.
                    if (singleQuoteCount == 2 && meetOddSingleQuoteCount == 0) {
                        firstMatch = -1;
                        lastMatch = -1;
                        continue;
                    }
                    // An odd run opens or closes a literal, moving the flag from 0 to 1 when
                    // opening or from 1 to 2 when closing.
                    if (singleQuoteCount % 2 != 0) {
                        meetOddSingleQuoteCount++;
                    }
                    // When opening or inside a literal, pairs are rewritten from the end of the
                    // run, keeping an odd opening quote first, so three quotes become ' followed
                    // by \'. When closing, pairs are rewritten from the start, keeping the closing
                    // quote last, so three quotes become \' followed by ', and the flag returns to
                    // 0.
                    if (meetOddSingleQuoteCount < 2) {
                        for (int pos = lastMatch+1, j= 2; j <= singleQuoteCount; j+=2) {
                            pos -= 2;
                            charArray[pos] = '\\';
                        }
                    } else {
                        for (int j= 2; j <= singleQuoteCount; j += 2, firstMatch += 2) {
                            charArray[firstMatch] = '\\';
                        }
                        meetOddSingleQuoteCount = 0;
                    }
                } else if (firstMatch != -1) {
                    // A lone quote toggles the flag between outside and inside a literal.
                    if (meetOddSingleQuoteCount == 0) {
                        meetOddSingleQuoteCount++;
                    } else {
                        meetOddSingleQuoteCount = 0;
                    }
                }
                firstMatch = -1;
                lastMatch = -1;
            }
        }
        return String.valueOf(charArray);
    }
}
