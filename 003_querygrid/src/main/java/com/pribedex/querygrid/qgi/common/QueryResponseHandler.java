package com.pribedex.querygrid.qgi.common;

/**
 * A holder class for a single QueryResponse object
 * 
 */
public class QueryResponseHandler
{
    /**
     * Null means no response yet; haveResponse only checks this field and does not look at
     * wasReceived or at any exception.
     */
    private QueryResponse queryResponse;
    
    /**
     * Constructor
     * 
     * Creates an empty handler
     */
    public QueryResponseHandler()
    {
        this.queryResponse = null;
    }
    
    /**
     * Constructor
     * 
     * Creates a handler holding a QueryResponse
     * 
     * @param queryResponse QueryResponse to hold in the handler
     */
    public QueryResponseHandler(QueryResponse queryResponse)
    {
        this.queryResponse = queryResponse;
    }
    
    /**
     * Returns the QueryResponse held in the handler, or null if none is held
     * 
     * @return QueryResponse held in the handler
     */
    public QueryResponse getQueryResponse() {
        return queryResponse;
    }

    /**
     * Returns if the handler is ready
     * 
     * @return boolean if the handler has a query response
     */
    public boolean haveResponse() {
        return queryResponse != null;
    }
}
