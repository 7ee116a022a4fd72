/*
 * Reads and writes a float column as 4 bytes in the buffer's byte order; write accepts any Number,
 * narrowing it to float.
 */
package com.pribedex.querygrid.rc2.values;

import java.nio.ByteBuffer;
import java.sql.SQLException;

public class FloatValue extends Value {
    @Override
    public Float getFloat() throws SQLException {
        return ( Float ) jObj;
    }

    @Override
    public void read( ByteBuffer buffer ) {
        jObj = buffer.getFloat();
    }

    @Override
    public int write( ByteBuffer buffer ) {
        if ( buffer.remaining() < 4 ) return 0;
        buffer.putFloat( ( ( Number ) jObj ).floatValue() );
        return 4;
    }
}
