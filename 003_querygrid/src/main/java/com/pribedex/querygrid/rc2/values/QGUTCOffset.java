/*
 * Holds a UTC offset both as signed milliseconds, passed to QGOffset, and as separate hour and
 * minute fields, converting between the two. The hour/minute constructor validates through
 * toRawOffset before storing. The millisecond constructor range-checks with validRawOffset, then
 * splits the value. The sign sits on the hour, or on the minute when the hour is zero, so -05:30
 * is (-5, 30) and -00:30 is (0, -30).
 */
package com.pribedex.querygrid.rc2.values;

import com.pribedex.querygrid.qgi.common.QGIException;

public class QGUTCOffset extends QGOffset{	
	public static final long MinInMs = 60*1000; // milliseconds in a minute
	public static final long HourInMs = 60*60*1000; // milliseconds in an hour
	public static final int MinTZHour = -23;
	public static final int MaxTZHour = 23;
	public static final int MinTZMin = -59;
	public static final int MaxTZMin = 59;
	private int tzHour;
	private int tzMin;
	
	public QGUTCOffset(int tzHour, int tzMinute) {
		super(toRawOffset(tzHour, tzMinute));
		this.tzHour = tzHour;
		this.tzMin = tzMinute;
	}

	public QGUTCOffset(long rawOffset) {
		super(rawOffset);
		if(!validRawOffset(rawOffset)) {
			throw new QGIException("QGCUTCOffset ERROR. RawOffset ("+rawOffset+") not in valid range [" + (-1*HourInMs*MaxTZHour + -1*MinInMs*MaxTZMin) + ", " + (HourInMs*MaxTZHour + MinInMs*MaxTZMin) + "].");
		}
		// Splitting works on the absolute value, e.g. -19800000 becomes 19800000, giving 5 hours
		// and 30 minutes; leftover seconds are dropped from these fields.
		boolean neg = rawOffset < 0;
		if(neg)
			rawOffset = rawOffset*-1;
		this.tzHour = (int) (rawOffset / HourInMs);
		this.tzMin = (int) ((rawOffset % HourInMs) / MinInMs);
		
		if(this.tzHour == 0 && neg) {
			this.tzMin = this.tzMin * -1;
		}
		else if(neg){
			this.tzHour = this.tzHour * -1;
		}
	}

	public int getTZHour() {
		return tzHour;
	}

	public int getTZMin() {
		return tzMin;
	}
	
	/****** static helper functions ********/
	
	public static boolean validRawOffset(long rawOffset) {
		// Accepts ±(23 h + 59 min), that is -86340000 to 86340000 ms inclusive.
		return ((-1*HourInMs*MaxTZHour + -1*MinInMs*MaxTZMin) <= rawOffset && (HourInMs*MaxTZHour + MinInMs*MaxTZMin) >= rawOffset);
	}
	
	public static long toRawOffset(int tzHour, int tzMinute) throws RuntimeException {
		if(!(MinTZHour <= tzHour && MaxTZHour >= tzHour)) {
			throw new QGIException("Invalid timezone hour '"+tzHour+"'. Valid range ["+QGUTCOffset.MinTZHour+","+QGUTCOffset.MaxTZHour+"].");
		}
		if(!(MinTZMin <= tzMinute && MaxTZMin >= tzMinute)) {
			throw new QGIException("Invalid timezone minute '"+tzMinute+"'. Valid range ["+QGUTCOffset.MinTZMin+","+QGUTCOffset.MaxTZMin+"].");
		}
		// Rejects pairs such as (-5, -30); only a zero-hour offset like (0, -30) may carry its
		// sign on the minute.
		if(tzMinute < 0 && !(tzHour == 0)) {
			throw new QGIException("Invalid timezone minute. Minute ("+tzMinute+") cannot be negative while hour ("+tzHour+") is not 0.");
		}

		// Negative hours subtract the minutes so both parts point the same way: (-5, 30) gives
		// -18000000 - 1800000 = -19800000.
		if(tzHour >= 0)
			return (long)tzHour*HourInMs + tzMinute*MinInMs;
		else
			return (long)tzHour*HourInMs - tzMinute*MinInMs;
	}
}
