/*
 * Converts timestamps between QGUTCTimeStamp and a 10-byte layout: an int of microseconds within
 * the minute, a short year, then month, day, hour and minute bytes. The timezone subclass appends
 * two offset bytes. Read and write share the UTC Calendar cal. _read relies on timeCalc leaving
 * the microsecond remainder in nanos and converts it to nanoseconds right after.
 */
package com.pribedex.querygrid.rc2.values;

import com.pribedex.querygrid.qgi.common.QGIException;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.Calendar;

public class TimeStampValue extends Value {
	private int nanos;
	protected Calendar cal = Calendar
			.getInstance(ValueConstants.UTC_TZ);

	@Override
	public void setValue(Object obj) {
		if (obj == null) {
			jObj = null;
			return;
		}

		// A Long is epoch milliseconds with a zero offset; a plain Timestamp keeps its nanoseconds
		// but also gets a zero offset.
		if (obj instanceof Long) {
			jObj = new QGUTCTimeStamp(((Long) obj).longValue());
		} else if (obj instanceof QGUTCTimeStamp) {
			jObj = obj;
		} else if (obj instanceof Timestamp) {
			QGUTCTimeStamp qgutcTimeStamp = new QGUTCTimeStamp(((Timestamp)obj).getTime());
			qgutcTimeStamp.setNanos(((Timestamp)obj).getNanos());
			jObj = qgutcTimeStamp;
		} else {
			throw new QGIException("TimeStampValue : Invalid Object Conversion.");
		}
	}

	@Override
	public QGUTCTimeStamp getTimestamp() {
		return (QGUTCTimeStamp) jObj;
	}

	@Override
	public void read(ByteBuffer buffer) {
		_read(buffer, false);
	}

	protected void _read(ByteBuffer buffer, boolean withTimeZone) {
		int microseconds = buffer.getInt();
		int year = buffer.getShort();
		// Masking reads these bytes as unsigned values from 0 to 255.
		int month = buffer.get() & 0xFF;
		int day = buffer.get() & 0xFF;
		int hour = buffer.get() & 0xFF;
		int minute = buffer.get() & 0xFF;
        int zoneOffset = 0;
		if(withTimeZone) {
			byte zoneHour = buffer.get();
			byte zoneMin = buffer.get();
			if(zoneHour == 0x10 && zoneMin == 0x00) {
				zoneOffset = 0;
			} else {
				// The hour byte is the hour plus 16 for offsets at or ahead of UTC, the bare hour
				// otherwise: 0x15 and 30 decode to +19800 s, 0x05 and 30 to -19800 s.
				zoneOffset = (zoneHour % 16) * (60*60);
				zoneOffset += zoneMin*60; // converting to seconds
				zoneOffset = zoneHour >= 0x10 ? zoneOffset : zoneOffset*-1; // minus if behind 0x10, else positive
			}
		}
		
		if(withTimeZone)
			setValue(new QGUTCTimeStamp(timeCalc(year, month, day, hour, minute,
				microseconds), zoneOffset*1000));
		else
			setValue(new QGUTCTimeStamp(timeCalc(year, month, day, hour, minute,
					microseconds)));
		((QGUTCTimeStamp) jObj).setNanos(nanos * 1000);
	}

	@Override
	public int write(ByteBuffer buffer) {
		if (buffer.remaining() < 10) {
			return 0;
		}

		byte[] b = new byte[10];
		_write(b);

		buffer.put(b);
		return 10;
	}

	protected void _write(byte[] b) {
		cal.setTime((QGUTCTimeStamp) jObj);

		short year = (short) cal.get(Calendar.YEAR);
		byte month = (byte) (cal.get(Calendar.MONTH) + 1);
		byte day = (byte) cal.get(Calendar.DAY_OF_MONTH);
		byte hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
		byte minute = (byte) cal.get(Calendar.MINUTE);

		// 31 Dec of 1 BC (reported as year 1 of the earlier era) is written as year 0
		if ((year == 1)
				&& (month == 12)
				&& (day == 31)
				&& (cal.getTimeInMillis() < -62110000000000L)) {
			year = 0;
		}

		int sec = cal.get(Calendar.SECOND);
		int nanosec = ((QGUTCTimeStamp) jObj).getNanos();
		// Packs seconds and sub-second time as microseconds within the minute, e.g. 12 s and
		// 345678000 ns give 12345678.
		int seconds = sec * 1000000 + nanosec / 1000;

		int shift = 0;
		// Stores the int least significant byte first in b[0] to b[3]; the year below is also low
		// byte first.
		for (int i = 0; i < 4; i++, shift += 8) {
			b[3 - i] = (byte) (0xFF & (seconds >> (24 - shift)));
		}

		b[5] = (byte) (0xFF & (year >> 8));
		b[4] = (byte) (0xFF & year);
		b[6] = (byte) month;
		b[7] = (byte) day;
		b[8] = (byte) hour;
		b[9] = (byte) minute;
	}

	protected long timeCalc(int year, int month, int day, int hour,
			int minutes, int microseconds) {
		// For 12345678 microseconds this sets 12 s and 345 ms on cal and leaves 345678 in nanos,
		// which _read turns into 345678000 ns.
		int secs = microseconds / 1000000;
		int milli = (microseconds - (secs * 1000000)) / 1000;
		cal.set(year, month - 1, day, hour, minutes, secs);
		cal.set(Calendar.MILLISECOND, milli);

		nanos = microseconds - (secs * 1000000);
		return cal.getTime().getTime();
	}
}
