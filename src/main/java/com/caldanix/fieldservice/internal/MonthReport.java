/*
 * Keeps one month's service record as a Realm object: the running report total, the goal, a
 * profile code, school entries and a per-day session list, each group with its own last-modified
 * timestamp. Mutators apply their changes through RealmHelper.write and stamp the matching
 * timestamp, and adding or removing a session updates the report total and the daily list
 * together. The timestamps drive merge, which takes each group from the other copy only where that
 * copy is newer. Data comes in from a legacy binary stream or from JSON with short keys, goes out
 * as JSON, and updateToNewVersion backfills values that older files lacked.
 */
package com.caldanix.fieldservice.internal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * this class is responsible for storing and handling one month report.
 *        It holds the month report, month goal, auxiliary profile and school report.
 */

public class MonthReport extends RealmObject {
    /**
     * Set when the goal changes; merge compares it to decide whether the other copy's goal
     * replaces this one.
     */
    Date mLastGoalModified;
    /**
     * Set when the report total or the daily list changes; merge uses it to pick which copy's
     * report and daily items survive.
     */
    Date mLastReportModified;
    /**
     * Timestamp for the school list, compared in merge in the same way as the other three.
     */
    Date mLastSchoolModified;
    /**
     * Covers the sent flag and the profile code, which merge always takes over together.
     */
    Date mLastMonthModified;
    private boolean mbHasBeenSent;
    // 0 = none, 1 = auxiliary 50, 2 = auxiliary 30, 3 = Bethel service
    private int meProfileMonth;
    /**
     * Running total of all sessions added this month; addServiceSession adds into it and
     * removeServiceSession takes away from it.
     */
    ServiceSession moMonthReport;
    ServiceSession moMonthGoal;
    /**
     * Null until the first school item is added or loaded; readers must allow for both null and
     * empty.
     */
    RealmList<SchoolInfoItem> mlstSchoolInfo;
    /**
     * Key for stored copies: merge refuses to combine reports whose ids differ, and the Realm
     * query inside merge looks a report up by it.
     */
    private long id;

    /**
     * One entry per calendar day, kept sorted by SessionDateCompare when addToDailyList appends;
     * null until first needed.
     */
    RealmList<ServiceSession> mlstDailyItems;

    /**
     * Leaves id at 0, which loadFromFileRaw rejects for file version 18 or later unless the JSON
     * supplies an "Id".
     */
    public MonthReport()
    {
        mlstDailyItems = null;
        mLastReportModified = null;
        mLastGoalModified = null;
        mLastMonthModified = null;
        mlstSchoolInfo = null;
        mLastSchoolModified = null;
        meProfileMonth = 0;
        moMonthGoal = new ServiceSession();
        moMonthReport = new ServiceSession();
        mbHasBeenSent = false;

    }

    /**
     * Same start state as the no-argument constructor, but the id is taken from the argument.
     */
    public MonthReport(int iLastServiceYear) {
        mlstDailyItems = null;
        mLastReportModified = null;
        mLastGoalModified = null;
        mLastMonthModified = null;
        mlstSchoolInfo = null;
        mLastSchoolModified = null;

        meProfileMonth = 0;
        moMonthGoal = new ServiceSession();
        moMonthReport = new ServiceSession();
        mbHasBeenSent = false;
        this.id = iLastServiceYear;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * returns month profile.
     */
    public int getMonthProfile() {
        return meProfileMonth;
    }

    /**
     * Maps the older text profile names from the "Prof" JSON key to the numeric codes; any other
     * text throws AssertionError, which loadFromFileRaw logs and rethrows.
     */
    private int getMonthProfile(String sProfileName) {
        if (sProfileName.equals("eProfileNone"))
            return 0;

        if (sProfileName.equals("eAuxialiary50"))
            return 1;

        if (sProfileName.equals("eAuxialiary30"))
            return 2;

        if (sProfileName.equals("eBethelService"))
            return 3;

        throw new AssertionError("Unknown state");
    }

    /**
     * adds service session to month report
     */
    public void addServiceSession(final ServiceSession session) {
        // The report total and the daily list are updated in the same writer so the two stay
        // consistent; the report's date follows the most recently added session.
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                moMonthReport.add(session);
                moMonthReport.setDate(session.getDate());
                addToDailyList(session);
                mLastReportModified = new Date();
            }
        }, isManaged());
    }

    /**
     * adds a school item to the report
     */
    public void addSchoolItem(final SchoolInfoItem item) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (mlstSchoolInfo == null) {
                    mlstSchoolInfo = new RealmList<>();
                }
                // Stores a copy made by the SchoolInfoItem copy constructor, so later changes to
                // the caller's item are not reflected here.
                mlstSchoolInfo.add(new SchoolInfoItem(item));
                mLastSchoolModified = new Date();
            }
        }, isManaged());
    }

    /**
     * Removes only the first entry whose hours and name both match; duplicates beyond it remain.
     */
    public void removeSchoolItem(final String sName, final int iHours) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (mlstSchoolInfo == null) {
                    return;
                }
                for (SchoolInfoItem item : mlstSchoolInfo) {
                    if (item.miHours == iHours &&
                            item.msName.equals(sName)) {
                        // The loop breaks right after removal, so the list is never iterated again
                        // after being changed.
                        mlstSchoolInfo.remove(item);
                        if (isManaged()) {
                            // For a managed report the item is also deleted from Realm, not just
                            // unlinked from the list.
                            item.deleteFromRealm();
                        }
                        mLastSchoolModified = new Date();
                        break;
                    }
                }
            }
        }, isManaged());
    }

    public RealmList<SchoolInfoItem> getSchoolInfoItem() {
        return mlstSchoolInfo;
    }

    /**
     * Changes only the report total's date; no timestamp is stamped, so merge does not treat this
     * as a newer report.
     */
    void updateDate(final Date date) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                moMonthReport.setDate(date);
            }
        }, isManaged());
    }

    public List<ServiceSession> getDailyItems() {
        return mlstDailyItems;
    }

    /**
     * Replaces the whole daily list with the given items; a managed list has its old entries
     * deleted from Realm first, an unmanaged one is just cleared.
     */
    void setDailyItems(final ArrayList<ServiceSession> items) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (mlstDailyItems == null) {
                    mlstDailyItems = new RealmList<>();
                }
                if (isManaged()) {
                    mlstDailyItems.deleteAllFromRealm();
                } else {
                    mlstDailyItems.clear();
                }

                mlstDailyItems.addAll(items);
            }
        }, isManaged());
    }

    /**
     * Empties the daily list but keeps it non-null; a null or already empty list is left
     * untouched.
     */
    void removeDailyItems() {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (mlstDailyItems != null && !mlstDailyItems.isEmpty()) {
                    if (isManaged()) {
                        // Each managed object is deleted one by one from the head of the list
                        // until the list reports it is empty, then deleteAllFromRealm runs on the
                        // now empty list.
                        while (mlstDailyItems.size() > 0) {
                            mlstDailyItems.get(0).deleteFromRealm();
                        }
                        mlstDailyItems.deleteAllFromRealm();
                    } else {
                        mlstDailyItems.clear();
                    }
                }
            }
        }, isManaged());
    }

    /**
     * Takes the session out of the total and out of the matching day entry, which
     * removeFromDailyList finds with SessionDateCompare.
     */
    public void removeServiceSession(final ServiceSession session) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                moMonthReport.remove(session);
                mLastReportModified = new Date();
                removeFromDailyList(session);
            }
        }, isManaged());
    }

    /**
     * Copies the session's values into the existing goal object rather than replacing the
     * reference.
     */
    public void setMonthGoal(final ServiceSession session) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                moMonthGoal.set(session);
                mLastGoalModified = new Date();
            }
        }, isManaged());
    }

    /**
     * Stamps the goal timestamp without changing the goal, so the next merge treats this copy's
     * goal as newer.
     */
    public void updateGoalDate() {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                mLastGoalModified = new Date();
            }
        }, isManaged());
    }

    public ServiceSession getMonthGoal() {
        return moMonthGoal;
    }

    public ServiceSession getMonthReport() {
        return moMonthReport;
    }

    /**
     * removes the remaining minutes from the month report and the daily items,
     * adding the given comment to each changed daily item.
     */
    public void transferMinutes(final String sComment, final boolean bAddQuarter) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                int iMinutes;

                // With bAddQuarter the amount removed is whatever HelpFunctions derives from the
                // report's minutes; without it, all the minutes past the full hour are removed.
                if (bAddQuarter)
                    iMinutes = HelpFunctions.getRemaindingMinutesFromQuarters(moMonthReport.getHours().getMinutes());
                else
                    iMinutes = moMonthReport.getHours().getMinutes();

                // Keeps the whole hours and subtracts the removed minutes from the report total
                // before the daily items are adjusted.
                moMonthReport.setHours(new Time(moMonthReport.getHours().getHours(), moMonthReport.getHours().getMinutes() - iMinutes));

                // The removed amount is then taken from the daily items in list order. Example:
                // removing 40 when the first item holds 25 empties that item and leaves 15, and a
                // next item holding 70 drops to 55 and the loop stops; each item touched gets
                // sComment appended after ", " or as its whole comment if it had none.
                if (mlstDailyItems != null && iMinutes != 0) {
                    for (ServiceSession session : mlstDailyItems) {
                        Time time = new Time(0, iMinutes);
                        // getTime() is compared with and subtracted from iMinutes in the same
                        // unit; items holding zero take neither branch and keep their comment
                        // unchanged.
                        if (session.getHours().getTime() >= iMinutes) {
                            session.setHours(session.getHours().substract(time));

                            String sCommentPrev = session.getComment();
                            if (sCommentPrev != null && sCommentPrev.length() > 0) {
                                session.setComment(sCommentPrev + ", " + sComment);
                            } else {
                                session.setComment(sComment);
                            }
                            break;
                        } else if (session.getHours().getTime() > 0) {
                            iMinutes -= session.getHours().getTime();
                            session.setHours(session.getHours().substract(session.getHours()));

                            String sCommentPrev = session.getComment();
                            if (sCommentPrev != null && sCommentPrev.length() > 0) {
                                session.setComment(sCommentPrev + ", " + sComment);
                            } else {
                                session.setComment(sComment);
                            }
                        }
                    }
                }

                mLastReportModified = new Date();
            }
        });
    }

    /**
     * return true if profile is auxiliary 30/50.
     */
    public boolean isAuxiliry() {
        // Codes 1 and 2 both count as auxiliary; 0 and 3 do not.
        return meProfileMonth == 2 || meProfileMonth == 1;
    }

    /**
     * returns true if profile is none.
     */
    public boolean isProfileNone() {
        return meProfileMonth == 0;
    }

    /**
     * returns true if profile is auxiliary 30
     */
    public boolean isAuxiliry30() {
        return meProfileMonth == 2;
    }

    /**
     * returns true if profile is auxiliary 50.
     */
    public boolean isAuxiliry50() {
        return meProfileMonth == 1;
    }

    /**
     * returns true if profile is bethelite.
     */
    public boolean isBethelite() {
        return meProfileMonth == 3;
    }

    /**
     * sets month profile.
     */
    public void setMonthProfile(final int eProfile) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                meProfileMonth = eProfile;
                mLastMonthModified = new Date();
            }
        }, isManaged());
    }

    /**
     * returns true if report has been sent.
     */
    public boolean hasBeenSent() {
        return mbHasBeenSent;
    }

    /**
     * marks report as sent.
     */
    public void setSent() {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                mbHasBeenSent = true;
                mLastMonthModified = new Date();
            }
        }, isManaged());
    }

    /**
     * returns true if month report is empty.
     */
    public boolean isMonthEmpty() {
        // The daily list is not checked, so a month with only daily items and an empty total still
        // counts as empty.
        boolean bEmpty = moMonthGoal.isSessionEmpty() &&
                moMonthReport.isSessionEmpty() &&
                meProfileMonth == 0 &&
                (mlstSchoolInfo == null || mlstSchoolInfo.size() == 0);

        return bEmpty;
    }

    public boolean isMonthReportEmpty() {
        return moMonthReport.isSessionEmpty();

    }

    /**
     * loads report from a binary data stream.
     */
    public void loadFromDataStream(ObjectDataInputStream stream, int iFileVersion) throws Exception {
        // Fields are read in a fixed order that defines the binary format, so the read order must
        // not change.
        try {
            moMonthReport.loadFromFileObjectStream(stream, iFileVersion);

            int iDailyCount = stream.readInt();
            // A count of zero or less leaves the daily list null rather than empty.
            if (iDailyCount > 0) {
                mlstDailyItems = new RealmList<>();
                for (int i = 0; i < iDailyCount; ++i) {
                    ServiceSession session = new ServiceSession();
                    session.loadFromFileObjectStream(stream, iFileVersion);
                    mlstDailyItems.add(session);
                }
            } else {
                mlstDailyItems = null;
            }

            // Files at version 17 or older carry an extra session list and an optional extra
            // session that are read here only to advance the stream.
            if (iFileVersion <= 17) {
                // older versions stored an extra list of sessions which is read and discarded
                int iSkipCount = stream.readInt();
                for (int i = 0; i < iSkipCount; ++i) {
                    new ServiceSession().loadFromFileObjectStream(stream, iFileVersion);
                }
            }

            mLastReportModified = stream.readDate();

            if (iFileVersion <= 17 && stream.readBoolean()) {
                new ServiceSession().loadFromFileObjectStream(stream, iFileVersion);
            }

            // The goal is present only when its flag is true; otherwise it keeps its constructor
            // state.
            if (stream.readBoolean()) {
                moMonthGoal.loadFromFileObjectStream(stream, iFileVersion);
            }
            mLastGoalModified = stream.readDate();
            mbHasBeenSent = stream.readBoolean();
            mLastMonthModified = stream.readDate();
            meProfileMonth = stream.readInt();

            int iSchoolCount = stream.readInt();
            // The school list is always created here, so after a binary load it is empty rather
            // than null even with a count of zero.
            mlstSchoolInfo = new RealmList<>();
            for (int i = 0; i < iSchoolCount; ++i) {
                SchoolInfoItem item = new SchoolInfoItem();
                item.loadFromDataStream(stream);
                mlstSchoolInfo.add(item);
            }
            mLastSchoolModified = stream.readDate();
        } catch (Exception e) {
            LogToSD.write("MonthReport.loadFromDataStream 1", e.getMessage());
            throw e;
        }
    }

    /**
     * saves report to a raw file.
     */
    public void saveToFileRaw(JsonGenerator stream) throws Exception {
        try {
            // Everything goes into one "M" object; each key is written only when its value differs
            // from the default, so loadFromFileRaw must treat every key as optional.
            stream.writeObjectFieldStart("M");
            if (!moMonthReport.isSessionEmpty()) {
                stream.writeObjectFieldStart("RP");
                moMonthReport.saveToFileRaw(stream);
                stream.writeEndObject();
            }
            if (!moMonthGoal.isSessionEmpty()) {
                stream.writeObjectFieldStart("RG");
                moMonthGoal.saveToFileRaw(stream);
                stream.writeEndObject();
            }
            if (meProfileMonth != 0) {
                stream.writeNumberField("ProfI", meProfileMonth);
            }
            if (mbHasBeenSent) {
                stream.writeBooleanField("S", mbHasBeenSent);
            }
            if (mLastReportModified != null) {
                // Timestamps are written as epoch milliseconds, which loadFromFileRaw turns back
                // into Date objects.
                stream.writeNumberField("RM", mLastReportModified.getTime());
            }
            if (mLastGoalModified != null) {
                stream.writeNumberField("GM", mLastGoalModified.getTime());
            }
            if (mLastMonthModified != null) {
                stream.writeNumberField("MM", mLastMonthModified.getTime());
            }
            if (mLastSchoolModified != null) {
                stream.writeNumberField("SM", mLastSchoolModified.getTime());
            }

            if (mlstSchoolInfo != null && mlstSchoolInfo.size() > 0) {
                // Each school item writes its own fields inside the "Sh" object; the matching
                // reader loops until that object's end token.
                stream.writeObjectFieldStart("Sh");
                synchronized (mlstSchoolInfo) {
                    for (SchoolInfoItem item : mlstSchoolInfo) {
                        item.saveToFileRaw(stream);
                    }
                }
                stream.writeEndObject();
            }

            if (mlstDailyItems != null && mlstDailyItems.size() > 0) {
                stream.writeObjectFieldStart("Daily");
                synchronized (mlstDailyItems) {
                    for (ServiceSession session : mlstDailyItems) {
                        session.saveToFileRaw(stream);
                    }
                }
                stream.writeEndObject();
            }

            // The id is written every time, including 0, so newer loaders can check it.
            stream.writeNumberField("Id", id);

            stream.writeEndObject();
        } catch (Exception e) {
            LogToSD.write("MonthReport.saveToFileRaw 1", e.getMessage());
            throw e;
        }
    }

    /**
     * loads report from raw file.
     */
    public void loadFromFileRaw(JsonParser parser, int iFileVersion) throws Exception {
        try {
            boolean bRPFound = false;
            boolean bAux = false;
            // Consumes the "M" object's start token; the loop then reads one field name and steps
            // onto its value on each pass.
            parser.nextToken(); // JsonToken.START_OBJECT
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();
                parser.nextToken();

                if ("RP".equals(fieldName)) {
                    // The extra nextToken calls around the nested reader position the parser for
                    // it and move past the nested object afterwards; changing either puts the loop
                    // out of step.
                    parser.nextToken();
                    moMonthReport.loadFromFileRaw(parser);
                    parser.nextToken();
                    bRPFound = true;
                } else if ("RG".equals(fieldName)) {
                    parser.nextToken();
                    moMonthGoal.loadFromFileRaw(parser);
                    parser.nextToken();
                } else if ("A".equals(fieldName)) {
                    if (parser.getBooleanValue()) {
                        bAux = true;
                    }
                } else if ("A30".equals(fieldName)) {
                    meProfileMonth = 2;
                } else if ("Id".equals(fieldName)) {
                    id = parser.getLongValue();
                } else if ("A50".equals(fieldName)) {
                    meProfileMonth = 1;
                } else if ("Prof".equals(fieldName)) {
                    meProfileMonth = getMonthProfile(parser.getText());
                } else if ("ProfI".equals(fieldName)) {
                    meProfileMonth = parser.getIntValue();
                } else if ("S".equals(fieldName)) {
                    mbHasBeenSent = parser.getBooleanValue();
                } else if ("RM".equals(fieldName)) {
                    mLastReportModified = new Date(parser.getLongValue());
                } else if ("GM".equals(fieldName)) {
                    mLastGoalModified = new Date(parser.getLongValue());
                } else if ("MM".equals(fieldName)) {
                    mLastMonthModified = new Date(parser.getLongValue());
                } else if ("SM".equals(fieldName)) {
                    mLastSchoolModified = new Date(parser.getLongValue());
                } else if ("Sh".equals(fieldName)) {
                    if (mlstSchoolInfo == null) {
                        mlstSchoolInfo = new RealmList<>();
                    } else {
                        if (isManaged()) {
                            mlstSchoolInfo.deleteAllFromRealm();
                        } else {
                            mlstSchoolInfo.clear();
                        }
                    }
                    synchronized (mlstSchoolInfo) {
                        // Items are read until the "Sh" object ends; existing entries were deleted
                        // from Realm or cleared first, so the file replaces the list.
                        while (parser.nextToken() != JsonToken.END_OBJECT) {
                            SchoolInfoItem item = new SchoolInfoItem();
                            item.loadFromFileRaw(parser);
                            mlstSchoolInfo.add(item);
                        }
                    }
                } else if ("Daily".equals(fieldName)) {
                    if (mlstDailyItems == null) {
                        mlstDailyItems = new RealmList<>();
                    } else {
                        if (isManaged()) {
                            mlstDailyItems.deleteAllFromRealm();
                        } else {
                            mlstDailyItems.clear();
                        }
                    }

                    synchronized (mlstDailyItems) {
                        while (parser.nextToken() != JsonToken.END_OBJECT) {
                            ServiceSession session = new ServiceSession();
                            session.loadFromFileRaw(parser);
                            boolean bAdd = true;
                            // An item with exactly the same timestamp as an existing one is
                            // dropped as a duplicate.
                            for (ServiceSession session1 : mlstDailyItems) {
                                if (session1.getDate().getTime() != session.getDate().getTime()) {
                                    continue;
                                }
                                bAdd = false;
                                break;
                            }
                            if (bAdd) {
                                SessionDateCompare comp = new SessionDateCompare();

                                bAdd = true;
                                // Otherwise an existing item that SessionDateCompare reports equal
                                // absorbs it through add, and only an item with no match is
                                // appended.
                                for (ServiceSession session1 : mlstDailyItems) {
                                    if (comp.compare(session1, session) != 0) {
                                        continue;
                                    }
                                    session1.add(session);
                                    bAdd = false;
                                    break;
                                }

                                if (bAdd) {
                                    mlstDailyItems.add(session);
                                }
                            }
                        }
                    }
                } else if ("DailySync".equals(fieldName)) {
                    // "DailySync" entries are parsed only to step past them; nothing is kept.
                    while (parser.nextToken() != JsonToken.END_OBJECT) {
                        ServiceSession session = new ServiceSession();
                        session.loadFromFileRaw(parser);
                    }
                } else {
                    // Any key not handled above aborts the load; the catch below logs it and
                    // rethrows.
                    throw new IllegalStateException("Unrecognized field '" + fieldName + "'!");
                }
            }

            // Without an "RP" object the report total keeps its default date, so it takes the
            // report timestamp instead.
            if (!bRPFound && mLastReportModified != null) {
                moMonthReport.setDate(mLastReportModified);
            }

            // Runs after every key is read, so the "A" flag overrides any profile key. Example: a
            // goal of 50 hours or more gives code 1, a goal of 30 hours gives code 2.
            if (bAux) {
                if (moMonthGoal != null && moMonthGoal.getHours().getHours() >= 50)
                    meProfileMonth = 1;
                else
                    meProfileMonth = 2;
            }

            // From version 18 on a file must supply a non-zero "Id"; the exception goes through
            // the catch and is logged.
            if (this.id == 0 && iFileVersion >= 18) {
                throw new RuntimeException();
            }
        } catch (Exception e) {
            LogToSD.write("MonthReport.loadFromFileRaw 1", e.getMessage());
            throw e;
        }
    }

    /**
     * used internally when we change version of the application. In this method we determine
     * details that wasn't stored in earlier versions.
     */
    void updateToNewVersion(int iFileVersion, int iServiceYear, int iMonth) {
        // Files before version 11 had no timestamps: the report timestamp comes from the first
        // daily item's date, or from the report total's date when there are no daily items.
        if (iFileVersion < 11) {
            if (mlstDailyItems != null && mLastReportModified == null && mlstDailyItems.size() > 0) {
                mLastReportModified = new Date(mlstDailyItems.get(0).getDate().getTime());
            } else if ((mlstDailyItems == null || mlstDailyItems.size() == 0) && mLastReportModified == null && moMonthReport != null) {
                mLastReportModified = new Date(moMonthReport.getDate().getTime());
            }


            if (mLastGoalModified == null && moMonthGoal != null && !moMonthGoal.isSessionEmpty()) {
                mLastGoalModified = new Date(moMonthGoal.getDate().getTime());
            }

            if (mLastMonthModified == null) {
                // Only called when moMonthReport is non-null here; the month timestamp falls back
                // to the report total's date.
                mLastMonthModified = new Date(moMonthReport.getDate().getTime());
            }
        } else if (iFileVersion < 13) {
            // For versions 11 and 12 the report date is forced into the given month. Example:
            // iMonth 3 gives Calendar.MONTH 2, start at midnight on day 1, end one second before
            // the first of the next month; iServiceYear is used directly as the calendar year.
            Calendar startDateCal = GregorianCalendar.getInstance();
            Calendar endDateCal = GregorianCalendar.getInstance();

            startDateCal.set(Calendar.YEAR, iServiceYear);
            startDateCal.set(Calendar.MONTH, iMonth - 1);
            startDateCal.set(Calendar.DAY_OF_MONTH, 1);
            startDateCal.set(Calendar.HOUR_OF_DAY, 0);
            startDateCal.set(Calendar.MINUTE, 0);
            startDateCal.set(Calendar.SECOND, 0);
            startDateCal.set(Calendar.MILLISECOND, 0);

            endDateCal.setTime(startDateCal.getTime());
            endDateCal.add(Calendar.MONTH, 1);
            endDateCal.add(Calendar.SECOND, -1);


            // A date outside that range is moved to the month's last second and the month
            // timestamp is bumped to now.
            if (moMonthReport != null && (moMonthReport.getDate().after(endDateCal.getTime()) ||
                                          moMonthReport.getDate().before(startDateCal.getTime()))) {
                moMonthReport.setDate(endDateCal.getTime());
                mLastMonthModified = new Date();
            }
        }
    }

    /**
     * merges this instance with the passed instance of month report.
     */
    void merge(MonthReport prev, Date lastSyncDate) {
        // Both copies must have the same id; otherwise a RuntimeException stops the merge before
        // anything changes.
        if (id != prev.id) {
            throw new RuntimeException();
        }
        // Each group follows the same rule: prev wins when this timestamp is null and prev's is
        // set, or when this one is strictly earlier. Equal timestamps, or both null, keep this
        // copy's values.
        if ((mLastMonthModified == null && prev.mLastMonthModified != null) ||
                (mLastMonthModified != null && prev.mLastMonthModified != null &&
                        mLastMonthModified.before(prev.mLastMonthModified))) {
            mbHasBeenSent = prev.mbHasBeenSent;
            meProfileMonth = prev.meProfileMonth;
            mLastMonthModified = prev.mLastMonthModified;
        }

        if ((mLastReportModified == null && prev.mLastReportModified != null) ||
                (mLastReportModified != null && prev.mLastReportModified != null &&
                        mLastReportModified.before(prev.mLastReportModified))) {
            moMonthReport.set(prev.moMonthReport);
            mLastReportModified = prev.mLastReportModified;


            // prev's daily items replace this list entirely; if prev has none, this list is
            // deleted from Realm instead.
            if (prev.mlstDailyItems != null && !prev.mlstDailyItems.isEmpty()) {
                if (mlstDailyItems == null) {
                    mlstDailyItems = new RealmList<>();
                }
                mlstDailyItems.deleteAllFromRealm();

                // This also clears the daily list of the stored copy with this id. findFirst
                // returns null when no stored report has this id; then there is none to clear.
                Realm realm = Realm.getDefaultInstance();
                try {
                    MonthReport monthReport = realm
                            .where(MonthReport.class)
                            .equalTo("id", id)
                            .findFirst();
                    if (monthReport != null) {
                        monthReport.mlstDailyItems.deleteAllFromRealm();
                    }
                } finally {
                    realm.close();
                }

                mlstDailyItems.addAll(prev.mlstDailyItems);
            } else if (mlstDailyItems != null
                    && (prev.mlstDailyItems == null || prev.mlstDailyItems.isEmpty())) {
                mlstDailyItems.deleteAllFromRealm();
            }
        }

        if ((mLastGoalModified == null && prev.mLastGoalModified != null) ||
                (mLastGoalModified != null && prev.mLastGoalModified != null &&
                        mLastGoalModified.before(prev.mLastGoalModified))) {
            moMonthGoal.set(prev.moMonthGoal);
            mLastGoalModified = prev.mLastGoalModified;
        }

        if ((mLastSchoolModified == null && prev.mLastSchoolModified != null) ||
                (mLastSchoolModified != null && prev.mLastSchoolModified != null &&
                        mLastSchoolModified.before(prev.mLastSchoolModified))) {
            // An empty or null school list in prev clears this one; a non-null prev list replaces
            // it with copies built from name and hours.
            if (prev.mlstSchoolInfo == null || prev.mlstSchoolInfo.size() == 0) {
                if (mlstSchoolInfo != null) {
                    mlstSchoolInfo.deleteAllFromRealm();
                }
            }

            if (prev.mlstSchoolInfo != null) {
                if (mlstSchoolInfo == null) {
                    mlstSchoolInfo = new RealmList<>();
                } else {
                    mlstSchoolInfo.deleteAllFromRealm();
                }

                for (SchoolInfoItem item : prev.mlstSchoolInfo) {
                    mlstSchoolInfo.add(new SchoolInfoItem(item.msName, item.miHours));
                }
            }

            // The timestamp is taken from prev in every case once prev's school data has won.
            mLastSchoolModified = prev.mLastSchoolModified;
        }
    }

    /**
     * removes service session from daily list.
     */
    private void removeFromDailyList(final ServiceSession session) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                // Nothing to remove when the daily list was never created.
                if (mlstDailyItems == null)
                    return;

                SessionDateCompare cmp = new SessionDateCompare();
                int iDeletePos = -1;

                synchronized (mlstDailyItems) {
                    for (int i = 0; i < mlstDailyItems.size(); ++i) {
                        // Only the first item the comparator reports equal is removed; for a
                        // managed report it is also deleted from Realm.
                        if (cmp.compare(session, mlstDailyItems.get(i)) == 0) {
                            iDeletePos = i;
                            break;
                        }
                    }

                    if (iDeletePos >= 0) {
                        if (isManaged()) {
                            mlstDailyItems.deleteFromRealm(iDeletePos);
                        } else {
                            mlstDailyItems.remove(iDeletePos);
                        }
                    }
                }
            }
        }, isManaged());
    }

    /**
     * adds service session to daily list.
     */
    private void addToDailyList(final ServiceSession session) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                // Sessions dated on or before the start that ServiceReportManager returns are not
                // added to the daily list; they only count in the month total.
                Calendar startDateCal = ServiceReportManager.getThreeLastMonthStartDate();
                Calendar sessionCal = GregorianCalendar.getInstance();
                sessionCal.setTime(session.getDate());

                if (startDateCal.before(sessionCal)) {
                    if (mlstDailyItems == null) {
                        mlstDailyItems = new RealmList<>();
                    }

                    synchronized (mlstDailyItems) {
                        boolean bAdd = true;
                        for (ServiceSession session1 : mlstDailyItems) {
                            // A session on the same calendar day as an existing item is added into
                            // it; only a new day appends a copy and re-sorts the list.
                            if (isDateEqual(session.getDate(), session1.getDate())) {
                                bAdd = false;
                                session1.add(session);
                                break;
                            }
                        }

                        if (bAdd) {
                            mlstDailyItems.add(new ServiceSession(session));

                            Collections.sort(mlstDailyItems, new SessionDateCompare());
                        }
                    }
                }
            }
        }, isManaged());
    }

    /**
     * returns true if both dates fall on the same day.
     */
    private boolean isDateEqual(Date date1, Date date2) {
        // Compares year, month and day in the calendar's default time zone, ignoring the time of
        // day. Example: 23:59 and 00:01 on the next day give false; 00:01 and 23:59 on the same
        // day give true.
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date1);
        int iYear1 = cal.get(Calendar.YEAR);
        int iMonth1 = cal.get(Calendar.MONTH);
        int iDay1 = cal.get(Calendar.DAY_OF_MONTH);

        cal.setTime(date2);
        int iYear2 = cal.get(Calendar.YEAR);
        int iMonth2 = cal.get(Calendar.MONTH);
        int iDay2 = cal.get(Calendar.DAY_OF_MONTH);

        return (iYear1 == iYear2 && iMonth1 == iMonth2 && iDay1 == iDay2);
    }
}
