package com.pribedex.querygrid.rc2.values;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Object representation of a number. Both decimal and numeric use this type.
 */
public class NumberValue extends Value
{
    /** Length of the preceding length of the number, in bytes */
    private static final int LEN_LENGTH = 1;
    /** Length of the scale of the number, in bytes */
    private static final int LEN_SCALE = 2;
    
    @Override
    public BigDecimal getBigDecimal()
    {
        return (BigDecimal)jObj;
    }

    @Override
    public Object getObject()
    {
        return jObj;
    }

    @Override
    public void read(ByteBuffer buffer)
    {
        // read the number length - unsigned byte
        byte[] blen = new byte[LEN_LENGTH];
        // The length byte counts the 2 scale bytes plus the unscaled value bytes, not itself.
        buffer.get(blen);
        int len = 0;
        for (int i = LEN_LENGTH - 1; i >= 0; --i) {
            len = (len << 8) | (blen[i] & 0xFF);
        }
        
        // A length of 0 encodes zero with no scale or data bytes following.
        if (len == 0) {
            // special case for the number 0
            jObj = BigDecimal.ZERO;
            return;
        }
        
        // read the scale - signed short
        byte[] bscale = new byte[LEN_SCALE];
        buffer.get(bscale);
        short scale = 0;
        for (int i = LEN_SCALE - 1; i >= 0; --i) {
            // Assembled from the highest byte downwards, so the scale is read little endian
            // regardless of buffer order.
            scale = (short)((scale << 8) | (bscale[i] & 0xFF));
        }
        
        // read the number
        // reduce the number length because it includes the scale too
        byte[] bdata = new byte[len - LEN_SCALE];
        int tlen = bdata.length;
        buffer.get(bdata);
        // reverse order because Teradata uses little endian
        byte[] tmp = new byte[tlen];
        for (int i=0;i<tlen;++i) {
        	tmp[i] = bdata[tlen-1-i];
        }        
        // The reversed bytes form a big-endian two's complement value; example: data 0x39 0x30
        // with scale 2 gives 12345 scaled to 123.45.
        jObj = new BigDecimal(new BigInteger(tmp), scale);
    }

    @Override
    public int write(ByteBuffer buffer)
    {
        // The first space check uses the declared length; the encoded size is checked below.
        if (buffer.remaining() < this.length) {
            return 0;
        } else {
            // strip the zeros that are padded in - this implicitly reduces the size of the scale
            BigDecimal decret = ((BigDecimal)jObj).stripTrailingZeros();
            // get byte representation of the number (unscaled)
            byte[] b = decret.unscaledValue().toByteArray();
            // total length = unscaled number length + scale length
            int length = b.length + LEN_SCALE;
            
            // build the whole record in a byte array first: length byte,
            // then the scale as a little endian short, then the number
            int scale = decret.scale();
            int totLength = b.length + LEN_SCALE + LEN_LENGTH;
            byte[] tmp = new byte[totLength];
            // The length is stored in one byte, so unscaled values beyond 253 bytes do not fit.
            tmp[0] = (byte)length;
            tmp[1] = (byte)scale;
            tmp[2] = (byte)(scale >>> 8);
            
            // reverse order because Teradata uses little endian
            int tlen = b.length;
            for (int i=0;i<tlen;++i) {
            	tmp[i+LEN_SCALE+LEN_LENGTH] = b[tlen-1-i];
            }
            if (buffer.remaining() < tmp.length) {
                return 0;
            }
            buffer.put(tmp);
            return tmp.length;
        }
    }
}
