/*
 * Converts times of day between QGUTCTime and a 6-byte layout: an int of microseconds within the
 * minute, then hour and minute bytes. The timezone subclass appends two offset bytes. Decoded
 * times are placed on 1 Jan 1970 in the UTC Calendar cal. timeCalc leaves the nanoseconds in the
 * nanos field, which _read copies onto the new QGUTCTime.
 */
package com.pribedex.querygrid.rc2.values;

import com.pribedex.querygrid.qgi.common.QGIException;

import java.nio.ByteBuffer;
import java.sql.Time;
import java.util.Calendar;

public class TimeValue extends Value {
	private int nanos;
	protected Calendar cal = Calendar
			.getInstance(ValueConstants.UTC_TZ);

	public TimeValue() {
		super();
	}
	
	@Override
	public QGUTCTime getTime() {
		return (QGUTCTime) jObj;
	}
	
	@Override
	public String getString() {
		String nanoStr;
		int nano = ((QGUTCTime)jObj).getNanos();
		
		// Values above 1 are shown as microseconds padded to six digits; 0 or 1 is padded to six
		// digits.
		if (nano > 1) {
			nanoStr = String.format("%06d", nano / 1000);
		} else {
			nanoStr = String.format("%06d", nano);
		}
		
		return jObj.toString() + "." + nanoStr;
	}

	@Override
	public void setValue(Object obj) {
		if (obj == null) {
			jObj = null;
			return;
		}

		// A Long is epoch milliseconds with a zero offset; a plain Time is rewrapped from its
		// milliseconds, also with a zero offset.
		if (obj instanceof Long) {
			jObj = new QGUTCTime(((Long) obj).longValue());
		} else if (obj instanceof QGUTCTime) {
			jObj = obj;
		} else if (obj instanceof Time) {
			jObj = new QGUTCTime(((Time)obj).getTime());
		} else {
			throw new QGIException("TimeValue : Invalid Object Conversion.");
		}
	}

	@Override
	public void read(ByteBuffer buffer) {
		_read(buffer, false);
	}
	
	protected void _read(ByteBuffer buffer, boolean withTimeZone) {
		int microseconds = buffer.getInt();
		int hour = buffer.get() & 0xFF;
		int minute = buffer.get() & 0xFF;
		int zoneOffset = 0;
		if(withTimeZone) {
			byte zoneHour = buffer.get();
			byte zoneMin = buffer.get();
			if(zoneHour == 0x10 && zoneMin == 0x00) {
				zoneOffset = 0;
			} else {
				// Hour bytes of 0x10 and above mean at or ahead of UTC, lower values behind it;
				// 0x05 with 30 gives -19800 s.
				zoneOffset = (zoneHour % 16) * (60*60);
				zoneOffset += zoneMin*60; // converting to seconds
				zoneOffset = zoneHour >= 0x10 ? zoneOffset : zoneOffset*-1; // minus if behind 0x10, else positive
			}
		}
		
		if(withTimeZone)
			setValue(new QGUTCTime(timeCalc(hour, minute, microseconds), zoneOffset*1000)); // re-convert seconds to millis
		else
			setValue(new QGUTCTime(timeCalc(hour, minute, microseconds)));
		((QGUTCTime) jObj).setNanos(nanos);
	}

	@Override
	public int write(ByteBuffer buffer) {
		if (buffer.remaining() < 6) {
			return 0;
		}

		byte[] b = new byte[6];
		_write(b);
		buffer.put(b);
		return 6;
	}

	protected void _write(byte[] b) {
		cal.setTime((QGUTCTime) jObj);

		byte hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
		byte minute = (byte) cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);
		int nanosec = ((QGUTCTime) jObj).getNanos();
		int milliseconds = cal.get(Calendar.MILLISECOND);
		// Without stored nanoseconds the calendar milliseconds are used, e.g. 45 s and 123 ms give
		// 45123000; otherwise nanosec / 1000 replaces them.
		int microseconds = nanosec == 0 ? milliseconds * 1000 : nanosec / 1000;
		int seconds = sec * 1000000 + microseconds;

		int shift = 0;
		// Stores the int least significant byte first in b[0] to b[3].
		for (int i = 0; i < 4; i++, shift += 8) {
			b[3 - i] = (byte) (0xFF & (seconds >> (24 - shift)));
		}
		b[4] = (byte) hour;
		b[5] = (byte) minute;
	}

	private long timeCalc(int hour, int minutes, int microseconds) {
		int secs = microseconds / 1000000;
		int milli = (microseconds - (secs * 1000000)) / 1000;
		// Anchoring on 1 Jan 1970 UTC makes the result the time of day in milliseconds: 01:02 with
		// 3000000 microseconds gives 3723000.
		cal.set(1970, 0, 1, hour, minutes, secs);
		cal.set(Calendar.MILLISECOND, milli);

		int day = cal.get(Calendar.DAY_OF_MONTH);
		if (day > 1) {
			// Fields rolled past 1 Jan 1970: day 2 moves to 31 Dec 1969, later days to 2 Jan 1970
			if (day == 2) {
				cal.set(1969, 11, 31, hour, minutes, secs);
			} else {
				cal.set(1970, 0, 2, hour, minutes, secs);
			}
			cal.set(Calendar.MILLISECOND, milli);
		}
		// For 3500000 microseconds, 500000 µs remain, stored as 500000000 ns.
		nanos = (microseconds - (secs * 1000000)) * 1000;
		return cal.getTime().getTime();
	}
}
