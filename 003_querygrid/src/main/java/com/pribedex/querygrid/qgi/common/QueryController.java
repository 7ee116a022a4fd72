/*
 * Routes each kind of request to the RemoteConnector held by the given ConnectorContext and
 * returns the connector's QueryResponse. Most request methods follow the same order: ask the
 * connector whether it supports the operation, throw SQLException if not, rewrite the request into
 * the connector's schema hierarchy through validateSchemaType, then delegate. Pass-thru skips the
 * capability check, and install, validation and abort only delegate. The controller keeps no state
 * of its own, so everything it changes lives in the request's session properties or in the
 * connector.
 */
package com.pribedex.querygrid.qgi.common;

import com.pribedex.querygrid.qgi.internal.ConnectorContext;

import java.sql.SQLException;
import java.util.HashMap;

/**
 *
 * This class is responsible for defining below query execution flow for a particular RequestType.
 * Execution Flow: VALIDATE CONNECTOR INSTALL: {@link RemoteConnector #installConnector()} VALIDATE
 * CONNECTION: {@link RemoteConnector #validateConnection()} SCHEMA DISCOVERY: {@link QueryController
 * #schemaDiscoveryRequest(QueryRequest, ConnectorContext)} EXPLAIN QUERY: {@link QueryController
 * #explainRequest(QueryRequest, ConnectorContext)} ALIGNER: {@link QueryController
 * #importQueryMetadataRequest(QueryRequest, ConnectorContext)} IMPORT QUERY: {@link QueryController
 * #importRequest(QueryRequest, ConnectorContext)} EXPORT QUERY: {@link QueryController
 * #exportQueryMetadataRequest(QueryRequest, ConnectorContext)} PASS-THRU: {@link
 * QueryController #passThruRequest(QueryRequest, ConnectorContext)}
 */
public class QueryController {

    /**
     * @param context
     * @return boolean
     */
    public boolean installConnector(ConnectorContext context) throws SQLException {
        // The result is whatever the connector reports, and no schema rewriting happens here
        // because no request is involved.
        return context.getRemoteConnector().installConnector();
    }

    /**
     * @param context
     * @return boolean
     */
    public boolean validateConnection(ConnectorContext context) throws SQLException {
        return context.getRemoteConnector().validateConnection();
    }

    /**
     * @param request
     * @param context
     * @return QueryResponse
     */
    public QueryResponse schemaDiscoveryMetadataRequest(QueryRequest request, ConnectorContext context)
            throws SQLException {
        // Support is decided per RequestType here, unlike the plain schema discovery path, so a
        // connector can accept some discovery flavors and reject others.
        QueryResponse queryResponse;
        RequestType type = request.getRequestType();
        if (!context.getRemoteConnector().canSupportSchemaDiscovery(type)) {
            // Only listFunctionDescr gets its own message; every other unsupported type falls to
            // the generic one.
            switch (type) {
                case listFunctionDescr:
                    throw new SQLException("RemoteConnector does not support description of function.");
                default:
                    throw new SQLException("RemoteConnector does not support desired schema discovery flavor.");
            }
        }
        // The request is rewritten before the connector sees it, so the connector always receives
        // names in its own hierarchy when its schema type is not NONE.
        validateSchemaType(request, context);
        queryResponse = context.getRemoteConnector().getSchemaDiscoveryMetadata(request);
        return queryResponse;
    }

    /**
     * @param request
     * @param context
     * @return QueryResponse
     */
    public QueryResponse schemaDiscoveryRequest(QueryRequest request, ConnectorContext context) throws SQLException {
        QueryResponse queryResponse;
        // Uses the same per-type capability check as the metadata variant, but reports one message
        // for every unsupported type.
        if (context.getRemoteConnector().canSupportSchemaDiscovery(request.getRequestType())) {
            validateSchemaType(request, context);
            queryResponse = context.getRemoteConnector().getSchemaDiscovery(request);
        } else {
            throw new SQLException("RemoteConnector does not support schema discovery.");
        }
        return queryResponse;
    }

    /**
     * @param request
     * @param context
     * @return QueryResponse
     */
    public QueryResponse staticStatsRequest(QueryRequest request, ConnectorContext context) throws SQLException {
        QueryResponse queryResponse;
        // Static and dynamic stats support is decided from the whole request rather than from its
        // type alone.
        if (context.getRemoteConnector().canSupportStaticStats(request)) {
            validateSchemaType(request, context);
            queryResponse = context.getRemoteConnector().getStaticStats(request);
        } else {
            throw new SQLException("RemoteConnector does not support static stats.");
        }
        return queryResponse;
    }

    /**
     * @param request
     * @param context
     * @return QueryResponse
     */
    public QueryResponse dynamicStatsRequest(QueryRequest request, ConnectorContext context) throws SQLException {
        QueryResponse queryResponse;
        if (context.getRemoteConnector().canSupportDynamicStats(request)) {
            validateSchemaType(request, context);
            queryResponse = context.getRemoteConnector().getDynamicStats(request);
        } else {
            throw new SQLException("RemoteConnector does not support dynamic stats.");
        }
        return queryResponse;
    }

    /**
     * @param request
     * @param context
     * @return QueryResponse
     */
    public QueryResponse explainRequest(QueryRequest request, ConnectorContext context) throws SQLException {
        QueryResponse queryResponse;
        // canSupportExplain takes no arguments, so explain support is all or nothing for a given
        // connector.
        if (context.getRemoteConnector().canSupportExplain()) {
            validateSchemaType(request, context);
            queryResponse = context.getRemoteConnector().getExplain(request);
        } else {
            throw new SQLException("RemoteConnector does not support explain.");
        }
        return queryResponse;
    }

    /**
     * @param request
     * @param context
     * @return QueryResponse
     */
    public QueryResponse importQueryMetadataRequest(QueryRequest request, ConnectorContext context)
            throws SQLException {
        QueryResponse queryResponse;
        if (context.getRemoteConnector().canSupportImport()) {
            validateSchemaType(request, context);
            queryResponse = context.getRemoteConnector().getQueryMetadata(request);
            // The map must exist before the flag puts below, otherwise they would fail on a null
            // map.
            if (queryResponse.getSessionProperties() == null) {
                queryResponse.setSessionProperties(new HashMap<>());
            }
            // The flags are stored as keys with null values, so a reader has to test containsKey;
            // get returns null whether or not the flag is present. For example, a connector that
            // supports static but not dynamic stats produces a map holding only STATIC_STATS.
            if(context.getRemoteConnector().canSupportStaticStats(request)) {
                queryResponse.getSessionProperties().put("STATIC_STATS", null);
            }
            if(context.getRemoteConnector().canSupportDynamicStats(request)) {
                queryResponse.getSessionProperties().put("DYNAMIC_STATS", null);
            }
        } else {
            throw new SQLException("RemoteConnector does not support import.");
        }
        return queryResponse;
    }

    /**
     * @param request
     * @param context
     * @return QueryResponse
     */
    public QueryResponse importWExportQueryMetadataRequest(QueryRequest request, ConnectorContext context)
            throws SQLException {
        QueryResponse queryResponse;
        // Both directions are required; import is checked first, so a connector lacking both
        // reports the import message.
        if (!context.getRemoteConnector().canSupportImport()) {
            throw new SQLException("RemoteConnector does not support import.");
        }
        if (!context.getRemoteConnector().canSupportExport()) {
            throw new SQLException("RemoteConnector does not support export.");
        }
        validateSchemaType(request, context);
        // Uses the same getQueryMetadata call as plain import and export, but unlike
        // importQueryMetadataRequest it adds no stats flags to the response.
        queryResponse = context.getRemoteConnector().getQueryMetadata(request);

        return queryResponse;
    }

    /**
     * @param request
     * @param context
     * @return QueryResponse
     */
    public QueryResponse exportQueryMetadataRequest(QueryRequest request, ConnectorContext context) throws SQLException {
        QueryResponse queryResponse;
        if (context.getRemoteConnector().canSupportExport()) {
            validateSchemaType(request, context);
            queryResponse = context.getRemoteConnector().getQueryMetadata(request);
        } else {
            throw new SQLException("RemoteConnector does not support export.");
        }
        return queryResponse;
    }
    
    /**
     * @param request
     * @param context
     * @return QueryResponse
     */
    public QueryResponse foreignFunctionQueryMetadataRequest(QueryRequest request, ConnectorContext context) throws SQLException{
        QueryResponse queryResponse;
        // All three capabilities are required, and the && short-circuits, so later capabilities
        // are not queried once one fails.
        if(context.getRemoteConnector().canSupportImport() && context.getRemoteConnector().canSupportExport() && context.getRemoteConnector().canSupportForeignFunction()) {
            validateSchemaType(request, context);
            queryResponse = context.getRemoteConnector().getQueryMetadata(request);
        }else {
            throw new SQLException("RemoteConnector does not support Foreign Function Query.");
        }
        return queryResponse;
    }
    

    /**
     * @param request
     * @param context
     * @return QueryResponse
     */
    public QueryResponse importRequest(QueryRequest request, ConnectorContext context) throws SQLException {
        QueryResponse queryResponse;
        if (context.getRemoteConnector().canSupportImport()) {
            validateSchemaType(request, context);
            queryResponse = context.getRemoteConnector().executeImport(request);
        } else {
            throw new SQLException("RemoteConnector does not support import.");
        }
        return queryResponse;
    }

    /**
     * @param request
     * @param context
     * @return QueryResponse
     */
    public QueryResponse importwithExportRequest(QueryRequest request, ConnectorContext context) throws SQLException {
        QueryResponse queryResponse;
        if (!context.getRemoteConnector().canSupportImport()) {
            throw new SQLException("RemoteConnector does not support import.");
        }
        if (!context.getRemoteConnector().canSupportExport()) {
            throw new SQLException("RemoteConnector does not support export.");
        }
        validateSchemaType(request, context);
        // Both create-table insert types are executed as exports; every other request type on this
        // path is executed as an import.
        if (RequestType.InsertWithCT == request.getRequestType() ||
                RequestType.InsertWithUniqueCT == request.getRequestType()) {
            queryResponse = context.getRemoteConnector().executeExport(request);
        } else {
            queryResponse = context.getRemoteConnector().executeImport(request);
        }
        return queryResponse;
    }

    /**
     * @param request
     * @param context
     * @return QueryResponse
     */
    public QueryResponse exportRequest(QueryRequest request, ConnectorContext context) throws SQLException {
        QueryResponse queryResponse;
        if (context.getRemoteConnector().canSupportExport()) {
            validateSchemaType(request, context);
            queryResponse = context.getRemoteConnector().executeExport(request);
        } else {
            throw new SQLException("RemoteConnector does not support export.");
        }
        return queryResponse;
    }
    
    /**
     * @param request
     * @param context
     * @return QueryResponse
     */
    public QueryResponse foreignFunctionRequest(QueryRequest request, ConnectorContext context) throws SQLException{
        QueryResponse queryResponse;
        if(context.getRemoteConnector().canSupportImport() && context.getRemoteConnector().canSupportExport() && context.getRemoteConnector().canSupportForeignFunction()) {
            validateSchemaType(request, context);
            queryResponse = context.getRemoteConnector().executeForeignFunction(request);
        }else {
            throw new SQLException("RemoteConnector does not support Foreign Function Queries.");
        }
        return queryResponse;
    }

    /**
     * @param request
     * @param context
     * @return QueryResponse
     */
    public QueryResponse passThruRequest(QueryRequest request, ConnectorContext context) throws SQLException {
        QueryResponse queryResponse;
        // No capability check is made, so pass-thru is attempted on any connector.
        validateSchemaType(request, context);
        queryResponse = context.getRemoteConnector().executePassThru(request);
        return queryResponse;
    }

    /**
     * @param key
     * @param context
     */
    public void abortRequest(String key, ConnectorContext context) {
        // Abort works from a key alone, with no request object, so no schema rewriting or
        // capability check applies.
        context.getRemoteConnector().handleAbortRequest(key);
    }

    /**
     * Marks the request by adding a key with a null value; this needs the request's session
     * properties map to be non-null.
     */
    private void setSchemaHierarchyTransformedFlag(QueryRequest request){
        request.getSessionProperties().put("SCHEMA_TRANSFORMED", null);
    }

    // Transforms the request to the connector's schema hierarchy and marks it as transformed.
    private void validateSchemaType(QueryRequest request, ConnectorContext context) {
        // The flag is set only after the transformation, so its presence means the request really
        // was rewritten; with schema type NONE the request is left untouched and unflagged.
        if (context.getRemoteConnector().getSchemaType() != SchemaType.NONE) {
            SchemaHierarchy.transformQueryRequest(request, context.getRemoteConnector().getSchemaType());
            setSchemaHierarchyTransformedFlag(request);
        }
    }
}
