package com.pribedex.querygrid.qgc.spark.loader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a query band string of name=value pairs, each ending with a semicolon, exposed as the
 * QUERY_BAND session property.
 */
class QueryBandBuilder {
    public static final String QG_UUID                 = "QG_UUID";
    public static final String QG_LINKNAME             = "QG_LINKNAME";
    public static final String QUERY_BAND              = "QUERY_BAND";
    public static final String QUERY_BAND_SEPARATOR    = ";";

    // Need to maintain order for parameters, but must rely on one and only one occurrence
    private Map<String, String> pairs = new LinkedHashMap<>();

    public QueryBandBuilder() {
        super();
    }

    /**
     * Add to the KeyValuePair list, trimming the key and value; a null value
     * yields a pair of the form key=
     */
    public void add(String name, String value) {
        // Name and value are trimmed, and the name keeps its original case in the output; a null
        // value gives name= with nothing after it.
        String pair = name.trim() + "=";
        if (value != null) {
            pair += value.trim();
        }

        // Keys are case-insensitive: adding a name again replaces its value but keeps its first
        // position, so each name appears once.
        pairs.put(name.trim().toLowerCase(), pair);
    }

    /**
     * Return a Map of QueryGrid specific session properties
     */
    public Map<String, String> buildSessionProperties() {

        Map<String, String> sessionProperties = new HashMap<>();
        sessionProperties.put(QUERY_BAND, buildQueryBand());
        return sessionProperties;
    }

    /**
     * Produces the query band from the added pairs in insertion order.
     * Format of the query band is key=[value] pairs, each followed by a semi-colon.
     */
    private String buildQueryBand() {
        // With pairs a=1 and b=2 this gives a=1;b=2; including a trailing separator; with no pairs
        // it gives an empty string.
        StringBuilder querybandBuilder = new StringBuilder();
        for (Iterator<Map.Entry<String, String>> it = pairs.entrySet().iterator(); it
                .hasNext();) {
            querybandBuilder.append(it.next().getValue())
                    .append(QUERY_BAND_SEPARATOR);
        }

        return querybandBuilder.toString();
    }
}
