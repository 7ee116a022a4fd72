package com.pribedex.querygrid.qgc.spark.sparkapplication;

/**
 * Spark application error codes paired with base messages. The codes share the Spark connector's
 * 50200 range, above the ones SparkErrors uses. The cause's message is appended directly, so each
 * message ends in a space.
 */
enum SparkAppErrors {
	/**
	 * A new constant must keep the trailing space and take a code that SparkErrors does not use.
	 * This enum checks neither.
	 */
	ErrorFromJSON(50260, "Failed to read JSON. "),
	ErrorToJSON(50261, "Failed to write JSON. "),
	WriteToFileSystemFailed(50262, "Failed to write the response to the file system. ");

	private final int code;
	private final String message;

	SparkAppErrors(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
