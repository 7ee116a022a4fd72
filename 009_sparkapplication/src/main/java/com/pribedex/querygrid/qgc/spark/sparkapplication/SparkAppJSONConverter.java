/*
 * Converts request and response objects to and from JSON text with Jackson. Every failure is
 * rethrown as a SQLException built by SparkApplication.createSQLException, using one error code
 * for reading JSON and another for writing it.
 */
package com.pribedex.querygrid.qgc.spark.sparkapplication;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;

public final class SparkAppJSONConverter {
	
	private SparkAppJSONConverter() {}
	
	public static SparkAppResponse convertToResp(String jsonStr) throws SQLException {
		// A new ObjectMapper is built on every call, so no mapper state is shared between
		// conversions.
		ObjectMapper mapperObj = new ObjectMapper();
		try {
			SparkAppResponse res = mapperObj.readValue(jsonStr, SparkAppResponse.class);
			return res;
        } catch (Exception e) {
        	throw SparkApplication.createSQLException(SparkAppErrors.ErrorFromJSON, e);
        }
	}
	
	public static String convertFromReq(SparkAppRequest value) throws SQLException {
		ObjectMapper mapperObj = new ObjectMapper();
		try {
			String jsonStr = mapperObj.writeValueAsString(value);
			return jsonStr;
        } catch (Exception e) {
        	throw SparkApplication.createSQLException(SparkAppErrors.ErrorToJSON, e);
        }
	}
	
	public static SparkAppRequest convertToReq(String jsonStr) throws SQLException {
		ObjectMapper mapperObj = new ObjectMapper();
		try {
			// This mirrors convertToResp but reads a request. Jackson fills it through the public
			// no-argument constructor and the setters of SparkAppRequest.
			SparkAppRequest res = mapperObj.readValue(jsonStr, SparkAppRequest.class);
			return res;
        } catch (Exception e) {
        	throw SparkApplication.createSQLException(SparkAppErrors.ErrorFromJSON, e);
        }
	}
	
	public static String convertFromResp(SparkAppResponse value) throws SQLException {
		ObjectMapper mapperObj = new ObjectMapper();
		try {
			String jsonStr = mapperObj.writeValueAsString(value);
			return jsonStr;
        } catch (Exception e) {
        	throw SparkApplication.createSQLException(SparkAppErrors.ErrorToJSON, e);
        }
	}
	
}
