package com.pribedex.querygrid.rc2.values;

import com.pribedex.querygrid.qgi.common.Constants;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.SQLException;

/**
 * Base holder for one column value that is streamed through ByteBuffers in pieces. Subclasses
 * override read, write and the getters matching their type; every other getter throws a type
 * mismatch SQLException.
 */
public abstract class Value {

    protected static final int MILLI = 1000;
    protected static final int MICRO = 1000000;

    private static final String TYPE_MISMATCH = "Type mismatch";

    protected Constants.State state;

    /**
     * Offset into the current value's bytes when a read or write was split across buffers.
     * OVERFLOW (0) means no partial transfer is pending, so the next call starts a fresh value.
     */
    protected int startByte = ValueConstants.OVERFLOW;

    /**
     * Java form of the data. Subclasses cast it to their own type, so setValue must be given an
     * object of that type.
     */
    protected Object jObj = null;

    /**
     * Column maximum length in bytes. Subclasses such as XmlValue truncate encoded output to it
     * when writing.
     */
    protected long length = 0;

    private boolean isNull = false;

    Value() {

    }

    /**
     * Set the java equivalent of the value.
     *
     * @param obj the object
     */
    public void setValue(Object obj) {
        this.jObj = obj;

    }

    /**
     * Sets the precision.
     *
     * @param prec the precision
     */
    public void setPrecision(int prec) {

    }

    /**
     * Sets the scale.
     *
     * @param sc the scale
     */
    public void setScale(int sc) {

    }

    /**
     * Set maximum length for this data type.
     *
     * @param len new length
     */
    public void setLength(int len) {
        this.length = len;
    }

    /**
     * Is the current data item NULL.  Any getter methods should not be called if this returns true

     * @return true if null, false if non-null.
     */
    public boolean isNull() {
        return isNull;
    }

    /**
     * The null flag is kept apart from jObj, so a value may still hold a stale jObj while flagged
     * null.
     */
    public void setNull(boolean aNull) {
        isNull = aNull;
    }

    /**
     * State of writing/reading data.
     *
     * @return State READ_ROW_START, READ_ROW_CONT, READ_BUF_START, READ_BUF_CONT,
     *         WRITE_ROW_START, WRITE_ROW_CONT, WRITE_BUF_START, WRITE_BUF_CONT
     */
    public Constants.State getState() {
        return state;
    }

    /**
     * Sets the state of writing/reading data.
     *
     * @param state READ_ROW_START, READ_ROW_CONT, READ_BUF_START, READ_BUF_CONT,
     *              WRITE_ROW_START, WRITE_ROW_CONT, WRITE_BUF_START, WRITE_BUF_CONT
     */
    public void setState(Constants.State state) {
        this.state = state;
    }

    /**
     * Reads data from buffer specified.
     *
     * @param buf the buffer holding data
     */
    public abstract void read(ByteBuffer buf);

    /**
     * Writes data to the buffer specified.
     *
     * @param buf the buffer to write to
     * @return number of bytes written
     */
    public abstract int write(ByteBuffer buf);

    /**
     * Get the short value.
     *
     * @return the short
     * @throws SQLException the sql exception
     */
    public Short getShort() throws SQLException {
        // Default for all getters below: a subclass exposes only the getters matching its type.
        throw new SQLException(TYPE_MISMATCH);
    }

    /**
     * Gets integer data type.
     *
     * @return jObj
     * @throws SQLException TYPE_MISMATCH - Data type is not Integer
     */

    public Integer getInt() throws SQLException {
        throw new SQLException(TYPE_MISMATCH);
    }


    /**
     * Gets long data type.
     *
     * @return jObj
     * @throws SQLException TYPE_MISMATCH - Data type is not Long
     */
    public Long getLong() throws SQLException {
        throw new SQLException(TYPE_MISMATCH);
    }

    /**
     * Gets float data type.
     *
     * @return jObj
     * @throws SQLException TYPE_MISMATCH - Data type is not Float
     */
    public Float getFloat() throws SQLException {
        throw new SQLException(TYPE_MISMATCH);
    }

    /**
     * Gets double data type.
     *
     * @return jObj
     * @throws SQLException TYPE_MISMATCH - Data type is not Double
     */
    public Double getDouble() throws SQLException {
        throw new SQLException(TYPE_MISMATCH);
    }

    /**
     * Gets boolean data type.
     *
     * @return jObj
     * @throws SQLException TYPE_MISMATCH - Data type is not Boolean
     */
    public Boolean getBoolean() throws SQLException {
        throw new SQLException(TYPE_MISMATCH);
    }

    /**
     * Gets byte data type.
     *
     * @return jObj
     * @throws SQLException TYPE_MISMATCH - Data type is not Byte
     */
    public Byte getByte() throws SQLException {
        throw new SQLException(TYPE_MISMATCH);
    }


    /**
     * Gets string data type.
     *
     * @return jObj
     * @throws SQLException TYPE_MISMATCH - Data type is not String
     */
    public String getString() throws SQLException {
        throw new SQLException(TYPE_MISMATCH);
    }

    /**
     * Gets array of bytes.
     *
     * @return an array of bytes
     * @throws SQLException TYPE_MISMATCH
     */
    public byte[] getBytes() throws SQLException {
        throw new SQLException(TYPE_MISMATCH);
    }

    /**
     * Gets concrete Date.
     *
     * @return date
     * @throws SQLException TYPE_MISMATCH
     */
    public Date getDate() throws SQLException {
        throw new SQLException(TYPE_MISMATCH);
    }

    /**
     * Get the Interval value in a string format.
     *
     * @return the string representation
     * @throws SQLException TYPE_MISMATCH
     */
    public String getIntervalStr() throws SQLException {
        throw new SQLException(TYPE_MISMATCH);
    }

    /**
     * Get the Time.
     *
     * @return the time
     * @throws SQLException TYPE_MISMATCH
     */
    public QGUTCTime getTime() throws SQLException {
        throw new SQLException(TYPE_MISMATCH);
    }

    /**
     * Get the QG time stamp.
     *
     * @return timestamp
     * @throws SQLException TYPE_MISMATCH
     */
    public QGUTCTimeStamp getTimestamp() throws SQLException {
        throw new SQLException(TYPE_MISMATCH);
    }

    /**
     * Get the big decimal.
     *
     * @return the big decimal
     * @throws SQLException TYPE_MISMATCH
     */
    public BigDecimal getBigDecimal() throws SQLException {
        throw new SQLException(TYPE_MISMATCH);
    }

    /**
     * Get the object.
     *
     * @return the object
     * @throws SQLException TYPE_MISMATCH
     */
    public Object getObject() throws SQLException {
        throw new SQLException(TYPE_MISMATCH);
    }

}
