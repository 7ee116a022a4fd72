package com.pribedex.querygrid.rc2.values;

import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.Constants;
import com.pribedex.querygrid.rc2.types.GlobalTypes;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * JSON text column sent as a 4-byte length plus encoded bytes, with the same buffer-splitting
 * states as the string value types.
 */
public class JsonValue extends Value
{
	private static final byte VAR_LEN = 4;
	private final String encode;
	private final Column sourceColumn;
	private final Column targetColumn;
	private boolean isComplexType;
	private byte[] enc;
	private int byteLength;
	
	/**
	 * Constructor for JsonValue
	 * @param encode desired parameter for encode, e.g. LATIN or UTF-16
	 * @param isComplexType characterizes whether or not a CLOB is needed
	 */
	public JsonValue (Column sourceColumn, Column targetColumn, String encode, boolean isComplexType) {
		if (encode == null) {
			throw new IllegalArgumentException("JSON encoding not set");
		}
		this.encode = encode;
		this.isComplexType = isComplexType;
		this.sourceColumn = sourceColumn;
		this.targetColumn = targetColumn;
    }
	
	/**
     * Return the results from a JSON object in the form of a String
     * @return A String representing the JSON object. 
     */
	@Override
    public String getString()
    {
        return (String)jObj;
    }
	
	@Override
	public void read(ByteBuffer buffer) 
	{
		if (startByte == 0 && state != Constants.State.READ_ROW_CONT) { // need to read length when this is not a continuation
            // read string size
            int length = buffer.getInt();
            if (length < 0) {
                throw new IllegalArgumentException("JSON column length cannot be negative");
            }
            enc = new byte[length];
        }
        
        int bufLen = buffer.remaining();
        if (bufLen >= enc.length - startByte) { // the whole rest of the string is in this buffer
            buffer.get(enc, startByte, enc.length - startByte);
            startByte = 0;
            try {
                jObj = new String(enc, encode);
                // Bracket conversion runs only when source and target global types differ, and
                // only for array types on the read side.
                int sc = sourceColumn.getGlobalTypes();
                int tc = targetColumn.getGlobalTypes();
                if (sc != tc) { //source database type is different from the TD type
                    
                    if (sc == GlobalTypes.G_Array.getVal() || tc == GlobalTypes.G_Array_VC_UTF16.getVal() 
                            || tc == GlobalTypes.G_Array_VC_Latin.getVal()) //array type involved and mismatch in source/target
                    {
                        jObj = getHadoopArray((String)jObj);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException("JSON encoding not supported", e);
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
		if (state == Constants.State.WRITE_BUF_START || state == Constants.State.WRITE_BUF_CONT) {
			String str = (String)jObj;
			int targetLength = targetColumn.getLength();
			// On write, any type mismatch triggers the conversion, not only array types; text
			// without enclosing brackets passes through unchanged.
			if (sourceColumn.getGlobalTypes() != targetColumn.getGlobalTypes()) // source and target types differ
			{
			    str = getTDArray(str);
			}
			
			try {
                enc = str.getBytes(encode);
                // Rejects data over the target column length before the non-complex cap below, so
                // for those columns the cap only applies when this.length is smaller than
                // targetLength.
                if (enc.length > targetLength) {
                    throw new RuntimeException("The size of data " + str + " exceed column length limitation");
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException("XML encoding not supported", e);
            }
			
            if (isComplexType) {
                // complex type: use string byte length
                byteLength = enc.length;
            } else {
                // non-complex type: byte length limited by specified length
                byteLength = Math.min(enc.length, (int)this.length);
            }
		}
		
		switch(state) {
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
            // On completion res excludes the length prefix, which was counted in the earlier
            // partial write.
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
                // Returning 0 asks the caller for a fresh buffer; the next call re-encodes and may
                // split.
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
            throw new RuntimeException("Invalid state");
        }
	}

    private static String getTDArray(String arrayStr)
    {
        // Length over 2 leaves "[]" unchanged; only the outer bracket pair is swapped, so "[1,2]"
        // becomes "(1,2)".
        if (arrayStr.startsWith("[") && arrayStr.endsWith("]") && arrayStr.length() > 2 )
        {
            arrayStr = arrayStr.replaceFirst("\\[","(");
            arrayStr = new StringBuilder(arrayStr).replace(arrayStr.length() - 1, arrayStr.length(),")").toString();
        }
        
        return arrayStr;
    }

    private static String getHadoopArray(String arrayStr)
    {
        // Reverse of getTDArray: "(1,2)" becomes "[1,2]", while "()" stays as is.
        if (arrayStr.startsWith("(") && arrayStr.endsWith(")") && arrayStr.length() > 2 )
        {
            arrayStr = arrayStr.replaceFirst("\\(","[");
            arrayStr = new StringBuilder(arrayStr).replace(arrayStr.length() - 1, arrayStr.length() , "]").toString();
        }
        
        return arrayStr;
    }
}
