/*
 * Rewrites a QueryRequest in place so that names and request types written for the initiator's
 * schema hierarchy fit the target's hierarchy. Listing requests go through a switch on each
 * hierarchy pair that may change the request type, repair listTables metadata whose database is
 * "Default", and remap names. All other requests only have their table metadata and default flags
 * remapped. Both remapping steps go through transformDBandSchema.
 */
package com.pribedex.querygrid.qgi.common;

import java.util.List;

public class SchemaHierarchy {

    private SchemaHierarchy() {

    }

    public static void transformQueryRequest(QueryRequest request, SchemaType targetSt) {

        RequestType type = request.getRequestType();
        // Only these five listing types follow the listing rules; any other type, such as Select
        // or Insert, only has its names remapped.
        if (type == RequestType.listDatabases || type == RequestType.listSchemas
                        || type == RequestType.listSchemasOrTables || type == RequestType.listTables
                        || type == RequestType.listColumns) {
            tranformHelpRequest(request, targetSt);
        }
        else {
            transformDBandSchema(request, targetSt);
        }
    }

    private static void tranformHelpRequest(QueryRequest request, SchemaType targetSt) {

        SchemaType initiatorSt = request.getSchemaHierarchy();
        RequestType type = request.getRequestType();

        // Any pair with NONE on either side falls to a default branch and leaves the request
        // unchanged. DATABASE to DATABASE is the only equal pair that still changes it.
        switch (initiatorSt) {
            case DATABASE:
                switch (targetSt) {
                    case DATABASE:
                        if (type == RequestType.listSchemasOrTables) {
                            request.setRequestType(RequestType.listTables);
                        }
                        transformHelpForeignSchema(request);
                        break;
                    case SCHEMA:
                        // The break skips the Default fix and the name swap, so a database listing
                        // only changes its type.
                        if (type == RequestType.listDatabases) {
                            request.setRequestType(RequestType.listSchemas);
                            break;
                        }
                        if (type == RequestType.listSchemasOrTables) {
                            request.setRequestType(RequestType.listTables);
                        }
                        // The order matters: the Default fix first moves the schema into the
                        // database slot, then the swap moves it on to the schema slot. Example:
                        // database "Default", schema "hr" becomes database "hr", schema "", then
                        // database "", schema "hr".
                        transformHelpForeignSchema(request);
                        transformDBandSchema(request, targetSt);
                        break;
                    case DATABASE_SCHEMA:
                        if (type == RequestType.listSchemasOrTables) {
                            request.setRequestType(RequestType.listSchemas);
                        }
                        else if (type == RequestType.listTables || type == RequestType.listColumns) {
                            transformHelpForeignSchema(request);
                            transformDBandSchema(request, targetSt);
                            // transformDBandSchema already sets this flag for a DATABASE initiator
                            // and a DATABASE_SCHEMA target, so setting it again changes nothing.
                            request.setUseDefaultDatabase(true);
                        }
                        break;
                    default: // NONE
                        break;
                }
                break;
            case SCHEMA:
                switch (targetSt) {
                    case DATABASE:
                        if (type == RequestType.listSchemas) {
                            request.setRequestType(RequestType.listDatabases);
                        }
                        else {
                            transformDBandSchema(request, targetSt);
                        }
                        break;
                    case DATABASE_SCHEMA:
                        request.setUseDefaultDatabase(true);
                        break;
                    default: // NONE, SCHEMA
                        break;
                }
                break;
            case DATABASE_SCHEMA:
                switch (targetSt) {
                    case DATABASE:
                        if (type == RequestType.listSchemas) {
                            request.setRequestType(RequestType.listDatabases);
                        }
                        else if (type == RequestType.listTables || type == RequestType.listColumns) {
                            transformDBandSchema(request, targetSt);
                        }
                        break;
                    case SCHEMA:
                        if (type == RequestType.listDatabases) {
                            request.setRequestType(RequestType.listSchemas);
                        }
                        break;
                    default: // NONE, DATABASE_SCHEMA
                        break;
                }
                break;
            default: // NONE
                break;
        }
    }

    /**
     * Acts only on listTables, so it covers callers that have just turned listSchemasOrTables into
     * listTables and skips listColumns. The match on "Default" is exact and case-sensitive.
     */
    private static void transformHelpForeignSchema(QueryRequest request) {

        if (request.getRequestType() == RequestType.listTables) {
            List<TableMetadata> tblMetaList = request.getQueryImportMetadata();
            if (tblMetaList != null && !tblMetaList.isEmpty()) {
                for (int i = 0; i < tblMetaList.size(); i++) {
                    TableMetadata tblMeta = tblMetaList.get(i);
                    String db = tblMeta.getDatabase();
                    if ("Default".equals(db)) {
                        String sc = tblMeta.getSchema();
                        tblMeta.setDatabase(sc);
                        tblMeta.setSchema("");
                    }
                }
            }
        }
    }

    private static void transformDBandSchema(QueryRequest request, SchemaType targetSt) {

        SchemaType initiatorSt = request.getSchemaHierarchy();
        // A NONE initiator or an unchanged hierarchy returns here, leaving metadata and flags
        // untouched.
        if (initiatorSt == targetSt || initiatorSt == SchemaType.NONE) {
            return;
        }

        // The import and export metadata lists are remapped the same way; a null or empty list is
        // skipped.
        List<TableMetadata> tblMetaListImport = request.getQueryImportMetadata();
        transformTableMetadataList(tblMetaListImport, initiatorSt, targetSt);

        List<TableMetadata> tblMetaListExport = request.getQueryExportMetadata();
        transformTableMetadataList(tblMetaListExport, initiatorSt, targetSt);

        transformDefaultDbAndSchema(request, initiatorSt, targetSt);
    }

    private static void transformTableMetadataList(List<TableMetadata> tblMetaList, SchemaType initiatorSt,
                    SchemaType targetSt) {

        if (tblMetaList != null && !tblMetaList.isEmpty()) {
            for (int i = 0; i < tblMetaList.size(); i++) {
                TableMetadata tblMeta = tblMetaList.get(i);
                transformTableMetadata(tblMeta, initiatorSt, targetSt);
            }
        }
    }

    /**
     * Mutates each TableMetadata in place. From DATABASE the two names are swapped, and a
     * DATABASE_SCHEMA target then has its database cleared: database "sales", schema "" becomes
     * schema "sales", database "".
     */
    private static void transformTableMetadata(TableMetadata tblMeta, SchemaType initiatorSt, SchemaType targetSt) {

        if (initiatorSt == SchemaType.DATABASE) {
            String tmp = tblMeta.getSchema();
            tblMeta.setSchema(tblMeta.getDatabase());
            tblMeta.setDatabase(tmp);

            if (targetSt == SchemaType.DATABASE_SCHEMA) {
                tblMeta.setDatabase("");
            }
        }
        else if (initiatorSt == SchemaType.SCHEMA) {
            // From SCHEMA to DATABASE: schema "hr", database "" becomes database "hr", schema "".
            if (targetSt == SchemaType.DATABASE) {
                String tmp = tblMeta.getDatabase();
                tblMeta.setDatabase(tblMeta.getSchema());
                tblMeta.setSchema(tmp);
            }
            else if (targetSt == SchemaType.DATABASE_SCHEMA) {
                tblMeta.setDatabase("");
            }
        }
        else { // DATABASE_SCHEMA

            // The schema is copied, not swapped, so both slots end up holding the schema name.
            if (targetSt == SchemaType.DATABASE) {
                tblMeta.setDatabase(tblMeta.getSchema());
            }
        }
    }

    /**
     * The default flags follow the names. When a name moves from the database slot to the schema
     * slot, useDefaultDatabase is copied to useDefaultSchema, and the reverse. A DATABASE_SCHEMA
     * target reached from DATABASE or SCHEMA always gets useDefaultDatabase true, since its
     * database slot was cleared.
     */
    private static void transformDefaultDbAndSchema(QueryRequest request, SchemaType initiatorSt, SchemaType targetSt) {

        if (initiatorSt == SchemaType.DATABASE) {
            request.setUseDefaultSchema(request.isUseDefaultDatabase());

            if (targetSt == SchemaType.DATABASE_SCHEMA) {
                request.setUseDefaultDatabase(true);
            }
        }
        else if (initiatorSt == SchemaType.SCHEMA) {
            if (targetSt == SchemaType.DATABASE) {
                request.setUseDefaultDatabase(request.isUseDefaultSchema());
            }
            else if (targetSt == SchemaType.DATABASE_SCHEMA) {
                request.setUseDefaultDatabase(true);
            }
        }
        else { // DATABASE_SCHEMA

            if (targetSt == SchemaType.DATABASE) {
                request.setUseDefaultDatabase(request.isUseDefaultSchema());
            }
        }
    }
}
