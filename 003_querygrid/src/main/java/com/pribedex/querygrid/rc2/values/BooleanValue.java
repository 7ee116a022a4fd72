/*
 * Holds a boolean column value as either a Boolean or a Byte, converts between the two, and stores
 * it on the wire as one byte.
 */
package com.pribedex.querygrid.rc2.values;

import java.nio.ByteBuffer;
import java.sql.SQLException;

public class BooleanValue extends Value {
    @Override
    public Boolean getBoolean() throws SQLException {

        // A Byte counts as true only when positive, so negative bytes read as false.
        if( jObj instanceof Byte ) return ((byte)jObj) > 0;
        else return (Boolean) jObj;
    }

    @Override
    public Object getObject() {
        if( jObj instanceof Byte ) return ((byte)jObj) > 0;
        else return jObj;
    }

    @Override
    public Byte getByte() throws SQLException {
        if( jObj instanceof Boolean ) return (byte) (((Boolean) jObj) ? 1 : 0);
        return (Byte) jObj;
    }

    @Override
    public void read(ByteBuffer buffer) {
        // Bytes are signed, so only 1 to 127 become true.
        jObj = buffer.get() > 0;
    }

    @Override
    public int write(ByteBuffer buffer) {
        if (buffer.remaining() < 1) return 0;

        // A Byte is written unchanged, and a Boolean as 1 or 0.
        if (jObj instanceof Byte) buffer.put(((Number) jObj).byteValue());
        else if ((Boolean) jObj) buffer.put((byte) 1);
        else buffer.put((byte) 0);
        return 1;
    }
}
