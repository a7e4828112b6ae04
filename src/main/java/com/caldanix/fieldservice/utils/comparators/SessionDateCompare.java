/*
 * Orders service sessions by calendar day, newest first, and ignores the time of day, so sessions
 * on the same day compare equal.
 */
package com.caldanix.fieldservice.utils.comparators;

import com.caldanix.fieldservice.internal.report.ServiceSession;

import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;

public class SessionDateCompare implements Comparator<ServiceSession> {

	@Override
	public int compare(ServiceSession o1, ServiceSession o2) {
		Calendar gc = GregorianCalendar.getInstance();

		gc.setTime(o1.getDate());
		int y1 = gc.get(Calendar.YEAR);
		int m1 = gc.get(Calendar.MONTH);
		int d1 = gc.get(Calendar.DAY_OF_MONTH);

		gc.setTime(o2.getDate());
		int y2 = gc.get(Calendar.YEAR);
		int m2 = gc.get(Calendar.MONTH);
		int d2 = gc.get(Calendar.DAY_OF_MONTH);

		// Subtracting o1 from o2 reverses the order: months 2 and 5 give 3, so o1 sorts after o2.
		if (y1 != y2) {
			return y2 - y1;
		}
		if (m1 != m2) {
			return m2 - m1;
		}
		if (d1 != d2) {
			return d2 - d1;
		}
		return 0;
	}

}
