/*
 * Holds a one-byte integer column value, read as a Byte and returned through widening Number
 * getters, with getObject giving a Long.
 */
package com.pribedex.querygrid.rc2.values;

import java.nio.ByteBuffer;
import java.sql.SQLException;

public class ByteValue extends Value {
    @Override
    public Boolean getBoolean() throws SQLException {
        // Positive bytes are true; zero and negative bytes are false.
        return ( byte ) jObj > 0;
    }

    @Override
    public Byte getByte() throws SQLException {
        return ( ( Number ) jObj ).byteValue();
    }

    @Override
    public Short getShort() throws SQLException {
        return ( ( Number ) jObj ).shortValue();
    }

    @Override
    public Long getLong() throws SQLException {
        return ( ( Number ) jObj ).longValue();
    }

    @Override
    public Integer getInt() throws SQLException {
        return ( ( Number ) jObj ).intValue();
    }

    @Override
    public Object getObject() throws SQLException {
        return ( ( ( Number ) jObj ).longValue() );
    }

    @Override
    public void read( ByteBuffer buffer ) {
        jObj = new Byte( buffer.get() );
    }

    @Override
    public int write( ByteBuffer buffer ) {
        if ( buffer.remaining() < 1 )return 0;
        // Accepts a Byte, written unchanged, or a Boolean, written as 1 or 0; otherwise it takes a
        // byte array whose first element decides, with a positive element giving 1 and anything
        // else 0.
        if( jObj instanceof Byte ) buffer.put( ( ( Number ) jObj ).byteValue() );
        else if( jObj instanceof Boolean ) {
            if( ( Boolean ) jObj ) buffer.put( ( byte )1 ); else buffer.put( ( byte )0 );
        } else {
            if( ( ( byte[] )jObj )[0] > 0 ) buffer.put( ( byte )1 ); else buffer.put( ( byte )0 );
        }
        return 1;
    }
}
