/*
 * Each constant's toString returns its field name, so RowCount prints "rowCount" rather than its
 * constant name.
 */
package com.pribedex.querygrid.qgi.common;

public enum StatsFields {
    RowCount("rowCount"), RowSize("rowSize"), ElapsedSecs("elapsedSecs"), CnfLvl("cnfLvl");
    private final String fieldname;

    private StatsFields(String value) {
        this.fieldname = value;
    }

    public String toString() {
        return fieldname;
    }
    

}
