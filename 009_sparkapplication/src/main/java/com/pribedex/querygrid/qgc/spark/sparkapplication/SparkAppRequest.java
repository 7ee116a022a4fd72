/*
 * Carries one statement request: three lists of query strings, a statement kind and an identifier.
 * SparkAppJSONConverter turns it into JSON and back. Jackson rebuilds it from text through the
 * no-argument constructor and the setters, while the five-argument constructor fills every field
 * at once.
 */
package com.pribedex.querygrid.qgc.spark.sparkapplication;

import java.util.List;

public class SparkAppRequest {

	public SparkAppRequest() {
	}
	
	/**
	 * Kinds of statement a request can stand for. Jackson writes and reads these by constant name,
	 * so renaming a constant changes the JSON that is accepted.
	 */
	public enum StmtType {
		metadata,
		helpMetadata,
		insertWithCTMetadata,
		explainImportExecute,
		explainExportExecute,
		explainSelectWithInsert,
		selectWithInsertExecute,
		insertWithSelectExecute,
		importExecute,
		exportExecute,
		helpExecute,
		stats,
		passthru,
		validate;
	}

	/**
	 * The lists are stored by reference, not copied, so later changes the caller makes to them
	 * show up in this request.
	 */
	public SparkAppRequest(List<String> metaQueries, List<String> queries, List<String> dropQueries, StmtType stmtType, String uuid) {
		this.stmtType = stmtType;
		this.queries = queries;
		this.uuid = uuid;
		this.metaQueries = metaQueries;
		this.dropQueries = dropQueries;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public List<String> getQueries() {
		return queries;
	}

	public void setQueries(List<String> queries) {
		this.queries = queries;
	}

	public List<String> getMetaQueries() {
		return metaQueries;
	}

	public void setMetaQueries(List<String> metaQueries) {
		this.metaQueries = metaQueries;
	}

	public List<String> getDropQueries() {
		return dropQueries;
	}

	public void setDropQueries(List<String> dropQueries) {
		this.dropQueries = dropQueries;
	}

	public StmtType getStmtType() {
		return stmtType;
	}

	public void setStmtType(StmtType stmtType) {
		this.stmtType = stmtType;
	}

	private List<String> metaQueries;
	private List<String> queries;
	private List<String> dropQueries;
	private StmtType stmtType;
	private String uuid;

	/**
	 * Every field is followed by ", ", so the text ends with a trailing separator. Null fields
	 * print as the word null.
	 */
	@Override
	public String toString() {

		StringBuilder strBuilder = new StringBuilder("");

		strBuilder.append("uuid=" + uuid + ", ");
		strBuilder.append("stmtType==" + stmtType + ", ");
		strBuilder.append("queries=" + queries + ", ");
		strBuilder.append("metaQueries=" + metaQueries + ", ");
		strBuilder.append("dropQueries=" + dropQueries + ", ");

		return strBuilder.toString();
	}
}
