/*
 * Converts interval column values between a packed binary layout and the text kept in value. The
 * interval type given at construction picks the layout: signed shorts for year, month, day, hour
 * or minute fields and a signed int of microseconds for seconds. In text only the leading field
 * carries the sign, so read prints trailing fields as absolute values and write negates them when
 * the leading field is negative. write returns the bytes written, or 0 with nothing written when
 * the buffer lacks room.
 */
package com.pribedex.querygrid.rc2.values;

import com.pribedex.querygrid.rc2.types.GlobalTypes;

import java.nio.ByteBuffer;

public class IntervalValue extends Value 
{
	private String value = null;
	private GlobalTypes intervalType; //holds the Interval type for reading/writing
	/**
	 * These defaults apply until setPrecision or setScale is called; precision is only the total
	 * width of the plain seconds format, while scale sets the fraction digits of every seconds
	 * format.
	 */
	private int precision = 4; //holds precision, and scale of the column
	private int scale = 6;
	
	public IntervalValue(GlobalTypes t)
	{
		intervalType = t;
	}
	
	@Override
	public void setPrecision(int precision)
	{
		this.precision = precision;
	}
	
	@Override 
	public void setScale(int scale)
	{
		this.scale = scale;
	}
	@Override
	public String getIntervalStr() 
	{
		return value;
	}
	
	@Override
	public String getString()
	{
		return value;
	}
	
	@Override 
	public void setValue(Object obj) //used by writers with Interval types
	{
		value = (String) obj;
	}
	
	/**
	 * This function will take data from the byte buffer, and encode it as a string
	 */
	@Override
	public void read(ByteBuffer buffer) 
	{
		/*
		 * This will set value as a string, so it can be properly converted
		 */
		switch (intervalType)
		{
		case G_IntervalYear:
		case G_IntervalMonth:
		case G_IntervalDay:
		case G_IntervalHour:
		case G_IntervalMinute:
		{
			// A single signed short, printed as is, so -5 becomes "-5".
			short yr = buffer.getShort();			
			value = Short.toString(yr);		
			break;
		}
		
		case G_IntervalSecond:
		{
			// The microsecond fraction comes before the whole seconds; with the defaults, 500000
			// and 12 give 12.5, formatted with "%1$4.6f" as "12.500000".
			int fracsec = buffer.getInt();
			short wholesec = buffer.getShort();		
			
			Object[] bj = new Object[1];
			bj[0] = new Double(wholesec + fracsec/1000000.0);	
			
			String formatstr = "%1$" + precision + "." + scale + "f";
			value = String.format(formatstr, bj);			
			break;
		}
		case G_IntervalYearToMonth:
		{
			// Only the month is made absolute: year -1 and month -3 print "-1-03", which write
			// splits at the last '-' so the year keeps its sign.
			short yr = buffer.getShort();
			short month = buffer.getShort();
			Short[] b = new Short[2];
			b[0] = new Short(yr);
			b[1] = new Short((short)Math.abs(month));
			value = String.format("%1$d-%2$02d", (Object[])b);
			break;
		}
		case G_IntervalDayToHour:
		{
			short day = buffer.getShort();
			short hr = buffer.getShort();
			Short[] b = new Short[2];
			b[0] = new Short(day);
			b[1] = new Short((short)Math.abs(hr));
			
			value = String.format("%1$d %2$02d", (Object[])b);
			break;
		}
		case G_IntervalDayToMinute:
		{
			// Four shorts are read and the last is discarded, matching the zero short that write
			// appends; day -2, hour -5, minute -30 prints "-2 05:30".
			short day = buffer.getShort();
			short hr = buffer.getShort();
			short min = buffer.getShort();
			buffer.getShort(); // skip the trailing short
			Short[] b = new Short[3];
			b[0] = new Short(day);
			b[1] = new Short((short)Math.abs(hr));
			b[2] = new Short((short) Math.abs(min));		
			
			value = String.format("%1$d %2$02d:%3$02d", (Object[])b);	
			break;
		}
		case G_IntervalDayToSecond:
		{
			// Microseconds come before the day, hour and minute shorts. The width is two integer
			// digits plus the point and scale digits, so scale 6 gives "%4$09.6f" and 5.25 seconds
			// prints "05.250000"; scale 0 gives width 2 and no point.
			int seconds = buffer.getInt();
			short day = buffer.getShort();
			short hr = buffer.getShort();
			short min = buffer.getShort();
			Object[] bj = new Object[4];
			bj[0] = new Short(day);
			bj[1] = new Short((short) Math.abs(hr));
			bj[2] = new Short((short) Math.abs(min));
			
			//seconds are stored in microseconds; the sign is carried by the day, or by a leading minus when the day is zero
			bj[3] = new Double(Math.abs((double)seconds/1000000));
			String formatstr = "%1$d %2$02d:%3$02d:%4$0" +(scale > 0 ? (scale + 3) : (scale + 2))+ "." + scale + "f";
			// A zero day cannot carry the sign, so a negative hour, minute or seconds adds a
			// leading '-': day 0 and hour -1 print "-0 01:00:00.000000".
			boolean negZeroDay = day == 0 && (hr < 0 || min < 0 || seconds < 0);
			value = (negZeroDay ? "-" : "") + String.format(formatstr, bj);
			break;
		}
		case G_IntervalHourToMinute:
		{
			short hr = buffer.getShort();
			short min = buffer.getShort();
			Short[] b = new Short[2];
			b[0] = new Short(hr);
			b[1] = new Short((short)Math.abs(min));
			
			value = String.format("%1$d:%2$02d", (Object[])b);
			break;
		}
		case G_IntervalHourToSecond:
		{
			// Here the microseconds int follows the hour and minute shorts, the reverse of the
			// day-to-second layout.
			short hr = buffer.getShort();
			short min = buffer.getShort();
			int seconds= buffer.getInt();
			Object[] bj = new Object[3];
			bj[0] = new Short(hr);
			bj[1] = new Short((short)Math.abs(min));
			bj[2] = new Double(Math.abs((double)seconds/1000000));
			
			String formatstr = "%1$d:%2$02d:%3$0" + (scale > 0 ? (scale + 3) : (scale + 2)) + "." + scale + "f";
			value = String.format(formatstr, bj);
			break;
		}
		case G_IntervalMinuteToSecond:
		{
			// Microseconds precede the minute short; minute -2 with -30000000 prints
			// "-2:30.000000".
			int seconds= buffer.getInt();
			short min = buffer.getShort();
			Object[] bj = new Object[2];
			bj[0] = new Short(min);
			bj[1] = new Double(Math.abs((double)seconds/1000000));
			String formatstr = "%1$d:%2$0" +(scale > 0 ? (scale + 3) : (scale + 2))+ "." + scale + "f";
			value = String.format(formatstr, bj);
		break;
		}	
		default:
		{
			// Other types copy the inherited length in bytes and decode them with the platform
			// default charset.
			byte[] d = new byte[(int) length];
			buffer.get(d);
			value = new String(d); 
		}
		}
	}

	@Override
	public int write(ByteBuffer buffer)
	{
		// Each case sets byteCount to the number of bytes it writes, returned after the switch.
		int byteCount = 0;
		switch(intervalType)
		{
			
		case G_IntervalYear:
		case G_IntervalMonth:
		case G_IntervalDay:
		case G_IntervalHour:
		case G_IntervalMinute:
		{
			byteCount = 2;
			// Each case checks for its full fixed size before putting anything, so a 0 return
			// leaves the buffer untouched.
			if (buffer.remaining() < 2) {
				return 0;
			}
			// parseShort throws NumberFormatException for text that is not a whole number in short
			// range.
			short yr = Short.parseShort(value);
			buffer.putShort(yr);
			break;
		}
		case G_IntervalSecond:
		{
			byteCount = 6;
			if (buffer.remaining() < 6) {
				return 0;
			}
			//this is fractional, so it could be, ".05" or it could be "5"			
			if ( value.indexOf('.') < 0)
			{
				buffer.putInt(0);
				buffer.putShort(Short.parseShort(value));
			}
			else
			{			
				double sec = Double.parseDouble(value);			
				// "12.5" becomes 12500000 microseconds, split into 12 whole and 500000 fraction;
				// for "-1.5" division and remainder truncate toward zero, giving -1 and -500000,
				// so both parts keep the sign.
				short wholesec = (short) ((long)(sec * 1000000) / 1000000);
				//have to cast first 'sec * 1000000' since short is not long. Then adjust for shift to microseconds
				int frac = (int) ((long)(sec * 1000000) % 1000000);
				buffer.putInt(frac);
				buffer.putShort(wholesec);				
			}
			break;
		}
		case G_IntervalYearToMonth:
		{
			byteCount = 4;
			if (buffer.remaining() < 4) {
				return 0;
			}
			//extract month and year from a string formatted as '%1d-%2d'
			String yrstr = value.substring(0,value.lastIndexOf('-'));
			short yr = Short.parseShort(yrstr);
			String monthstr = value.substring(value.lastIndexOf('-') + 1);
			short month = Short.parseShort(monthstr);
			// A negative year makes the stored month negative too, undoing the absolute value from
			// read: "-1-03" writes -1 and -3.
			if (yr < 0)
				month = (short) (-1 * month);
			buffer.putShort(yr);
			buffer.putShort(month);
			break;
		}
		case G_IntervalDayToHour:
		{
			byteCount = 4;
			if (buffer.remaining() < 4) {
				return 0;
			}
			//string is formatted as: %1$d %2$02d
			String daystr = value.substring(0, value.indexOf(' '));
			short day = Short.parseShort(daystr);
			String hrstr = value.substring(value.indexOf(' ') + 1);
			short hr = Short.parseShort(hrstr);
			// "-3 04" stores day -3 and hour -4, so both shorts share the sign.
			if (day < 0)
				hr = (short) (-1 * hr);
			buffer.putShort(day);
			buffer.putShort(hr);
			break;
		}
		case G_IntervalDayToMinute:
		{
			byteCount = 8;
			if (buffer.remaining() < 8) {
				return 0;
			}
			
			//will be formatted as: %1$d %2$02d:%3$02d
			String daystr = value.substring(0, value.indexOf(' '));		
			short day = Short.parseShort(daystr);
			String hrstr = value.substring(value.indexOf(' ') + 1, value.indexOf(':'));
			short hr = Short.parseShort(hrstr);			
			String minstr = value.substring(value.indexOf(':') + 1);					
			short min = Short.parseShort(minstr);
			buffer.putShort(day);			
			if (day < 0)
			{
				hr = (short) (-1 * hr);
				min = (short) (-1 * min);
			}
			buffer.putShort(hr);
			buffer.putShort(min);
			// This zero short completes the eight-byte layout whose last short read skips.
			short negsign = 0;
			buffer.putShort(negsign); //trailing short is always zero
			break;
		}
		case G_IntervalDayToSecond:
		{
			byteCount = 10;
			if (buffer.remaining() < 10) {
				return 0;
			}
			String daystr = value.substring(0, value.indexOf(' '));
			short day = Short.parseShort(daystr);
			String hrstr = value.substring(value.indexOf(' ') + 1, value.indexOf(':'));
			short hr = Short.parseShort(hrstr);
			// ind is the second colon, which separates minutes from seconds; "1 02:03:04.5" gives
			// day 1, hour 2, minute 3 and 4500000 microseconds after rounding.
			int ind = value.indexOf(':', value.indexOf(':') + 1);
			String minstr = value.substring(value.indexOf(':') + 1, ind);					
			short min = Short.parseShort(minstr);
			String secstr = value.substring(ind+1);
			double sec = Double.parseDouble(secstr);			
			int secint = (int) Math.round(sec * 1000000);
			// The prefix test catches "-0", which parses to day 0 but is what read prints for a
			// negative interval with a zero day.
			if (day < 0 || daystr.startsWith("-"))
			{
				hr = (short)(-1 * hr);
				min = (short) (-1 * min);
				secint = -1 * secint;
			}
			buffer.putInt(secint);
			buffer.putShort(day);		
			buffer.putShort(hr);
			buffer.putShort(min);
			break;
		}
		case G_IntervalHourToMinute:
		{
			byteCount = 4;
			if (buffer.remaining() < 4) {
				return 0;
			}
			
			String hrstr = value.substring(0, value.indexOf(':'));
			short hr = Short.parseShort(hrstr);
			String minstr = value.substring(value.indexOf(':') + 1);					
			short min = Short.parseShort(minstr);
			if (hr < 0 )
				min = (short) (-1 * min);
			buffer.putShort(hr);
			buffer.putShort(min);
			break;
		}
		case G_IntervalHourToSecond:
		{
			byteCount = 8;
			if (buffer.remaining() < 8) {
				return 0;
			}
			
			String hrstr = value.substring(0, value.indexOf(':'));
			short hr = Short.parseShort(hrstr);		
			int c2 = value.indexOf(':', value.indexOf(':') + 1); //trying to get the second instance of ':'
			String minstr = value.substring(value.indexOf(':') + 1, c2);					
			short min = Short.parseShort(minstr);
			String secstr = value.substring(c2+1);
			double sec = Double.parseDouble(secstr);		
			
			// Seconds round to whole microseconds; a negative hour makes minute and seconds
			// negative, and the int is written last to match read.
			int secint = (int) Math.round(sec * 1000000);
			if (hr < 0)
			{
				min = (short) (-1 * min);
				secint = -1 * secint;
			}		
			buffer.putShort(hr);
			buffer.putShort(min);
			buffer.putInt(secint);
			break;
		}
		case G_IntervalMinuteToSecond:
		{
			byteCount = 6;
			if (buffer.remaining() < 6) {
				return 0;
			}
			//retrieve items from string
			String minstr = value.substring(0, value.indexOf(':'));
			short min = Short.parseShort(minstr);
			String secstr = value.substring(value.indexOf(':') + 1);
			double sec = Double.parseDouble(secstr);			
			
			int secint = (int) Math.round(sec * 1000000); //stored as microseconds in an int
			// "-2:30.000000" stores -30000000 and then minute -2.
			if (min < 0)
				secint = -1 * secint;
			buffer.putInt(secint);
			buffer.putShort(min);
			break;
		}
		
		default:
		{
			// This uses the platform default charset, so the count returned is the encoded byte
			// length, which need not equal length.
			byte[] data = value.getBytes();
			if (buffer.remaining() < data.length) {
				return 0;
			} else {
				buffer.put(data);
				byteCount = data.length;
			}		
		}
	}
	
	return byteCount;

}
}
