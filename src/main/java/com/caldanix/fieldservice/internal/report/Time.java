/*
 * Holds a signed duration as a whole number of minutes and converts it to and from text in two
 * styles: hours with a minutes part after a colon or dot, or decimal hours. Parsing goes through
 * toMinutes, which rounds fractional hours to the nearest minute, and unparsable input becomes
 * zero. add and substract change this instance and return it.
 */
package com.caldanix.fieldservice.internal.report;

import java.util.Locale;

public class Time
{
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

	public Time(double hours)
	{
		this.minutes = toMinutes(hours);
	}

	public static String timeToString(Time time, boolean isTimeInput, boolean isHhmmFormat)
	{
		if (isHhmmFormat)
			return hhmmToTime(time, isTimeInput);

		return decimalToTime(time);
	}

	public static Time stringToTime(String time, boolean isHhmmFormat)
	{
		if (isHhmmFormat)
			return timeToHhmm(time);

		return timeToDecimal(time);
	}

	private static String hhmmToTime(Time time, boolean isTimeInput)
	{
		int minutes = time.minutes;
		String sign = minutes < 0 ? "-" : "";
		// The sign is handled separately because / and % truncate toward zero. For -90 the sign is
		// "-", hours are 1 and minutes are 30, giving "-1:30" for input fields and "-1.30"
		// otherwise.
		int hours = Math.abs(minutes / 60);
		minutes = Math.abs(minutes % 60);

		if (minutes == 0)
			return String.format(Locale.ENGLISH, "%s%d", sign, hours);

		if (isTimeInput == true)
			return String.format(Locale.ENGLISH, "%s%d:%02d", sign, hours, minutes);

		return String.format(Locale.ENGLISH, "%s%d.%02d", sign, hours, minutes);
	}

	private static String decimalToTime(Time time)
	{
		int minutes = time.minutes;
		int hours = minutes / 60;
		minutes = Math.abs(minutes % 60);

		if (minutes == 0)
			return String.format(Locale.ENGLISH, "%d", hours);

		// Here the dot marks a fraction of an hour, so 90 minutes prints as "1.50", unlike "1.30"
		// in the hh.mm style.
		return String.format(Locale.ENGLISH, "%.2f", ((float)time.minutes / 60.0F)).replaceAll(",", ".");
	}

	private static Time timeToHhmm(String time)
	{
		try
		{
			time = time.replaceAll(",", ".");

			if (time.contains(".") != true)
				return new Time(Float.valueOf(time));

			float hours;
			float minutes;
			String[] sub = time.split("\\.");

			hours = sub.length > 0 ? (sub[0].length() == 0 ? 0.0F : Integer.valueOf(sub[0])) : 0.0F;
			// A single digit after the dot counts as tens, so "1.3" and "1.30" both mean 30
			// minutes. That gives 1.5 hours, which becomes 90 minutes.
			minutes = sub.length > 1 ? (sub[1].length() == 0 ? 0.0F : (sub[1].length() > 1 ? Integer.valueOf(sub[1]) : Integer.valueOf(sub[1]) * 10)) : 0.0F;
			return new Time(time.startsWith("-") ? hours - minutes / 60.0F : hours + minutes / 60.0F);
		}
		catch (Exception e)
		{
			return new Time(0);
		}
	}

	private static Time timeToDecimal(String time)
	{
		try
		{
			time = time.replaceAll(",", ".");
			return new Time(Float.valueOf(time));
		}
		catch (Exception e)
		{
			return new Time(0);
		}
	}

	public int getTime()
	{
		return this.minutes;
	}

	public int getMinutes()
	{
		return this.minutes % 60;
	}

	public int getHours()
	{
		return this.minutes / 60;
	}

	public double toDouble()
	{
		return this.minutes / 60 + (double)(this.minutes % 60) / 60.0;
	}

	public Time add(Time other)
	{
		this.minutes += other.minutes;
		return this;
	}

	public Time substract(Time other)
	{
		this.minutes -= other.minutes;
		return this;
	}

	public static int toMinutes(double time)
	{
		int hours = (int)time;
		// The fraction is rounded to the nearest minute. For 1.999 it rounds to 60, which the
		// check below carries into 2 hours, or 120 minutes.
		int minutes = (int)((time > 0.0 ? time - (double)hours : (double)hours - time) * 60.0 + .5);

		if (minutes >= 60)
		{
			minutes = 0;

			if (time >= 0)
				++hours;
			else
				--hours;
		}

		int result = hours * 60 + (time < 0 ? minutes * -1 : minutes);
		return result;
	}
}
