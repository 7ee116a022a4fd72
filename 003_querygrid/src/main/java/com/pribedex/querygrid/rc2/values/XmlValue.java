/*
 * Holds one XML column value as a Java String and moves it to and from ByteBuffers in a fixed
 * encoding, split across several buffers when it does not fit in one. A value is laid out as two
 * ints, the second being the payload length, followed by the payload bytes. read and write keep
 * their progress in the inherited startByte and state fields plus the enc array, so a caller
 * resumes a partial transfer by calling the same method again with the next buffer.
 */
package com.pribedex.querygrid.rc2.values;

import com.pribedex.querygrid.qgi.common.Constants;
import com.pribedex.querygrid.qgi.common.QGIException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class XmlValue extends Value {
    /**
     * This is the size of the two-int header that precedes the payload.
     */
    private static final byte VAR_LEN = 8;
    private final String encode;
    private boolean isComplexType;
    private byte[] enc;
    /**
     * This is the payload length that write puts in the header, which can be shorter than enc; it
     * is set only on calls in WRITE_BUF_START or WRITE_BUF_CONT.
     */
    private int byteLength;

    /**
     * Create an XmlValue.
     *
     * @param enc the encoding
     */
    public XmlValue(String enc, boolean isComplexType) {
        super();
        if (enc == null) {
            throw new IllegalArgumentException("XML encoding not set");
        }
        encode = enc;
        this.isComplexType = isComplexType;
    }

    
    @Override
    public String getString() {
        return (String) jObj;
    }

    
    @Override
    public void read(ByteBuffer buf) {
        // At the start of a value, read the header and size the buffer. On a continuation
        // (READ_ROW_CONT, also when a buffer ended right after the header) it was already consumed.
        if (startByte == ValueConstants.OVERFLOW && state != Constants.State.READ_ROW_CONT) {
            buf.getInt();
            int length = buf.getInt();
            if (length < 0){
                throw new IllegalArgumentException("XML column length cannot be negative");
            }
            enc = new byte[length];
        }

        int bufLen = buf.remaining();

        // If the rest fits, it is copied and startByte is reset. Otherwise whatever the buffer
        // holds is copied, and the method returns in READ_ROW_CONT so the next call resumes at
        // startByte. For example, a length of 100 with 40 bytes left copies 40 and leaves
        // startByte at 40.
        if (bufLen >= enc.length - startByte) {
            buf.get(enc, startByte, enc.length - startByte);
            startByte = ValueConstants.OVERFLOW;
        } else {
            buf.get(enc, startByte, bufLen);
            startByte += bufLen;
            state = Constants.State.READ_ROW_CONT;
            return;
        }

        // This is reached only once every payload byte is in enc; the string is decoded and the
        // state goes back to READ_ROW_START for the next value.
        if (startByte == ValueConstants.OVERFLOW) {
            try {
                jObj = new String(enc, encode);
            } catch (UnsupportedEncodingException ex) {
                throw new IllegalArgumentException("XML encoding not supported", ex);
            }
            state = Constants.State.READ_ROW_START;
        }
    }

    
    @Override
    public int write(ByteBuffer buf) {
        // The string is encoded again on every call that begins a value, including the call that
        // follows an OVERFLOW return from WRITE_BUF_CONT.
        if (state == Constants.State.WRITE_BUF_START || state == Constants.State.WRITE_BUF_CONT) {
            String str = (String) jObj;
            try {
                this.enc = str.getBytes(encode);
            } catch (UnsupportedEncodingException ex) {
                throw new IllegalArgumentException("XML encoding not supported", ex);
            }
            // For example, a 14-byte encoding with a column length of 10 gives a byteLength of 10.
            if(isComplexType) {
                byteLength = enc.length;
            }
            else
                // Chop the byte length to the column's maximum length
                byteLength = Math.min(enc.length, (int) this.length);
        }

        switch (state) {
            case WRITE_BUF_START:
                int res = byteLength + VAR_LEN;
                // When there is too little room, the header goes out with as many payload bytes as
                // fit. The negated room is returned, and it is captured before the puts shrink
                // remaining. For example, a byteLength of 100 with 40 bytes free writes 8 header
                // bytes plus 32 payload bytes, sets startByte to 32 and returns -40.
                if (buf.remaining() < byteLength + VAR_LEN) {
                    startByte = buf.remaining() - VAR_LEN;
                    state = Constants.State.WRITE_ROW_CONT;
                    res = -buf.remaining();
                } else {
                    state = Constants.State.WRITE_BUF_CONT;
                }

                buf.putInt(2);
                buf.putInt(byteLength);
                buf.put(enc, 0, Math.abs(res) - VAR_LEN);
                return res;

            case WRITE_ROW_CONT:
                res = byteLength - startByte;
                int rem = buf.remaining();

                // A negative return means more bytes are pending; a positive one is the count
                // written, here without a header. Continuing the example with 200 bytes free
                // writes the last 68 bytes and returns 68.
                if (rem < byteLength - startByte) {
                    buf.put(enc, startByte, rem);
                    startByte += rem;
                    res = -rem;
                } else {
                    buf.put(enc, startByte, byteLength - startByte);
                    startByte = ValueConstants.OVERFLOW;
                    state = Constants.State.WRITE_BUF_CONT;
                }
                return res;

            case WRITE_BUF_CONT:
                // Nothing is written unless the whole value and its header fit; returning OVERFLOW
                // in WRITE_BUF_START lets the next call start the value and split it if needed.
                if (buf.remaining() < byteLength + VAR_LEN) {
                    state = Constants.State.WRITE_BUF_START;
                    return ValueConstants.OVERFLOW;
                }
                buf.putInt(2);
                buf.putInt(byteLength);
                buf.put(enc, 0, byteLength);
                return byteLength + VAR_LEN;

            default:
                throw new QGIException("Invalid state");
        }
    }
}
