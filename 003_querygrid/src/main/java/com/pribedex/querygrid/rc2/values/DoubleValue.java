/*
 * Reads and writes a double column as 8 bytes in the buffer's byte order; write takes any Number
 * and returns 0 when there is no room.
 */
package com.pribedex.querygrid.rc2.values;

import java.nio.ByteBuffer;
import java.sql.SQLException;

public class DoubleValue extends Value {
    @Override
    public Double getDouble() throws SQLException {
        return ( Double )jObj;
    }

    @Override
    public void read( ByteBuffer buffer ) {
        jObj = new Double( buffer.getDouble() );
    }

    @Override
    public int write( ByteBuffer buffer ) {
        if ( buffer.remaining() < 8 ) return 0;
        buffer.putDouble( ( ( Number ) jObj ) .doubleValue() );
        return 8;
    }
}
