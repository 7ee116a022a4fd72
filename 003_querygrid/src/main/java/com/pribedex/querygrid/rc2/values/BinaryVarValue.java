/*
 * Reads and writes variable-length binary values framed as a 4-byte length followed by that many
 * bytes, and can continue a value across several buffers. Between calls, startByte, state and enc
 * hold the partial value. readLength holds the length taken from the prefix, and byteLength the
 * length being written. write follows the same signed-count return rule as the fixed-length
 * variant, and its negative counts include the 4-byte prefix.
 */
package com.pribedex.querygrid.rc2.values;

import com.pribedex.querygrid.qgi.common.Constants;
import com.pribedex.querygrid.qgi.common.QGIException;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class BinaryVarValue extends Value {
    private byte[] enc;
    private int byteLength;
    private int readLength;

    @Override
    public byte[] getBytes() {
        return (byte[]) jObj;
    }

    @Override
    public void read(ByteBuffer buffer) {
        // The state check stops a second prefix read when an earlier call consumed the prefix but
        // no payload bytes, which leaves startByte at 0 in READ_ROW_CONT.
        if (startByte == 0 && state != Constants.State.READ_ROW_CONT) {
            int length = buffer.getInt();
            if (length < 0) throw new IllegalArgumentException("Binary column length cannot be negative");
            readLength = length;
            // The first array is sized to what the buffer holds rather than to the declared
            // length, so a large prefix does not allocate the whole value up front.
            enc = new byte[Math.min(length, buffer.remaining())];
        }
        int bufLen = buffer.remaining();
        if (bufLen >= readLength - startByte) {
            ensureCapacity(readLength);
            buffer.get(enc, startByte, readLength - startByte);
            startByte = 0;
            if (startByte == 0) {
                jObj = enc;
                state = Constants.State.READ_ROW_START;
            }
        } else {
            ensureCapacity(startByte + bufLen);
            buffer.get(enc, startByte, bufLen);
            startByte += bufLen;
            state = Constants.State.READ_ROW_CONT;
        }

    }

    /**
     * Grows enc to at least needed bytes, doubling when that is larger, but never past readLength.
     * Example with readLength 1000: an enc of 100 and needed 600 gives 600; then needed 1000 gives
     * min(1000, 1200) = 1000.
     */
    private void ensureCapacity(int needed) {
        if (enc.length < needed) {
            enc = Arrays.copyOf(enc, (int) Math.min(readLength, Math.max(needed, 2L * enc.length)));
        }
    }

    @Override
    public int write(ByteBuffer buffer) {
        if (state == Constants.State.WRITE_BUF_START || state == Constants.State.WRITE_BUF_CONT) {
            enc = (byte[]) jObj;
            // Values longer than the column length are cut to length bytes.
            byteLength = Math.min(enc.length, (int) length);
        }
        int res;
        switch (state) {
            case WRITE_BUF_START:
                res = byteLength + 4;
                // Without room for the 4-byte prefix nothing is written and the state stays the
                // same.
                if (buffer.remaining() < 4) {
                    return 0;
                } else if (buffer.remaining() < byteLength + 4) {
                    startByte = buffer.remaining() - 4;
                    state = Constants.State.WRITE_ROW_CONT;
                    res = -buffer.remaining();
                } else {
                    state = Constants.State.WRITE_BUF_CONT;
                }
                buffer.putInt(byteLength);
                buffer.put(enc, 0, Math.abs(res) - 4);
                return res;
            case WRITE_ROW_CONT:
                res = byteLength - startByte;
                int rem = buffer.remaining();
                if (rem < byteLength - startByte) {
                    buffer.put(enc, startByte, rem);
                    startByte = startByte + rem;
                    res = -rem;
                } else {
                    buffer.put(enc, startByte, byteLength - startByte);
                    startByte = 0;
                    state = Constants.State.WRITE_BUF_CONT;
                }
                return res;
            case WRITE_BUF_CONT:
                if (buffer.remaining() < byteLength + 4) {
                    state = Constants.State.WRITE_BUF_START;
                    return 0;
                } else {
                    buffer.putInt(byteLength);
                    buffer.put(enc, 0, byteLength);
                    return byteLength + 4;
                }
            default:
                throw new QGIException("Invalid state");
        }
    }
}
