/*
 * Holds what a request produces: maps of query information, properties, statistics and column
 * details, schema rows, an insert count, an encoding, explain lines and an error message. It is a
 * plain bean that SparkAppJSONConverter reads and writes through Jackson, so each field is reached
 * through its getter and setter. The maps are LinkedHashMaps, so entries keep their insertion
 * order when written to JSON and their document order when read back.
 */
package com.pribedex.querygrid.qgc.spark.sparkapplication;

import java.util.LinkedHashMap;
import java.util.List;

public class SparkAppResponse {
	
	private LinkedHashMap<String, String> queryInfo;
	private LinkedHashMap<String, String> queryProperties;
	private LinkedHashMap<String, String> stats;
	/**
	 * Each row is an untyped Object array. After a JSON round trip, its elements come back as the
	 * types Jackson picks for plain JSON values, such as String, Integer or Double.
	 */
	private List<Object[]> schemaDiscoveryRows;
	/**
	 * This defaults to 1 rather than 0, so a response whose JSON has no insertCount property
	 * reports one inserted row.
	 */
	private long insertCount = 1L;
	private String encoding;
	private List<String> explainText;
	private String errorMsg;
	private LinkedHashMap<String, String> columnInfo;
	
	public LinkedHashMap<String, String> getColumnInfo() {
		return columnInfo;
	}

	public void setColumnInfo(LinkedHashMap<String, String> columnInfo) {
		this.columnInfo = columnInfo;
	}

	public LinkedHashMap<String, String> getQueryInfo() {
		return queryInfo;
	}

	public void setQueryInfo(LinkedHashMap<String, String> queryInfo) {
		this.queryInfo = queryInfo;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public long getInsertCount() {
		return insertCount;
	}

	public void setInsertCount(long insertCount) {
		this.insertCount = insertCount;
	}

	public void setExplainText(List<String> explainText){
		this.explainText = explainText;
	}

	public List<String> getExplainText(){
		return this.explainText;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public LinkedHashMap<String, String> getQueryProperties() {
		return queryProperties;
	}

	public void setQueryProperties(LinkedHashMap<String, String> queryProperties) {
		this.queryProperties = queryProperties;
	}

	public LinkedHashMap<String, String> getStats() {
		return stats;
	}

	public void setStats(LinkedHashMap<String, String> stats) {
		this.stats = stats;
	}

	public List<Object[]> getSchemaDiscoveryRows() {
		return schemaDiscoveryRows;
	}

	public void setSchemaDiscoveryRows(List<Object[]> schemaDiscoveryRows) {
		this.schemaDiscoveryRows = schemaDiscoveryRows;
	}
}
