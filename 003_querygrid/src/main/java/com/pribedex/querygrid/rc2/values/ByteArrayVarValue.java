/*
 * Reads a string column whose wire bytes use the encode charset, re-encodes them into outputEncode
 * and returns a byte array; write sends a String encoded with encode. A value may span many
 * buffers. Each read call decodes the bytes it gets and appends their re-encoded form to enc at
 * offset startByte. Trailing bytes that may belong to a split character are kept in
 * truncatedByteArray for the next call. totalUTF16BytesSize and recvdUTF16BytesSize track how much
 * of the declared input has been consumed.
 */
package com.pribedex.querygrid.rc2.values;

import com.pribedex.querygrid.qgi.common.Constants;
import com.pribedex.querygrid.qgi.common.QGIException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ByteArrayVarValue extends Value {
    private byte[] enc;
    private int byteLength;
    private final String encode;
    private final String outputEncode;

    /**
     * When true, write sends the full encoding without cutting it to the column length.
     */
    private boolean isComplexType;
    private byte[] truncatedByteArray=new byte[0];

    /**
     * Declared input byte count from the prefix; recvdUTF16BytesSize counts only bytes taken from
     * buffers, not the carried tail.
     */
    private int totalUTF16BytesSize;
    private int recvdUTF16BytesSize;
    /**
     * Upper bound on the size of enc, used by ensureCapacity.
     */
    private int encLength;


    public ByteArrayVarValue(String encode, String outputEncode, boolean isComplexType) {
        this.encode = encode;
        this.outputEncode = outputEncode;
        this.isComplexType = isComplexType;
    }

    @Override
    public byte[] getBytes() {
        return (byte[]) jObj;
    }

    @Override
    public void read( ByteBuffer buffer ) {
        if ( startByte == 0 ) {
            if( encode == null ) throw new IllegalArgumentException("String Encoding was not set");
            //get bytes from buffer; size of the Rawbytes
            totalUTF16BytesSize=buffer.getInt();
            //estimated encoded size - 3/2*n ,n is Rawbytes size //
            int length = (int) Math.ceil(totalUTF16BytesSize * 1.5);
            // Example: 10 input bytes give ceil(15.0) = 15, and 7 give ceil(10.5) = 11. A negative
            // prefix gives a negative bound and is rejected. A double above Integer.MAX_VALUE
            // narrows to Integer.MAX_VALUE, which the cap below then lowers.
            if ( length < 0 ) throw new IllegalArgumentException("Variable string column length cannot be negative");

            //Cap the size so that it doesn't bump max byte array size
            if( length > Integer.MAX_VALUE - 5 ) length = Integer.MAX_VALUE - 5;
            encLength = length;
            // enc starts empty and grows through ensureCapacity as chunks are converted.
            enc = new byte[ 0 ];
        }
        int bufLen = buffer.remaining();
        byte[] slice;
        int sliceLen;
        // remainder is 1 when the bytes on hand, including the carried tail, end in half of a
        // two-byte code unit; that byte is held back.
        int remainder = (bufLen + truncatedByteArray.length) %2;
        // The carried tail goes first in the slice so a character split across buffers is decoded
        // whole; sliceLen stops at the end of the declared input, so bytes of the next column stay
        // in the buffer.
        if(truncatedByteArray.length > 0) {
            sliceLen = Math.min(bufLen + truncatedByteArray.length, totalUTF16BytesSize - recvdUTF16BytesSize + truncatedByteArray.length);
            slice = new byte[sliceLen];
            ByteBuffer target = ByteBuffer.wrap(slice);
            target.put(truncatedByteArray);
        }else {
            sliceLen = Math.min(bufLen, totalUTF16BytesSize - recvdUTF16BytesSize);
            slice = new byte[sliceLen];
        }
        try {
            if ( bufLen < totalUTF16BytesSize - recvdUTF16BytesSize) { //more data is coming.
                buffer.get( slice, truncatedByteArray.length , sliceLen - truncatedByteArray.length);

                // Decodes the last two code units before the odd byte, so the slice must hold at
                // least 4 + remainder bytes. If the first of them is a high surrogate, the pair is
                // complete and only the odd byte is kept. Otherwise the final unit is also kept,
                // since it may be a high surrogate whose partner is in the next buffer.
                char[] chars = new String(slice,slice.length-4-remainder,4,encode).toCharArray();
                boolean isHighS = Character.isHighSurrogate(chars[0]);
                int truncateSize =0;
                if(isHighS) {
                    truncateSize = remainder;
                    convertToBytes(truncateSize, slice);
                    recvdUTF16BytesSize += bufLen;
                }else  {
                    // Example: with 9 bytes in the slice, remainder is 1 and truncateSize is 3, so
                    // 6 bytes are converted and 3 are carried into the next call.
                    truncateSize = remainder + 2;
                    convertToBytes(truncateSize, slice);
                    recvdUTF16BytesSize += bufLen;
                }
                state = Constants.State.READ_ROW_CONT;
                return;
            } else { //There's no more data; We reached the end of column :)
                // On the last chunk everything left is converted, and enc is trimmed from its
                // estimated size to the startByte bytes actually written.
                buffer.get( slice, truncatedByteArray.length ,sliceLen - truncatedByteArray.length);
                convertToBytes( 0, slice );
                enc = Arrays.copyOf( enc, startByte );
                startByte = 0;

            }
        } catch( UnsupportedEncodingException e ) {
            throw new IllegalArgumentException( "String Encoding Not supported", e );
        }

        if( startByte == 0) {
            jObj = enc;
            state = Constants.State.READ_ROW_START;
            // Resetting the count, together with the empty tail left by convertToBytes(0, ...),
            // readies the object for the next value.
            recvdUTF16BytesSize =0;
        }
    }

    /**
     * Decodes all of slice except its last truncateSize bytes, encodes the text into enc after the
     * bytes already there, then saves those last bytes as the new carried tail.
     */
    private void convertToBytes( int truncateSize, byte[] slice ) throws UnsupportedEncodingException {
        //decoding buffer from original encoding(ex: UTF-16LE/BE)
        String stringBuff = new String( slice, 0, slice.length-truncateSize,encode);
        CharsetEncoder encoder=null;
        if("ISO-8859-1".equals(outputEncode))
            encoder =StandardCharsets.ISO_8859_1.newEncoder().onUnmappableCharacter(CodingErrorAction.REPLACE);
        else if("UTF-8".equals(outputEncode))
            encoder=StandardCharsets.UTF_8.newEncoder();
        else encoder = this.startByte == 0 ? StandardCharsets.UTF_16.newEncoder() : StandardCharsets.UTF_16BE.newEncoder();
        CharsetEncoder encoder2=StandardCharsets.UTF_8.newEncoder();

        // The capacity asked for is the worst case of maxBytesPerChar for each char, still clipped
        // to encLength.
        ensureCapacity(this.startByte + (long) Math.ceil(stringBuff.length() * (double) encoder.maxBytesPerChar()));
        CharBuffer charBuffer = CharBuffer.wrap(stringBuff);
        ByteBuffer byteBuffer = ByteBuffer.wrap(enc, this.startByte, enc.length - this.startByte); // target buffer for the encoded data.

        encoder.encode(charBuffer, byteBuffer, true); // encode characters into the output encoding inside enc.
        // wrap sets the position to startByte within the same array, so the position afterwards is
        // the total encoded length so far.
        this.startByte = byteBuffer.position(); 
        truncatedByteArray = Arrays.copyOfRange(slice,slice.length - truncateSize, slice.length);
    }

    /**
     * Grows enc toward needed, at least doubling, but never beyond encLength; a need above
     * encLength is clipped to it.
     */
    private void ensureCapacity(long needed) {
        long target = Math.min(encLength, needed);
        if (enc.length < target) {
            enc = Arrays.copyOf(enc, (int) Math.min(encLength, Math.max(target, 2L * enc.length)));
        }
    }

    @Override
    public int write( ByteBuffer buffer ) {
        // On a fresh value the string is encoded again with encode, and non-complex values are
        // then cut to the column length.
        if ( state == Constants.State.WRITE_BUF_START || state == Constants.State.WRITE_BUF_CONT ){
            if( encode == null ) throw new IllegalArgumentException("String Encoding was not set");
            String str = ( String ) jObj;
            try {
                enc = str.getBytes(encode);
            } catch( UnsupportedEncodingException e) {
                throw new IllegalArgumentException("String Encoding Not supported", e);
            }
            // if complex type then no truncation of value is done.
            if(isComplexType)
                byteLength = enc.length;
            else
                byteLength = Math.min(enc.length,(int) length);
        }
        int res;
        switch (state) {
            // Framing matches BinaryVarValue.write: with no room for the prefix it returns 0 and
            // leaves the state as it was, a partial value returns minus the bytes written
            // including the prefix, and WRITE_ROW_CONT sends the rest of enc from startByte.
            case WRITE_BUF_START :
                res = byteLength + 4;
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
                buffer.put( enc, 0, Math.abs(res) - 4 );
                return res;
            case WRITE_ROW_CONT :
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
                // A value that does not fit whole switches back to WRITE_BUF_START and returns 0,
                // so the next buffer can take it in pieces.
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
