/*
 * Turns typed date text into a Date by trying a fixed list of patterns in order and keeping the
 * first one that parses. When the class loads, the static block picks the month-first list if the
 * default locale's country is US, and the day-first list otherwise. It builds one strict
 * SimpleDateFormat per pattern with the default locale, so month names must be written in that
 * locale's language.
 */
package com.caldanix.fieldservice.helpfunctions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateParser {

    /**
     * Order matters, because parseDate stops at the first pattern that accepts the input.
     */
    private static final SimpleDateFormat[] dateFormats;
	static {
        // First set for US locale.
        String[] DATE_FORMATS_US = {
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
        // Day-first order is used outside the US, so "3/4/2020" is read as 3 April here, while the
        // US list matches "M/d/yy" first and gives March 4.
        String[] DATE_FORMATS = {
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
                "yyMMdd",
        };
        boolean useUSFormat = false;
        Locale currentLocale = Locale.getDefault();
        String countryCode = currentLocale.getCountry();
        // The comparison ignores case, and a locale with no country, whose code is empty, falls
        // back to the day-first list.
        if (countryCode != null && countryCode.toLowerCase().equals("us")) {
            useUSFormat = true;
        }

		int dateFormatSize = 0;
		if (useUSFormat)
            //noinspection ConstantConditions
                dateFormatSize = DATE_FORMATS_US.length;
		else
            //noinspection ConstantConditions
                dateFormatSize = DATE_FORMATS.length;

		dateFormats = new SimpleDateFormat[dateFormatSize];

		for (int i = 0; i < dateFormatSize; i++) {
            if (useUSFormat)
                dateFormats[i] = new SimpleDateFormat(DATE_FORMATS_US[i], currentLocale);
            else
                dateFormats[i] = new SimpleDateFormat(DATE_FORMATS[i], currentLocale);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // over, which makes parseDate move on to the next pattern.
            dateFormats[i].setLenient(false);
		}
	}
	
	/**
	 * Returns null when no pattern matches, and a null input throws NullPointerException at trim.
	 * A pattern only has to match the start of the text, so anything after a matching date is
	 * ignored.
	 */
	public static Date parseDate(String input) {
        input = input.trim();
		Date date = null;
		for (int i = 0; i < dateFormats.length; i++) {
			try {
				// On success the break below ends the loop, and on ParseException the next pattern
				// is tried.
				date = dateFormats[i].parse(input);
			} catch (ParseException pe) {
				continue;
			}
			break;
		}
		return date;
	}
}
