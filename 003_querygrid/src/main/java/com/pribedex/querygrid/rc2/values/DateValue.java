package com.pribedex.querygrid.rc2.values;

import java.nio.ByteBuffer;
import java.sql.Date;
import java.util.Calendar;

import org.joda.time.DateTimeZone;
import org.joda.time.chrono.ISOChronology;

public class DateValue extends Value {

    private static final int BUF_LEN = 4;

	private final static int YEAR_MULTIPLIER = 10000;
	
	private final static int MONTH_MULTIPLIER = 100;

	private static final int START = 19000000;

	 /**
	  * A UTC chronology keeps the stored day independent of the JVM default time zone.
	  */
	 private final ISOChronology chronology =
	            ISOChronology.getInstance(DateTimeZone.forTimeZone(ValueConstants.UTC_TZ));


	DateValue() {

	}

	@Override
	public Date getDate() {
		return (Date) jObj;
	}

	@Override
	public QGUTCTimeStamp getTimestamp() {
		return new QGUTCTimeStamp(((Date)jObj).getTime());
	}

	@Override
	public Object getObject() {
		// Formats as year-MM-dd with month and day padded to two digits; the year is not padded.
		Calendar cal = Calendar.getInstance(ValueConstants.UTC_TZ);
		cal.setTime((Date)jObj);
		return (setDateString(cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal
				.get(Calendar.DAY_OF_MONTH)));
	}

	/*
	 * Reads the Date object from internal representation and converts it into
	 * Date object.
	 */
	@Override
	public void read(ByteBuffer buffer) {

		int v;
		v = buffer.getInt();
		jObj = convertIndicToObj(chronology, v);
	}

	
	/*
	 * Writes the java.sql.Date object into internal representation. Only the
	 * year, month and day (in UTC) are kept; time of day is dropped.
	 */

	@Override
	public int write(ByteBuffer buffer) {
		// Writes nothing when fewer than 4 bytes remain.
		if (buffer.remaining() < BUF_LEN) return 0;
		int result;
		result = convertObjToIndic(chronology, (java.sql.Date) jObj);
	    buffer.putInt(result);
		return BUF_LEN;
	}

	/*
	 * Converts the date into its integer representation:
	 * year * 10000 + month * 100 + day, shifted by START.
	 */
	private int convertObjToIndic(ISOChronology chronology, java.util.Date dt) {
		long millis = dt.getTime();
		int year = chronology.year().get(millis);
		int month = chronology.monthOfYear().get(millis);
		int day = chronology.dayOfMonth().get(millis);

		// Example: 2024-03-15 gives 20240315 - 19000000 = 1240315, and 1900-01-01 gives 101.
		int indic = year * YEAR_MULTIPLIER + month * MONTH_MULTIPLIER + day;
		indic -= START;

		return indic;
	}

	/*
	 * Converts the integer representation back into a java.sql.Date at
	 * midnight UTC.
	 */

	private Date convertIndicToObj(ISOChronology chronology, int dateValue) {
		dateValue += START;
		// Example: 1240315 + START = 20240315, so day 15, month 3, year 2024.
		int day = dateValue % 100;
		int month = (dateValue / 100) % 100;
		int year = (dateValue / 10000);
		// a zero month or day is replaced with 1
		if (month == 0) {
			month = 1;
		}

		if (day == 0) {
			day = 1;
		}

		// Joda rejects a day that does not exist in the month, such as April 31, with an
		// exception.
		return  new Date(chronology.getDateTimeMillis(year, month, day, 0));
	}

	private String setDateString(int year, int month, int day) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(year);
        strBuilder.append('-');
        if (month < 10) {
            strBuilder.append('0');
        }
        strBuilder.append(month);
        strBuilder.append('-');
        if (day < 10) {
            strBuilder.append('0');
        }
        strBuilder.append(day);
        return strBuilder.toString();
    }
}
