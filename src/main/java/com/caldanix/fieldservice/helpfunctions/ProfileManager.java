/*
 * Keeps the user's service profile, profile picture and theme colour. The static methods write
 * profile changes into the Realm year and month reports. setProfile(Realm, int, int, boolean)
 * turns a month number into the first day of that month in the matching service year. It skips the
 * change when the report already holds that profile; otherwise it calls the Calendar overload,
 * which does all writes inside one RealmHelper.write block and, for profiles that replace a
 * previous one, calls removeOldProfile first. updateHourRequirement rewrites monthly hour goals
 * year by year, and the singleton instance caches the decoded profile bitmap and passes theme
 * choices to ThemeManager and the default shared preferences.
 */
package com.caldanix.fieldservice.helpfunctions;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.internal.report.MonthReport;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.internal.report.YearReport;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.StorageUtils;

import io.realm.Realm;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class ProfileManager {

    /**
     * Created on the first getInstance call; only the image cache and theme methods need it, since
     * the profile methods are static.
     */
    private static ProfileManager instance = null;
    /**
     * Decoded profile picture, kept until updateProfileImage recycles it; null until first loaded,
     * or when the file is missing or could not be decoded.
     */
    private Bitmap profileImage;

    private ProfileManager() {
    }

    public static ProfileManager getInstance() {
        if (instance == null)
            instance = new ProfileManager();
        return instance;
    }

    /**
     * Clears the profile in effect at the calendar's date before a new one is written. The infirm
     * flag is always cleared. If that month is auxiliary, only its goal is reset to an empty Time.
     * Otherwise, when the year is not a plain publisher year, every month from this one to the end
     * of the service year gets a zero goal and month profile 0. In this file it is only called
     * from inside the RealmHelper.write block of setProfile.
     */
    public static void removeOldProfile(Realm realm, Calendar calendar) {
        Date date = calendar.getTime();
        YearReport year = ServiceReportManager.getInstance(realm).getServiceYear(realm, date);
        year.setInfirmPioneer(false);
        if (year.isAuxiliary(date)) {
            year.getMonthGoal(date, true).setHours(new Time());
        } else if (!year.isPublisher()) {
            // Calendar.MONTH is zero-based, so adding one gives 1-12 before the conversion; the
            // loop then covers service months fromMonth through 12, the rest of the service year.
            int month = calendar.get(Calendar.MONTH) + 1;
            int fromMonth = ServiceReportManager.month2ServiceMonth(month);
            for (int i = fromMonth; i <= 12; i++) {
                year.getMonthGoal(ServiceReportManager.serviceMonth2Month(i), true).setHours(new Time(0));
                year.getMonthReport(ServiceReportManager.serviceMonth2Month(i)).setMonthProfile(0);
            }

        }
    }

    /**
     * month arrives as 1-12 and is made zero-based for Calendar. Each case compares the requested
     * profile with what the year or month already holds, and the writing overload runs only when
     * they differ. Choosing the current profile again therefore writes nothing.
     */
    public static void setProfile(Realm realm, int month, int profile, boolean isInfirmPioneer) {
        month = month - 1;
        boolean setProfile = false;
        Calendar todayCal = Calendar.getInstance();
        int todaysMonth = todayCal.get(Calendar.MONTH);
        // Picks the service year for the target month. For January to August (index 0-7), or when
        // today falls on August 20-31, today's service year is used; otherwise the year before it.
        // Example: on a day in March, choosing October (index 9) fails both tests and gives
        // today's service year minus one.
        int year = (month < 8 || (todaysMonth == 7 && todayCal.get(Calendar.DAY_OF_MONTH) >= 20)) ? ServiceReportManager.date2ServiceYearInt(todayCal.getTime()) : ServiceReportManager.date2ServiceYearInt(todayCal.getTime()) - 1;
        // Setting the day to 1 keeps the date inside the target month whatever today's day is,
        // e.g. the 31st with a 30-day target month.
        todayCal.set(Calendar.DAY_OF_MONTH, 1);
        todayCal.set(Calendar.MONTH, month);
        todayCal.set(Calendar.YEAR, year);

        YearReport selectedYear = ServiceReportManager.getInstance(realm).getServiceYear(realm, todayCal.getTime());
        // Shifted down by one so it can be compared with the zero-based Calendar.MONTH in the
        // checks below.
        int pioneerMonth = selectedYear.firstPioneerMonth() - 1;

        MonthReport monthReport = selectedYear.getMonthReport(todayCal.getTime());
        // Cases 3, 4, 5, 7, 10 and 11 also rewrite when the start month differs from the stored
        // first pioneer month, and case 3 also when the infirm flag changes. Unlisted profile
        // numbers write nothing.
        switch (profile) {
            case 0:
                // Profile 0 is written when the year is not a publisher year, or when this month
                // is auxiliary or bethelite.
                if (!selectedYear.isPublisher() || monthReport.isAuxiliry() || monthReport.isBethelite())
                    setProfile = true;
                break;
            case 1:
                if (!monthReport.isAuxiliry15())
                    setProfile = true;
                break;
            case 2:
                if (!monthReport.isAuxiliry30())
                    setProfile = true;
                break;
            case 3:
                if (!selectedYear.isPioneer() || pioneerMonth != todayCal.get(Calendar.MONTH) || selectedYear.isInfirmPioneer() != isInfirmPioneer)
                    setProfile = true;
                break;
            case 6:
            case 8:
                if (!monthReport.isBethelite())
                    setProfile = true;
                break;
            case 4:
                if (!selectedYear.isSpecialPioneer90() || pioneerMonth != todayCal.get(Calendar.MONTH))
                    setProfile = true;
                break;
            case 5:
                if (!selectedYear.isSpecialPioneer100() || pioneerMonth != todayCal.get(Calendar.MONTH))
                    setProfile = true;
                break;
            case 10:
                if (!selectedYear.isMissionary90() || pioneerMonth != todayCal.get(Calendar.MONTH))
                    setProfile = true;
                break;
            case 11:
                if (!selectedYear.isMissionary100() || pioneerMonth != todayCal.get(Calendar.MONTH))
                    setProfile = true;
                break;
            case 7:
                if (!selectedYear.isCircuitOversser() || pioneerMonth != todayCal.get(Calendar.MONTH))
                    setProfile = true;
                break;
            case 9:
                if (!monthReport.isProfileNone())
                    setProfile = true;
                break;
        }
        // Passes todayCal itself, which the overload may advance month by month.
        if (setProfile)
            setProfile(realm, todayCal, profile, isInfirmPioneer);
    }

    /**
     * Applies the profile at aCal's month in a single RealmHelper write. Profiles 0, 1, 2 and 6
     * replace the old one via removeOldProfile. When the month is at or after the year's first
     * pioneer month in service-month order, they also mark the year as publisher. Profiles 3, 4,
     * 5, 7, 10 and 11 set a year-long role from this month and fill each remaining month's goal.
     * Those loops add one month to the caller's Calendar per pass, so it ends past the service
     * year.
     */
    public static void setProfile(final Realm realm, final Calendar aCal, final int profile, final boolean isInfirmPioneer) {
        final Calendar cal = aCal;
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                // date is captured once, so the year lookups keep using the starting month even
                // after cal is advanced.
                final Date date = cal.getTime();
                switch (profile) {
                    case 0:
                        removeOldProfile(realm, cal);
                        ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonthReport(date).setMonthProfile(0);
                        int month = cal.get(Calendar.MONTH) + 1;
                        // Example: if the year's first pioneer month maps to service month 4 and
                        // this month to service month 6, then 4 <= 6 and the year becomes
                        // publisher; an earlier month leaves the year's role untouched.
                        if (ServiceReportManager.month2ServiceMonth(ServiceReportManager.getInstance(realm).getServiceYear(realm, date).firstPioneerMonth()) <= ServiceReportManager.month2ServiceMonth(month)) {
                            ServiceReportManager.getInstance(realm).getServiceYear(realm, date).setPublisher();
                        }
                        break;
                    case 1:
                        removeOldProfile(realm, cal);
                        // Month profile 2 goes with a 15-hour goal here, and month profile 1 with
                        // 30 hours in case 2.
                        ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonthReport(date).setMonthProfile(2);
                        ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonthGoal(date, true).setHours(new Time(15, 0));
                        ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonthGoal(date, false).setDate(date);
                        month = cal.get(Calendar.MONTH) + 1;
                        if (ServiceReportManager.month2ServiceMonth(ServiceReportManager.getInstance(realm).getServiceYear(realm, date).firstPioneerMonth()) <= ServiceReportManager.month2ServiceMonth(month)) {
                            ServiceReportManager.getInstance(realm).getServiceYear(realm, date).setPublisher();
                        }
                        break;
                    case 2:
                        removeOldProfile(realm, cal);
                        ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonthReport(date).setMonthProfile(1);
                        ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonthGoal(date, true).setHours(new Time(30, 0));
                        ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonthGoal(date, false).setDate(date);
                        month = cal.get(Calendar.MONTH) + 1;
                        if (ServiceReportManager.month2ServiceMonth(ServiceReportManager.getInstance(realm).getServiceYear(realm, date).firstPioneerMonth()) <= ServiceReportManager.month2ServiceMonth(month)) {
                            ServiceReportManager.getInstance(realm).getServiceYear(realm, date).setPublisher();
                        }
                        break;
                    case 3:
                        // setPioneer takes the 1-12 month; only afterwards is fromMonth turned
                        // into a service month for the loop.
                        int fromMonth = cal.get(Calendar.MONTH) + 1;
                        YearReport pYear = ServiceReportManager.getInstance(realm).getServiceYear(realm, date);
                        pYear.setPioneer(fromMonth);
                        pYear.setInfirmPioneer(isInfirmPioneer);
                        fromMonth = ServiceReportManager.month2ServiceMonth(fromMonth);
                        for (int i = fromMonth; i <= 12; i++) {
                            // Infirm pioneers get a 0-hour goal and others 50, for every month
                            // from this one through service month 12. Each goal's date follows cal
                            // as it moves forward one month per pass.
                            pYear.getMonthGoal(ServiceReportManager.serviceMonth2Month(i), true).setHours(new Time(isInfirmPioneer ? 0 : 50, 0));
                            pYear.getMonthGoal(ServiceReportManager.serviceMonth2Month(i), false).setDate(cal.getTime());
                            pYear.getMonthReport(ServiceReportManager.serviceMonth2Month(i)).setMonthProfile(0);
                            cal.add(Calendar.MONTH, 1);
                        }
                        break;
                    case 10:
                    case 4:
                        fromMonth = cal.get(Calendar.MONTH) + 1;
                        YearReport year = ServiceReportManager.getInstance(realm).getServiceYear(realm, date);
                        // Profiles 4 and 10 share the 90-hour loop and differ only in whether
                        // setSpecial or setMissionay records the role. Profiles 5 and 11 below do
                        // the same with 100 hours and false.
                        if (profile == 4)
                            year.setSpecial(true, fromMonth);
                        else
                            year.setMissionay(true, fromMonth);
                        fromMonth = ServiceReportManager.month2ServiceMonth(fromMonth);
                        for (int i = fromMonth; i <= 12; i++) {
                            year.getMonthGoal(ServiceReportManager.serviceMonth2Month(i), true).setHours(new Time(90, 0));
                            year.getMonthGoal(ServiceReportManager.serviceMonth2Month(i), false).setDate(cal.getTime());
                            year.getMonthReport(ServiceReportManager.serviceMonth2Month(i)).setMonthProfile(0);
                            cal.add(Calendar.MONTH, 1);
                        }
                        break;
                    case 11:
                    case 5:
                        fromMonth = cal.get(Calendar.MONTH) + 1;
                        year = ServiceReportManager.getInstance(realm).getServiceYear(realm, date);
                        if (profile == 5)
                            year.setSpecial(false, fromMonth);
                        else
                            year.setMissionay(false, fromMonth);
                        fromMonth = ServiceReportManager.month2ServiceMonth(fromMonth);
                        for (int i = fromMonth; i <= 12; i++) {
                            year.getMonthGoal(ServiceReportManager.serviceMonth2Month(i), true).setHours(new Time(100, 0));
                            year.getMonthGoal(ServiceReportManager.serviceMonth2Month(i), false).setDate(cal.getTime());
                            year.getMonthReport(ServiceReportManager.serviceMonth2Month(i)).setMonthProfile(0);
                            cal.add(Calendar.MONTH, 1);
                        }
                        break;
                    case 7:
                        fromMonth = cal.get(Calendar.MONTH) + 1;
                        year = ServiceReportManager.getInstance(realm).getServiceYear(realm, date);
                        // Profile 7 uses the same 50-hour goal as a non-infirm pioneer.
                        year.setCircuitOversser(fromMonth);
                        fromMonth = ServiceReportManager.month2ServiceMonth(fromMonth);
                        for (int i = fromMonth; i <= 12; i++) {
                            year.getMonthGoal(ServiceReportManager.serviceMonth2Month(i), true).setHours(new Time(50, 0));
                            year.getMonthGoal(ServiceReportManager.serviceMonth2Month(i), false).setDate(cal.getTime());
                            year.getMonthReport(ServiceReportManager.serviceMonth2Month(i)).setMonthProfile(0);
                            cal.add(Calendar.MONTH, 1);
                        }
                        break;
                    case 6:
                        removeOldProfile(realm, cal);
                        month = cal.get(Calendar.MONTH) + 1;

                        // Same publisher check as profiles 0-2. Then every month to the end of the
                        // service year gets month profile 3, and the goals stay as
                        // removeOldProfile left them.
                        if (ServiceReportManager.month2ServiceMonth(ServiceReportManager.getInstance(realm).getServiceYear(realm, date).firstPioneerMonth()) <= ServiceReportManager.month2ServiceMonth(month)) {
                            ServiceReportManager.getInstance(realm).getServiceYear(realm, date).setPublisher();
                        }
                        fromMonth = cal.get(Calendar.MONTH) + 1;
                        YearReport y = ServiceReportManager.getInstance(realm).getServiceYear(realm, date);
                        fromMonth = ServiceReportManager.month2ServiceMonth(fromMonth);
                        for (int i = fromMonth; i <= 12; i++) {
                            y.getMonthReport(ServiceReportManager.serviceMonth2Month(i)).setMonthProfile(3);
                        }
                        break;
                    case 8:
                        // Profile 8 sets month profile 3 for this month only, without clearing the
                        // old profile; profile 9 sets month profile 0 the same way.
                        ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonthReport(date).setMonthProfile(3);
                        break;
                    case 9:
                        ServiceReportManager.getInstance(realm).getServiceYear(realm, date).getMonthReport(date).setMonthProfile(0);
                        break;
                }
            }
        });
    }


    /**
     * Walks service years upward from the first year read. It stops only when getServiceYear
     * returns an empty year. For each year it rewrites hour goals from the year's role: 90 or 100
     * for the matching special pioneer or missionary roles, and 50 for pioneer or circuit
     * overseer. Otherwise each month gets an auxiliary goal of 15 or 30. All writes happen in one
     * RealmHelper write.
     */
    public static void updateHourRequirement(final Realm realm) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                int year = 2023;
                for (; ; ) {
                    YearReport aYear = ServiceReportManager.getInstance(realm).getServiceYear(realm, year);
                    if (aYear.isYearEmpty())
                        break;
                    int newHours = 0;
                    if (aYear.isMissionary90() || aYear.isSpecialPioneer90()) {
                        newHours = 90;
                    } else if (aYear.isMissionary100() || aYear.isSpecialPioneer100()) {
                        newHours = 100;
                    } else if (aYear.isPioneer() || aYear.isCircuitOversser()) {
                        newHours = 50;
                    }
                    int startMonth = 1;
                    // In the first year only service months 7-12 are rewritten; later years start
                    // at service month 1.
                    if (year == 2023) {
                        startMonth = 7;
                    }
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    cal.set(Calendar.MONTH, ServiceReportManager.serviceMonth2Month(startMonth) - 1);
                    // The starting calendar year is year when starting at service month 7, and
                    // year - 1 when starting at service month 1. For example, year Y starting at 1
                    // begins in Y-1, and the month additions roll cal into Y later in the loop.
                    cal.set(Calendar.YEAR, startMonth > 1 ? year : year - 1);
                    if (newHours > 0) {

                        for (int i = startMonth; i <= 12; i++) {
                            aYear.getMonthGoal(ServiceReportManager.serviceMonth2Month(i), true).setHours(new Time(newHours, 0));
                            aYear.getMonthGoal(ServiceReportManager.serviceMonth2Month(i), false).setDate(cal.getTime());
                            cal.add(Calendar.MONTH, 1);
                        }
                    } else {
                        // With no year-long role, each month is checked on its own; months that
                        // are neither auxiliary kind keep their goal.
                        for (int i = startMonth; i <= 12; i++) {
                            Date tDate = cal.getTime();
                            // The year is looked up again from tDate on each pass, so the lookup
                            // follows the advancing date instead of reusing aYear.
                            if (ServiceReportManager.getInstance(realm).getServiceYear(realm, tDate).isAuxiliary15(tDate)) {
                                ServiceReportManager.getInstance(realm).getServiceYear(realm, tDate).getMonthGoal(tDate, true).setHours(new Time(15, 0));
                                ServiceReportManager.getInstance(realm).getServiceYear(realm, tDate).getMonthGoal(tDate, false).setDate(tDate);
                            } else if (ServiceReportManager.getInstance(realm).getServiceYear(realm, tDate).isAuxiliary30(tDate)) {
                                ServiceReportManager.getInstance(realm).getServiceYear(realm, tDate).getMonthGoal(tDate, true).setHours(new Time(30, 0));
                                ServiceReportManager.getInstance(realm).getServiceYear(realm, tDate).getMonthGoal(tDate, false).setDate(tDate);
                            }
                            cal.add(Calendar.MONTH, 1);
                        }
                    }
                    year++;
                }
            }
        });
    }


    /**
     * Decodes the file at StorageUtils.getProfileImage once and returns the cached bitmap
     * afterwards. A missing file leaves the cache null, so null is returned and the file is
     * checked again on the next call. Exceptions are logged, and the current cache value, possibly
     * null, is returned.
     */
    public Bitmap getProfileImage(Context context) {
        try {

            if (profileImage == null) {
                File image = new File(StorageUtils.getProfileImage(context));
                if (image.exists()) {
                    profileImage = BitmapFactory.decodeFile(image.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            LogToSD.write("getProfileImage", e.getMessage() + HelpFunctions.getStackTrace(e));
        }

        return profileImage;
    }

    /**
     * Recycles and drops the cached bitmap so the next getProfileImage reads the file again.
     * Bitmaps returned earlier are recycled too and must not be drawn afterwards.
     */
    public void updateProfileImage() {
        if (profileImage != null)
            profileImage.recycle();
        profileImage = null;

    }

    public void setTheme(Context context, ThemeManager.ThemeMode theme) {
        ThemeManager.saveTheme(context, theme);
    }

    /**
     * Stores the colour name under selectedThemeColor; commit writes synchronously before
     * returning.
     */
    public void setThemeColor(Context context, String themeColor) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("selectedThemeColor", themeColor);
        editor.commit();
    }

    /**
     * Returns the twelve selectable colours as resolved ints; getThemeColorName maps each one back
     * to a theme name.
     */
    public int[] getThemeColorList(Context context) {
        return new int[]{
                context.getResources().getColor(R.color.purple),
                context.getResources().getColor(R.color.indigo),
                context.getResources().getColor(R.color.yellow),
                context.getResources().getColor(R.color.red500),
                context.getResources().getColor(R.color.green500),
                context.getResources().getColor(R.color.darkgray),
                context.getResources().getColor(R.color.orange),
                context.getResources().getColor(R.color.steelblue),
                context.getResources().getColor(R.color.greenPrimary),
                context.getResources().getColor(R.color.pink),
                context.getResources().getColor(R.color.lime),
                context.getResources().getColor(R.color.brown)
        };
    }

    /**
     * Compares against each resolved colour in turn, and the first match wins. A colour not in the
     * list yields THEME_DEFAULT.
     */
    public String getThemeColorName(Context context, int themColor) {
        if (themColor == context.getResources().getColor(R.color.purple)) {
            return ThemeManager.THEME_PURPLE;
        } else if (themColor == context.getResources().getColor(R.color.indigo)) {
            return ThemeManager.THEME_BLUE;
        } else if (themColor == context.getResources().getColor(R.color.red500)) {
            return ThemeManager.THEME_RED;
        } else if (themColor == context.getResources().getColor(R.color.yellow)) {
            return ThemeManager.THEME_YELLOW;
        } else if (themColor == context.getResources().getColor(R.color.darkgray)) {
            return ThemeManager.THEME_DARK;
        } else if (themColor == context.getResources().getColor(R.color.green500)) {
            return ThemeManager.THEME_GREEN;
        } else if (themColor == context.getResources().getColor(R.color.greenPrimary)) {
            return ThemeManager.THEME_GREENER;
        } else if (themColor == context.getResources().getColor(R.color.orange)) {
            return ThemeManager.THEME_ORANGE;
        } else if (themColor == context.getResources().getColor(R.color.lime)) {
            return ThemeManager.THEME_LIME;
        } else if (themColor == context.getResources().getColor(R.color.steelblue)) {
            return ThemeManager.THEME_STEEL;
        } else if (themColor == context.getResources().getColor(R.color.pink)) {
            return ThemeManager.THEME_PINK;
        } else if (themColor == context.getResources().getColor(R.color.brown)) {
            return ThemeManager.THEME_BROWN;
        }

        return ThemeManager.THEME_DEFAULT;
    }

    public int getThemeColor(Context context) {
        return ThemeManager.getThemeColor(context);
    }

}
