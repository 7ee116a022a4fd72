package com.pribedex.querygrid.qgi.common;

/**
 * Schema hierarchy of a data source.
 * Options:
 *  NONE -- no hierarchy given
 *  DATABASE -- objects are qualified by a databasename only
 *  SCHEMA -- objects are qualified by a schemaname only
 *  DATABASE_SCHEMA -- objects are qualified by both a databasename and schemaname
 */

public enum SchemaType{
    /**
     * Used as the default value from getSchemaType. When it is the initiator's value, no names are
     * rewritten.
     */
    NONE,
    DATABASE,
    SCHEMA,
    DATABASE_SCHEMA
}
