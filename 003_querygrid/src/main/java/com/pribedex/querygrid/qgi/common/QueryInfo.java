/*
 * Immutable value object holding five identifiers for a query: query, host, session, request and
 * transaction. Its constructor is private, so instances come only from the nested builder.
 */
package com.pribedex.querygrid.qgi.common;

public class QueryInfo {

    private final String queryId;
    private final String hostId;
    private final String sessionId;
    private final String requestId;
    private final String transactionId;

    /**
     * Every field is final, so the values fixed at build time cannot change afterwards.
     */
    private QueryInfo(final String queryId, final String hostId, final String sessionId,
                      final String requestId, final String transactionId) {
        this.queryId = queryId;
        this.hostId = hostId;
        this.sessionId = sessionId;
        this.requestId = requestId;
        this.transactionId = transactionId;
    }

    public String getQueryId() {
        return this.queryId;
    }

    public String getHostId() {
        return this.hostId;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public String getRequestId() {
        return this.requestId;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public static QueryInfoBuilder builder() {
        return new QueryInfoBuilder();
    }

    /**
     * Each add method stores one value and returns the same builder so calls can be chained;
     * calling one twice keeps the last value, and any field never set stays null. build copies the
     * current values into a new QueryInfo, so one builder can produce several independent
     * instances.
     */
    public static class QueryInfoBuilder {
        private String queryId;
        private String hostId;
        private String sessionId;
        private String requestId;
        private String transactionId;

        private QueryInfoBuilder() {
            // empty
        }
        public QueryInfoBuilder addQueryId(final String queryId) {
            this.queryId = queryId;
            return this;
        }

        public QueryInfoBuilder addHostId(final String hostId) {
            this.hostId = hostId;
            return this;
        }

        public QueryInfoBuilder addSessionId(final String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public QueryInfoBuilder addRequestId(final String requestId) {
            this.requestId = requestId;
            return this;
        }

        public QueryInfoBuilder addTransactionId(final String transactionId) {
            this.transactionId = transactionId;
            return this;
        }

        public QueryInfo build() {
            return new QueryInfo(queryId, hostId, sessionId, requestId, transactionId);
        }
    }
}
