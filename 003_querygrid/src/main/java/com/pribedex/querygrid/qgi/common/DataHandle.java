package com.pribedex.querygrid.qgi.common;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * This class is a type that holds data to be added via addRow() or retrieved via next()
 * It contains fields to hold the total rows and total bytes processed
 */
public abstract class DataHandle {

    /**
     * The data rows held by this DataHandle
     */
    protected final Queue<Object[]> dataObjects;

    /**
     * The total number of rows
     */
    protected long totalRows = 0L;

    /**
     * The total number of bytes
     */
    protected long totalBytes = 0L;

    /**
     * Constructor for class DataHandle
     *
     * @param totalRows   total rows being processed
     * @param totalBytes  total bytes being processed
     */
    public DataHandle(int totalRows, int totalBytes) {
        this.totalRows = totalRows;
        this.totalBytes = totalBytes;
        this.dataObjects = new ArrayDeque<>(totalRows);
    }


    /**
     * Constructor for class DataHandle
     *
     * @param otherDataHandle   other object of DataHandle class to be copied
     */
    protected DataHandle(DataHandle otherDataHandle) {
        this.totalRows = otherDataHandle.totalRows;
        this.totalBytes = otherDataHandle.totalBytes;
        this.dataObjects = otherDataHandle.dataObjects;
    }

    /**
     * Empty constructor for class DataHandle
     *
     */
    public DataHandle() {
        this.dataObjects = new ArrayDeque<>();
    }

    /**
     * Add the specified row to this DataHandle
     * @param obj row to be added to this DataHandle
     * @throws QGILogicError
     */
    public void addRow(Object[] obj) throws QGILogicError {
        if(!isValid()) {
            throw new QGILogicError("Can't add row. " + notValidMessage());
        }
        dataObjects.add(obj);
    }

    /**
     * Gets the number of rows in the DataHandle
     *
     * @return the number of rows in this DataHandle
     * @throws QGILogicError
     */
    public int size() throws QGILogicError {
        if(!isValid()) {
            throw new QGILogicError("Can't get size. " + notValidMessage());
        }
        return dataObjects.size();
    }


    /**
     * Returns <tt>true</tt> if this DataHandle contains more rows
     *
     * @return <tt>true</tt> if this DataHandle contains more rows
     * @throws QGILogicError
     */
    public boolean hasNext() throws QGILogicError {
        if(!isValid()) {
            throw new QGILogicError("Can't check if another row exists. " + notValidMessage());
        }
        return !dataObjects.isEmpty();
    }


    /**
     * Returns the next row in the DataHandle.
     *
     * @return the next row in the DataHandle. null if no more exist
     * @throws QGILogicError
     */
    public Object[] next() throws QGILogicError {
        if (!isValid()) {
            throw new QGILogicError("Can't get next row. " + notValidMessage());
        }
        // Returns null when no rows are left, rather than throwing.
        return dataObjects.poll();
    }

    /**
     * Gets total rows processed until now
     *
     * @return total rows
     * @throws QGILogicError
     */
    public long getTotalRows() throws QGILogicError {
        if(!isValid()) {
            throw new QGILogicError("Can't add get total num rows. " + notValidMessage());
        }
        return totalRows;
    }


    /**
     * sets total rows
     *
     * @param totalRows total rows
     * @throws QGILogicError
     */
    public void setTotalRows(long totalRows) throws QGILogicError {
        if(!isValid()) {
            throw new QGILogicError("Can't set total rows. " + notValidMessage());
        }
        this.totalRows = totalRows;
    }

    /**
     * Gets total bytes processed until now
     *
     * @return total bytes
     *
     * @throws QGILogicError
     */
    public long getTotalBytes() throws QGILogicError {
        if(!isValid()) {
            throw new QGILogicError("Can't get total bytes. " + notValidMessage());
        }
        return totalBytes;
    }

    /**
     * Sets total bytes processed
     * @throws QGILogicError
     */
    public void setTotalBytes(long totalBytes) throws QGILogicError {
        if(!isValid()) {
            throw new QGILogicError("Can't set total bytes. " + notValidMessage());
        }
        this.totalBytes = totalBytes;
    }


    /**
     * Check whether the data handle is in valid state or not
     *
     * @return true if valid else false
     */
    protected boolean isValid() {
        // Always true here. Subclasses override this to enable the checks.
        return true;
    }
    protected String notValidMessage() {
        return "DataHandle is not valid";
    }

}
