/*
 * Reads and writes a string occupying exactly fixLength bytes in a chosen encoding, possibly
 * across several ByteBuffers. Progress between calls is kept in the inherited startByte and state
 * and in enc, the bytes being assembled or sent. A finished read decodes enc into jObj and sets
 * READ_ROW_START. Write returns the bytes written, negated when only part of the value fit.
 */
package com.pribedex.querygrid.rc2.values;

import com.pribedex.querygrid.qgi.common.Constants;
import com.pribedex.querygrid.qgi.common.QGIException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class StringFixValue extends FixValue {
	private byte[] enc;
	private String encode = null;

	public StringFixValue(String encode) {
		if (encode == null) {
			throw new IllegalArgumentException("String encoding not set");
		}

		this.encode = encode;
	}

	@Override
	public String getString() {
		return (String) jObj;
	}

	@Override
	public void setLength(int len) {
		super.setLength(len);
		setFixLength(len);
	}

	@Override
	public void read(ByteBuffer buffer) {
		// A zero startByte marks a new value, so enc is allocated only then and kept across
		// partial reads.
		if (startByte == 0) {
			if (fixLength < 0) {
				throw new IllegalArgumentException("Fixed length not set");
			}

			if (this.encode == null) {
				throw new IllegalArgumentException("String encoding not set");
			}

			enc = new byte[fixLength];
		}

		int bufLen = buffer.remaining();
		if (bufLen >= enc.length - startByte) {
			buffer.get(enc, startByte, enc.length - startByte);
			startByte = 0;

			if (startByte == 0) {
				state = Constants.State.READ_ROW_START;
				try {
					jObj = new String(enc, this.encode);
				} catch (UnsupportedEncodingException e) {
					throw new IllegalArgumentException(
							"String encoding not supported", e);
				}
			}
		} else {
			// Takes every remaining byte and records how far it got: with fixLength 10 and 4 bytes
			// available, startByte becomes 4 and the next call copies the other 6.
			buffer.get(enc, startByte, bufLen);
			startByte += bufLen;
			state = Constants.State.READ_ROW_CONT;
		}
	}

	@Override
	public int write(ByteBuffer buffer) {
		String str;
		int res;
		int rem;
		int startPad;

		if (state == Constants.State.WRITE_BUF_START || state == Constants.State.WRITE_BUF_CONT) {
			if (fixLength < 0) {
				throw new IllegalArgumentException("Fixed length not set");
			}

			if (this.encode == null) {
				throw new IllegalArgumentException("String encoding not set");
			}
			str = (String) jObj;
			try {
				// Get the bytes from the requested encoding
				enc = str.getBytes(this.encode);
			} catch (UnsupportedEncodingException e) {
				throw new IllegalArgumentException(
						"String encoding not supported", e);
			}

			startPad = enc.length;

			// Fix length with Space
			// Copy 0 to fixLength if enc length < fixLength
			enc = Arrays.copyOf(enc, fixLength);

			if (this.encode.equals("ISO-8859-1") || this.encode.equals("UTF-8")) {
				// Pad extra fields with space char for ISO-8859-1 and UTF-8
				for (int i = startPad; i < enc.length; i++) {
					enc[i] = 32; // For ISO-8859-1
				}
			} else {
				// Pad extra fields with space char for UTF-16LE
				for (int i = startPad; i < enc.length; i += 2) {
					enc[i] = 32; // For UTF-16LE space char is 20 00
					enc[i + 1] = 0;
				}
			}
		}

		// The two BUF states rebuild enc each call; WRITE_ROW_CONT reuses the enc and startByte
		// left by the previous partial write.
		switch (state) {
		case WRITE_BUF_START:
			res = fixLength;
			// With 4 bytes left and fixLength 10, this writes 4 bytes, sets startByte to 4, moves
			// to WRITE_ROW_CONT and returns -4.
			if (buffer.remaining() < fixLength) {
				startByte = buffer.remaining();
				state = Constants.State.WRITE_ROW_CONT;
				res = -buffer.remaining();
			} else {
				state = Constants.State.WRITE_BUF_CONT;
			}

			buffer.put(enc, 0, Math.abs(res));
			return res;
		case WRITE_ROW_CONT:
			res = fixLength - startByte;
			rem = buffer.remaining();
			if (rem < (fixLength - startByte)) {
				buffer.put(enc, startByte, rem);
				startByte += rem;
				res = -rem;
			} else {
				buffer.put(enc, startByte, fixLength - startByte);
				startByte = 0;
				state = Constants.State.WRITE_BUF_CONT;
			}

			return res;
		case WRITE_BUF_CONT:
			// Unlike WRITE_BUF_START, this writes nothing unless the whole value fits, switching
			// to WRITE_BUF_START and returning 0.
			if (buffer.remaining() < fixLength) {
				state = Constants.State.WRITE_BUF_START;
				return 0;
			}

			buffer.put(enc, 0, fixLength);
			return fixLength;
		default:
			throw new QGIException("Invalid state");
		}
	}
}
