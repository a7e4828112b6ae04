/*
 * Date helpers for parsing typed dates, whole-day differences, same-day and month checks,
 * quarter-hour rounding of Time values and year-dependent hour limits. Parsing tries a list of
 * strict patterns, in an order chosen from the default locale's country. That list is built once
 * when the class loads, so a later locale change does not affect it. Calendar-based methods use
 * the default time zone.
 */
package com.caldanix.fieldservice.utils;

import com.caldanix.fieldservice.internal.report.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    private final static SimpleDateFormat[] dateFormats;
    /**
     * Returns the result of the first pattern that parses, or null when none does. Example:
     * "3/4/21" fails the dash and space patterns and matches "d/M/yy" as 3 April 2021 in most
     * locales, but matches "M/d/yy" as 4 March 2021 in the US.
     */
    public static Date parseDate(String dateString) {
        dateString = dateString.trim();
        for(int c = 0; c < dateFormats.length; c++) {
            try {
                return dateFormats[c].parse(dateString);
            } catch(ParseException e) {
            }
        }
        return null;
    }
    
    static {
        // Day-first patterns come first in this list and month-first ones first in the US list, so
        // ambiguous input resolves by country.
        String dateStringFormats[] = new String[] {
            "d-M-yy",
            "d-M-yyyy",
            "d-MMM-yy",
            "d-MMM-yyyy",
            "d M yy",
            "d M yyyy",
            "d MMM yy",
            "d MMM yyyy",
            "d/M/yy",
            "d/M/yyyy",
            "d/M yy",
            "d/M yyyy",
            "d/M-yy",
            "d/M-yyyy",
            "d/MMM/yy",
            "d/MMM/yyyy",
            "yy/M/d",
            "yyyy/M/d",
            "yyyy-M-d",
            "yy-M-d",
            "dd-MM-yy",
            "M-d-yy",
            "M-d-yyyy",
            "MMM-d-yy",
            "MMM-d-yyyy",
            "M d yy",
            "M d yyyy",
            "MMM d yy",
            "MMM d yyyy",
            "M/d/yy",
            "M/d/yyyy",
            "MMM/d/yy",
            "MMM/d/yyyy",
            "yyMMdd"
        };
        String stringsUSA[] = new String[] {  
            "M-d-yy",
            "M-d-yyyy",
            "MMM-d-yy",
            "MMM-d-yyyy",
            "M d yy",
            "M d yyyy",
            "MMM d yy",
            "MMM d yyyy",
            "M/d/yy",
            "M/d/yyyy",
            "M/d yy",
            "M/d yyyy",
            "M/d-yy",
            "M/d-yyyy",
            "MMM/d/yy",
            "MMM/d/yyyy",
            "yy/M/d",
            "yyyy/M/d",
            "yyyy-M-d",
            "yy-M-d",
            "d-M-yy",
            "d-M-yyyy",
            "d-MMM-yy",
            "d-MMM-yyyy",
            "d M yy",
            "d M yyyy",
            "d MMM yy",
            "d MMM yyyy",
            "d/M/yy",
            "d/M/yyyy",
            "d/MMM/yy",
            "d/MMM/yyyy",
            "yyMMdd"
        };
        boolean usa = false;
        
        Locale l = Locale.getDefault();
        String country = l.getCountry();
        if(country != null && country.toLowerCase().equals("us")) {
            usa = true;
        }
        
        // The sizes equal the list lengths (33 US, 34 otherwise); adding a pattern means changing
        // the matching size too.
        if(usa) dateFormats = new SimpleDateFormat[33];
        else dateFormats = new SimpleDateFormat[34];

        for(int c = 0; c < dateFormats.length; c++) {
            // The locale also decides which month names MMM accepts, and non-lenient parsing
            // rejects values such as month 13 instead of rolling them over.
            dateFormats[c] = new SimpleDateFormat(usa ? stringsUSA[c] : dateStringFormats[c], l);
            dateFormats[c].setLenient(false);
        }
    }
    
    /**
     * Calculates the difference of two dates in days.
     *
     * @param start
     * @param finish
     * @return getDateDiff int
     */
    public static int getDateDiff(Date start, Date finish) {
        long timeStart = start.getTime();
        long timeFinish = finish.getTime();

        // Rounds to the nearest whole day, so days of 23 or 25 hours still count as one. The
        // result is negative when finish is before start: -36 hours gives -1.5, which Math.round
        // turns into -1.
        return (int) Math.round((timeFinish - timeStart) / (1000.0 * 60 * 60 * 24));
    }
    /**
     * Compares year and day of year only, so the times of day are ignored.
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
               cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }
    public static boolean isSameDay(Date date1, Date date2) {
        Calendar cal1 =  Calendar.getInstance();
        Calendar cal2 =  Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
               cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }
    
    /**
     * Rounds a time to the lower quarter of an hour
     * That means 1 hour and 23 minutes will be rounded to 1 hour and 15 minutes
     * and 1 hour and 46 minutes will be rounded to 1 hour and 45 minutes
     */
    public static Time roundToQuarters(Time time){
    	// Keeps the hours and floors the minutes to a multiple of 15; 47 minutes becomes 45.
    	return new Time(time.getHours(), (time.getMinutes()/15)*15);
    }
    
    /**
     * Returns the remainding minutes of a quarter 
     */
    public static int getRemaindingMinutesFromQuarters(int minutes){
    	// Minutes past the last quarter; 47 gives 2.
    	return minutes%15;
    }
    public static int dateToYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Years are checked newest first: 55 from 2023, 75 for 2020 to 2022, 70 before that.
     */
    public final static int getCapHours(int year) {
        if (year >= 2023) {
            return 55;
        }
        if (year >= 2020) {
            return 75;
        }
        return 70;
    }

    /**
     * Same year bands as getCapHours, with limits of 50, 70 and 65.
     */
    public final static int getMaxBethelHours(int year) {
        if(year >= 2023) return 50;
        else if(year >= 2020) return 70;
        else return 65;
    }

    /**
     * Repeats the limits of getCapHours, so they must be changed in both places. Only whole hours
     * count, and the test is strict: in 2023, 55:30 is not capped but 56:00 is.
     */
    public final static boolean areHoursCapped(Time time, int year) {
        if (year >= 2023) {
            return (time.getHours() > 55);
        }
        if (year >= 2020) {
            return (time.getHours() > 75);
        }
        return (time.getHours() > 70);
    }

    /**
     * Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
     */
    public static boolean isLeapYear(final int year) {
        if (year % 4 != 0)
            return false;
        if (year % 100 != 0)
            return true;
        return (year % 400 == 0);
    }

    /**
     * True only when the date falls in an earlier month than the current one; any date in this
     * month or a later one gives false.
     */
    public static boolean isBeforeCurrentMonth(final Date date) {
        Calendar calNow = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        if(calNow.get(Calendar.YEAR) > cal.get(Calendar.YEAR) ||
            (
                calNow.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
                calNow.get(Calendar.MONTH) > cal.get(Calendar.MONTH)
            )
        ) return true;

        return false;
    }
}
