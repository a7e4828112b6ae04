/*
 * Holds one service-activity record (time in minutes, placement and study counts, mileage, three
 * custom counters, a done-ministry flag, a date and a comment) and turns it into report text,
 * totals and stored forms. getReport and getReportToSend both lead to one builder:
 * getReportInternal writes a single line joined by a divider, and getReportS4 writes one "Label:
 * value" line per item. Two cutoff checks on the session's date decide which items each layout
 * shows. add, remove, set and clear change the counters in place, and the same data moves through
 * a binary stream, a JSON object and an Android Parcel. Each format reads fields in the order its
 * writer uses. Every access goes through the realmGet$/realmSet$ accessors.
 */
package com.caldanix.fieldservice.internal.report;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.realm.ParcelHelper;
import com.caldanix.fieldservice.utils.DateUtils;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.ObjectDataInputStream;

import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.com_caldanix_fieldservice_internal_report_ServiceSessionRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Calendar;
import java.util.Date;

public class ServiceSession implements RealmModel, Parcelable,
        com_caldanix_fieldservice_internal_report_ServiceSessionRealmProxyInterface {

    // Fields
    public int minutes;
    /**
     * Second time total in minutes, reported under the RBC or LDC/Bethel label depending on the
     * bethelHours flag.
     */
    public int rbcMinutes;

    /**
     * Grouped with booklets, books and tracts into getPlacements when placements are grouped.
     */
    public int magazines;
    /**
     * Read and written through getBrochures/setBrochures and reported with the brochure strings.
     */
    public int booklets;

    public int books;
    public int tracts;

    /**
     * Included in the one-line report only when non-zero, but always printed in the old S4 layout.
     */
    public int retVisits;
    /**
     * Reached through getAddedStudies/setAddedStudies; the reports add studyPersons to it unless
     * excludeStudyPersons is set.
     */
    public int studies;
    public int studyPersons;
    /**
     * Always stored in kilometres; getMileage, setMileage and the reports convert to miles with
     * the factor 0.621371 on the way out and back.
     */
    public float mileageKilometers;

    public int dvds;
    public int videoShowings;

    /**
     * Each custom value is either a plain count or a number of minutes, depending on the matching
     * ServiceReportManager flag checked at report time.
     */
    public int custom1;
    public int custom2;
    public int custom3;

    /**
     * Lets a session count as done with no time logged; hasDoneMinistry also treats any positive
     * minutes as done.
     */
    public boolean doneMinistry;

    /**
     * Compared against the two cutoffs to choose which items a report shows; clear sets it to the
     * current time.
     */
    public Date date;
    /**
     * May be null; the reports and saveToFileRaw treat null and empty the same and leave it out.
     */
    public String comment;




    // ================================================
    //            Static method utilities
    // ================================================

    public static String getStudiesAsString(ServiceSession session)
    {
        // With both values non-zero the result is "2 + 1" for 2 added studies and 1 study person;
        // otherwise the non-zero value alone, and "0" when both are zero.
        if (session.getAddedStudies() != 0 && session.getStudyPersons() != 0)
            return String.valueOf(session.getAddedStudies()) + " + " + String.valueOf(session.getStudyPersons());
        else if (session.getAddedStudies() != 0)
            return String.valueOf(session.getAddedStudies());
        else
            return String.valueOf(session.getStudyPersons());
    }

    /**
     * Builds the cutoff in the device's default time zone and calendar, so the boundary moves with
     * the locale; a null date throws on date.before.
     */
    public static boolean isBeforeJan2016(Date date)
    {
        Calendar cal = Calendar.getInstance();
        cal.set(2016, Calendar.JANUARY, 1, 0, 0, 0);

        return date.before(cal.getTime());
    }

    /**
     * Same pattern as isBeforeJan2016 with a later cutoff; a true result makes getReportS4 use its
     * old, longer layout.
     */
    public static boolean isBeforeOctober2023(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.set(2023, Calendar.OCTOBER, 1, 0, 0, 0);

        return date.before(cal.getTime());
    }

    /**
     * Entry point for the one-line display report; fixes the divider to ", " and passes the flags
     * on by name, so bethelHours and groupPlacements change places in the argument list.
     */
    public static String getReport(
            Realm realm,
            Context context,
            ServiceSession session,
            boolean hoursAsTime,
            boolean showComment,
            boolean excludeStudyPersons,
            boolean fullTimeNotation,
            boolean useS4Format,
            boolean roundHours,
            boolean useKilometers,
            boolean sendMileage,
            boolean sendCustom1,
            boolean sendCustom2,
            boolean sendCustom3,
            boolean bethelHours,
            boolean groupPlacements,
            boolean autoDetectGroupPlacements) {
        // The argument order must match getReportInternal's parameter list, which is not the order
        // of this method's parameters.
        return getReportInternal(
                realm,
                context,
                session,
                hoursAsTime,
                showComment,
                excludeStudyPersons,
                fullTimeNotation,
                useS4Format,
                roundHours,
                useKilometers,
                sendMileage,
                sendCustom1,
                sendCustom2,
                sendCustom3,
                groupPlacements,
                ", ",
                bethelHours,
                autoDetectGroupPlacements);
    }

    /**
     * Always produces the S4 line-per-item layout; autoDetectGroupPlacements arrives in
     * getReportS4 as showDoneMinistry, so false replaces the hours line with the done-ministry
     * text for new-layout sessions.
     */
    public static String getReportToSend(
            Realm realm,
            Context context,
            ServiceSession session,
            boolean fullTimeNotation,
            boolean excludeStudyPersons,
            boolean convertHoursToDecimal,
            boolean roundHours,
            boolean useKilometers,
            boolean sendMileage,
            boolean sendCustom1,
            boolean sendCustom2,
            boolean sendCustom3,
            boolean bethelHours,
            boolean autoDetectGroupPlacements) {
        // Arguments are matched by position with getReportS4's parameters, so the name of each
        // slot there decides how a flag is used.
        return getReportS4(
                realm,
                context,
                session,
                fullTimeNotation,
                excludeStudyPersons,
                convertHoursToDecimal,
                roundHours,
                useKilometers,
                sendMileage,
                sendCustom1,
                sendCustom2,
                sendCustom3,
                bethelHours,
                autoDetectGroupPlacements);
    }

    /**
     * Builds the one-line report. Each item is appended only when its value is non-zero, and a
     * divider is placed only after earlier text, so no divider ever starts the string. The comment
     * goes on its own line.
     */
    private static String getReportInternal(
            Realm realm,
            Context context,
            ServiceSession session,
            boolean hoursAsTime,
            boolean showComment,
            boolean excludeStudyPersons,
            boolean fullTimeNotation,
            boolean useS4Format,
            boolean roundHours,
            boolean useKilometers,
            boolean sendMileage,
            boolean sendCustom1,
            boolean sendCustom2,
            boolean sendCustom3,
            boolean groupPlacements,
            String divider,
            boolean bethelHours,
            boolean autoDetectGroupPlacements)
    {
        // In S4 mode showDoneMinistry is passed as true, so the hours line is always printed here
        // and never replaced by the done-ministry text.
        if (useS4Format)
            return getReportS4(
                    realm,
                    context,
                    session,
                    hoursAsTime,
                    excludeStudyPersons,
                    fullTimeNotation,
                    roundHours,
                    useKilometers,
                    sendMileage,
                    sendCustom1,
                    sendCustom2,
                    sendCustom3,
                    bethelHours,
                    true);

        // Grouping applies only to sessions on or after the first cutoff. For older sessions the
        // four placement kinds are always listed one by one, even when groupPlacements is set.
        boolean doPlacementsGrouping = (!session.isBeforeJan2016() && groupPlacements);

        StringBuilder report = new StringBuilder();

        // Zero minutes hides the hours item entirely; the done-ministry text can then stand in its
        // place.
        if (session.getHours().getTime() != 0)
        {
            // Three renderings: a formatted time, a time rounded by DateUtils.roundToQuarters, or
            // just the hours value from Time.
            if (hoursAsTime)
                report.append(Time.timeToString(session.getHours(), fullTimeNotation, fullTimeNotation));
            else
            {
                if (roundHours == true)
                    report.append(Time.timeToString(DateUtils.roundToQuarters(session.getHours()), fullTimeNotation, fullTimeNotation));
                else
                    report.append(session.getHours().getHours());
            }

            report.append(" ");

            // Singular or plural is chosen from the hour value, not the minutes, so the word
            // follows whatever getHours returns for the stored minutes.
            if (session.getHours().getHours() == 1)
                report.append(context.getString(R.string.strHourSmall));
            else
                report.append(context.getString(R.string.strHoursSmall));
        }
        else if (session.getDoneMinistry() && autoDetectGroupPlacements)
        {
            // Shown only when no minutes were logged, the flag is set and auto-detection is on;
            // sessions with time never show it.
            report.append(context.getString(R.string.done_ministry));
        }



        // Unlike the main hours, this item ignores roundHours and is either a formatted time or
        // the hour value.
        if (session.getRbcHours().getTime() != 0)
        {
            if (report.length() > 0)
                report.append(divider);

            if (hoursAsTime)
                report.append(Time.timeToString(session.getRbcHours(), fullTimeNotation, fullTimeNotation));
            else
                report.append(session.getRbcHours().getHours());

            report.append(" ");

            // The flag only swaps the label strings; the value is rendered the same way in both
            // branches.
            if (bethelHours)
            {
                if (session.getRbcHours().getHours() == 1)
                    report.append(context.getString(R.string.ldc_bethel_hour));
                else
                    report.append(context.getString(R.string.ldc_bethel_hours));
            }
            else
            {
                if (session.getRbcHours().getHours() == 1)
                    report.append(context.getString(R.string.strRBCHour));
                else
                    report.append(context.getString(R.string.strRBCHours));
            }
        }



        // Each of the four placement kinds is skipped while grouping is on; the grouped total
        // below takes their place.
        if (!doPlacementsGrouping && session.getMagazines() != 0)
        {
            if (report.length() > 0)
                report.append(divider);
            report.append(session.getMagazines());
            report.append(" ");

            if (session.getMagazines() == 1)
                report.append(context.getString(R.string.strMagazineSmall));
            else
                report.append(context.getString(R.string.strMagazinesSmall));
        }


        // Brochures are read from the booklets field through getBrochures.
        int brochuresPlacedCount = session.getBrochures();
        if (!doPlacementsGrouping && brochuresPlacedCount != 0)
        {
            if (report.length() > 0)
                report.append(divider);
            report.append(brochuresPlacedCount);
            report.append(" ");

            if (brochuresPlacedCount == 1)
                report.append(context.getString(R.string.strBroschureSmall));
            else
                report.append(context.getString(R.string.strBroschuresSmall));
        }


        if (!doPlacementsGrouping && session.getBooks() != 0)
        {
            if (report.length() > 0)
                report.append(divider);
            report.append(session.getBooks());
            report.append(" ");

            if (session.getBooks() == 1)
                report.append(context.getString(R.string.strBookSmall));
            else
                report.append(context.getString(R.string.strBooksSmall));
        }


        if (!doPlacementsGrouping && session.getTracts() != 0)
        {
            if (report.length() > 0)
                report.append(divider);
            report.append(session.getTracts());
            report.append(" ");

            if (session.getTracts() == 1)
                report.append(context.getString(R.string.strTractSmall));
            else
                report.append(context.getString(R.string.strTractsSmall));
        }

        // Only reached while grouping is on. For example, 3 magazines and 2 brochures give the
        // count 5 followed by the plural publications string.
        if (doPlacementsGrouping && session.getPlacements() != 0)
        {
            if (report.length() > 0)
                report.append(divider);
            report.append(session.getPlacements());
            report.append(" ");

            if (session.getPlacements() == 1)
                report.append(context.getString(R.string.publicationSingle));
            else
                report.append(context.getString(R.string.publications));
        }


        // Video showings are left out for sessions before the first cutoff, even when non-zero.
        if (!session.isBeforeJan2016() && session.getVideoShowings() != 0)
        {
            if (report.length() > 0)
                report.append(divider);
            report.append(session.getVideoShowings());
            report.append(" ");

            if (session.getVideoShowings() == 1)
                report.append(context.getString(R.string.videoShowingSingle));
            else
                report.append(context.getString(R.string.videoShowings));
        }


        if (session.getDvds() != 0)
        {
            if (report.length() > 0)
                report.append(divider);
            report.append(session.getDvds());
            report.append(" ");

            if (session.getDvds() == 1)
                report.append(context.getString(R.string.strVideoSmall));
            else
                report.append(context.getString(R.string.strVideosSmall));
        }


        if (session.getRetVisits() != 0)
        {
            if (report.length() > 0)
                report.append(divider);
            report.append(session.getRetVisits());
            report.append(" ");

            if (session.getRetVisits() == 1)
                report.append(context.getString(R.string.strReturnVisitSmall));
            else
                report.append(context.getString(R.string.strReturnVisitsSmall));
        }

        // For example, 2 added studies and 1 study person give 3, or 2 when excludeStudyPersons is
        // set; a total of exactly 1 takes the singular word.
        int totalNewStudies;
        if (excludeStudyPersons)
            totalNewStudies = session.getAddedStudies();
        else
            totalNewStudies = session.getAddedStudies() + session.getStudyPersons();

        if (totalNewStudies != 0)
        {
            if (report.length() > 0)
                report.append(divider);
            report.append(totalNewStudies);
            report.append(" ");

            if (totalNewStudies == 1)
                report.append(context.getString(R.string.strStudySmall));
            else
                report.append(context.getString(R.string.strStudiesSmall));
        }


        // Requires both sendMileage and a non-zero stored value; the value is passed to a locale
        // resource format string.
        if (sendMileage && session.realmGet$mileageKilometers() != 0f)
        {
            if (report.length() > 0)
                report.append(divider);

            // The stored value is in kilometres, so the miles branch multiplies by 0.621371; for
            // example, 10 km becomes about 6.21 miles.
            if (useKilometers)
                report.append(String.format(context.getString(R.string.strFormatKilometers), session.realmGet$mileageKilometers()));
            else
                report.append(String.format(context.getString(R.string.strFormatMiles), session.realmGet$mileageKilometers() * 0.621371f));
        }


        // Fetched once and used for all three custom items, supplying both their labels and
        // whether each counts time.
        ServiceReportManager serviceReportManager = ServiceReportManager.getInstance(realm);

        if (sendCustom1 && session.realmGet$custom1() != 0)
        {
            if (report.length() > 0)
                report.append(divider);
            // A time-type custom value is stored as minutes and wrapped in Time like the hours
            // field, so it is rendered the same way as the main hours.
            if (serviceReportManager.isCustomItem1IsTime())
            {
                if (hoursAsTime)
                    report.append(Time.timeToString(new Time(session.getCustom1()), fullTimeNotation, fullTimeNotation));
                else
                    report.append(new Time(session.getCustom1()).getHours());
                report.append(" ");
                report.append(serviceReportManager.getCustom1());
            }
            else {
                // A plain count is printed as "value label", for example "4" followed by the label
                // from the manager.
                report.append(String.format("%d %s", session.realmGet$custom1(), serviceReportManager.getCustom1()));
            }
        }


        // Same rules as custom item 1, using the manager's second flag and label.
        if (sendCustom2 && session.realmGet$custom2() != 0)
        {
            if (report.length() > 0)
                report.append(divider);
            if (serviceReportManager.isCustomItem2IsTime())
            {
                if (hoursAsTime)
                    report.append(Time.timeToString(new Time(session.getCustom2()), fullTimeNotation, fullTimeNotation));
                else
                    report.append(new Time(session.getCustom2()).getHours());
                report.append(" ");
                report.append(serviceReportManager.getCustom2());
            }
            else
                report.append(String.format("%d %s", session.realmGet$custom2(), serviceReportManager.getCustom2()));
        }


        // Same rules as custom item 1, using the manager's third flag and label.
        if (sendCustom3 && session.realmGet$custom3() != 0)
        {
            if (report.length() > 0)
                report.append(divider);
            if (serviceReportManager.isCustomItem3IsTime())
            {
                if (hoursAsTime)
                    report.append(Time.timeToString(new Time(session.getCustom3()), fullTimeNotation, fullTimeNotation));
                else
                    report.append(new Time(session.getCustom3()).getHours());
                report.append(" ");
                report.append(serviceReportManager.getCustom3());
            }
            else
                report.append(String.format("%d %s", session.realmGet$custom3(), serviceReportManager.getCustom3()));
        }



        // A newline, not the divider, separates the comment, so it always sits on a line of its
        // own after the items.
        if (showComment && session.getComment() != null && session.getComment().length() > 0)
        {
            if (report.length() > 0)
                report.append("\n");
            report.append(session.getComment());
        }


        return report.toString();
    }


    /**
     * Builds the S4 line layout, one "Label: value" pair per line with no trailing newline. Lines
     * after studies start with "\n" instead of ending with one.
     */
    private static String getReportS4(
            Realm realm,
            Context context,
            ServiceSession session,
            boolean showHoursAsTime,
            boolean excludeStudyPersons,
            boolean fullTimeNotation,
            boolean roundHours,
            boolean useKilometers,
            boolean sendMileage,
            boolean sendCustom1,
            boolean sendCustom2,
            boolean sendCustom3,
            boolean bethelHours,
            boolean showDoneMinistry) {

        StringBuilder report = new StringBuilder();


        // Old-layout sessions, dated before the later cutoff, add publications, video showings,
        // return visits and DVD lines that the new layout omits.
        boolean oldReport = session.isBeforeOctober2023();
        if (oldReport)
        {
            // In the old layout placements are always grouped into one total and printed even when
            // zero.
            report.append(context.getString(R.string.publicationsCapital));
            report.append(": ");
            report.append(session.getPlacements());
            report.append("\n");

            report.append(context.getString(R.string.videoShowingsCapital));
            report.append(": ");
            report.append(session.getVideoShowings());
            report.append("\n");
        }


        // New-layout sessions show hours only when showDoneMinistry is true; otherwise the
        // done-ministry text takes the place of the hours line.
        if (oldReport || showDoneMinistry)
        {
            report.append(context.getString(R.string.strHoursBig));
            report.append(": ");
            if (showHoursAsTime)
                report.append(Time.timeToString(session.getHours(), fullTimeNotation, fullTimeNotation));
            else {
                if (roundHours == true)
                    report.append(Time.timeToString(DateUtils.roundToQuarters(session.getHours()), fullTimeNotation, fullTimeNotation));
                else
                    report.append(session.getHours().getHours());
            }
        }
        else {
            // This string is used in place of the hours line whatever the session's own flag or
            // minutes are.
            report.append(context.getString(R.string.has_done_ministry));
        }

        // Ends the hours or done-ministry line in both branches, so the next line starts clean.
        report.append("\n");
        if (oldReport)
        {
            report.append(context.getString(R.string.strReturnVisitsBig));
            report.append(": ");
            report.append(session.getRetVisits());
            report.append("\n");
        }


        // The studies line is always present, even when the total is zero, and it closes the fixed
        // part of the layout.
        report.append(context.getString(R.string.strStudiesBig));
        int totalNewStudies;
        if (excludeStudyPersons)
            totalNewStudies = session.getAddedStudies();
        else
            totalNewStudies = session.getAddedStudies() + session.getStudyPersons();
        report.append(": ");
        report.append(totalNewStudies);


        // Appears only when the second time total is positive, and it is always a formatted time
        // whatever the showHoursAsTime or roundHours flags say.
        if (session.getRbcHours().getTime() > 0)
        {
            report.append("\n");
            if (bethelHours)
                report.append(context.getString(R.string.ldc_bethel_hours));
            else
                report.append(context.getString(R.string.strRBCHours));
            report.append(": ");
            report.append(Time.timeToString(session.getRbcHours(), fullTimeNotation, fullTimeNotation));
        }


        // DVDs appear only in the old layout and only when positive.
        if (oldReport && session.getDvds() > 0)
        {
            report.append("\n");
            report.append(context.getString(R.string.strVideosBig));
            report.append(": ");
            report.append(session.getDvds());
        }


        // Same kilometre-to-mile conversion as the one-line report, but the value goes on its own
        // line.
        if (sendMileage && session.realmGet$mileageKilometers() != 0f)
        {
            report.append("\n");

            if (useKilometers)
                report.append(String.format(context.getString(R.string.strFormatKilometers), session.realmGet$mileageKilometers()));
            else
                report.append(String.format(context.getString(R.string.strFormatMiles), session.realmGet$mileageKilometers() * 0.621371f));
        }


        // Supplies each custom item's label and whether it counts time.
        ServiceReportManager serviceReportManager = ServiceReportManager.getInstance(realm);

        if (sendCustom1 && session.realmGet$custom1() != 0)
        {
            report.append("\n");
            // Here the label comes first ("label: value"), the reverse of the one-line report's
            // order.
            if (serviceReportManager.isCustomItem1IsTime())
            {
                report.append(serviceReportManager.getCustom1());
                report.append(": ");
                if (showHoursAsTime)
                    report.append(Time.timeToString(new Time(session.getCustom1()), fullTimeNotation, fullTimeNotation));
                else
                    report.append(new Time(session.getCustom1()).getHours());
            }
            else {
                // For example, a count of 4 gives the manager's label followed by ": 4".
                report.append(String.format("%s: %d", serviceReportManager.getCustom1(), session.realmGet$custom1()));
            }
        }

        // Same rules as custom item 1, using the manager's second flag and label.
        if (sendCustom2 && session.realmGet$custom2() != 0)
        {
            report.append("\n");
            if (serviceReportManager.isCustomItem2IsTime())
            {
                report.append(serviceReportManager.getCustom2());
                report.append(": ");
                if (showHoursAsTime)
                    report.append(Time.timeToString(new Time(session.getCustom2()), fullTimeNotation, fullTimeNotation));
                else
                    report.append(new Time(session.getCustom2()).getHours());
            }
            else {
                report.append(String.format("%s: %d", serviceReportManager.getCustom2(), session.realmGet$custom2()));
            }
        }

        // Same rules as custom item 1, using the manager's third flag and label.
        if (sendCustom3 && session.realmGet$custom3() != 0)
        {
            report.append("\n");
            if (serviceReportManager.isCustomItem3IsTime())
            {
                report.append(serviceReportManager.getCustom3());
                report.append(": ");
                if (showHoursAsTime)
                    report.append(Time.timeToString(new Time(session.getCustom3()), fullTimeNotation, fullTimeNotation));
                else
                    report.append(new Time(session.getCustom3()).getHours());
            }
            else {
                report.append(String.format("%s: %d", serviceReportManager.getCustom3(), session.realmGet$custom3()));
            }
        }

        return report.toString();
    }

    // ================================================
    //        Object constructor and "clear" method
    // ================================================


    public ServiceSession() {
        // For a Realm proxy subclass this sets up the object context before clear() calls the
        // overridden setters.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy)this).realm$injectObjectContext();
        }

        // Zeroes every counter, clears the flag and comment, and dates the new session to the
        // current time.
        clear();
    }


    /**
     * Field-by-field copy used to build an unmanaged duplicate of another session.
     */
    public ServiceSession(ServiceSession other)
    {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy)this).realm$injectObjectContext();
        }

        this.realmSet$booklets(other.realmGet$booklets());
        this.realmSet$books(other.realmGet$books());
        this.realmSet$tracts(other.realmGet$tracts());
        this.realmSet$retVisits(other.realmGet$retVisits());
        this.realmSet$minutes(other.realmGet$minutes());
        this.realmSet$magazines(other.realmGet$magazines());
        this.realmSet$studies(other.realmGet$studies());
        this.realmSet$rbcMinutes(other.realmGet$rbcMinutes());
        this.realmSet$studyPersons(other.realmGet$studyPersons());
        // Copies the date into a new Date so later changes to either session's date object do not
        // affect the other; other must have a non-null date.
        this.realmSet$date(new Date(other.realmGet$date().getTime()));
        this.realmSet$comment(other.realmGet$comment());
        this.realmSet$dvds(other.realmGet$dvds());
        this.realmSet$videoShowings(other.realmGet$videoShowings());
        this.realmSet$mileageKilometers(other.realmGet$mileageKilometers());
        this.realmSet$custom1(other.realmGet$custom1());
        this.realmSet$custom2(other.realmGet$custom2());
        this.realmSet$custom3(other.realmGet$custom3());
        this.realmSet$doneMinistry(other.realmGet$doneMinistry());
    }




    // ================================================
    //         Getters, setters and such
    // ================================================


    public Date getDate() {
        return realmGet$date();
    }

    public void setDate(Date date) {
        this.realmSet$date(date);
    }



    /**
     * Returns a new Time wrapping the stored minutes on each call, so changing the returned object
     * does not change the session; setHours must be called.
     */
    public Time getHours() {
        return new Time(realmGet$minutes());
    }

    /**
     * Stores whatever getTime returns, which must be the minute count the rest of the class
     * expects.
     */
    public void setHours(Time hours) {
        realmSet$minutes(hours.getTime());
    }

    /**
     * Same wrapping as getHours, for the second time total.
     */
    public Time getRbcHours() {
        return new Time(realmGet$rbcMinutes());
    }

    public void setRbcHours(Time rbcHours) {
        realmSet$rbcMinutes(rbcHours.getTime());
    }

    public int getRbcMinutes() {
        return realmGet$rbcMinutes();
    }

    public void setBooklets(int booklets) {
        realmSet$booklets(booklets);
    }

    public boolean getDoneMinistry() {
        return realmGet$doneMinistry();
    }

    public void setDoneMinistry(boolean doneMinistry) {
        realmSet$doneMinistry(doneMinistry);
    }

    /**
     * The stored value is kilometres; asking for miles multiplies by 0.621371, so 10 km gives
     * about 6.21.
     */
    public float getMileage(boolean getInKilometers) {
        return getInKilometers ? realmGet$mileageKilometers() : realmGet$mileageKilometers() * 0.621371f;
    }

    /**
     * Always stores kilometres. A miles value is divided by the factor, so 6.21371 miles is stored
     * as about 10 km. Round trips through float may differ slightly in the last digits.
     */
    public void setMileage(float mileage, boolean mileageIsInKilometers) {
        float valueToSave = mileage;

        if (!mileageIsInKilometers)
        {
            valueToSave = valueToSave / 0.621371f;
        }

        this.realmSet$mileageKilometers(valueToSave);
    }

    public int getMagazines() {
        return realmGet$magazines();
    }

    public void setMagazines(int magazines) {
        this.realmSet$magazines(magazines);
    }

    /**
     * Sum of the four placement kinds, used by the grouped one-line item and the old S4
     * publications line.
     */
    public int getPlacements(){
        return realmGet$magazines() + realmGet$booklets() + realmGet$books() + realmGet$tracts();
    }

    /**
     * The brochure getter and setter map onto the booklets field; there is no separate brochures
     * field.
     */
    public int getBrochures() {
        return realmGet$booklets();
    }

    public void setBrochures(int brochures) {
        this.realmSet$booklets(brochures);
    }

    public int getCustom1() {
        return realmGet$custom1();
    }

    public void setCustom1(int custom1) {
        this.realmSet$custom1(custom1);
    }

    /**
     * Wraps the stored custom value as minutes, like getHours, for custom items that count time.
     */
    public Time getCustom1Time() {
        return new Time(realmGet$custom1());
    }

    public int getCustom2() {
        return realmGet$custom2();
    }

    public void setCustom2(int custom2) {
        this.realmSet$custom2(custom2);
    }

    public Time getCustom2Time() {
        return new Time(realmGet$custom2());
    }

    public int getCustom3() {
        return realmGet$custom3();
    }

    public void setCustom3(int custom3) {
        this.realmSet$custom3(custom3);
    }

    public Time getCustom3Time() {
        return new Time(realmGet$custom3());
    }


    public String getComment() {
        return realmGet$comment();
    }

    public void setComment(String comment) {
        this.realmSet$comment(comment);
    }

    public int getBooks() {
        return realmGet$books();
    }

    public void setBooks(int books) {
        this.realmSet$books(books);
    }

    public int getTracts() {
        return realmGet$tracts();
    }

    public void setTracts(int tracts) {
        this.realmSet$tracts(tracts);
    }

    public int getDvds() {
        return realmGet$dvds();
    }

    public void setDvds(int dvds) {
        this.realmSet$dvds(dvds);
    }

    public int getVideoShowings() {
        return realmGet$videoShowings();
    }

    public void setVideoShowings(int videoShowings) {
        this.realmSet$videoShowings(videoShowings);
    }

    public int getRetVisits() {
        return realmGet$retVisits();
    }

    public void setRetVisits(int retVisits) {
        this.realmSet$retVisits(retVisits);
    }

    public int getAddedStudies() {
        return realmGet$studies();
    }

    public void setAddedStudies(int addedStudies) {
        this.realmSet$studies(addedStudies);
    }

    public int getStudyPersons() {
        return realmGet$studyPersons();
    }

    public void setStudyPersons(int studyPersons) {
        this.realmSet$studyPersons(studyPersons);
    }






    // ================================================
    //         Object-specific public methods
    // ================================================


    public boolean hasDoneMinistry() {
        // True for an explicit flag or any positive minutes, so a session with only placements and
        // no time is not counted as done.
        return realmGet$doneMinistry() || realmGet$minutes() > 0;
    }

    /**
     * Adds otherEntry's values into this session in place and returns this so calls can be
     * chained.
     */
    @SuppressWarnings("UnusedReturnValue")
    public ServiceSession add(ServiceSession otherEntry)
    {
        realmSet$booklets(realmGet$booklets() + otherEntry.realmGet$booklets());
        realmSet$books(realmGet$books() + otherEntry.realmGet$books());
        realmSet$tracts(realmGet$tracts() + otherEntry.realmGet$tracts());
        realmSet$retVisits(realmGet$retVisits() + otherEntry.realmGet$retVisits());
        realmSet$minutes(realmGet$minutes() + otherEntry.realmGet$minutes());
        realmSet$magazines(realmGet$magazines() + otherEntry.realmGet$magazines());
        realmSet$studies(realmGet$studies() + otherEntry.realmGet$studies());
        realmSet$rbcMinutes(realmGet$rbcMinutes() + otherEntry.realmGet$rbcMinutes());
        realmSet$dvds(realmGet$dvds() + otherEntry.realmGet$dvds());
        realmSet$videoShowings(realmGet$videoShowings() + otherEntry.realmGet$videoShowings());
        realmSet$mileageKilometers(realmGet$mileageKilometers() + otherEntry.realmGet$mileageKilometers());
        realmSet$custom1(realmGet$custom1() + otherEntry.realmGet$custom1());
        realmSet$custom2(realmGet$custom2() + otherEntry.realmGet$custom2());
        realmSet$custom3(realmGet$custom3() + otherEntry.realmGet$custom3());

        // The total takes the later of the two dates; otherEntry's date must be non-null whenever
        // this date is set.
        if (realmGet$date() == null || realmGet$date().before(otherEntry.realmGet$date()))
        {
            realmSet$date(otherEntry.realmGet$date());
        }

        // The comment is overwritten by otherEntry's, even when that one is null, so the last
        // entry added decides the comment.
        realmSet$comment(otherEntry.realmGet$comment());

        // Once any added entry has the flag set, the total keeps it.
        realmSet$doneMinistry(realmGet$doneMinistry() | otherEntry.realmGet$doneMinistry());

        return this;
    }

    /**
     * Subtracts otherEntry's counts and returns this. Nothing stops a count from going below zero.
     * The done-ministry flag is kept, as otherEntry's flag does not tell whether other entries
     * of this total were done.
     */
    @SuppressWarnings("UnusedReturnValue")
    public ServiceSession remove(ServiceSession otherEntry)
    {
        realmSet$booklets(realmGet$booklets() - otherEntry.realmGet$booklets());
        realmSet$books(realmGet$books() - otherEntry.realmGet$books());
        realmSet$tracts(realmGet$tracts() - otherEntry.realmGet$tracts());
        realmSet$retVisits(realmGet$retVisits() - otherEntry.realmGet$retVisits());
        realmSet$minutes(realmGet$minutes() - otherEntry.realmGet$minutes());
        realmSet$magazines(realmGet$magazines() - otherEntry.realmGet$magazines());
        realmSet$studies(realmGet$studies() - otherEntry.realmGet$studies());
        realmSet$rbcMinutes(realmGet$rbcMinutes() - otherEntry.realmGet$rbcMinutes());
        realmSet$dvds(realmGet$dvds() - otherEntry.realmGet$dvds());
        realmSet$videoShowings(realmGet$videoShowings() - otherEntry.realmGet$videoShowings());
        realmSet$mileageKilometers(realmGet$mileageKilometers() - otherEntry.realmGet$mileageKilometers());
        realmSet$custom1(realmGet$custom1() - otherEntry.realmGet$custom1());
        realmSet$custom2(realmGet$custom2() - otherEntry.realmGet$custom2());
        realmSet$custom3(realmGet$custom3() - otherEntry.realmGet$custom3());

        // As in add, the date moves forward to otherEntry's date when that is later and is never
        // moved back.
        if (realmGet$date() == null || realmGet$date().before(otherEntry.realmGet$date()))
        {
            realmSet$date(otherEntry.realmGet$date());
        }

        return this;
    }

    // Methods
    public ServiceSession set(ServiceSession other) {
        // Overwrites every field of this session with other's values and returns this; unlike add,
        // nothing is merged.
        realmSet$booklets(other.realmGet$booklets());
        realmSet$books(other.realmGet$books());
        realmSet$tracts(other.realmGet$tracts());
        realmSet$retVisits(other.realmGet$retVisits());
        realmSet$minutes(other.realmGet$minutes());
        realmSet$magazines(other.realmGet$magazines());
        realmSet$studies(other.realmGet$studies());
        realmSet$rbcMinutes(other.realmGet$rbcMinutes());
        // A new Date object keeps the two sessions from sharing one; other's date must be
        // non-null.
        realmSet$date(new Date(other.realmGet$date().getTime()));
        realmSet$comment(other.realmGet$comment());
        realmSet$dvds(other.realmGet$dvds());
        realmSet$videoShowings(other.realmGet$videoShowings());
        realmSet$mileageKilometers(other.realmGet$mileageKilometers());
        realmSet$studyPersons(other.realmGet$studyPersons());
        realmSet$custom1(other.realmGet$custom1());
        realmSet$custom2(other.realmGet$custom2());
        realmSet$custom3(other.realmGet$custom3());
        realmSet$doneMinistry(other.realmGet$doneMinistry());

        return this;
    }

    // Methods
    public void clear() {
        // Resets this session to the state the default constructor creates.
        realmSet$booklets(0);
        realmSet$books(0);
        realmSet$tracts(0);
        realmSet$retVisits(0);
        realmSet$minutes(0);
        realmSet$magazines(0);
        realmSet$studies(0);
        realmSet$rbcMinutes(0);
        realmSet$studyPersons(0);
        realmSet$dvds(0);
        realmSet$videoShowings(0);
        realmSet$mileageKilometers(0f);
        // A cleared session is dated now, not left null, so the date checks and copies that read
        // it do not hit null.
        realmSet$date(new Date());
        realmSet$comment(null);
        realmSet$custom1(0);
        realmSet$custom2(0);
        realmSet$custom3(0);
        realmSet$doneMinistry(false);
    }

    /**
     * True only when every counter and the flag are zero or false; the comment and date are not
     * checked, so a session with only a comment still counts as empty.
     */
    public boolean isSessionEmpty() {
        return realmGet$doneMinistry() == false &&
                realmGet$booklets() == 0 &&
                realmGet$books() == 0 &&
                realmGet$retVisits() == 0 &&
                realmGet$minutes() == 0 &&
                realmGet$rbcMinutes() == 0 &&
                realmGet$studies() == 0 &&
                realmGet$studyPersons() == 0 &&
                realmGet$magazines() == 0 &&
                realmGet$dvds() == 0 &&
                realmGet$videoShowings() == 0 &&
                realmGet$tracts() == 0 &&
                realmGet$mileageKilometers() == 0f &&
                realmGet$custom1() == 0 &&
                realmGet$custom2() == 0 &&
                realmGet$custom3() == 0;
    }

    /**
     * Null and empty comments are treated the same, matching the checks in the reports and in
     * saveToFileRaw.
     */
    public boolean hasComment()
    {
        return realmGet$comment() != null && realmGet$comment().length() > 0;
    }

    /**
     * Instance form of the static check, using this session's date.
     */
    public boolean isBeforeJan2016()
    {
        return isBeforeJan2016(realmGet$date());
    }

    public boolean isBeforeOctober2023() {
        Calendar cal = Calendar.getInstance();
        cal.set(2023, Calendar.OCTOBER, 1, 0, 0, 0);

        // The result comes only from the static check on the stored date; the calendar built just
        // above does not take part.
        return isBeforeOctober2023(realmGet$date());
    }


    /**
     * Reads fields in a fixed binary order that must match whatever wrote the stream;
     * streamVersion gates fields added later.
     */
    public void loadFromFileObjectStream(ObjectDataInputStream stream, int streamVersion) throws Exception {
        try {
            realmSet$minutes(stream.readInt());
            realmSet$rbcMinutes(stream.readInt());
            realmSet$magazines(stream.readInt());
            realmSet$booklets(stream.readInt());
            realmSet$books(stream.readInt());
            realmSet$tracts(stream.readInt());
            realmSet$retVisits(stream.readInt());
            realmSet$studies(stream.readInt());
            realmSet$studyPersons(stream.readInt());
            realmSet$mileageKilometers(stream.readFloat());
            realmSet$dvds(stream.readInt());
            realmSet$custom1(stream.readInt());
            realmSet$custom2(stream.readInt());
            realmSet$custom3(stream.readInt());
            realmSet$date(stream.readDate());
            realmSet$comment(stream.readString());
            // Streams below version 17 carry no video showings, so the field keeps whatever value
            // it had before the call.
            if (streamVersion >= 17) {
                realmSet$videoShowings(stream.readInt());
            }
            // Streams below version 22 carry no done-ministry flag, so it keeps its prior value.
            if (streamVersion >= 22) {
                realmSet$doneMinistry(stream.readBoolean());
            }
        }
        catch (Exception ex) {
            // Logs the failure under a fixed tag and rethrows, so the caller still sees the
            // original exception.
            LogToSD.write("ServiceSession.loadFromFileObjectStream 1", ex.getMessage());
            throw ex;
        }
    }





    /**
     * Writes the session as a JSON object named "SS". The generator must already be inside an
     * object, since the call writes a field name before the value.
     */
    public void saveToFileRaw(JsonGenerator generator) throws Exception {
        try {
            // Opens the object; every field below is written inside it until the matching
            // writeEndObject.
            generator.writeObjectFieldStart("SS");

            // Zero values are left out to keep the file small. loadFromFileRaw keeps the current
            // value for a missing key, so it needs a cleared instance to read the zeros back.
            if (realmGet$minutes() != 0) {
                generator.writeNumberField("Hm", realmGet$minutes());
            }

            if (realmGet$rbcMinutes() != 0) {
                generator.writeNumberField("RBCm", realmGet$rbcMinutes());
            }

            if (realmGet$magazines() != 0) {
                generator.writeNumberField("M", realmGet$magazines());
            }

            if (realmGet$booklets() != 0) {
                generator.writeNumberField("Br", realmGet$booklets());
            }

            if (realmGet$books() != 0) {
                generator.writeNumberField("Bk", realmGet$books());
            }

            if (realmGet$tracts() != 0) {
                generator.writeNumberField("T", realmGet$tracts());
            }

            if (realmGet$retVisits() != 0) {
                generator.writeNumberField("RV", realmGet$retVisits());
            }

            if (realmGet$studies() != 0) {
                generator.writeNumberField("S", realmGet$studies());
            }

            if (realmGet$studyPersons() != 0) {
                generator.writeNumberField("SP", realmGet$studyPersons());
            }

            if (realmGet$mileageKilometers() != 0f) {
                // The float is written as kilometres, the same unit the field holds.
                generator.writeNumberField("mil", realmGet$mileageKilometers());
            }

            if (realmGet$dvds() != 0) {
                generator.writeNumberField("V", realmGet$dvds());
            }

            if (realmGet$videoShowings() != 0) {
                generator.writeNumberField("VS", realmGet$videoShowings());
            }

            if (realmGet$custom1() != 0) {
                generator.writeNumberField("C1", realmGet$custom1());
            }

            if (realmGet$custom2() != 0) {
                generator.writeNumberField("C2", realmGet$custom2());
            }

            if (realmGet$custom3() != 0) {
                generator.writeNumberField("C3", realmGet$custom3());
            }

            // The date is always written as epoch milliseconds; a missing date is saved as the
            // time of the save.
            if (realmGet$date() != null) {
                generator.writeNumberField("SD", realmGet$date().getTime());
            }
            else {
                generator.writeNumberField("SD", new Date().getTime());
            }

            // A null or empty comment is left out, and on load the comment then keeps the reader's
            // existing value.
            if (realmGet$comment() != null && realmGet$comment().length() > 0) {
                generator.writeStringField("C", realmGet$comment());
            }

            // Only a true flag is written, so a reader sees "DM" only when the flag is set.
            if (realmGet$doneMinistry()) {
                generator.writeBooleanField("DM", true);
            }

            generator.writeEndObject(); // end ServiceSession object
        }
        catch (Exception ex) {
            LogToSD.write("ServiceSession.saveToFileRaw 1", ex.getMessage());
            throw ex;
        }
    }

    /**
     * Reads the object written by saveToFileRaw. The parser must sit on the "SS" field name,
     * because the first nextToken is expected to land on the opening brace.
     */
    public void loadFromFileRaw(JsonParser parser) throws Exception {
        try {
            // After this call the loop below starts inside the object, at its first field name or
            // its closing brace.
            parser.nextToken(); // move cursor to ServiceSession object

            // Each pass reads a field name, then moves to that field's value; the loop stops at
            // the object's closing brace.
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String currentName = parser.getCurrentName();
                parser.nextToken(); // move to value

                // "H" and "RBC" hold hour values as floats that Time.toMinutes turns into minutes.
                // saveToFileRaw never writes them; it writes only the "Hm"/"RBCm" minute keys
                // below.
                if ("H".equals(currentName)) {
                    realmSet$minutes(Time.toMinutes(parser.getFloatValue()));
                } else if ("Hm".equals(currentName)) {
                    realmSet$minutes(parser.getIntValue());
                } else if ("RBC".equals(currentName)) {
                    realmSet$rbcMinutes(Time.toMinutes(parser.getFloatValue()));
                } else if ("RBCm".equals(currentName)) {
                    realmSet$rbcMinutes(parser.getIntValue());
                } else if ("M".equals(currentName)) {
                    realmSet$magazines(parser.getIntValue());
                } else if ("Br".equals(currentName)) {
                    realmSet$booklets(parser.getIntValue());
                } else if ("Bk".equals(currentName)) {
                    realmSet$books(parser.getIntValue());
                } else if ("T".equals(currentName)) {
                    realmSet$tracts(parser.getIntValue());
                } else if ("RV".equals(currentName)) {
                    realmSet$retVisits(parser.getIntValue());
                } else if ("S".equals(currentName)) {
                    realmSet$studies(parser.getIntValue());
                } else if ("SP".equals(currentName)) {
                    realmSet$studyPersons(parser.getIntValue());
                } else if ("mil".equals(currentName)) {
                    realmSet$mileageKilometers(parser.getFloatValue());
                } else if ("V".equals(currentName)) {
                    realmSet$dvds(parser.getIntValue());
                } else if ("VS".equals(currentName)) {
                    realmSet$videoShowings(parser.getIntValue());
                } else if ("C1".equals(currentName)) {
                    realmSet$custom1(parser.getIntValue());
                } else if ("C2".equals(currentName)) {
                    realmSet$custom2(parser.getIntValue());
                } else if ("C3".equals(currentName)) {
                    realmSet$custom3(parser.getIntValue());
                } else if ("C".equals(currentName)) {
                    // getText returns the string value the parser is now on, after the value token
                    // step above.
                    realmSet$comment(parser.getText());
                } else if ("SD".equals(currentName)) {
                    // Milliseconds since the epoch, the same form saveToFileRaw writes.
                    realmSet$date(new Date(parser.getLongValue()));
                } else if ("DM".equals(currentName)) {
                    realmSet$doneMinistry(parser.getBooleanValue());
                } else {
                    // Any key not listed stops the load with an exception, so a file with an extra
                    // field fails as a whole instead of skipping it.
                    throw new IllegalStateException("Unrecognized field '" + currentName + "'!");
                }
            }
        }
        catch (Exception ex) {
            // Logs under a fixed tag and rethrows; fields read before the failure stay set on this
            // object.
            LogToSD.write("ServiceSession.loadFromFileRaw 1", ex.getMessage());
            throw ex;
        }
    }

    // ================================================
    //       Parcel stuff, required interfaces
    // ================================================


    protected ServiceSession(Parcel in) {
        // Parcel constructor used by CREATOR; it sets up a Realm proxy's context first, like the
        // other constructors.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy)this).realm$injectObjectContext();
        }

        // The read order must match writeToParcel field for field, because a Parcel holds no
        // names.
        realmSet$minutes(in.readInt());
        realmSet$rbcMinutes(in.readInt());
        realmSet$magazines(in.readInt());
        realmSet$booklets(in.readInt());
        realmSet$books(in.readInt());
        realmSet$tracts(in.readInt());
        // Mileage sits sixth in the Parcel order, not in its place in the file stream order; the
        // two formats must not be mixed up.
        realmSet$mileageKilometers(in.readFloat());
        realmSet$retVisits(in.readInt());
        realmSet$studies(in.readInt());
        realmSet$studyPersons(in.readInt());
        realmSet$dvds(in.readInt());
        realmSet$videoShowings(in.readInt());
        realmSet$date(ParcelHelper.readDateFromParcel(in));
        realmSet$comment(ParcelHelper.readStringFromParcel(in));
        realmSet$custom1(in.readInt());
        realmSet$custom2(in.readInt());
        realmSet$custom3(in.readInt());
        // The flag travels as a single byte, and any non-zero byte reads back as true.
        realmSet$doneMinistry(in.readByte() != 0);
    }

    /**
     * Writes fields in exactly the order the Parcel constructor reads them; adding a field means
     * changing both in the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(realmGet$minutes());
        dest.writeInt(realmGet$rbcMinutes());
        dest.writeInt(realmGet$magazines());
        dest.writeInt(realmGet$booklets());
        dest.writeInt(realmGet$books());
        dest.writeInt(realmGet$tracts());
        dest.writeFloat(realmGet$mileageKilometers());
        dest.writeInt(realmGet$retVisits());
        dest.writeInt(realmGet$studies());
        dest.writeInt(realmGet$studyPersons());
        dest.writeInt(realmGet$dvds());
        dest.writeInt(realmGet$videoShowings());
        ParcelHelper.writeDateToParcel(dest, realmGet$date());
        ParcelHelper.writeStringToParcel(dest, realmGet$comment());
        dest.writeInt(realmGet$custom1());
        dest.writeInt(realmGet$custom2());
        dest.writeInt(realmGet$custom3());
        dest.writeByte((byte) (realmGet$doneMinistry() ? 1 : 0));
    }

    /**
     * Zero means no special contents such as file descriptors are flattened into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable contract requires this static field, which the platform uses to rebuild
     * sessions and arrays of them.
     */
    public static final Creator<ServiceSession> CREATOR = new Creator<ServiceSession>() {
        @Override
        public ServiceSession createFromParcel(Parcel in) {
            return new ServiceSession(in);
        }

        @Override
        public ServiceSession[] newArray(int size) {
            return new ServiceSession[size];
        }
    };

    // ================================================
    //       Realm proxy accessors
    // ================================================

    @Override
    public int realmGet$booklets() {
        // The accessors below read and write the plain fields. For a managed object, a Realm proxy
        // subclass overrides them, which is why all other code here goes through them instead of
        // the fields.
        return booklets;
    }

    @Override
    public int realmGet$books() {
        return books;
    }

    @Override
    public String realmGet$comment() {
        return comment;
    }

    @Override
    public int realmGet$custom1() {
        return custom1;
    }

    @Override
    public int realmGet$custom2() {
        return custom2;
    }

    @Override
    public int realmGet$custom3() {
        return custom3;
    }

    @Override
    public Date realmGet$date() {
        return date;
    }

    @Override
    public boolean realmGet$doneMinistry() {
        return doneMinistry;
    }

    @Override
    public int realmGet$dvds() {
        return dvds;
    }

    @Override
    public int realmGet$magazines() {
        return magazines;
    }

    @Override
    public float realmGet$mileageKilometers() {
        return mileageKilometers;
    }

    @Override
    public int realmGet$minutes() {
        return minutes;
    }

    @Override
    public int realmGet$rbcMinutes() {
        return rbcMinutes;
    }

    @Override
    public int realmGet$retVisits() {
        return retVisits;
    }

    @Override
    public int realmGet$studies() {
        return studies;
    }

    @Override
    public int realmGet$studyPersons() {
        return studyPersons;
    }

    @Override
    public int realmGet$tracts() {
        return tracts;
    }

    @Override
    public int realmGet$videoShowings() {
        return videoShowings;
    }

    @Override
    public void realmSet$booklets(int booklets) {
        this.booklets = booklets;
    }

    @Override
    public void realmSet$books(int books) {
        this.books = books;
    }

    @Override
    public void realmSet$comment(String comment) {
        this.comment = comment;
    }

    @Override
    public void realmSet$custom1(int custom1) {
        this.custom1 = custom1;
    }

    @Override
    public void realmSet$custom2(int custom2) {
        this.custom2 = custom2;
    }

    @Override
    public void realmSet$custom3(int custom3) {
        this.custom3 = custom3;
    }

    @Override
    public void realmSet$date(Date date) {
        this.date = date;
    }

    @Override
    public void realmSet$doneMinistry(boolean doneMinistry) {
        this.doneMinistry = doneMinistry;
    }

    @Override
    public void realmSet$dvds(int dvds) {
        this.dvds = dvds;
    }

    @Override
    public void realmSet$magazines(int magazines) {
        this.magazines = magazines;
    }

    @Override
    public void realmSet$mileageKilometers(float mileageKilometers) {
        this.mileageKilometers = mileageKilometers;
    }

    @Override
    public void realmSet$minutes(int minutes) {
        this.minutes = minutes;
    }

    @Override
    public void realmSet$rbcMinutes(int rbcMinutes) {
        this.rbcMinutes = rbcMinutes;
    }

    @Override
    public void realmSet$retVisits(int retVisits) {
        this.retVisits = retVisits;
    }

    @Override
    public void realmSet$studies(int studies) {
        this.studies = studies;
    }

    @Override
    public void realmSet$studyPersons(int studyPersons) {
        this.studyPersons = studyPersons;
    }

    @Override
    public void realmSet$tracts(int tracts) {
        this.tracts = tracts;
    }

    @Override
    public void realmSet$videoShowings(int videoShowings) {
        this.videoShowings = videoShowings;
    }

}
