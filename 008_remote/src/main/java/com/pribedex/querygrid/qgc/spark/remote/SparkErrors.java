/*
 * Defines the Spark connector's error kinds, each a fixed numeric code paired with a message text
 * read through getCode and getMessage. Code in this package hands a constant to its exception
 * helpers, together with the caught exception, to build the SQLException it throws. Examples are
 * JdbcConnectFailed in the connection factory and KerberosAuthentication in the kerberos
 * authenticator.
 */
package com.pribedex.querygrid.qgc.spark.remote;

/**
 * Package-private, so only classes of this package can name these constants.
 */
enum SparkErrors {
    /**
     * Codes are in the 50200 range. An error with a Hive counterpart keeps that code's last two
     * digits (HiveErrors uses the 50100 range); errors only the Spark connector has start at 50250.
     */
    InvalidMetaReqType(50200, "Received invalid metadata request type."),
    JdbcConnectFailed(50201, "JDBC connection failed. "),
    MismatchInsertColumns(50203, "Insert columns do not match."),
    QueryMetadata(50204, "Metadata failed. "),
    ExplainImport(50205, "Explain import failed. "),
    ExplainExport(50206, "Explain export failed. "),
    Import(50207, "Import failed. "),
    Export(50208, "Export failed. "),
    ValidateConnection(50209, "Validate connection failed. "),
    SchemaDiscovery(50210, "Schema discovery failed. "),
    PassThruQueryFailed(50212, "Pass thru failed. "),
    BufferOverflow(50231, "Row size exceeds link buffer size."),
    Statistics(50232, "Statistics failed. "),
    InvalidStatsRequest(50233, "Invalid statistics request for request type "),
    DynamicStatsEmptyTempTbl(50234, "Dynamic stats request missing temporary table names."),
    ParsingPartitionColumnError(50238, "Parsing of Describe Formatted failed for partition columns "),
    InvalidRequestType(50239, "Received invalid Request Type. "),
    QueryFailed(50242, "Query failed. "),
    KerberosAuthentication(50244, "Failed to authenticate with Kerberos. "),
    /**
     * SparkKRBAuthenticator's constructor throws a RuntimeException with this text when neither a
     * password nor a keytab is set.
     */
    KerberosPasswordKeytab(50245, "Kerberos security requires either the 'Password' or the 'Keytab' connector property " +
            "to be set."),
    /**
     * Codes are unique but not contiguous: 50202, 50211, 50213 to 50230 and others have no
     * constant here.
     */
    SubsetInsertColumns(50250, "Insert columns must list every column of the target table."),
    MismatchOrderInsertColumns(50251, "Insert columns are not in the order of the target table columns."),
    ReadFromFileSystemFailed(50252, "Failed to read the Spark application response from the file system. "),
    DelFromFileSystemFailed(50253, "Failed to delete the Spark application response from the file system. "),
    RequiredPathNotExist(50254, "Path /tdqg-spark/ does not exist or is not fully accessible."),
    /**
     * SparkKRBAuthenticator.doAs uses this constant for a failed action when the caller names no
     * other error kind.
     */
    SparkLauncherFailed(50255, "Spark launcher failed. ");

    /**
     * These fields are set only by the constructor and never change afterwards.
     */
    private int code;
    private String message;

    SparkErrors(int code, String message) {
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
