/*
 * Helpers for month service reports. Two predicates decide whether a report reduces to a plain
 * "shared in ministry" check, and two builders pack a ServiceSession's values into intents for
 * external report apps. The first builder makes a VIEW intent for a custom URI scheme with string
 * extras. The second makes a plain-text SEND whose body is a colon-separated key=value string,
 * aimed at a matching installed package when one is found. Neither builder starts an activity.
 */
package com.caldanix.fieldservice.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.internal.report.MonthReport;
import com.caldanix.fieldservice.internal.report.SchoolInfoItem;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.internal.report.YearReport;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReportUtils {
    /** Check if the month report shall include 'report only if been out in ministry' check
     */
    public static boolean showOnlyBeenOutInMinistryMonth(int includeStatus,
                                                         YearReport yearReport,
                                                         MonthReport monthReport,
                                                         ServiceReportManager rManager,
                                                         Date monthStart)
    {
        // Starts true for any role that reports hours. The later steps can only turn it on, never
        // off, until the final inversion.
        boolean bisPioneer = monthReport.isAuxiliry() ||
                yearReport.isPioneer() ||
                yearReport.isMissionary() ||
                yearReport.isSpecialPioneer() ||
                yearReport.isCircuitOversser();

        ServiceSession session = monthReport.getMonthReport();
        ServiceSession goalSession = monthReport.getMonthGoal();

        boolean anyCustomItemTime = rManager.isAnyCustomItemTime();
        boolean hasCustomCounts = (session.getCustom1() > 0 || session.getCustom2() > 0 || session.getCustom3() > 0);

        // Custom counts force the full report only when some custom item is tracked as time;
        // counts alone do not.
        bisPioneer = bisPioneer  || (anyCustomItemTime && hasCustomCounts);

        // A nonzero hours goal also forces the full report, as does a month before the cutoff on
        // the next line.
        bisPioneer = bisPioneer || goalSession.getHours().getTime() != 0;

        bisPioneer = bisPioneer || ServiceSession.isBeforeOctober2023(monthStart);

        // Inverts the flag and gates it on includeStatus. With includeStatus 0, no role, no goal
        // and no custom time in a month after the cutoff, the result is true; any nonzero
        // includeStatus gives false.
        bisPioneer = includeStatus == 0 && !bisPioneer;

        return bisPioneer;
    }
    /** Check if the month report shall include 'report only if been out in ministry' check
     */
    public static boolean sendOnlyBeenOutInMinistry(YearReport yearReport,
                                                    MonthReport monthReport)
    {
        boolean bisPioneer = monthReport.isAuxiliry() ||
                yearReport.isPioneer() ||
                yearReport.isMissionary() ||
                yearReport.isSpecialPioneer() ||
                yearReport.isCircuitOversser();

        ServiceSession session = monthReport.getMonthReport();

        // Unlike the method above, only the roles and the session's own cutoff check count; goals,
        // custom items and includeStatus play no part.
        bisPioneer = bisPioneer || session.isBeforeOctober2023();

        return !bisPioneer;
    }

    /** Create an intent for sharing the month report with Hourglass
     */
    public static Intent shareToHourglass(Context context, ServiceSession session, Calendar cal, boolean isStudyTimeReport)
    {
        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_VIEW);

        int hourglassHours = session.getHours().getTime();

        // A month marked as done ministry but with zero time is sent as 1, so the receiver sees
        // activity instead of an empty month.
        if(hourglassHours == 0 && session.getDoneMinistry())
            hourglassHours = 1;

        shareIntent.setData(Uri.parse("hourglassfsreports://app.hourglass-app.com"));
        // All extras are strings, and the month is shifted from Calendar's 0 to 11 to 1 to 12.
        shareIntent.putExtra("year", String.valueOf(cal.get(Calendar.YEAR)));
        shareIntent.putExtra("month", String.valueOf(cal.get(Calendar.MONTH) + 1));
        shareIntent.putExtra("minutes", String.valueOf(hourglassHours));
        // Months before the 2016 change send the four literature counts; later months send
        // placements and video showings instead.
        if (session.isBeforeJan2016()) {
            shareIntent.putExtra("books", String.valueOf(session.getBooks()));
            shareIntent.putExtra("brochures", String.valueOf(session.getBrochures()));
            shareIntent.putExtra("tracts", String.valueOf(session.getTracts()));
            shareIntent.putExtra("magazines", String.valueOf(session.getMagazines()));
        } else {
            shareIntent.putExtra("placements", String.valueOf(session.getPlacements()));
            shareIntent.putExtra("videoshowings", String.valueOf(session.getVideoShowings()));
        }
        shareIntent.putExtra("returnvisits", String.valueOf(session.getRetVisits()));
        // Studies add study persons and added studies, so 3 and 1 are sent as "4".
        shareIntent.putExtra("studies", String.valueOf(session.getStudyPersons()+session.getAddedStudies()));
        // Credit time travels only as a localized remark, and only when it is nonzero.
        if (session.getRbcHours().getTime() > 0) {
            shareIntent.putExtra("remarks", Time.timeToString(session.getRbcHours(), isStudyTimeReport, isStudyTimeReport) + " " + context.getString(R.string.strRBCHours));
        }
        return shareIntent;
    }

    /** Create an intent for sharing to N&W Publisher
     */
    public static Intent shareToNwPublisher(Context context, ServiceSession session, MonthReport monthReport, ServiceReportManager rManager)
    {
        final Intent nwpintent = new Intent();
        nwpintent.setAction(Intent.ACTION_SEND);

        // hours holds the colon-joined key=value body; bHours collects '+'-joined label and value
        // parts that later become the remarks.
        StringBuilder hours = new StringBuilder();
        StringBuilder bHours = new StringBuilder();

        // Nonzero time sends whole hours from getHours; with zero time only the done-ministry flag
        // decides sharedInMinistry.
        if (session.getHours().getTime() > 0) {

            hours.append("sharedInMinistry=true");
            hours.append(":hours=");
            int nwpHours = session.getHours().getHours();
            hours.append(nwpHours);
        } else {
            if (session.getDoneMinistry()) {
                hours.append("sharedInMinistry=true");
            } else {
                hours.append("sharedInMinistry=false");
            }
        }
        if (session.getStudyPersons()+session.getAddedStudies() > 0) {
            hours.append(":bibleStudies=");
            hours.append(session.getStudyPersons()+session.getAddedStudies());
        }
        // Credit starts from the whole credit-time hours, read even when zero, and school item
        // hours are added below; custom items never add to it.
        int credit_hours = session.getRbcHours().getHours();
        if (session.getRbcHours().getTime() > 0) {
            // The label depends on Bethel status, and label and value are joined with '+'.
            if (monthReport.isBethelite()) {
                bHours.append(context.getString(R.string.ldc_bethel_hours));

            } else {
                bHours.append(context.getString(R.string.strRBCHours));
            }
            bHours.append("+");
            bHours.append(session.getRbcHours().getHours());
        }
        if (rManager.isUsingCustom1()) {
            // Each custom or school part adds '+' before itself only if something precedes it, so
            // the remarks never start with a separator.
            if (bHours.length() > 0) {
                bHours.append("+");
            }
            bHours.append(rManager.getCustom1());
            bHours.append("+");
            // Time-type items send whole hours; count-type items send their raw count.
            if (rManager.isCustomItem1IsTime()) {
                bHours.append(session.getCustom1Time().getHours());
            } else {
                bHours.append(session.getCustom1());
            }
        }
        if (rManager.isUsingCustom2()) {
            if (bHours.length() > 0) {
                bHours.append("+");
            }
            bHours.append(rManager.getCustom2());
            bHours.append("+");
            if (rManager.isCustomItem2IsTime()) {
                bHours.append(session.getCustom2Time().getHours());
            } else {
                bHours.append(session.getCustom2());
            }
        }
        if (rManager.isUsingCustom3()) {
            if (bHours.length() > 0) {
                bHours.append("+");
            }
            bHours.append(rManager.getCustom3());
            bHours.append("+");
            if (rManager.isCustomItem3IsTime()) {
                bHours.append(session.getCustom3Time().getHours());
            } else {
                bHours.append(session.getCustom3());
            }
        }

        List<SchoolInfoItem> schoolInfoItems = monthReport.getSchoolInfoItem();
        if (schoolInfoItems != null && !schoolInfoItems.isEmpty()) {
            for (SchoolInfoItem item : schoolInfoItems) {
                credit_hours = credit_hours + item.realmGet$miHours();
                if (bHours.length() > 0) {
                    bHours.append("+");
                }
                bHours.append(item.realmGet$msName());
                bHours.append("+");
                bHours.append(item.realmGet$miHours());
            }
        }
        // Credit and remarks are appended only when credit is positive, so custom-item parts are
        // dropped when there is no credit time and no school hours.
        if (credit_hours > 0) {
            hours.append(":credit=");
            hours.append(credit_hours);

            hours.append(":remarks=");
            // every non-alphanumeric character is passed as +
            String remarks = bHours.toString().replaceAll("[^A-Za-z0-9]", "+");
            hours.append(remarks);
        }
        // For 12 hours, 2 studies and one school item "Course" of 5 hours, with no credit time and
        // no custom items, the text is
        // sharedInMinistry=true:hours=12:bibleStudies=2:credit=5:remarks=Course+5.
        nwpintent.putExtra(Intent.EXTRA_TEXT, hours.toString());
        nwpintent.setType("text/plain");

        // The first handler whose lowercased package name contains the target string becomes the
        // explicit package; if none matches, the intent stays open to any handler.
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(nwpintent, 0);
        if (!resInfo.isEmpty()) {
            // iterate through the list of applications, find nwp app and set in the Intent
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.toLowerCase().contains("com.jwscheduler.jws")) {
                    // direct the intent to the matching package
                    nwpintent.setPackage(info.activityInfo.packageName);
                    break;
                }
            }
        }
        return nwpintent;
    }
}
