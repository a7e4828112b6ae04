/*
 * Applies a numbered service profile (types 0 to 11) to a month of a service year by changing the
 * YearReport and MonthReport objects held by ServiceReportManager. The changes cover month profile
 * codes, monthly hour goals and goal dates, and year-wide roles such as pioneer, special pioneer,
 * missionary and circuit overseer. The int-month setProfile turns a 1-based month into a date in
 * the current or previous service year and skips the change when that profile already holds. It
 * then passes the date to the Calendar overload, which performs every change inside a
 * RealmHelper.write block. removeOldProfile clears earlier goals before several of the profiles
 * are applied.
 */
package com.caldanix.fieldservice.helpfunctions;

import com.caldanix.fieldservice.internal.report.MonthReport;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.internal.report.YearReport;
import com.caldanix.fieldservice.realm.RealmHelper;

import io.realm.Realm;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ProfileHelpers {
	/**
	 * Clears the infirm flag first. For an auxiliary month it then resets that month's goal to an
	 * empty Time. Otherwise, unless the year is a publisher year, it zeroes the goal and sets
	 * profile 0 for each service month from curCal's month through 12.
	 */
	public static void removeOldProfile(Realm realm, Calendar curCal) {
		// cal is the caller's Calendar itself, not a copy.
		Calendar cal = curCal;
		Date curDate = cal.getTime();
		
		ServiceReportManager srm = ServiceReportManager.getInstance(realm);			
		YearReport yr = srm.getServiceYear(realm, curDate);
		yr.setInfirmPioneer(false);
		
		if (yr.isAuxiliary(curDate)) {
			yr.getMonthGoal(curDate, true).setHours(new Time());
		} 
		else if (!yr.isPublisher()) {			
			for (int i = ServiceReportManager.month2ServiceMonth(cal.get(Calendar.MONTH)+1);i<=12;++i) {
				yr.getMonthGoal(ServiceReportManager.serviceMonth2Month(i), true).setHours(new Time(0));
				yr.getMonthReport(ServiceReportManager.serviceMonth2Month(i)).setMonthProfile(0);
			}
		}
	}
	
	public static void setProfile(Realm realm, int month, int type, boolean bTillEndOfService) {
			--month; // to zero-based calendar month
			Calendar gc = GregorianCalendar.getInstance();
			int curMonth = gc.get(Calendar.MONTH);

			// True when the target month is September to December and today is not August 20 or
			// later. Such months get the year nServiceYearStart - 1. Example: on March 5 with
			// month 10, 9 >= 8 and March is not August, so the year becomes nServiceYearStart - 1.
			// On August 25 the same month keeps nServiceYearStart.
			boolean bOlderThanJune = month >= Calendar.SEPTEMBER && (curMonth != Calendar.AUGUST || gc.get(Calendar.DAY_OF_MONTH) < 20);

			int nServiceYearStart = ServiceReportManager.date2ServiceYearInt(gc.getTime());
			int nDay = gc.get(Calendar.DAY_OF_MONTH);
			// The day is set to 1 before the month and year change, then restored clamped to the
			// target month's length. So a current day of 31 with target month February becomes 28
			// or 29 instead of rolling into March.
			gc.set(Calendar.DAY_OF_MONTH, 1);
			gc.set(Calendar.MONTH, month);
			gc.set(Calendar.YEAR, bOlderThanJune ? nServiceYearStart - 1 : nServiceYearStart);
			gc.set(Calendar.DAY_OF_MONTH, Math.min(nDay, gc.getActualMaximum(Calendar.DAY_OF_MONTH)));

		
		ServiceReportManager srm = ServiceReportManager.getInstance(realm);
		YearReport yr = srm.getServiceYear(realm, gc.getTime());
		// Converted to 0-based so it can be compared with Calendar.MONTH below.
		int firstPioneer = yr.firstPioneerMonth()-1;

		MonthReport mr = yr.getMonthReport(gc.getTime());
		boolean bDoSet = false;
		// Decides whether the profile needs applying. The role types 3, 4, 5, 7, 10 and 11 are
		// skipped only when the year already has that role starting in this very month; type 3
		// also requires the infirm flag to equal bTillEndOfService. The other types check the
		// month's own profile flags. An unknown type leaves bDoSet false, so nothing changes.
		switch (type) {
			case 0:
				// Type 0 is applied only when there is something to clear: a non-publisher year,
				// or a month where isAuxiliry or isBethelite is true.
				bDoSet =  ( (!yr.isPublisher()) || (mr.isAuxiliry() || mr.isBethelite()));
				break;
			case 2:
				bDoSet = !mr.isAuxiliry30();
				break;
			case 1:
				bDoSet = !mr.isAuxiliry15();
				break;
			case 3:
				bDoSet = !(yr.isPioneer() && firstPioneer== gc.get(Calendar.MONTH) && yr.isInfirmPioneer() == bTillEndOfService);
				break;
			case 4:
				bDoSet = !(yr.isSpecialPioneer90() && firstPioneer== gc.get(Calendar.MONTH));
				break;
			case 5:
				bDoSet = !(yr.isSpecialPioneer100() && firstPioneer==  gc.get(Calendar.MONTH));
				break;
			case 6:
				bDoSet = !mr.isBethelite();
				break;
			case 7:
				bDoSet = !(yr.isCircuitOversser() && firstPioneer== gc.get(Calendar.MONTH));
				break;
			case 8:
				bDoSet = !mr.isBethelite();
				break;
			case 9:
				bDoSet = !mr.isProfileNone();
				break;
			case 10:
				bDoSet = !(yr.isMissionary90() && firstPioneer== gc.get(Calendar.MONTH));
				break;
			case 11:
				bDoSet = !(yr.isMissionary100() && firstPioneer== gc.get(Calendar.MONTH));
				break;
			default:
				break;
		}
	
		if (bDoSet) {
			setProfile(realm, gc, type, bTillEndOfService);
		}
	}
	
	/**
	 * Runs all changes for one profile type inside the Writer given to RealmHelper.write. cal is
	 * used directly as curCal, and the role cases advance it one month per loop step, so the
	 * caller's Calendar is left moved forward.
	 */
	public static void setProfile(final Realm realm, final Calendar cal, final int profileType, final boolean bTillEndOfService) {
		RealmHelper.write(new RealmHelper.Writer() {
			@Override
			public void write() {
				Calendar curCal = cal;
				Date curDate = curCal.getTime();

				switch (profileType) {
					case 0: {
						removeOldProfile(realm, curCal);
						
						// Publisher has no goal
						final ServiceReportManager srm = ServiceReportManager.getInstance(realm);			
						final YearReport yr = srm.getServiceYear(realm, curDate);
						MonthReport mr = yr.getMonthReport(curDate);
						// Month profile 0 with no goal. The year is reset to publisher only when
						// its first pioneer month falls on or before this month in service-month
						// order. Example: first pioneer service month 3 and current 5 gives
						// setPublisher, while current 2 keeps the role.
						mr.setMonthProfile(0);
						
						int currMonth = curCal.get(Calendar.MONTH)+1;			
						
						int firstPioneerMonth = ServiceReportManager.getInstance(realm).getServiceYear(realm, curDate).firstPioneerMonth();
						if (ServiceReportManager.month2ServiceMonth(firstPioneerMonth) <= ServiceReportManager.month2ServiceMonth(currMonth))
							ServiceReportManager.getInstance(realm).getServiceYear(realm, curDate).setPublisher();
					
						break;
					}
					case 1: {
						removeOldProfile(realm, curCal);

						// Aux pioneer 30 hours 
						final ServiceReportManager srm = ServiceReportManager.getInstance(realm);			
						final YearReport yr = srm.getServiceYear(realm, curDate);
						MonthReport mr = yr.getMonthReport(curDate);
						// Type 1 stores month profile code 2 with a 30-hour goal; type 2 below
						// stores code 1 with 50 hours. Both then apply the same publisher reset
						// rule as type 0.
						mr.setMonthProfile(2);
						yr.getMonthGoal(curDate, true).setHours(new Time(30,0));
						yr.getMonthGoal(curDate, false).setDate(curDate);
						
						int currMonth = curCal.get(Calendar.MONTH)+1;			
						
						int firstPioneerMonth = ServiceReportManager.getInstance(realm).getServiceYear(realm, curDate).firstPioneerMonth();
						if (ServiceReportManager.month2ServiceMonth(firstPioneerMonth) <= ServiceReportManager.month2ServiceMonth(currMonth))
							ServiceReportManager.getInstance(realm).getServiceYear(realm, curDate).setPublisher();
					
						break;
					}
						
					case 2: {
						removeOldProfile(realm, curCal);
					
						// Aux pioneer 50 hours 
						final ServiceReportManager srm = ServiceReportManager.getInstance(realm);			
						final YearReport yr = srm.getServiceYear(realm, curDate);
						MonthReport mr = yr.getMonthReport(curDate);
						mr.setMonthProfile(1);
						yr.getMonthGoal(curDate, true).setHours(new Time(50,0));
						yr.getMonthGoal(curDate, false).setDate(curDate);
						
						int currMonth = curCal.get(Calendar.MONTH)+1;			
						
						int firstPioneerMonth = ServiceReportManager.getInstance(realm).getServiceYear(realm, curDate).firstPioneerMonth();
						if (ServiceReportManager.month2ServiceMonth(firstPioneerMonth) <= ServiceReportManager.month2ServiceMonth(currMonth))
							ServiceReportManager.getInstance(realm).getServiceYear(realm, curDate).setPublisher();
					
						break;
					}
						
					case 3: {
						int currMonth = curCal.get(Calendar.MONTH)+1;	
						
						final ServiceReportManager srm = ServiceReportManager.getInstance(realm);			
						final YearReport yr = srm.getServiceYear(realm, curDate);						
						// Marks the year as pioneer from this month. With bTillEndOfService the
						// remaining goals are 0 hours, otherwise 70.
						yr.setPioneer(currMonth);
						yr.setInfirmPioneer(bTillEndOfService);
						
						for (int i=ServiceReportManager.month2ServiceMonth(currMonth);i<=12;++i) {
							yr.getMonthGoal(ServiceReportManager.serviceMonth2Month(i), true).setHours(new Time( (bTillEndOfService?0:70), 0));
							yr.getMonthGoal(ServiceReportManager.serviceMonth2Month(i), false).setDate(cal.getTime());
							yr.getMonthReport(ServiceReportManager.serviceMonth2Month(i)).setMonthProfile(0);
							// Advances curCal, which is cal, so each later month's goal date is
							// one month after the previous one. A start on the 15th dates the next
							// month's goal on the 15th of the following month.
							curCal.add(Calendar.MONTH, 1);
						}
						break;
					}
						
					case 4:
					case 10: {
						int currMonth = curCal.get(Calendar.MONTH)+1;	
						final ServiceReportManager srm = ServiceReportManager.getInstance(realm);			
						final YearReport yr = srm.getServiceYear(realm, curDate);
						
						// Type 4 sets special and type 10 missionary, both with true and 120-hour
						// goals; types 5 and 11 below pass false and use 130 hours.
						if (profileType == 4)
							yr.setSpecial(true, currMonth);
						else 
							yr.setMissionay(true, currMonth);
						
						for (int i=ServiceReportManager.month2ServiceMonth(currMonth);i<=12;++i) {
							yr.getMonthGoal(ServiceReportManager.serviceMonth2Month(i), true).setHours(new Time(120, 0));
							yr.getMonthGoal(ServiceReportManager.serviceMonth2Month(i), false).setDate(cal.getTime());
							yr.getMonthReport(ServiceReportManager.serviceMonth2Month(i)).setMonthProfile(0);
							curCal.add(Calendar.MONTH, 1);
						}
						break;
					}
						
					case 5:
					case 11: {
						int currMonth = curCal.get(Calendar.MONTH)+1;	
						final ServiceReportManager srm = ServiceReportManager.getInstance(realm);			
						final YearReport yr = srm.getServiceYear(realm, curDate);

						if (profileType == 5)
							yr.setSpecial(false, currMonth);
						else 
							yr.setMissionay(false, currMonth);
						
						for (int i=ServiceReportManager.month2ServiceMonth(currMonth);i<=12;++i) {
							yr.getMonthGoal(ServiceReportManager.serviceMonth2Month(i), true).setHours(new Time(130, 0));
							yr.getMonthGoal(ServiceReportManager.serviceMonth2Month(i), false).setDate(cal.getTime());
							yr.getMonthReport(ServiceReportManager.serviceMonth2Month(i)).setMonthProfile(0);
							curCal.add(Calendar.MONTH, 1);
						}
						break;
					}
						
					case 6: {
						// Clears goals and may reset the year to publisher as in type 0. It then
						// sets profile code 3 from this month to the end of the service year
						// without setting any goals.
						removeOldProfile(realm, curCal);

						// Publisher has no goal
						final ServiceReportManager srm = ServiceReportManager.getInstance(realm);			
						int currMonth = curCal.get(Calendar.MONTH)+1;
						int firstPioneerMonth = ServiceReportManager.getInstance(realm).getServiceYear(realm, curDate).firstPioneerMonth();
						if (ServiceReportManager.month2ServiceMonth(firstPioneerMonth) <= ServiceReportManager.month2ServiceMonth(currMonth))
							ServiceReportManager.getInstance(realm).getServiceYear(realm, curDate).setPublisher();
						currMonth = curCal.get(Calendar.MONTH)+1;	
						
						final YearReport yr = srm.getServiceYear(realm, curDate);						
						for (int i=ServiceReportManager.month2ServiceMonth(currMonth);i<=12;++i) {
							yr.getMonthReport(ServiceReportManager.serviceMonth2Month(i)).setMonthProfile(3);
						}						
						
						break;
					}

					case 8: {	
						final ServiceReportManager srm = ServiceReportManager.getInstance(realm);			
						YearReport yr = srm.getServiceYear(realm, curDate);					
						// Type 8 sets profile code 3 for this month only, leaving goals and roles
						// unchanged.
						yr.getMonthReport(curDate).setMonthProfile(3);
						
						break;
					}
					
					case 7: {
						int currMonth = curCal.get(Calendar.MONTH)+1;			
						
						final ServiceReportManager srm = ServiceReportManager.getInstance(realm);			
						final YearReport yr = srm.getServiceYear(realm, curDate);	
								
						// Circuit role from this month, with 68-hour goals for each remaining
						// service month.
						yr.setCircuitOversser(currMonth);
						for (int i=ServiceReportManager.month2ServiceMonth(currMonth);i<=12;++i) {
							yr.getMonthGoal(ServiceReportManager.serviceMonth2Month(i), true).setHours(new Time(68, 0));
							yr.getMonthGoal(ServiceReportManager.serviceMonth2Month(i), false).setDate(cal.getTime());
							yr.getMonthReport(ServiceReportManager.serviceMonth2Month(i)).setMonthProfile(0);
							curCal.add(Calendar.MONTH, 1);
						}
						break;
					}

					case 9: {
						final ServiceReportManager srm = ServiceReportManager.getInstance(realm);
						YearReport yr = srm.getServiceYear(realm, curDate);
						// Type 9 resets this month's profile code to 0 and leaves goals and roles
						// unchanged.
						yr.getMonthReport(curDate).setMonthProfile(0);

						break;
					}
				}
			}
		});
	}
}
