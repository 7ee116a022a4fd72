/*
 * Reads and writes binary column values of one fixed byte length, and can carry a value across
 * buffer boundaries. The startByte offset and the state field hold a partly copied value from one
 * call to the next. The caller keeps passing fresh buffers until state returns to READ_ROW_START
 * on reads, or to WRITE_BUF_CONT on writes. write reports progress by sign: a positive count means
 * the whole value went out, a negative count is the bytes sent of a partial value, and zero means
 * nothing was written.
 */
package com.pribedex.querygrid.rc2.values;

import com.pribedex.querygrid.qgi.common.Constants;
import com.pribedex.querygrid.qgi.common.QGIException;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class BinaryFixValue extends FixValue{
    private byte[] enc;
    @Override
    public byte[] getBytes() {
        return (byte[]) jObj;
    }

    /**
     * Keeps fixLength equal to the column length, so read and write size every value from
     * setLength.
     */
    @Override
    public void setLength( int len ) {
        super.setLength( len );
        setFixLength( len );
    }

    @Override
    public void read( ByteBuffer buffer ) {
        // Only a fresh value allocates; on a continuation the existing enc keeps the bytes already
        // copied.
        if ( startByte == 0 ){
            if( fixLength < 0 ) throw new IllegalArgumentException("Fixed length not set");
            enc = new byte[ fixLength ];
        }

        int bufLen = buffer.remaining();

        // Example with fixLength 10: a buffer with 6 bytes left takes the else branch and leaves
        // startByte at 6; the next call copies the last 4 bytes into enc[6..9] and publishes enc.
        if( bufLen >= enc.length - startByte){
            buffer.get(enc, startByte, enc.length - startByte);
            startByte = 0;
            if( startByte == 0 ){
                state = Constants.State.READ_ROW_START;
                jObj = enc;
            }
        } else {
            buffer.get( enc, startByte, bufLen );
            startByte += bufLen;
            state = Constants.State.READ_ROW_CONT;
        }
    }

    @Override
    public int write( ByteBuffer buffer ) {
        if ( state == Constants.State.WRITE_BUF_START || state == Constants.State.WRITE_BUF_CONT ){
            if( fixLength < 0 ) throw new IllegalArgumentException("Fixed length not set");
            // Arrays.copyOf pads a shorter array with zero bytes and cuts a longer one, so exactly
            // fixLength bytes go out; in WRITE_ROW_CONT this copy is skipped so the half-written
            // array stays.
            enc = Arrays.copyOf( (byte[]) jObj, fixLength );
        }

        switch (state) {
            case WRITE_BUF_START :
                int res = fixLength;
                // With fixLength 10 and 6 bytes free, 6 bytes are written and -6 is returned; the
                // next WRITE_ROW_CONT call writes the other 4 and returns 4.
                if (buffer.remaining() < fixLength) {
                    startByte = buffer.remaining();
                    state = Constants.State.WRITE_ROW_CONT;
                    res = -buffer.remaining();
                } else {
                    state = Constants.State.WRITE_BUF_CONT;
                }
                buffer.put( enc, 0, Math.abs(res) );
                return res;
            case WRITE_ROW_CONT :
                res = fixLength - startByte;
                int rem = buffer.remaining();
                if (rem < fixLength - startByte) {
                    buffer.put(enc, startByte, rem);
                    startByte = startByte + rem;
                    res = -rem;
                } else {
                    buffer.put(enc, startByte, fixLength - startByte);
                    startByte = 0;
                    state = Constants.State.WRITE_BUF_CONT;
                }
                return res;
            case WRITE_BUF_CONT :
                // Only whole values go out here; falling back to WRITE_BUF_START lets the next
                // call, on a new buffer, split the value if needed.
                if ( buffer.remaining() < fixLength ) {
                    state = Constants.State.WRITE_BUF_START;
                    return 0;
                } else {
                    buffer.put( enc, 0, fixLength );
                    return fixLength;
                }
            default:
                throw new QGIException("Invalid state");
        }
    }
}
