/*
 * Connects a remote-query framework to Spark. Each request method rewrites the QueryRequest for
 * the Spark schema type, turns it into lists of QueryStep through SparkQueryBuilder, and hands
 * those lists to an Executor that runs them. The constructor reads the config map to pick the
 * effective user and to choose between a Thrift-server executor and a spark-submit launcher
 * executor. setup() must run before any request method because it creates the logger they all use.
 * Executor failures are logged and rethrown as SQLExceptions that carry a SparkErrors message and
 * code, and the capability methods report which request kinds are accepted.
 */
package com.pribedex.querygrid.qgc.spark.remote;

import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.Conditions;
import com.pribedex.querygrid.qgi.common.QGILogger;
import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.QueryResponse;
import com.pribedex.querygrid.qgi.common.QueryStep;
import com.pribedex.querygrid.qgi.common.RemoteConnector;
import com.pribedex.querygrid.qgi.common.RequestType;
import com.pribedex.querygrid.qgi.common.SchemaHierarchy;
import com.pribedex.querygrid.rc2.qgc.QGRowConverter;

import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends RemoteConnector, whose inherited buildIndicBuff overloads are what the two
 * package-private wrapper methods near the end call.
 */
public class SparkConnector extends RemoteConnector {

    /**
     * Null until setup() runs; every request method logs through it, which is why the constructor
     * itself does no logging.
     */
    private QGILogger log;
    /**
     * Holds the caller's own map, which is passed on to the query builder, connection config and
     * executor; the constructor also writes connectorName into it, so the caller sees that entry
     * too.
     */
    private Map<String, String> config;

    public SparkQueryBuilder sparkQueryBuilder;
    /**
     * Chosen once in the constructor from the executionType setting; it stays null when the
     * no-argument constructor is used.
     */
    public Executor executor = null;

    /**
     * Parsed from config in setProperties and passed, together with defaultBinarySize, into
     * whichever executor is built.
     */
    public int defaultStringSize;
    public int defaultBinarySize;
    /**
     * Read from the keytab config entry; it is null when the entry is absent and is forwarded to
     * the executor either way.
     */
    private String keytab;

    /**
     * Starts false and is switched on only by setProperties; getFinalUser and the executor both
     * depend on it.
     */
    private boolean isKerberos = false;
    /**
     * Starts true, so the Thrift-server executor is the default; setProperties turns it off only
     * for spark-submit execution.
     */
    private boolean isThriftServerOn = true;

    public SparkConnector(String hostname,
                          int port,
                          String localuser,
                          String proxyuser,
                          String password,
                          String remoteUsername,
                          Map<String, String> config) {
        // Must be assigned first, because setProperties reads this.config.
        this.config = config;
        sparkQueryBuilder = new SparkQueryBuilder(config);
        // Has to run before getFinalUser and the executor choice below, since both depend on the
        // isKerberos and isThriftServerOn flags it sets.
        setProperties();
        // Done before either executor is constructed, so their constructors already run with this
        // connector's class loader as the thread's context loader.
        setThreadContextClassLoader();

        // Written after SparkQueryBuilder is built but before SparkConnectionConfig and the
        // executor are created, so those two are constructed with the entry present.
        config.put("connectorName", "spark");
        String finalUser = getFinalUser(localuser, proxyuser, remoteUsername);

        SparkConnectionConfig sparkConnectionConfig = new SparkConnectionConfig(config);

        // Only an executionType of SPARK-SUBMIT, in any case, selects the launcher executor, and
        // that executor receives no hostname, port or query builder.
        if (isThriftServerOn) {
            executor = new ThriftServerExecutor(hostname, port, finalUser, password, isKerberos, keytab,
                    config, sparkQueryBuilder, sparkConnectionConfig,
                    defaultStringSize, defaultBinarySize);
        } else {
            executor = new SparkLauncherExecutor(finalUser, password, isKerberos, keytab,
                    config, sparkConnectionConfig, defaultStringSize, defaultBinarySize);
        }

    }

    /**
     * Leaves config, sparkQueryBuilder and executor unset, while setup, the request methods and
     * shutDown all read them.
     */
    public SparkConnector() {

    }

    /**
     * Resolves the account the executor connects as. Example: with Kerberos off, remoteUsername
     * null, localuser etl and proxyuser svc, the result is etl; with Kerberos on, the same inputs
     * give svc.
     */
    private String getFinalUser(String localuser, String proxyuser, String remoteUsername) {
        String finalUser;
        // With Kerberos, the proxy user is the final user
        if (isKerberos) {
            finalUser = proxyuser;
        }
        // Without Kerberos, the remote username takes precedence
        else if (remoteUsername != null) {
            finalUser = remoteUsername;
        }
        // If localuser exists, we use that as the final user.
        else if (localuser != null && !localuser.isEmpty()) {
            finalUser = localuser;
        }
        // Fall back to using proxyuser.
        else {
            finalUser = proxyuser;
        }
        return finalUser;
    }

    /**
     * Must be called after construction and before any request method, because only here is log
     * created; it also records the full configuration through SparkConnectorUtils.configToString.
     */
    public void setup() {
        log = QGILogger.getRCLogger(SparkConnector.class, "spark", config);
        log.info("spark connector initialize with configs: {}", new Object[]{SparkConnectorUtils.configToString(config)});
    }

    /**
     * Sets the loader that loaded this class as the current thread's context loader, so code that
     * resolves classes through the context loader on this thread finds the connector's classes;
     * the change stays in place after the constructor returns.
     */
    private void setThreadContextClassLoader() {
        ClassLoader classLoader = this.getClass().getClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);
    }

    private void setProperties() {
        // Default string size and binary size
        defaultStringSize = Integer.parseInt(config.get("defaultStringSize"));
        defaultBinarySize = Integer.parseInt(config.get("defaultBinarySize"));

        String tempDB = config.get("tempDbName");
        String security = config.get("security");
        // Any other value, including a missing entry, leaves Kerberos off; the comparison ignores
        // case.
        if (security != null && security.equalsIgnoreCase("kerberos")) {
            isKerberos = true;
        }
        keytab = config.get("keytab");
        String executionType = config.get("executionType");
        if (executionType != null && executionType.equalsIgnoreCase("SPARK-SUBMIT")) {
            isThriftServerOn = false;
        }
    }

    /**
     * A SQLException from the executor is rewrapped with its own message, while any other
     * exception goes through getErrorMsg, which falls back to the cause's message when the
     * exception has none.
     */
    public boolean validateConnection() throws SQLException {
        try {
            return executor.doValidateConnection();
        } catch (SQLException e) {
            log.error("Exception thrown in validateConnection", e);
            throw createSQLException(SparkErrors.ValidateConnection, e);
        } catch (Exception e) {
            log.error("Exception thrown in validateConnection", e);
            throw createSQLException(SparkErrors.ValidateConnection, e, getErrorMsg(e));
        }
    }

    public QueryResponse getQueryMetadata(QueryRequest request) throws SQLException {
        log.trace("Entering getQueryMetadata...");
        // Rewrites the request in place for the Spark schema type before it is logged or turned
        // into steps, so the log and the builder both see the transformed form.
        SchemaHierarchy.transformQueryRequest(request, SparkConstants.CONNECTOR_SCHEMA_TYPE);
        log.info("getQueryMetadata:Request is " + request.toString());

        // Built outside the try, so an unsupported request type surfaces as the bare
        // InvalidMetaReqType SQLException rather than a wrapped QueryMetadata error.
        List<QueryStep> querySteps = getDoMetadataQuerySteps(request);

        try {
            return executor.getQueryMetadata(request, querySteps);
        } catch (Exception e) {
            log.error("Exception thrown in getQueryMetadata", e);
            throw createSQLException(SparkErrors.QueryMetadata, e, getErrorMsg(e));
        }
    }

    public QueryResponse getSchemaDiscoveryMetadata(QueryRequest request) throws SQLException {
        log.trace("Entering getSchemaDiscoveryMetadata...");
        SchemaHierarchy.transformQueryRequest(request, SparkConstants.CONNECTOR_SCHEMA_TYPE);
        log.info("getSchemaDiscoveryMetadata:Request is " + request.toString());

        List<QueryStep> querySteps = getSchemaDiscoveryMetadataQuerySteps(request);

        try {
            // Failures here carry the QueryMetadata error code, the same code getQueryMetadata
            // uses.
            return executor.getSchemaDiscoveryMetadata(request, querySteps);
        } catch (Exception e) {
            log.error("Exception thrown in getSchemaDiscoveryMetadata", e);
            throw createSQLException(SparkErrors.QueryMetadata, e, getErrorMsg(e));
        }
    }

    public QueryResponse getExplain(QueryRequest request) throws SQLException {

        SchemaHierarchy.transformQueryRequest(request, SparkConstants.CONNECTOR_SCHEMA_TYPE);
        log.info("getExplain:Request is " + request.toString());

        // Unlike the other entry points, step building happens inside the try, but the catch only
        // logs and rethrows the same SQLException without wrapping it; non-SQL exceptions pass
        // through untouched.
        try {

            // Get columns and partition columns of target table.

            List<QueryStep> getTableColumnInfoQuerySteps = getTableColumnInfoQuerySteps(request);

            // Columns and partition columns are passed as null, so the explain steps are built
            // without column details; the column-info steps go to the executor as a separate list.
            List<QueryStep> explainQuerySteps = getExplainQuerySteps(request, null, null);
            List<QueryStep> dropQuerySteps = sparkQueryBuilder.getDropTableQuery(request);

            // ExplainInsert is run as an export explain and the select variants as import
            // explains; in both cases the lists are handed over in the order column info, explain,
            // drop.
            switch (request.getRequestType()) {
                case ExplainInsert:
                    return executor.getExplainExport(request, getTableColumnInfoQuerySteps, explainQuerySteps, dropQuerySteps);
                case ExplainSelect:
                case ExplainSelectWithInsert:
                case ExplainSelectWithUniqueInsert:
                case ExplainSelectDBQL:
                    return executor.getExplainImport(request, getTableColumnInfoQuerySteps, explainQuerySteps, dropQuerySteps);
                default:
                    throw new SQLException(SparkErrors.InvalidRequestType.getMessage(), "[ConnectorException]", SparkErrors.InvalidRequestType.getCode());

            }
        } catch (SQLException e) {
            log.error("Exception thrown in getExplain", e);
            throw e;
        }
    }

    public QueryResponse getSchemaDiscovery(QueryRequest request) throws SQLException {
        log.trace("Entering getSchemaDiscovery...");
        SchemaHierarchy.transformQueryRequest(request, SparkConstants.CONNECTOR_SCHEMA_TYPE);
        log.info("getSchemaDiscovery:Request is " + request.toString());

        // No request-type check is made here; the steps come straight from
        // getSchemaDiscoveryExecRequestQuery, whereas getSchemaDiscoveryMetadata checks the type
        // first.
        List<QueryStep> querySteps = sparkQueryBuilder.getSchemaDiscoveryExecRequestQuery(request);

        try {
            return executor.getSchemaDiscovery(request, querySteps);
        } catch (Exception e) {
            log.error("Exception thrown in getSchemaDiscovery", e);
            throw createSQLException(SparkErrors.SchemaDiscovery, e, getErrorMsg(e));
        }
    }

    public QueryResponse executeExport(QueryRequest request) throws SQLException {
        log.trace("Entering executeExport...");
        SchemaHierarchy.transformQueryRequest(request, SparkConstants.CONNECTOR_SCHEMA_TYPE);
        log.info("executeExport:Request is " + request.toString());

        // Get columns and partition columns of target table.

        List<QueryStep> getTableColumnInfoQuerySteps = getTableColumnInfoQuerySteps(request);

        // All three lists are built before the try, so builder failures such as InvalidRequestType
        // from the column-info step reach the caller unwrapped; only executor failures get the
        // Export code.
        List<QueryStep> exportQuerySteps = getDoExportQuerySteps(request, null, null);
        List<QueryStep> dropQuerySteps = sparkQueryBuilder.getDropTableQuery(request);
        try {
            return executor.getExport(request, getTableColumnInfoQuerySteps, exportQuerySteps, dropQuerySteps);
        } catch (SQLException e) {
            log.error("Exception thrown in executeExport", e);
            throw createSQLException(SparkErrors.Export, e);
        } catch (Exception e) {
            log.error("Exception thrown in executeExport", e);
            throw createSQLException(SparkErrors.Export, e, getErrorMsg(e));
        }

    }

    public QueryResponse executeImport(QueryRequest request) throws SQLException {
        log.trace("Entering executeImport...");
        SchemaHierarchy.transformQueryRequest(request, SparkConstants.CONNECTOR_SCHEMA_TYPE);
        log.info("executeImport:Request is " + request.toString());

        // Get columns and partition columns of target table.

        List<QueryStep> getTableColumnInfoQuerySteps = getTableColumnInfoQuerySteps(request);

        // Same ordering as executeExport: builder errors propagate as they are and only executor
        // errors are wrapped, here with the Import code.
        List<QueryStep> importQuerySteps = getDoImportQuerySteps(request, null, null);
        List<QueryStep> dropQuerySteps = sparkQueryBuilder.getDropTableQuery(request);

        try {
            return executor.getImport(request, getTableColumnInfoQuerySteps, importQuerySteps, dropQuerySteps);
        } catch (SQLException e) {
            log.error("Exception thrown in executeImport", e);
            throw createSQLException(SparkErrors.Import, e);
        } catch (Exception e) {
            log.error("Exception thrown in executeImport", e);
            throw createSQLException(SparkErrors.Import, e, getErrorMsg(e));
        }
    }

    public QueryResponse executePassThru(QueryRequest request) throws SQLException {
        SchemaHierarchy.transformQueryRequest(request, SparkConstants.CONNECTOR_SCHEMA_TYPE);
        log.info("executePassThru:Request is " + request.toString());
        List<QueryStep> querySteps = getPassThruQuerySteps(request);
        // Only a SQLException from the executor is wrapped; any other exception propagates
        // unchanged.
        try {
            return executor.getPassThru(request, querySteps);
        } catch (SQLException e) {
            log.error("Exception thrown in executePassThru", e);
            throw createSQLException(SparkErrors.PassThruQueryFailed, e);
        }
    }

    public List<QueryStep> getDoMetadataQuerySteps(QueryRequest request) throws SQLException {
        log.trace("Entering getDoMetadataQuerySteps");

        List<QueryStep> querySteps = null;

        // Select and Insert share the plain metadata query, and the two create-table Insert
        // variants share their own; every other type is rejected.
        switch (request.getRequestType()) {
            case Select:
            case Insert:
                querySteps = sparkQueryBuilder.getMetaRequestQuery(request);
                break;
            case InsertWithCT:
            case InsertWithUniqueCT:
                querySteps = sparkQueryBuilder.getInsertWithCTMetaRequest(request);
                break;
            default:
                throw new SQLException(SparkErrors.InvalidMetaReqType.getMessage(), "[ConnectorException]", SparkErrors.InvalidMetaReqType.getCode());
        }

        log.trace("Exiting getDoMetadataQuerySteps");

        return querySteps;
    }

    /**
     * listSchemasOrTables, which canSupportSchemaDiscovery reports as supported, is handled here
     * along with the other schema-discovery types.
     */
    public List<QueryStep> getSchemaDiscoveryMetadataQuerySteps(QueryRequest request) throws SQLException {
        log.trace("Entering getSchemaDiscoveryMetadataQuerySteps");

        List<QueryStep> querySteps = null;

        switch (request.getRequestType()) {
            case listSchemas:
            case listDatabases:
            case listTables:
            case listColumns:
            case listSchemasOrTables:
                querySteps = sparkQueryBuilder.getSchemaDiscoveryMetaRequestQuery(request);
                break;
            default:
                throw new SQLException(SparkErrors.InvalidMetaReqType.getMessage(), "[ConnectorException]", SparkErrors.InvalidMetaReqType.getCode());
        }

        log.trace("Exiting getSchemaDiscoveryMetadataQuerySteps");

        return querySteps;
    }

    /**
     * columns and partitionCols are forwarded untouched, and every caller in this class passes
     * null for both. Only the four Explain types below are accepted; any other type raises
     * InvalidRequestType.
     */
    public List<QueryStep> getExplainQuerySteps(QueryRequest request, LinkedHashMap<String, String> columns, String partitionCols) throws SQLException {
        log.trace("Entering getExplainQuerySteps");
        List<QueryStep> querySteps = null;

        switch (request.getRequestType()) {
            case ExplainInsert:
                log.trace("Executing Explain on Insert Query ");
                querySteps = sparkQueryBuilder.getExplainExportQuery(request, columns, partitionCols);
                break;
            case ExplainSelect:
                log.trace("Executing Explain on Import Query ");
                querySteps = sparkQueryBuilder.getExplainImportQuery(request, columns, partitionCols);
                break;
            case ExplainSelectWithInsert:
            case ExplainSelectWithUniqueInsert:
                log.trace("Executing Explain on Select With Insert Query ");
                querySteps = sparkQueryBuilder.getExplainImportWExpQuery(request, columns, partitionCols);
                break;
            default:
                throw new SQLException(SparkErrors.InvalidRequestType.getMessage(), "[ConnectorException]", SparkErrors.InvalidRequestType.getCode());

        }
        log.trace("Exiting getExplainQuerySteps");
        return querySteps;
    }

    public List<QueryStep> getDoImportQuerySteps(QueryRequest request, LinkedHashMap<String, String> columns, String partitionCols) throws SQLException {
        log.trace("Entering getDoImportQuerySteps");

        List<QueryStep> querySteps = null;

        // No type check is made: SelectWithInsert gets the combined import-with-export steps, and
        // every other type gets the plain import steps.
        if (request.getRequestType() == RequestType.SelectWithInsert) {
            querySteps = sparkQueryBuilder.getImportwithExportQuery(request, columns, partitionCols);
        } else {
            querySteps = sparkQueryBuilder.getImportQuery(request, columns, partitionCols);
        }

        log.trace("Exiting getDoImportQuerySteps");
        return querySteps;
    }

    public List<QueryStep> getDoExportQuerySteps(QueryRequest request, LinkedHashMap<String, String> columns, String partitionCols) throws SQLException {
        log.trace("Entering getDoExportQuerySteps");
        List<QueryStep> querySteps = null;

        // InsertWithCT and InsertWithUniqueCT reuse getImportwithExportQuery, the same builder
        // call that SelectWithInsert imports use; all other types get plain export steps.
        if (request.getRequestType() == RequestType.InsertWithCT ||
                request.getRequestType() == RequestType.InsertWithUniqueCT) {
            querySteps = sparkQueryBuilder.getImportwithExportQuery(request, columns, partitionCols);
        } else {
            querySteps = sparkQueryBuilder.getExportQuery(request, columns, partitionCols);
        }

        log.trace("Exiting getDoExportQuerySteps");
        return querySteps;
    }

    public List<QueryStep> getPassThruQuerySteps(QueryRequest request) throws SQLException {
        return sparkQueryBuilder.getPassThruQuery(request);
    }

    /**
     * Maps each request type to the steps that fetch the target table's columns and partition
     * columns. Example: ExplainSelectWithUniqueInsert shares the explain-with-insert request,
     * while ExplainSelect falls back to the plain metadata query used by Select and Insert.
     */
    public List<QueryStep> getTableColumnInfoQuerySteps(QueryRequest request) throws SQLException {
        log.trace("Entering...  getTableColumnInfoQuerySteps");

        List<QueryStep> querySteps;

        switch (request.getRequestType()) {
            case InsertWithCT:
            case InsertWithUniqueCT:
                querySteps = sparkQueryBuilder.getInsertWithCTExecRequest(request);
                break;
            case SelectWithInsert:
                querySteps = sparkQueryBuilder.getSelectWithInsertExecRequest(request);
                break;
            case ExplainSelectWithUniqueInsert:
            case ExplainSelectWithInsert:
                querySteps = sparkQueryBuilder.getExpSelectWithInsertExecRequest(request);
                break;
            case ExplainSelectDBQL:
            case ExplainInsert:
            case ExplainSelect:
            case Insert:
            case Select:
                querySteps = sparkQueryBuilder.getMetaRequestQuery(request);
                break;
            default:
                throw new SQLException(SparkErrors.InvalidRequestType.getMessage(), "[ConnectorException]", SparkErrors.InvalidRequestType.getCode());

        }

        log.trace("Exiting...  getTableColumnInfoQuerySteps");
        return querySteps;
    }

    /**
     * Example: a message-less wrapper around a cause whose message is timeout yields timeout; if
     * neither one has a message, the result is null.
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

    public QueryResponse getDynamicStats(QueryRequest request) throws SQLException {
        log.trace("Entering getDynamicStats...");

        SchemaHierarchy.transformQueryRequest(request, SparkConstants.CONNECTOR_SCHEMA_TYPE);
        log.info("getDynamicStats:Request is " + request.toString());

        // Both checks run before any steps are built, and their SQLExceptions are thrown without
        // wrapping: the request must be a Select and must name at least one temp table.
        if (request.getRequestType() != RequestType.Select)
            throw new SQLException(SparkErrors.InvalidStatsRequest.getMessage(), "[ConnectorException]", SparkErrors.InvalidStatsRequest.getCode());

        if (request.getTempTableNames() == null || request.getTempTableNames().isEmpty())
            throw new SQLException(SparkErrors.DynamicStatsEmptyTempTbl.getMessage(), "[ConnectorException]",
                                    SparkErrors.DynamicStatsEmptyTempTbl.getCode());

        List<QueryStep> querySteps = doDynamicStatisticsQuerySteps(request);
        // The drop steps travel with the statistics steps to the executor, which receives both
        // lists in one call.
        List<QueryStep> dropQuerySteps = sparkQueryBuilder.getDropTableQuery(request);

        try {
            return executor.getDynamicStatistics(request, querySteps, dropQuerySteps);
        } catch (SQLException e) {
            log.error("Exception thrown in execute getStatistics", e);
            throw createSQLException(SparkErrors.Statistics, e);
        } catch (Exception e) {
            log.error("Exception thrown in execute getStatistics", e);
            throw createSQLException(SparkErrors.Statistics, e, getErrorMsg(e));
        }
    }

    /**
     * Package-private; passes the request to getDynamicStatisticsQuery unchanged.
     */
    List<QueryStep> doDynamicStatisticsQuerySteps(QueryRequest request) throws SQLException {
        return sparkQueryBuilder.getDynamicStatisticsQuery(request);
    }

    public QueryResponse getStaticStats(QueryRequest request) throws SQLException {
        log.trace("Entering getStaticStats...");

        SchemaHierarchy.transformQueryRequest(request, SparkConstants.CONNECTOR_SCHEMA_TYPE);
        log.info("getStaticStats:Request is " + request.toString());

        // Unlike getDynamicStats, there are no type or temp-table checks before the steps are
        // built.
        List<QueryStep> querySteps = getStatisticsQuerySteps(request);

        try {
            return executor.getStaticStats(request, querySteps);
        } catch (SQLException e) {
            log.error("Exception thrown in execute getStatistics", e);
            throw createSQLException(SparkErrors.Statistics, e);
        } catch (Exception e) {
            log.error("Exception thrown in execute getStatistics", e);
            throw createSQLException(SparkErrors.Statistics, e, getErrorMsg(e));
        }
    }

    /**
     * Package-private; passes the request to getStatisticsQuery unchanged.
     */
    List<QueryStep> getStatisticsQuerySteps(QueryRequest request) throws SQLException {
        return sparkQueryBuilder.getStatisticsQuery(request);
    }

    public List<Conditions> getConditionList() {
        // Comes from the executor, so the result depends on which executor mode the constructor
        // picked.
        return executor.getConditionList();
    }

    private SQLException createSQLException(SparkErrors error, Throwable t) {
        // The message is the SparkErrors text followed directly by the cause's message with no
        // separator, the SQLState is [ConnectorException], the vendor code comes from the error,
        // and t is kept as the cause. A null cause message is appended as the text null.
        return new SQLException(error.getMessage() + t.getMessage(), "[ConnectorException]", error.getCode(), t);
    }

    private SQLException createSQLException(SparkErrors error, Throwable t, String errorMsg) {
        // Same as above but appends the given message, usually from getErrorMsg; when that message
        // is null, the text null is appended.
        return new SQLException(error.getMessage() + errorMsg, "[ConnectorException]", error.getCode(), t);
    }

    List<ByteBuffer> buildIndicBuffWrapper(ResultSet resultSet, ResultSetMetaData meta, QGRowConverter rowC,
                                           Integer linkBufferSize, String errorMsg, int errorCode) throws SQLException {
        // Delegates to the inherited buildIndicBuff overload that reads rows from a JDBC ResultSet
        // and its metadata.
        return buildIndicBuff(resultSet, meta, rowC, linkBufferSize, errorMsg, errorCode);
    }

    List<ByteBuffer> buildIndicBuffWarpper(List<Object[]> rows, Column[] columns, QGRowConverter rowC,
                                           Integer linkBufferSize, String errorMsg, int errorCode) throws SQLException {
        // The same delegation for rows already held in memory as Object arrays described by Column
        // metadata.
        return buildIndicBuff(rows, columns, rowC, linkBufferSize, errorMsg, errorCode);
    }

    public void shutDown() {
        // Delegates to the executor; with no executor built, this throws NullPointerException.
        executor.shutDown();
    }

    public boolean canSupportExplain() {
        // Constant, as are the export and import flags below; no config or executor state affects
        // them.
        return true;
    }

    public boolean canSupportExport() {
        return true;
    }

    public boolean canSupportImport() {
        return true;
    }

    public boolean canSupportSchemaDiscovery(RequestType request) {
        // Accepts the same five types that getSchemaDiscoveryMetadataQuerySteps builds steps for;
        // anything else reports false.
        switch (request) {
            case listSchemas:
            case listDatabases:
            case listTables:
            case listColumns:
            case listSchemasOrTables:
                return true;
            default:
                return false;
        }
    }

    public boolean canSupportStaticStats(QueryRequest request) throws SQLException {
        return true;
    }

    public boolean canSupportDynamicStats(QueryRequest request) throws SQLException {
        // Returns true for any request without looking at it, although getDynamicStats still
        // rejects non-Select requests and requests without temp tables.
        return true;
    }

    public QueryResponse executeForeignFunction(QueryRequest request) throws SQLException {
        SchemaHierarchy.transformQueryRequest(request, SparkConstants.CONNECTOR_SCHEMA_TYPE);
       return null;
    }


    public void handleAbortRequest(String uuid) {
        // The executor handles the abort on its own, keyed by the request's uuid.
        executor.handleAbortRequest(uuid);
    }

}
