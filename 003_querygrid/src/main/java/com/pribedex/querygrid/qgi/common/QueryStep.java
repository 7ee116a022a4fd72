package com.pribedex.querygrid.qgi.common;

/**
 * One query of a request's execution plan: its text and the kind of statement it is, which tells
 * the connector how to run it.
 */
public class QueryStep {

    /**
     * Kind of statement of a step.
     */
    public enum QueryType {
        /**
         * Names are lower camel case. QueryType.valueOf needs the exact spelling, e.g.
         * "dmlSelect".
         */
        ddl, dcl, dmlSelect, dmlOther, dmlExplain, dmlStats, dmlDatabaseInfo
    }

    private final String queryText;
    private final QueryType queryType;

    public QueryStep(String queryText, QueryType queryType) {
        this.queryText = queryText;
        this.queryType = queryType;
    }

    public String getQueryText() {
        return queryText;
    }

    public QueryType getQueryType() {
        return queryType;
    }

    @Override
    public String toString() {
        // e.g. "ddl: create table t(a int)".
        return queryType + ": " + queryText;
    }
}
