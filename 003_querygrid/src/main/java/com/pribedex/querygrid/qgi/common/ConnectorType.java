/*
 * Lists the connector kinds, each with a fixed integer code from 1 to 7, returned as an int by
 * getType or as decimal text by getTypeString.
 */
package com.pribedex.querygrid.qgi.common;

public enum ConnectorType {
    TERADATA(1), ASTER(2), HIVE(3), PRESTO(4), SPARK(5), POSTGRESQL(6), ORACLE(7);

    private int value;
    private ConnectorType(int value) {
        this.value = value;
    }

    public int getType() {
        return value;
    }

    public String getTypeString() {
        return String.valueOf(value);
    }
}
