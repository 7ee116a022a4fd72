package com.pribedex.querygrid.qgi.common;

/**
 * Class ExportDataHandle. Data handle for export.
 */
public class ExportDataHandle extends DataHandle {

    /**
     * Instantiates a new Export data handle.
     */
    public ExportDataHandle(int totalRows) {
        super(totalRows, 0);
    }

    /**
     * Gets data object in the export buffer
     *
     * @return the data object in the export buffer
     */
    public Object[] peek() {
        return this.dataObjects.peek();
    }
}
