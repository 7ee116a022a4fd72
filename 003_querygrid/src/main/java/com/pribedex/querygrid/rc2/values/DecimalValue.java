package com.pribedex.querygrid.rc2.values;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;

public class DecimalValue extends Value {
	private int scale = 0;
	private byte[] bytes;
	private byte[] reverse;

	@Override
	public BigDecimal getBigDecimal() {
		return (BigDecimal) jObj;
	}

	@Override
	public Object getObject() {
		return jObj;
	}

	@Override
	public void setScale(int scale) {
		this.scale = scale;
	}

	/*
	 * Reads the internal decimal representation from buffer and converts it to
	 * BigDecimal
	 */
	@Override
	public void read(ByteBuffer buffer) {
		// lengths 1, 2, 4 and 8 are plain integers; larger lengths hold a
		// little-endian two's complement integer
		if (length < 16L) {
			/* fixed byte */
			long v = 0;
			switch ( (int)length ) {
			case 1:	v = buffer.get(); break;
			case 2: v = buffer.getShort(); break;
			case 4: v = buffer.getInt(); break;
			case 8: v = buffer.getLong(); break;
			default: throw new IllegalArgumentException();
			}
			// Example: v 12345 with scale 2 gives 123.45.
			jObj = BigDecimal.valueOf(v, scale);
		} else {
			/* value will be a BigInteger */
			bytes = new byte[(int)length];
			buffer.get(bytes);
			reverse = new byte[(int)length];
			for (int i = 0; i < bytes.length; i++) {
				// BigInteger expects big-endian bytes, so the little-endian input is reversed.
				reverse[i] = bytes[bytes.length - 1 - i];
			}
			jObj = new BigDecimal(new BigInteger(reverse), scale);
		}
	}

	/*
	 * Reads the decimal value and converts it into internal representation and
	 * writes it into buffer
	 */
	@Override
	public int write(ByteBuffer buffer) {
		if (buffer.remaining() < length)
			return 0;
		BigInteger dec;

		// Rounds half up to the column scale, so 1.235 at scale 2 gives unscaled 124.
		dec = ((BigDecimal) jObj).setScale(scale, BigDecimal.ROUND_HALF_UP).unscaledValue();
		if (length < 16L) {
			/* fixed byte */
			switch ( (int)length ) {
			// Narrowing keeps only the low-order bytes, so an unscaled value out of range is
			// written wrapped.
			case 1:	buffer.put(dec.byteValue()); break;
			case 2: buffer.putShort(dec.shortValue()); break;
			case 4: buffer.putInt(dec.intValue()); break;
			case 8: buffer.putLong(dec.longValue()); break;
			default: throw new IllegalArgumentException();
			}
		} else {
			/* value will be a BigInteger */
			byte[] reverse = dec.toByteArray();
			// Pads the little-endian bytes up to 16 with 0xFF for a negative value and 0
			// otherwise, keeping the sign.
			int zeroes = 16 - reverse.length;
			int i = 0, j;
			bytes = new byte[(int)length];
			for (i = 0; i < reverse.length; i++) {
				bytes[i] = reverse[reverse.length - 1 - i];
			}
			for (j = 0; j < zeroes; j++) {
				if (dec.signum() == -1) {
					bytes[i] = -1;
				} else {
					bytes[i] = 0;
				}
				i++;
			}
			buffer.put(bytes);
		}
		return (int) length;
	}
}
