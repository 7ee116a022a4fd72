/*
 * A java.sql.Timestamp carrying a QGUTCOffset fixed at construction, zero for the single-argument
 * form, with delegating getters; nanoseconds stay with Timestamp itself.
 */
package com.pribedex.querygrid.rc2.values;

import java.sql.Timestamp;

public class QGUTCTimeStamp extends Timestamp{	
	private QGUTCOffset offset;

	public QGUTCTimeStamp(long timeStamp) {
		super(timeStamp);
		this.offset = new QGUTCOffset(0);
	}	

	public QGUTCTimeStamp(long timeStamp, int tzHour, int tzMinute) {
		super(timeStamp);
		this.offset = new QGUTCOffset(tzHour, tzMinute);
	}
	
	public QGUTCTimeStamp(long timeStamp, long rawOffset) {
		super(timeStamp);
		this.offset = new QGUTCOffset(rawOffset);
	}

	public int getTZHour() {
		return offset.getTZHour();
	}

	public int getTZMin() {
		return offset.getTZMin();
	}
	
	public long getRawOffset() {
		return offset.getRawOffset();
	}

}
