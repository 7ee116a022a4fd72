package com.pribedex.querygrid.qgi.common;

import java.util.Map;

/**
 * Static helpers only; the private constructor blocks instantiation.
 */
public class QueryBuilderUtils {

    private QueryBuilderUtils() {
        // no need to instantiate
    }

    /**
     * Returns the export temp table name: the table name suffixed with the finalUUID from the
     * sessionProperties, or with request.getUUID() if no finalUUID is present.
     *
     * @param request
     * @param index
     * @return String temp table name
     */
    public static String getExportTempTable(QueryRequest request, int index) {
        TableMetadata tm = request.getQueryExportMetadata().get(index);
        Map<String, String> sessionProperties = request.getSessionProperties();
        // sessionProperties must be non-null; a non-empty finalUUID takes precedence over the
        // request UUID.
        String uuid = sessionProperties.get("finalUUID");
        if (uuid == null || uuid.isEmpty()) {
            uuid = request.getUUID();
        }
        // Dashes become underscores so the suffix is usable in an identifier: table "t" with uuid
        // "ab-cd" gives "t_ab_cd".
        return tm.getTable() + "_" + uuid.replaceAll("-", "_");
    }

    /**
     * Returns the export temp table name: the given table name suffixed with the finalUUID from the
     * sessionProperties, or with request.getUUID() if no finalUUID is present.
     *
     * @param request
     * @param tableName
     * @return String temp table name
     */
    public static String getExportTempTable(QueryRequest request, String tableName) {
        Map<String, String> sessionProperties = request.getSessionProperties();
        // Same suffix rule as the index overload, applied to a caller-given name.
        String uuid = sessionProperties.get("finalUUID");
        if (uuid == null || uuid.isEmpty()) {
            uuid = request.getUUID();
        }
        return tableName + "_" + uuid.replaceAll("-", "_");
    }

}
