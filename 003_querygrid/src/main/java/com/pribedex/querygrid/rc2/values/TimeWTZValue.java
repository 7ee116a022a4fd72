/*
 * Time of day with a UTC offset: the 6-byte time layout plus an hour byte and a minute byte, and a
 * string form that appends the offset.
 */
package com.pribedex.querygrid.rc2.values;

import java.nio.ByteBuffer;

public class TimeWTZValue extends TimeValue{	
	@Override
	public String getString() {
		String nanoStr;
		QGUTCTime qgutcTime = (QGUTCTime)jObj;
		int nano = qgutcTime.getNanos();
		
		if (nano > 1) {
			nanoStr = String.format("%06d", nano / 1000);
		} else {
			nanoStr = String.format("%06d", nano);
		}
		
		// Both parts are printed unsigned because either may carry the sign: -05:30 is stored as
		// (-5, 30) and -00:30 as (0, -30).
		String hour = String.format("%02d",Math.abs(qgutcTime.getTZHour()));
		String min = String.format("%02d",Math.abs(qgutcTime.getTZMin()));
		
		// The zone is signed once, from the raw offset, as "+05:30" or "-00:30".
		return qgutcTime.toString() + "." + nanoStr + (qgutcTime.getRawOffset() < 0 ? "-" : "+") + hour + ":" + min;
	}

	@Override
	public void read(ByteBuffer buffer) {
		_read(buffer, true);
	}
	
	@Override
	public int write(ByteBuffer buffer) {
		if (buffer.remaining() < 8) {
			return 0;
		}

		byte[] b = new byte[8];
		_write(b);

		// all time with time zones have a raw offset
		if(jObj instanceof QGUTCTime) {
			int offsetSec = (int) (((QGUTCTime)jObj).getRawOffset()/1000);
			int zoneHour = offsetSec/60/60; //convert seconds to hours
			int zoneMinute = (offsetSec/60) % 60;
			
			// Offsets at or ahead of UTC add 16 to the hour byte: +05:30 becomes 0x15 and 30,
			// while -05:30 becomes 5 and 30.
			if(zoneHour > 0 || (zoneHour == 0 && zoneMinute >= 0))
				zoneHour += 16;
			else if(zoneHour < 0)
				zoneHour = zoneHour*-1;
			
			if(zoneMinute < 0)
				zoneMinute = zoneMinute*-1;

			b[6] = (byte) zoneHour;
			b[7] = (byte) zoneMinute;
		} else {
			// default is UTC
			b[6] = 0x10;
			b[7] = 0x00;
		}
				
		buffer.put(b);
		return 8;
	}
}
