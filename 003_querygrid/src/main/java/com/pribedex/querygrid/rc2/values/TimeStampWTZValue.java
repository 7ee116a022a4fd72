/*
 * Extends the timestamp layout with two trailing offset bytes, encoded here from the raw offset,
 * for 12 bytes in all; the parent's _read decodes them.
 */
package com.pribedex.querygrid.rc2.values;

import java.nio.ByteBuffer;

public class TimeStampWTZValue extends TimeStampValue {
	@Override
	public void read(ByteBuffer buffer) {
		_read(buffer, true);
	}
	
	@Override
	public int write(ByteBuffer buffer) {
		if (buffer.remaining() < 12) {
			return 0;
		}
		byte[] b = new byte[12];
		_write(b);

		if(jObj instanceof QGUTCTimeStamp) {
			// For -00:30 the raw offset -1800000 gives hour 0 and minute -30, so the hour byte
			// stays 0 and the minute byte becomes 30; +05:30 gives 0x15 and 30.
			int offsetSec = (int) (((QGUTCTimeStamp)jObj).getRawOffset()/1000);
			int zoneHour = offsetSec/60/60; //convert seconds to hours
			int zoneMinute = (offsetSec/60) % 60;
			
			if(zoneHour > 0 || (zoneHour == 0 && zoneMinute >= 0))
				zoneHour += 16;
			else if(zoneHour < 0)
				zoneHour = zoneHour*-1;
			
			if(zoneMinute < 0)
				zoneMinute = zoneMinute*-1;

			b[10] = (byte) zoneHour;
			b[11] = (byte) zoneMinute;
		} else {
			// default is UTC
			b[10] = 0x10;
			b[11] = 0x00;
		}
				
		buffer.put(b);
		return 12;
	}
}
