/*
 * Reads and writes a string as a 4-byte int length followed by that many encoded bytes, possibly
 * across several ByteBuffers. The inherited startByte and state, plus enc, carry progress between
 * calls. Write returns the bytes written including the prefix, negated when the value was cut at
 * the buffer end.
 */
package com.pribedex.querygrid.rc2.values;

import com.pribedex.querygrid.qgi.common.Constants;
import com.pribedex.querygrid.qgi.common.QGIException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class StringVarValue extends Value {
	private byte[] enc;
	private final String encode;
	private boolean isComplexType;
	private int byteLength;

	public StringVarValue(String encode, boolean isComplexType) {
		if (encode == null) {
			throw new IllegalArgumentException("String encoding not set");
		}

		this.encode = encode;
		this.isComplexType = isComplexType;
	}

	@Override
	public String getString() {
		return (String) jObj;
	}

	@Override
	public void read(ByteBuffer buffer) {
		String str;
		int length;

		// If a read took no bytes, startByte is still 0 but state is READ_ROW_CONT; the state
		// check keeps the next call from reading a length prefix again.
		if (startByte == 0 && state != Constants.State.READ_ROW_CONT) {
			length = buffer.getInt();
			if (length < 0) {
				throw new IllegalArgumentException(
						"String column length cannot be negative");
			}

			// A zero length gives an empty array, which the check below completes at once as an
			// empty string.
			enc = new byte[length];
		}

		int bufLen = buffer.remaining();
		if (bufLen >= enc.length - startByte) {
			buffer.get(enc, startByte, enc.length - startByte);
			startByte = 0;

			if (startByte == 0) {
				try {
					str = new String(enc, encode);
				} catch (UnsupportedEncodingException e) {
					throw new IllegalArgumentException(
							"String encoding not supported", e);
				}

				jObj = str;
				state = Constants.State.READ_ROW_START;
			}
		} else {
			buffer.get(enc, startByte, bufLen);
			startByte += bufLen;
			state = Constants.State.READ_ROW_CONT;
		}
	}

	@Override
	public int write(ByteBuffer buffer) {
		int res;
		int rem;
		if (state == Constants.State.WRITE_BUF_START || state == Constants.State.WRITE_BUF_CONT) {
			if (this.encode == null) {
				throw new IllegalArgumentException("String encoding not set");
			}
			String str = (String) jObj;
			try {
				enc = str.getBytes(encode);
			} catch (UnsupportedEncodingException e) {
				throw new IllegalArgumentException(
						"String encoding not supported", e);
			}
			// Complex types send every encoded byte; others are capped at the inherited length,
			// e.g. 12 encoded bytes with length 8 send only the first 8.
			if (this.isComplexType) {
				byteLength = enc.length;
			} else {
				byteLength = Math.min(enc.length, (int) length);
			}

		}

		switch (state) {
		case WRITE_BUF_START:
			res = byteLength + 4;
			// Returns 0 until the 4-byte prefix fits, so the length is never split across buffers.
			if (buffer.remaining() < 4) {
				return 0;
			}

			if (buffer.remaining() < byteLength + 4) {
				// With byteLength 10 and 8 bytes left, the prefix and 4 payload bytes go out,
				// startByte becomes 4 and the call returns -8.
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
			rem = buffer.remaining();
			if (rem < (byteLength - startByte)) {
				buffer.put(enc, startByte, rem);
				startByte += rem;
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
			}

			buffer.putInt(byteLength);
			buffer.put(enc, 0, byteLength);

			return byteLength + 4;
		default:
			throw new QGIException("Invalid state");
		}
	}
}
