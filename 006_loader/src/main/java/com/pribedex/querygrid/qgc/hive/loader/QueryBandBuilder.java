/*
 * Collects name=value pairs in insertion order and joins them into one query band string. That
 * string is returned as the only entry, under QUERY_BAND, of a session property map.
 */
package com.pribedex.querygrid.qgc.hive.loader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class QueryBandBuilder {
  public static final String QG_UUID = "QG_UUID";
  public static final String QG_LINKNAME = "QG_LINKNAME";
  public static final String QUERY_BAND = "QUERY_BAND";
  public static final String QUERY_BAND_SEPARATOR = ";";

  private Map<String, String> pairs;

  public QueryBandBuilder(){
    pairs = new LinkedHashMap<>();
  }

  /**
   * Keys are trimmed and lower-cased, so re-adding "qg_uuid" replaces the QG_UUID value in its
   * original position. A null value gives "NAME=".
   */
  public void add(String name, String value) {
    String pair = name.trim() + "=";
    if (value != null)
      pair += value.trim();
    // one name string can have only one name=value
    pairs.put(name.trim().toLowerCase(), pair);
  }

  public Map<String, String> buildSessionProperties() {
    Map<String, String> sessionProperties = new HashMap<>();
    sessionProperties.put(QUERY_BAND, buildQueryBand());
    return sessionProperties;
  }

  /**
   * Each pair is followed by ";", including the last. With no pairs the result is an empty string.
   */
  private String buildQueryBand() {
    StringBuilder querybandBuilder = new StringBuilder();
    for (Iterator<Map.Entry<String, String>> it = pairs.entrySet().iterator(); it.hasNext(); ) {
      querybandBuilder.append(it.next().getValue()).append(QUERY_BAND_SEPARATOR);
    }

    return querybandBuilder.toString();
  }
}
