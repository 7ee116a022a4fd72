/*
 * Mutable carrier for everything a connector needs to serve a request: the request type, import
 * and export table metadata, query text, session and override properties, and default-database and
 * default-schema options. QueryController rewrites it in place and writes flags into its session
 * properties, and QueryBuilder reads its first query text or metadata entry to build SQL.
 * QueryBuilderUtils reads the UUID only as a fallback when session properties hold no finalUUID.
 */
package com.pribedex.querygrid.qgi.common;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 *
 * This class is responsible for holding details about all the requests.
 */
public class QueryRequest {

    private RequestType requestType;
    private List<TableMetadata> queryImportMetadata;
    private List<TableMetadata> queryExportMetadata;
    private List<String> tempTableNames;
    private List<String> jsonQuery;
    private List<String> queryText;
    private String initiatorTypeFormat;
    private String uuid;
    private String nodeInfo;
    private boolean useDefaultDatabase = false; // if true, use default database if database is not defined in queryImportMetadata
    private boolean useDefaultSchema = false;   // if true, use default schema if schema is not defined in queryImportMetadata
    private ConnectorType initiatorType;
    private SchemaType schemaHierarchy;
    private Map<String, String> sessionProperties;
    private Map<String, String> overridePropertyNVPs;
    private boolean getStatistics = false;

    /**
     * Only the schema hierarchy gets a value here; the lists, maps and UUID stay null until set,
     * and the count methods treat null lists as zero.
     */
    public QueryRequest() {
        this.schemaHierarchy = SchemaType.NONE;
    }

    public QueryRequest(RequestType requestType, List<TableMetadata> queryImportMetadata,
        List<TableMetadata> queryExportMetadata, List<String> jsonQuery,
        String queryText, String initiatorTypeFormat, String nodeInfo)
    {
        this.requestType = requestType;
        this.queryImportMetadata = queryImportMetadata;
        this.queryExportMetadata = queryExportMetadata;
        this.jsonQuery = jsonQuery;
        // Arrays.asList gives a fixed-size list of exactly one element, even when queryText is
        // null, so any change of size needs setQueryText.
        this.queryText = Arrays.asList(queryText);
        this.initiatorTypeFormat = initiatorTypeFormat;
        this.nodeInfo = nodeInfo;
        // Both constructors start with hierarchy NONE, matching the SchemaType value
        // QueryController treats as "no rewriting".
        this.schemaHierarchy = SchemaType.NONE;
    }

    public RequestType getRequestType() {
        return this.requestType;
    }

    public void setRequestType(RequestType request) {
        this.requestType = request;
    }

    /**
     * A null metadata list counts as zero tables rather than throwing.
     */
    public int getQueryImportCount() {
        if (this.queryImportMetadata != null) {
            return this.queryImportMetadata.size();
        }
        return 0;
    }

    /**
     * The stored list itself is returned, so changes made by callers are seen by every later
     * reader of this request.
     */
    public List<TableMetadata> getQueryImportMetadata() {
        return queryImportMetadata;
    }

    public void setQueryImportMetadata(List<TableMetadata> queryImportMetadata) {
        this.queryImportMetadata = queryImportMetadata;
    }

    public int getQueryExportCount() {
        if (this.queryExportMetadata != null) {
            return this.queryExportMetadata.size();
        }
        return 0;
    }

    /**
     * Returns TableMetadata List for export tables.
     *
     * @return List<TableMetadata>
     */
    public List<TableMetadata> getQueryExportMetadata() {
        return queryExportMetadata;
    }

    public void setQueryExportMetadata(List<TableMetadata> queryExportMetadata) {
        this.queryExportMetadata = queryExportMetadata;
    }

    public List<String> getTempTableNames() {

        return tempTableNames;
    }

    public void setTempTableNames(List<String> tempTableNames) {
        this.tempTableNames = tempTableNames;
    }

    /**
     * QueryBuilder treats this list as present only when non-null and non-empty, and then uses
     * just its first element.
     */
    public List<String> getQueryText() {
        return queryText;
    }

    public void setQueryText(List<String> queryText) {
        this.queryText = queryText;
    }

    public List<String> getJsonQuery() {
        return jsonQuery;
    }

    public void setJsonQuery(List<String> jsonQuery) {
        this.jsonQuery = jsonQuery;
    }

    public String getInitiatorTypeFormat() {
        return initiatorTypeFormat;
    }

    public void setInitiatorTypeFormat(String initiatorTypeFormat) {
        this.initiatorTypeFormat = initiatorTypeFormat;
    }

    public String getNodeInfo() {
        return nodeInfo;
    }

    public void setNodeInfo(String nodeInfo) {
        this.nodeInfo = nodeInfo;
    }

    /**
     * Returns true if the user selected a default database for foreign server queries.
     *
     * @return boolean
     */
    public boolean isUseDefaultDatabase() {
        return useDefaultDatabase;
    }

    public void setUseDefaultDatabase(boolean useDefaultDatabase) {
        this.useDefaultDatabase = useDefaultDatabase;
    }

    /**
     * Returns true if the user selected a default schema for foreign server queries.
     *
     * @return boolean
     */
    public boolean isUseDefaultSchema() {
        return useDefaultSchema;
    }

    public void setUseDefaultSchema(boolean useDefaultSchema) {
        this.useDefaultSchema = useDefaultSchema;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Returns the UUID for the query.
     *
     * @return String uuid
     */
    public String getUUID() {
        return uuid;
    }

    public ConnectorType getInitiatorType() {
        return initiatorType;
    }

    public void setInitiatorType(ConnectorType initiatorType) {
        this.initiatorType = initiatorType;
    }

    public SchemaType getSchemaHierarchy() {
        return schemaHierarchy;
    }

    public void setSchemaHierarchy(SchemaType schemaHierarchy) {
        this.schemaHierarchy = schemaHierarchy;
    }

    /**
     * The returned map is the stored reference; QueryController adds its SCHEMA_TRANSFORMED flag
     * to it directly, so it must be non-null before a schema rewrite.
     */
    public Map<String, String> getSessionProperties() {
        return sessionProperties;
    }

    public void setSessionProperties(Map<String, String> sessionProperties) {
        this.sessionProperties = sessionProperties;
    }

    public Map<String,String> getOverridePropertyNVPs () {
        return overridePropertyNVPs;
    }

    /**
     * Mirrors the import and export counts: a null map counts as zero entries.
     */
    public int getOverridePropertyNamesCount() {
        return (this.overridePropertyNVPs == null) ? 0 : this.overridePropertyNVPs.size();
    }
    /**
     * The argument is stored as the override map whatever its parameter is called.
     */
    public void setOverridePropertyNVPs(Map<String,String> codingKeyPropertyNVPs) {
        this.overridePropertyNVPs = codingKeyPropertyNVPs;
    }

    public boolean isGetStatistics() {
        return getStatistics;
    }

    public void setGetStatistics(boolean getStatistics) {
        this.getStatistics = getStatistics;
    }

    /**
     * Returns the string representation of QueryRequest.
     * @return string representation of QueryRequest
     */
    @Override
    public String toString() {
        // The text covers identity, type, metadata, hierarchy, query text, default options and
        // temp tables; JSON query, node info, initiator type, session properties, overrides and
        // the statistics flag are left out.
        final StringBuilder strBuilder = new StringBuilder("");

        strBuilder.append("uuid=" + this.uuid + ", ");
        strBuilder.append("RequestType==" + this.requestType + ", ");
        strBuilder.append("queryImportMetadata=" + this.queryImportMetadata + ", ");
        strBuilder.append("queryExportMetadata=" + this.queryExportMetadata + ", ");
        strBuilder.append("initiatorTypeFormat=" + this.initiatorTypeFormat + ", ");
        strBuilder.append("schemaHierarchy=" + this.schemaHierarchy + ", ");
        strBuilder.append("queryText=" + this.queryText + ", ");
        strBuilder.append("useDefaultSchema=" + this.useDefaultSchema + ", ");
        strBuilder.append("useDefaultDatabase=" + this.useDefaultDatabase + ", ");
        strBuilder.append("tempTableNames=" + this.tempTableNames);

        return strBuilder.toString();
    }
}
