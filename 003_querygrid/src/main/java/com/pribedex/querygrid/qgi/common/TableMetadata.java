/*
 * Holds the identity of one table (catalog, database, schema and table name) together with its
 * column list and an optional string property map, as a mutable bean. The four-argument
 * constructor leaves catalog and properties null. The copy constructor builds new Column objects,
 * a new list and a new property map, so adding or removing columns or properties on the copy
 * leaves the source's list and map unchanged. toString reports only the four name parts.
 */
package com.pribedex.querygrid.qgi.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableMetadata {
    private String catalog;
    private String database;
    private String schema;
    private String table;
    private List<Column> columnList;
    private Map<String, String> tableProperties;

    public TableMetadata() {
    }

    /**
     * Delegates to the full constructor with catalog and tableProperties set to null. The caller's
     * list is stored as given, not copied.
     */
    public TableMetadata(String database, String schema, String table, List<Column> columnList) {
        this(null, database, schema, table, columnList, null);
    }

    public TableMetadata(String catalog, String database, String schema, String table, List<Column> columnList, Map<String, String> tableProperties) {
        this.catalog = catalog;
        this.database = database;
        this.schema = schema;
        this.table = table;
        this.columnList = columnList;
        this.tableProperties = tableProperties;
    }

    /**
     * The result always has a non-null, freshly built columnList, which is empty when the source
     * has a null or empty list. tableProperties stays null when the source's map is null or empty,
     * so copying an object that has an empty map gives null, not an empty map.
     */
    public TableMetadata(TableMetadata tableMetadata) {
        /* Copy table metadata object */
        this.catalog = tableMetadata.getCatalog();
        this.database = tableMetadata.getDatabase();
        this.schema = tableMetadata.getSchema();
        this.table = tableMetadata.getTable();
        this.columnList = new ArrayList<>();
        List<Column> columns = tableMetadata.getColumnList();
        if (columns != null && !columns.isEmpty()) {
            for (int i = 0; i < columns.size(); i++) {
                Column m_column = columns.get(i);
                // Each column is rebuilt field by field through the eleven-argument Column
                // constructor rather than shared with the source.
                Column m_col = new Column(m_column.getName(), m_column.getGlobalTypes(),
                                          m_column.getScale(),
                                          m_column.getPrecision(),
                                          m_column.getLength(),
                                          m_column.getDimensions(),
                                          m_column.getBaseTypes(),
                                          m_column.getArraySize(),
                                          m_column.isTransform(),
                                          m_column.getDefaultSize(),
                                          m_column.isUnsupportedType());
                // Column properties are not constructor arguments, so they are merged into
                // whatever map the new Column exposes. When that map is null, the source column's
                // properties are not carried over.
                Map<String, String> colProps = m_col.getColumnProperties();
                if (colProps != null) {
                    colProps.putAll(m_column.getColumnProperties());
                }
                this.columnList.add(m_col);
            }
        }

        Map<String, String> properties = tableMetadata.getTableProperties();
        if (properties != null && !properties.isEmpty()) {
            // A new HashMap, so later puts on either object do not show up in the other.
            this.tableProperties = new HashMap<String, String>(properties);
        }
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public List<Column> getColumnList() {
        return columnList;
    }

    public void setColumnList(List<Column> columnList) {
        this.columnList = columnList;
    }

    public Map<String, String> getTableProperties() {
        return tableProperties;
    }

    public void setTableProperties(Map<String, String> tableProperties) {
        this.tableProperties = tableProperties;
    }

    /**
     * Columns and properties are left out. Example: catalog null, database d, schema s and table t
     * give "catalog=null, database=d, schema=s, table=t. ", which ends with a period and a space.
     */
    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder("");
        strBuilder.append("catalog=" + this.catalog + ", ");
        strBuilder.append("database=" + this.database + ", ");
        strBuilder.append("schema=" + this.schema + ", ");
        strBuilder.append("table=" + this.table + ". ");
        return strBuilder.toString();
    }
}
