package com.pribedex.querygrid.rc2.values;

import java.nio.ByteBuffer;
import java.sql.SQLException;

/**
 * Object representation of a long (BIGINT).
 */
public class LongValue extends Value
{

    @Override
    public Long getLong() throws SQLException
    {
        return (Long)jObj;
    }

    @Override
    public Object getObject()
    {
        return jObj;
    }

    @Override
    public void read(ByteBuffer buffer)
    {
        // Reads 8 bytes in the buffer's byte order.
        jObj = new Long(buffer.getLong());
    }

    @Override
    public int write(ByteBuffer buffer)
    {
        // Returns 0 without writing so the caller can retry in a fresh buffer.
        if (buffer.remaining() < 8) {
            return 0;
        } else {
            buffer.putLong(((Number)jObj).longValue());

            return 8;
        }
    }
}
