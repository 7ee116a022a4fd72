/*
 * Catalogs the connector's numbered error conditions, each pairing an int code with a fixed
 * message read through two getters. Codes fall between 50100 and 50149 with gaps, and nothing
 * checks that they are unique, so a new entry must take an unused number. The enum is
 * package-private, so only this package can name these constants.
 */
package com.pribedex.querygrid.qgc.hive.remote;

enum HiveErrors {
    /**
     * Messages that end in a space keep text concatenated after them separated, while the others
     * end in a period.
     */
    InvalidMetaReqType(50100, "Received invalid metadata request type."),
    JdbcConnectFailed(50101, "JDBC connection failed. "),
    ExportValidationFailed(50102, "Column does not exist. "),
    MismatchInsertColumns(50103, "Insert columns do not match."),
    QueryMetadataFailed(50104, "Metadata failed. "),
    ExplainImportFailed(50105, "Explain import failed. "),
    ExplainExportFailed(50106, "Explain export failed. "),
    ImportFailed(50107, "Import failed. "),
    ExportFailed(50108, "Export failed. "),
    ValidateConnectionFailed(50109, "Validate connection failed. "),
    SchemaDiscoveryFailed(50110, "Schema discovery failed. "),
    PassThruFailed(50112, "Pass thru failed. "),
    UnsupportedQuery(50115, "Query is unsupported by function."),
    KerberosTGT(50121, "Error getting Kerberos ticket granting ticket"),
    KerberosDFS(50122, "Failed to get kerberos dfs toekn"),
    KerberosUGI(50123, "Failed to set kerberos UGI"),
    KerberosKMS(50124, "Failed to get kerberos kms token"),
    HiveTableLoc(50125, "Failed to get hive table location"),
    KerberosMeta(50126, "Failed to get hive metastore token"),
    HiveTableDef(50127, "Failed to get hive table definition"),
    HadoopConf(50130, "Error in getting configuration from conf file"),
    BufferOverflow(50131, "Row size exceeds link buffer size."),
    StaticStatsFailed(50132, "Static stats failed. "),
    InvalidStatsRequest(50133, "Invalid statistics request"),
    DynamicStatsEmptyTempTbl(50134, "Dynamic stats request missing temporary table names."),
    InstallConnectorException(50135, "Install failed. "),
    DynamicStatsFailed(50136, "Dynamic stats failed. "),
    KerberosCredentials(50137, "Credentials not provided for Kerberos."),
    ParsingPartitionColumnError(50138, "Parsing of Describe Formatted failed for partition columns failed "),
    InvalidRequestType(50139, "Received invalid  Request Type. "),
    ExplainFailed(50140, "Explain Query failed. "),
    StaticStatsNotSupported(50141, "Static stats not supported. "),
    QueryFailed(50142, "Query failed. "),

    /**
     * Built from HiveConstants compile-time constants, which the compiler folds into one string,
     * so editing KERBEROS_HIVE_PRINCIPAL_NVP_NAME changes this text after recompiling.
     */
    KerberosNoHiveServer2Principal(50143, "Unable to get HiveServer2's principal from hive-site.xml or a connector " +
            "property. Check that Hadoop is Kerberized or set connector property '" + HiveConstants.KERBEROS_HIVE_PRINCIPAL_NVP_NAME +
            "'."),
    KerberosAuthentication(50144, "Failed to authenticate with Kerberos. "),
    KerberosPasswordKeytab(50145, "Kerberos security requires either 'Password' or 'Keytab' connector property " +
            "be set. Set either of those in Viewpoint."),
    /**
     * The four Knox messages share one pattern: the missing property's label is a literal, and the
     * label of the property that makes it required comes from KNOX_GATEWAY_HOST_NVP_NAME.
     */
    KnoxGatewayPortUnset(50146, "'" +  "Knox Gateway Port" + "' connector property is not set and " +
            "is required when the '" + HiveConstants.KNOX_GATEWAY_HOST_NVP_NAME + "' connector property is set. " +
            "Set it in Viewpoint."),
    KnoxContextPathUnset(50147, "'" + "Knox Context Path" + "' connector property is not set and " +
            "is required when the '" + HiveConstants.KNOX_GATEWAY_HOST_NVP_NAME + "' connector property is set. " +
            "Set it in Viewpoint."),
    KnoxConnectionUserUnset(50148, "'" + "Knox Connection Username" + "' connector property is not set and " +
            "is required when the '" + HiveConstants.KNOX_GATEWAY_HOST_NVP_NAME + "' connector property is set. " +
            "Set it in Viewpoint."),
    KnoxConnectionPassUnset(50149, "'" + "Knox Connection Password" + "' connector property is not set and " +
            "is required when the '" + HiveConstants.KNOX_GATEWAY_HOST_NVP_NAME + "' connector property is set. " +
            "Set it in Viewpoint.");

    /**
     * Assigned only by the constructor.
     */
    private int code;
    private String message;

    HiveErrors(int code, String message) {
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
