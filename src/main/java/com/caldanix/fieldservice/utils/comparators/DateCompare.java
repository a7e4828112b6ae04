/*
 * Orders dates newest first by calendar day alone, so two times on the same day compare equal.
 * Each call gets a new calendar in the default time zone, so the day a Date falls on follows the
 * device's zone.
 */
package com.caldanix.fieldservice.utils.comparators;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateCompare implements Comparator<Date> {

    @Override
    public int compare(Date lhs, Date rhs) {
        // Compares by Year, Month, Day only... not Hour & Min, newest first
        final Calendar calendar = GregorianCalendar.getInstance();

        // One calendar serves both dates, and the lhs fields are read before setTime switches it
        // to rhs.
        calendar.setTime(lhs);
        int lYear = calendar.get(Calendar.YEAR);
        int lMonth = calendar.get(Calendar.MONTH);
        int lDay = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTime(rhs);
        int rYear = calendar.get(Calendar.YEAR);
        int rMonth = calendar.get(Calendar.MONTH);
        int rDay = calendar.get(Calendar.DAY_OF_MONTH);

        // Subtracting lhs from rhs reverses the natural order: lhs 2021 against rhs 2020 gives -1,
        // so the later year sorts first.
        if(lYear != rYear)
            return rYear-lYear;
        else {
            if(lMonth != rMonth)
                return rMonth-lMonth;
            else {
                if(lDay != rDay)
                    return rDay-lDay;
                else
                    return 0;
            }
        }
    }
}
