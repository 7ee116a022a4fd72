/*
 * Holds one 4-byte integer column value in jObj. read takes the next int from the buffer, and
 * write puts it back only when four bytes remain, returning 4, or 0 with nothing written.
 */
package com.pribedex.querygrid.rc2.values;

import java.nio.ByteBuffer;
import java.sql.SQLException;

/**
 * Object representation of a integer (not BYTEINT or SMALLINT).
 */
public class IntValue extends Value
{
    @Override
    public Integer getInt() throws SQLException
    {
        return (Integer)jObj;
    }

    @Override
    public Object getObject()
    {
        return jObj;
    }

    @Override
    public Long getLong() throws SQLException
    {
        return ((Number)jObj).longValue();
    }

    @Override
    public void read(ByteBuffer buffer)
    {
        jObj = new Integer(buffer.getInt());
    }

    @Override
    public int write(ByteBuffer buffer)
    {
        if (buffer.remaining() < 4) {
            return 0;
        } else {
            // Casting through Number lets any numeric jObj be written; a wider value keeps only
            // its low 32 bits.
            buffer.putInt(((Number)jObj).intValue());

            return 4;
        }
    }
}
