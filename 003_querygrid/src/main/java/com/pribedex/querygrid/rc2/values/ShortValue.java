/*
 * Holds a 16-bit integer as a Short read from or written to a ByteBuffer; getters cast the held
 * object to Number, so any Number stored there is narrowed or widened on access.
 */
package com.pribedex.querygrid.rc2.values;

import java.nio.ByteBuffer;
import java.sql.SQLException;

public class ShortValue extends Value {

	@Override
	public Short getShort() throws SQLException {
		return ((Number) jObj).shortValue();
	}

	@Override
	public Object getObject() {
		return ((Number) jObj).shortValue();
	}

	@Override
	public Long getLong() throws SQLException {
		return ((Number) jObj).longValue();
	}

	@Override
	public Integer getInt() throws SQLException {
		return ((Number) jObj).intValue();
	}

	@Override
	public void read(ByteBuffer buffer) {
			jObj = Short.valueOf(buffer.getShort());
	}

	@Override
	public int write(ByteBuffer buffer) {
		// Writes nothing and returns 0 when fewer than two bytes remain.
		if (buffer.remaining() < Short.SIZE / Byte.SIZE) {
			return 0;
		}

		buffer.putShort(((Number) jObj).shortValue());
		return Short.SIZE / Byte.SIZE;
	}
}
