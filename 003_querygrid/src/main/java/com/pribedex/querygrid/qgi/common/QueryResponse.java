/*
 * Carries the result of one connector operation back to the caller: table metadata, schema
 * discovery buffers, explain and remote query text, session and query info, statistics,
 * conditions, insert count and property maps, each with a plain getter and setter. Every
 * constructor marks the response as received, and only InvalidQueryResponse clears that flag. A
 * response built around a RuntimeException reports it through wasException and getException rather
 * than through its data fields. Fields not given to a constructor stay null until set, except
 * insertCount, which starts at 0.
 */
package com.pribedex.querygrid.qgi.common;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Used to return information from a connector that is expected by the rest of Query Grid
 * 
 */
public class QueryResponse
{
    private List<TableMetadata>     tableMetadata;
    private List<ByteBuffer>        schemaDiscovery;
    private List<String>            explainText;
    private List<String>            remoteQueryText;
    private Map<String, String>     sessionInfo;
    private Map<String, String>     queryInfo;
    private List<Map<String, String>> statistics;
    private List<Conditions>        conditionList;
    private long                    insertCount = 0;
    private Map<String,String>      remoteOverriddenProperties = null;
    private Map<String,String>      sessionProperties;
    /**
     * Set to true by all three constructors; InvalidQueryResponse is the only code that makes it
     * false.
     */
    private boolean                 wasReceived;
    /**
     * Only the exception constructor assigns this, and there is no setter, so a response's
     * exception state is fixed when it is built.
     */
    private RuntimeException        e = null;

    public QueryResponse() 
    {
        this.wasReceived = true;
    }
    
    public QueryResponse(RuntimeException e) 
    {
        this.wasReceived = true;
        this.e = e;
    }
    
    /**
     * Leaves conditionList, sessionProperties and remoteOverriddenProperties null and insertCount
     * at 0.
     */
    public QueryResponse(TableMetadata        tableMetadata, 
                         List<ByteBuffer>     dataColumns, 
                         List<String>         explainText,
                         List<String>         remoteQueryText,
                         Map<String, String>  statistics,
                         Map<String, String>  sessionInfo,
                         Map<String, String>  queryInfo)
    {
        // Arrays.asList wraps the single argument in a fixed-size list of one element, so add or
        // remove on the returned list throws UnsupportedOperationException. A null argument gives
        // a one-element list holding null, not a null list.
        this.tableMetadata = Arrays.asList(tableMetadata);
        this.schemaDiscovery = dataColumns;
        this.explainText = explainText;
        this.remoteQueryText = remoteQueryText;
        // Same wrapping as above: the single statistics map becomes element 0 of a fixed-size
        // list.
        this.statistics = Arrays.asList(statistics);
        this.sessionInfo = sessionInfo;
        this.queryInfo = queryInfo;
        this.wasReceived = true;
    }
    
    /**
     * Factory.  Used to create an unpopulated QueryResponse to be sent as a failed QueryResponse
     * 
     * @return QueryResponse marked as unreceived with unpopulated fields
     */
    public static QueryResponse InvalidQueryResponse()
    {
        QueryResponse queryResponse = new QueryResponse();
        // This must come after the constructor call, because the no-argument constructor sets
        // wasReceived to true.
        queryResponse.wasReceived = false;
        return queryResponse;
    }
    
    public void setTableMetadata(List<TableMetadata> tableMetadata)
    {
        this.tableMetadata = tableMetadata;
    }
    
    public List<TableMetadata> getTableMetadata()
    {
        return tableMetadata;
    }
    
    public void setExplainText(List<String> explainText)
    {
        this.explainText = explainText;
    }
    
    public List<String> getExplainText()
    {
        return explainText;
    }
    
    public void setSchemaDiscovery(List<ByteBuffer> dataColumns)
    {
        this.schemaDiscovery = dataColumns;
    }
    
    public List<ByteBuffer> getSchemaDiscovery()
    {
        return schemaDiscovery;
    }
    
    public void setRemoteQueryText(List<String> queries)
    {
        this.remoteQueryText = queries;
    }
    
    public List<String> getRemoteQueryText()
    {
        return remoteQueryText;
    }

    public void setSessionInfo(Map<String, String> sessionInfo)
    {
        this.sessionInfo = sessionInfo;
    }
    
    public Map<String, String> getSessionInfo()
    {
        return sessionInfo;
    }
    
    public void setQueryInfo(Map<String, String> queryInfo)
    {
        this.queryInfo = queryInfo;
    }
    
    public Map<String, String> getQueryInfo()
    {
        return queryInfo;
    }

    public void setConditionList(List<Conditions> conditionlist){
        this.conditionList = conditionlist;
    }
    
    public List<Conditions> getConditionList(){
        return conditionList;
    }

    /**
     * Stores the caller's list reference, so later changes made through that list show up in this
     * response.
     */
    public void setStatistics(List<Map<String, String>> statistics) {
        this.statistics = statistics;
    }
    
    public List<Map<String, String>> getStatistics() {
        return statistics;
    }
    
    public void setInsertCount(long insertCount) {
        this.insertCount = insertCount;
    }
    
    public long getInsertCount() {
        return insertCount;
    }
    
    public Map<String,String> getRemoteOverriddenProperties()
    {
        return remoteOverriddenProperties;
    }
    
    public void setRemoteOverriddenProperties(Map<String,String> overrideProperties)
    {
        this.remoteOverriddenProperties = overrideProperties;
    }
    
    public Map<String, String> getSessionProperties()
    {
        return sessionProperties;
    }
    
    public void setSessionProperties(Map<String, String> sessionProperties)
    {
        this.sessionProperties = sessionProperties;
    }
 
    public boolean wasReceived() 
    {
        return wasReceived;
    }
    
    public boolean wasException()
    {
        return e!=null;
    }
    
    public RuntimeException getException()
    {
        return e;
    }
 }
