/*
 * Holds a signed count of minutes and converts it to and from hours plus minutes, fractional hours
 * and text. Text parsing and formatting come in two modes picked by the HHmm flag: hours and
 * minutes split by a separator, or decimal hours. add and substract change this object in place
 * and return it, so calls can chain. Parsing failures yield zero minutes instead of an exception.
 */
package com.caldanix.fieldservice.internal;

import org.parceler.Parcel;

@Parcel
public class Time
{
	/**
	 * Signed total minutes; hours and the minute remainder are derived from it on demand, and it
	 * can go negative, for example after substract.
	 */
	int minutes;
	
	public Time(int hours, int minutes)
	{
		this.minutes = hours * 60 + minutes;
	}
	
	public Time(int minutes)
	{
		this.minutes = minutes;
	}
	
	public Time()
	{
		this.minutes = 0;
	}
	
	public Time(double d)
	{
		this.minutes = toMinutes(d);
	}
	
	/**
	 * Rounds fractional hours to the nearest minute, keeping the sign: 1.5 gives 90, -1.5 gives
	 * -90, -0.5 gives -30, and 1.999 gives 120.
	 */
	public static int toMinutes(double d)
	{
		int whole = (int)d;
		double parts;
		
		// The cast truncates toward zero, so for negative d the whole part is at least d and whole
		// - d is the non-negative fraction (for -1.5: -1 - (-1.5) = 0.5).
		if (d > 0)
			parts = d - whole;
		else 
			parts = whole - d;
		
		int mins = (int)((parts * 60) + 0.5);
		
		// Rounding can reach 60 (0.999 hours gives 60.44, cast to 60), which is carried into the
		// hour away from zero.
		if (mins > 59)
		{
			mins = 0;
			if (d >= 0)
				whole++;
			else
				whole--;
		}
		
		// The minutes carry no sign of their own, so it is reapplied here; for -0.5 the whole part
		// is 0 and only the minutes hold the sign.
		return whole * 60 + (d < 0 ? -1 * mins : mins);
	}
	
	public int getTime()
	{
		return minutes;
	}
	
	/**
	 * Java's % and / truncate toward zero, so for -90 minutes this returns -30 and getHours
	 * returns -1.
	 */
	public int getMinutes()
	{
		return minutes % 60;
	}
	
	public int getHours()
	{
		return minutes / 60;
	}
	
	/**
	 * Example: 90 minutes gives 1 + 30 / 60.0 = 1.5.
	 */
	public double toDouble()
	{
		return (double)(minutes / 60) + (double)(minutes % 60) / 60.0;
	}
	
	public Time add(Time time)
	{
		minutes += time.minutes;
		return this;
	}
	
	public Time substract(Time time)
	{
		minutes -= time.minutes;
		return this;
	}
	
	public static String timeToString(Time time, boolean useDots, boolean HHmm)
	{
		if (HHmm)
			return hhmmToTime(time, useDots);
		else
			return decimalToTime(time);
	}
	
	public static String minutesToString(int minutes, boolean useDots, boolean HHmm)
	{
		Time time = new Time(minutes);
		if (HHmm)
			return hhmmToTime(time, useDots);
		else
			return decimalToTime(time);
	}
	
	public static Time stringToTime(String time, boolean HHmm)
	{
		if (HHmm)
			return timeToHhmm(time);
		else
			return timeToDecimal(time);
	}

	private static String hhmmToTime(Time time, boolean useDots)
	{
		int hours = time.minutes / 60;
		// The sign is printed once in front, so -90 prints as "-1:30" or "-1.30" and -30 as "-0:30".
		int minutes = Math.abs(time.minutes % 60);
		String sign = time.minutes < 0 ? "-" : "";

		// Whole hours are printed with no separate sign because hours already carries it: -120
		// prints "-2". useDots true yields "1:30", false yields "1.30".
		if (minutes == 0)
			return String.format("%d", hours);
		else if (useDots)
			return String.format("%s%d:%02d", sign, Math.abs(hours), minutes);
		else
			return String.format("%s%d.%02d", sign, Math.abs(hours), minutes);
	}

	private static String decimalToTime(Time time)
	{
		int hours = time.minutes / 60;
		int minutes = Math.abs(time.minutes % 60);
		
		// 90 minutes prints "1.50"; the default locale can format a comma, which is turned into a
		// dot.
		if (minutes == 0)
			return String.format("%d", hours);
		else
			return String.format("%.2f", ((float)time.minutes) / 60.0f).replaceAll(",", ".");
	}

	private static Time timeToHhmm(String time)
	{
		try
		{
			// Commas are accepted as the separator by turning them into dots first.
			String _time = time.replaceAll(",", ".");
			
			// Without a separator the text is read as decimal hours, so "2" gives 120 minutes.
			if (!_time.contains("."))
			{
				return new Time(Float.valueOf(_time));
			}
			else
			{
				String[] split = _time.split("\\.");
				
				// An empty hour part such as ".30" counts as zero hours.
				float hours = split.length > 0 && split[0].length() != 0 ? Integer.valueOf(split[0]) : 0;
				// The sign is taken from the text because "-0" parses to 0 and would lose it:
				// "-0.30" gives -0.5 hours, that is -30 minutes.
				boolean negative = split.length > 0 && split[0].startsWith("-");
				float mins = 0;
				
				if (split.length > 1 && split[1].length() != 0)
				{
					// a single digit after the separator means tens of minutes
					if (split[1].length() > 1)
						mins = Integer.valueOf(split[1]);
					else
						mins = Integer.valueOf(split[1]) * 10;
				}
				
				// Example: "1.5" means 1 hour 50 minutes (single digit), giving 1 + 50/60 hours,
				// which the double constructor rounds to 110 minutes.
				return new Time(negative ? hours - mins / 60.0f : hours + mins / 60.0f);
			}
		}
		catch(Exception exc)
		{
		}
		
		// Any parse error, including a null string or a non-numeric part, ends here with zero
		// minutes.
		return new Time(0);
	}

	private static Time timeToDecimal(String time)
	{
		try
		{
			String _time = time.replaceAll(",", ".");
			// "1,5" becomes "1.5", that is 90 minutes.
			return new Time(Float.valueOf(_time));
		}
		catch(Exception ex)
		{
			
		}
		return new Time(0);
	}
}
