/*
 * Holds shared string constants: column and partition-column placeholders padded with spaces, two
 * configuration keys, and an application display name.
 */
package com.pribedex.querygrid.qgc.spark.sparkapplication;

public class SparkAppConstants {

	public static final String ColumnList = " <colList> ";
	public static final String partitionColList = " <partitionCols> ";
	public static final String loggingProps = "spark.loggingProperties";
	public static final String sparkQueryRequest = "spark.query.request";
	public static final String sparkApplicationName = "Spark Application";

	private SparkAppConstants() {
	}
}
