package com.pribedex.querygrid.rc2.values;

import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.Constants;
import com.pribedex.querygrid.qgi.common.QGIException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Holds a string column encoded in the configured charset and moves it through buffers as a 4-byte
 * length followed by the bytes, splitting across buffers when needed.
 */
public class GeoValue extends Value
{
    
    /** Size in bytes of the length prefix written before the data */
    private static final byte VAR_LEN = 4;
    
    /** Encoding behavior, set to either LATIN or UTF-16 */
    private final String encode;
    
    /** Characterizes whether this is a CLOB or a column of VARCHAR */
    private boolean isComplexType;
    
    /** Holds the encoded (UTF-16 or LATIN) version of the string */
    private byte[] enc;
    
    /** Holds the number of bytes actually used based on the length of the string */
    private int byteLength;
    
    private final Column sourceColumn;
    private final Column targetColumn;

    /**
     * Constructor for GeoValue
     * @param sourceColumn source column
     * @param targetColumn target column
     * @param encode desired parameter for encode, e.g. LATIN or UTF-16
     * @param isComplexType characterizes whether or not this is a CLOB
     */
    public GeoValue(Column sourceColumn, Column targetColumn, String encode, boolean isComplexType) {
        if (encode == null) {
            throw new IllegalArgumentException("Encoding not set");
        }
        this.encode = encode;
        this.isComplexType = isComplexType;
        this.sourceColumn = sourceColumn;
        this.targetColumn = targetColumn;
    }

    @Override
    public String getString()
    {
        return (String)jObj;
    }

    @Override
    public void read(ByteBuffer buffer) {
        // startByte doubles as the resume point; a continuation is also marked by the READ_ROW_CONT
        // state, since a buffer may end right after the length prefix and leave startByte at 0.
        if (startByte == 0 && state != Constants.State.READ_ROW_CONT) { // need to read length when this is not a continuation
            // read string size
            int length = buffer.getInt();
            if (length < 0) {
                throw new IllegalArgumentException("Column length cannot be negative");
            }
            enc = new byte[length];
        }
        
        int bufLen = buffer.remaining();
        // A zero length reaches here with an empty array and completes at once as an empty string.
        if (bufLen >= enc.length - startByte) { // the whole rest of the string is in this buffer
            buffer.get(enc, startByte, enc.length - startByte);
            startByte = 0;
            try {
                jObj = new String(enc, encode);
                // The writer appends one trailing NUL before encoding, so only one is stripped
                // here to reverse it.
                if (((String)jObj).endsWith("\0")) { // strip trailing null
                    jObj = ((String)jObj).substring(0, ((String)jObj).length()-1);
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException("Encoding not supported", e);
            }
            state = Constants.State.READ_ROW_START;
        } else { // there will be a continue for the rest of this string
            buffer.get(enc, startByte, bufLen);
            startByte += bufLen;
            state = Constants.State.READ_ROW_CONT;
        }
    }

    @Override
    public int write(ByteBuffer buffer)
    {
        // The string is re-encoded on every start state, so a WRITE_ROW_CONT continuation reuses
        // the bytes and byteLength from the first attempt.
        if (state == Constants.State.WRITE_BUF_START || state == Constants.State.WRITE_BUF_CONT) {
            String str = (String)jObj;

            // add trailing null byte
            str+="\0";
            try {
                enc = str.getBytes(encode);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException("Encoding not supported", e);
            }
            // For non-complex types the byte count is capped at this.length, so longer text is cut
            // off at the end, trailing NUL included.
            if (isComplexType) {
                // complex type: use string byte length
                byteLength = enc.length;
            } else {
                // non-complex type: byte length limited by specified length
                byteLength = Math.min(enc.length, (int)this.length);
            }
        }

        switch(state) {
        // We're in a new buffer or at the beginning of a column
        case WRITE_BUF_START:
        {
        	
        	// initialize return value
            int res = VAR_LEN + byteLength;
            if ( buffer.remaining() < VAR_LEN + byteLength ) { // doesn't fit
            	// write what fits
                startByte = buffer.remaining() - VAR_LEN;
                state = Constants.State.WRITE_ROW_CONT;
                
                // set result to negative bytes left in buffer
                res = -buffer.remaining();
            } else {
                // state for next write
                state = Constants.State.WRITE_BUF_CONT;
            }
            // write length
            buffer.putInt(byteLength);            
            
            // write everything that fits
            buffer.put(enc, 0, Math.abs(res)-VAR_LEN);

            // return status
            return res;
        }
        // We're in a continuation of a previous column
        case WRITE_ROW_CONT:
        {
        	
        	// initialize return value to number of bytes remaining in string
            int res = byteLength - startByte;
            int rem = buffer.remaining();
            // res stays as the count of data bytes written on completion; unlike the other cases
            // it excludes the length prefix.
            if (rem < byteLength - startByte) { // still won't fit
            	// write what fits
                buffer.put(enc, startByte, rem);
                startByte += rem;
                
                // set return to negative bytes left in buffer
                res = -rem;
            } else {
                // write the rest
                buffer.put(enc, startByte, byteLength - startByte);
                startByte = 0;
                
                // state/status for next write
                state = Constants.State.WRITE_BUF_CONT;
            }

            // return status
            return res;

        }
        // We're in a buffer but at the beginning of a column
        case WRITE_BUF_CONT:
        {
        	// check if this column will fit
            if (buffer.remaining() < byteLength + VAR_LEN) { // doesn't fit
                // write nothing, but tell caller to advance to the next buffer
                state = Constants.State.WRITE_BUF_START;
                // Returning 0 asks the caller for a new buffer and retry in WRITE_BUF_START, which
                // may then split the value.
                return 0;
            } else { // will fit
                // write the length
                buffer.putInt(byteLength);
                // write all
                buffer.put(enc, 0, byteLength);

                // return status
                return byteLength + VAR_LEN;
            }
        }
        default:
            throw new QGIException("Invalid state");
        }
    }
}
