/*
 * A java.sql.Time carrying a QGUTCOffset and its own nanosecond field; the single-argument
 * constructor uses offset zero, and the offset getters delegate to it.
 */
package com.pribedex.querygrid.rc2.values;

import java.sql.Time;

public class QGUTCTime extends Time{
	/**
	 * Kept apart from the milliseconds held by Time, so setting it does not change getTime().
	 */
	private int nanos;
	private QGUTCOffset offset;

	public QGUTCTime(long time) {
		super(time);
		this.offset = new QGUTCOffset(0);
	}

	public QGUTCTime(long time, int tzHour, int tzMinute) {
		super(time);
		this.offset = new QGUTCOffset(tzHour, tzMinute);
	}

	public QGUTCTime(long time, long rawOffset) {
		super(time);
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

	public int getNanos() {
		return nanos;
	}

	public void setNanos(int n) {
		if (n > 999999999 || n < 0) {
			throw new IllegalArgumentException("nanos > 999999999 or < 0");
		}
		nanos = n;
	}

}
