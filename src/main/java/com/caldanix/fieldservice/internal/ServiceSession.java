/*
 * Holds one record of field service activity as plain counters (minutes, placements, visits,
 * studies, mileage and three custom values) plus a date and a comment, stored through Realm and
 * parcelled by Parceler. Sessions combine arithmetically through add, remove and set, so totals
 * can be built from individual entries. Two persistence paths exist: a versioned binary read from
 * ObjectDataInputStream, and a compact JSON object written and read with Jackson, where zero
 * fields are omitted and absent keys keep their current values. The static report methods turn a
 * session into localized text, either as a separator-joined summary or as a fixed line-per-item
 * form, and read custom item labels from ServiceReportManager.
 */
package com.caldanix.fieldservice.internal;

import android.content.Context;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.parceler.Parcel;

@Parcel
public class ServiceSession extends RealmObject {
    /**
     * Every new session starts from clear, so it has zero counters, a null comment and the current
     * time as its date.
     */
    public ServiceSession() {
        clear();
    }

    /**
     * Resets counters, comment and date in place; the date becomes now rather than null, so a
     * cleared session is still dated.
     */
    public void clear() {
        booklets = 0;
        books = 0;
        tracts = 0;
        retVisits = 0;
        minutes = 0;
        magazines = 0;
        studies = 0;
        rbcMinutes = 0;
        studyPersons = 0;
        dvds = 0;
        videoShowings = 0;
        mileageKilometers = 0;
        setDate(new Date());
        setComment(null);
        custom1 = 0;
        custom2 = 0;
        custom3 = 0;
    }

    /**
     * Copies every field; the date is duplicated into a new Date so later changes to either
     * session's date object do not affect the other. The source must have a non-null date.
     */
    public ServiceSession(ServiceSession session) {
        booklets = session.booklets;
        books = session.books;
        tracts = session.tracts;
        retVisits = session.retVisits;
        minutes = session.minutes;
        magazines = session.magazines;
        studies = session.studies;
        rbcMinutes = session.rbcMinutes;
        studyPersons = session.studyPersons;
        setDate(new Date(session.getDate().getTime()));
        setComment(session.comment);
        dvds = session.dvds;
        videoShowings = session.videoShowings;
        mileageKilometers = session.mileageKilometers;
        custom1 = session.custom1;
        custom2 = session.custom2;
        custom3 = session.custom3;
    }

    /**
     * Adds each counter of the given session into this one and returns this for chaining; for
     * example, minutes of 60 plus 45 give 105. The date moves forward to the later of the two, and
     * the comment is replaced by the other session's comment even when that is null.
     */
    public ServiceSession add(ServiceSession session) {
        booklets += session.booklets;
        books += session.books;
        tracts += session.tracts;
        retVisits += session.retVisits;
        minutes += session.minutes;
        magazines += session.magazines;
        studies += session.studies;
        rbcMinutes += session.rbcMinutes;
        studyPersons += session.studyPersons;
        dvds += session.dvds;
        videoShowings += session.videoShowings;
        mileageKilometers += session.mileageKilometers;
        custom1 += session.custom1;
        custom2 += session.custom2;
        custom3 += session.custom3;

        // A null date is taken over from the other session unconditionally.
        if (date == null || date.before(session.getDate()))
            setDate(session.getDate());

        setComment(session.comment);

        return this;
    }

    /**
     * Overwrites this session with the other's values, including a copied date and its comment,
     * and returns this; it covers the same fields as the copy constructor.
     */
    public ServiceSession set(ServiceSession session) {
        booklets = session.booklets;
        books = session.books;
        tracts = session.tracts;
        retVisits = session.retVisits;
        minutes = session.minutes;
        magazines = session.magazines;
        studies = session.studies;
        rbcMinutes = session.rbcMinutes;
        setDate(new Date(session.getDate().getTime()));
        setComment(session.comment);
        dvds = session.dvds;
        videoShowings = session.videoShowings;
        mileageKilometers = session.mileageKilometers;
        studyPersons = session.studyPersons;
        custom1 = session.custom1;
        custom2 = session.custom2;
        custom3 = session.custom3;

        return this;
    }

    /**
     * Subtracts each counter of the given session, so totals can fall below zero, which isNegative
     * reports; for example, 3 magazines minus 5 leaves -2. The comment is left unchanged.
     */
    public ServiceSession remove(ServiceSession session) {
        booklets -= session.booklets;
        books -= session.books;
        tracts -= session.tracts;
        retVisits -= session.retVisits;
        minutes -= session.minutes;
        magazines -= session.magazines;
        studies -= session.studies;
        rbcMinutes -= session.rbcMinutes;
        studyPersons -= session.studyPersons;
        dvds -= session.dvds;
        videoShowings -= session.videoShowings;
        mileageKilometers -= session.mileageKilometers;
        custom1 -= session.custom1;
        custom2 -= session.custom2;
        custom3 -= session.custom3;

        // As in add, the date only moves forward, even though counters are being removed.
        if (date == null || date.before(session.getDate()))
            setDate(session.getDate());

        return this;
    }

    /**
     * Service time in minutes; getHours and setHours convert it through Time.
     */
    public int minutes;

    /**
     * Minutes of RBC time, converted the same way by getRbcHours and setRbcHours.
     */
    public int rbcMinutes;

    /**
     * Also read and written as brochures by getBrochures and setBrochures.
     */
    public int booklets;

    public int books;

    public int tracts;

    public int dvds;

    public int videoShowings;

    /**
     * Mileage is stored in kilometres; getMileage and setMileage convert at the edges.
     */
    public float mileageKilometers;

    public int retVisits;

    /**
     * Also exposed as added studies; study persons are counted separately and combined only in
     * reports.
     */
    public int studies;

    public int studyPersons;

    public int magazines;

    /**
     * Compared against 1 January 2016 to choose which report entries apply.
     */
    public Date date;

    public String comment;

    /**
     * The three custom values are plain ints; the reports show them either as counts or, when
     * ServiceReportManager marks the item as time, through Time.
     */
    public int custom1;

    public int custom2;

    public int custom3;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Builds a new Time from the stored minutes on each call, so changing the returned object does
     * not change this session.
     */
    public Time getHours() {
        return new Time(minutes);
    }

    /**
     * Stores whatever value.getTime() returns as minutes; a null value throws.
     */
    public void setHours(Time value) {
        this.minutes = value.getTime();
    }

    public Time getRbcHours() {
        return new Time(rbcMinutes);
    }

    public void setRbcHours(Time value) {
        this.rbcMinutes = value.getTime();
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int value) {
        this.minutes = value;
    }

    public int getRbcMinutes() {
        return rbcMinutes;
    }

    public void setRbcMinutes(int value) {
        this.rbcMinutes = value;
    }

    public int getBooklets() {
        return booklets;
    }

    public void setBooklets(int value) {
        this.booklets = value;
    }


    public float getMileageKilometers() {
        return mileageKilometers;
    }

    public void setMileageKilometers(float value) {
        this.mileageKilometers = value;
    }

    public int getStudies() {
        return studies;
    }

    public void setStudies(int value) {
        this.studies = value;
    }

    // 0.621371 miles per kilometer
    public float getMileage(boolean kilometers) {
        // Returns kilometres unchanged or converts them to miles; for example, 10 km gives about
        // 6.214.
        return kilometers ? mileageKilometers : mileageKilometers * 0.621371f;
    }

    public void setMileage(float value, boolean kilometers) {
        // The inverse conversion, so 5 miles is stored as about 8.047 km.
        this.mileageKilometers = kilometers ? value : value / 0.621371f;
    }

    public int getMagazines() {
        return magazines;
    }

    public void setMagazines(int value) {
        this.magazines = value;
    }

    public int getPlacements() {
        // Sum of the four printed placement kinds; for example, 2 magazines, 1 booklet, 0 books
        // and 3 tracts give 6. DVDs and video showings are not included.
        return magazines + booklets + books + tracts;
    }

    public int getBrochures() {
        return booklets;
    }


    public int getCustom1() {
        return custom1;
    }

    /**
     * Interprets custom1 as minutes; the other two custom values work the same way.
     */
    public Time getCustom1Time() {
        return new Time(custom1);
    }

    public void setCustom1(int value) {
        this.custom1 = value;
    }

    public int getCustom2() {
        return custom2;
    }

    public Time getCustom2Time() {
        return new Time(custom2);
    }

    public void setCustom2(int value) {
        this.custom2 = value;
    }

    public int getCustom3() {
        return custom3;
    }

    public Time getCustom3Time() {
        return new Time(custom3);
    }

    public void setCustom3(int value) {
        this.custom3 = value;
    }

    /**
     * Writes booklets, so brochures and booklets are one value.
     */
    public void setBrochures(int value) {
        this.booklets = value;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String value) {
        this.comment = value;
    }

    public int getBooks() {
        return books;
    }

    public void setBooks(int value) {
        this.books = value;
    }

    public int getTracts() {
        return tracts;
    }

    public void setTracts(int value) {
        this.tracts = value;
    }

    public int getDvds() {
        return dvds;
    }

    public void setDvds(int value) {
        this.dvds = value;
    }

    public int getVideoShowings() {
        return videoShowings;
    }

    public void setVideoShowings(int value) {
        this.videoShowings = value;
    }

    public int getRetVisits() {
        return retVisits;
    }

    public void setRetVisits(int value) {
        this.retVisits = value;
    }

    /**
     * Added studies are the studies field itself.
     */
    public int getAddedStudies() {
        return studies;
    }

    public void setAddedStudies(int value) {
        studies = value;
    }

    public int getStudyPersons() {
        return studyPersons;
    }

    public void setStudyPersons(int studyPersons) {
        this.studyPersons = studyPersons;
    }

    public static String getStudiesAsString(ServiceSession serviceSession) {
        // Joins studies and study persons with " + " when both are nonzero, so 2 and 3 give "2 +
        // 3"; otherwise it shows the nonzero one, or "0" when both are zero.
        if (serviceSession.getStudies() != 0 && serviceSession.getStudyPersons() != 0)
            return String.valueOf(serviceSession.getStudies()) + " + " + String.valueOf(serviceSession.getStudyPersons());
        else if (serviceSession.getStudies() != 0)
            return String.valueOf(serviceSession.getStudies());
        else
            return String.valueOf(serviceSession.getStudyPersons());
    }



    public boolean isSessionEmpty() {
        // Checks only the counters and mileage; date and comment do not count, so a session
        // holding only a comment is still empty.
        return booklets == 0 && books == 0 && retVisits == 0 && minutes == 0 && rbcMinutes == 0 && studies == 0 && studyPersons == 0 && magazines == 0 && dvds == 0 && videoShowings == 0 && tracts == 0 && mileageKilometers == 0 && custom1 == 0 && custom2 == 0 && custom3 == 0;
    }

    public boolean hasComment() {
        return comment != null && comment.length() > 0;
    }

    /**
     * Requires a non-null date. Calendar months start at 0, so the cutoff is 1 January 2016 at
     * 00:00:00 in the default time zone.
     */
    public boolean isBeforeJan2016() {
        Calendar jan2016 = GregorianCalendar.getInstance();
        jan2016.set(2016, 0, 1, 0, 0, 0);

        return date.before(jan2016.getTime());
    }

    /**
     * Static form of the same check for any date, used by the report methods.
     */
    public static boolean isBeforeJan2016(Date date) {
        Calendar jan2016 = GregorianCalendar.getInstance();
        jan2016.set(2016, 0, 1, 0, 0, 0);

        return date.before(jan2016.getTime());
    }

    /**
     * Reads fields in a fixed order that must match how the stream was written. Streams of version
     * 17 or later also carry videoShowings; for older versions that field keeps its current value.
     * Any failure is logged and rethrown.
     */
    public void loadFromFileObjectStream(ObjectDataInputStream stream, int version) throws Exception {
        try {
            minutes = stream.readInt();
            rbcMinutes = stream.readInt();
            magazines = stream.readInt();
            booklets = stream.readInt();
            books = stream.readInt();
            tracts = stream.readInt();
            retVisits = stream.readInt();
            studies = stream.readInt();
            studyPersons = stream.readInt();
            mileageKilometers = stream.readFloat();
            dvds = stream.readInt();
            custom1 = stream.readInt();
            custom2 = stream.readInt();
            custom3 = stream.readInt();
            date = stream.readDate();
            comment = stream.readString();

            if (version >= 17)
                videoShowings = stream.readInt();
        } catch (Exception e) {
            LogToSD.write("ServiceSession.loadFromFileObjectStream 1", e.getMessage());
            throw e;
        }
    }

    /**
     * Writes a nested object named "SS" with short keys. Zero counters are omitted, so a reader
     * must treat a missing key as zero.
     */
    public void saveToFileRaw(JsonGenerator generator) throws Exception {
        try {
            generator.writeObjectFieldStart("SS");

            // These key names must match the ones accepted by loadFromFileRaw.
            if (minutes != 0)
                generator.writeNumberField("Hm", minutes);
            if (rbcMinutes != 0)
                generator.writeNumberField("RBCm", rbcMinutes);
            if (magazines != 0)
                generator.writeNumberField("M", magazines);
            if (booklets != 0)
                generator.writeNumberField("Br", booklets);
            if (books != 0)
                generator.writeNumberField("Bk", books);
            if (tracts != 0)
                generator.writeNumberField("T", tracts);
            if (retVisits != 0)
                generator.writeNumberField("RV", retVisits);
            if (studies != 0)
                generator.writeNumberField("S", studies);
            if (studyPersons != 0)
                generator.writeNumberField("SP", studyPersons);
            // Mileage is written as a float in kilometres.
            if (mileageKilometers != 0)
                generator.writeNumberField("mil", mileageKilometers);
            if (dvds != 0)
                generator.writeNumberField("V", dvds);
            if (videoShowings != 0)
                generator.writeNumberField("VS", videoShowings);
            if (custom1 != 0)
                generator.writeNumberField("C1", custom1);
            if (custom2 != 0)
                generator.writeNumberField("C2", custom2);
            if (custom3 != 0)
                generator.writeNumberField("C3", custom3);
            // SD is always written; a null date is saved as the current time, so a saved session
            // always reloads with a date.
            if (date != null)
                generator.writeNumberField("SD", date.getTime());
            else
                generator.writeNumberField("SD", new Date().getTime());
            // Empty and null comments are both omitted, and on reload the comment stays as it was.
            if (comment != null && comment.length() > 0)
                generator.writeStringField("C", comment);

            generator.writeEndObject();
        } catch (Exception e) {
            LogToSD.write("ServiceSession.saveToFileRaw 1", e.getMessage());
            throw e;
        }
    }

    /**
     * Reads the "SS" object produced by saveToFileRaw. Keys absent from the JSON leave their
     * fields as they were, so the session should be cleared, as a new one is, before loading.
     */
    public void loadFromFileRaw(JsonParser jp) throws Exception {
        try {
            // Skips one token, expected to be the object's opening brace, so the loop starts at
            // the first field name.
            jp.nextToken();

            // Each pass reads a field name and then advances to its value; the loop ends at the
            // object's closing brace.
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken(); // move to value
                // "H" and "RBC" hold hours as floats, converted to minutes by Time.toMinutes;
                // saveToFileRaw writes only the minute keys "Hm" and "RBCm".
                if ("H".equals(fieldName)) { // hours stored as a float value
                    minutes = Time.toMinutes(jp.getFloatValue());
                } else if ("Hm".equals(fieldName)) {
                    minutes = jp.getIntValue();
                } else if ("RBC".equals(fieldName)) { // hours stored as a float value
                    rbcMinutes = Time.toMinutes(jp.getFloatValue());
                } else if ("RBCm".equals(fieldName)) {
                    rbcMinutes = jp.getIntValue();
                } else if ("M".equals(fieldName)) {
                    magazines = jp.getIntValue();
                } else if ("Br".equals(fieldName)) {
                    booklets = jp.getIntValue();
                } else if ("Bk".equals(fieldName)) {
                    books = jp.getIntValue();
                } else if ("T".equals(fieldName)) {
                    tracts = jp.getIntValue();
                } else if ("RV".equals(fieldName)) {
                    retVisits = jp.getIntValue();
                } else if ("S".equals(fieldName)) {
                    studies = jp.getIntValue();
                } else if ("SP".equals(fieldName)) {
                    studyPersons = jp.getIntValue();
                } else if ("mil".equals(fieldName)) {
                    mileageKilometers = jp.getFloatValue();
                } else if ("V".equals(fieldName)) {
                    dvds = jp.getIntValue();
                } else if ("VS".equals(fieldName)) {
                    videoShowings = jp.getIntValue();
                } else if ("C1".equals(fieldName)) {
                    custom1 = jp.getIntValue();
                } else if ("C2".equals(fieldName)) {
                    custom2 = jp.getIntValue();
                } else if ("C3".equals(fieldName)) {
                    custom3 = jp.getIntValue();
                } else if ("C".equals(fieldName)) {
                    comment = jp.getText();
                } else if ("SD".equals(fieldName)) {
                    // SD is milliseconds since the epoch, as written by saveToFileRaw.
                    date = new Date(jp.getLongValue());
                } else {
                    // Any key not listed aborts the whole load; the catch below logs the exception
                    // and rethrows it.
                    throw new IllegalStateException("Unrecognized field '" + fieldName + "'!");
                }
            }
        } catch (Exception e) {
            LogToSD.write("ServiceSession.loadFromFileRaw 1", e.getMessage());
            throw e;
        }
    }

    /**
     * True when any counter or the mileage is below zero, which can happen after remove.
     */
    public boolean isNegative() {
        return minutes < 0 || rbcMinutes < 0 || magazines < 0 || booklets < 0 || books < 0 || tracts < 0 || mileageKilometers < 0 || retVisits < 0 || studies < 0 || studyPersons < 0 || dvds < 0 || videoShowings < 0 || custom1 < 0 || custom2 < 0 || custom3 < 0;
    }

    /**
     * Short report joined with ", "; when showLongForm is set it returns the line-per-item form
     * instead.
     */
    public static String getReport(Realm realm, Context context, ServiceSession serviceSession, boolean includeTime, boolean includeComment,
                                   boolean excludeStudyPersonsFromStudies, boolean showSeconds,
                                   boolean showLongForm, boolean roundHoursToQuarterHours, boolean showMileageInKilometers,
                                   boolean includeMileage, boolean showCustomItem1, boolean showCustomItem2, boolean showCustomItem3,
                                   boolean includeRbcMileage, boolean groupPlacements) {
        return getReportInternal(realm, context, serviceSession, includeTime, includeComment, excludeStudyPersonsFromStudies, showSeconds, showLongForm,
                roundHoursToQuarterHours, showMileageInKilometers, includeMileage, showCustomItem1, showCustomItem2, showCustomItem3, groupPlacements,
                ", ", includeRbcMileage);
    }

    /**
     * Always produces the line-per-item form, where comments and placement grouping have no
     * effect.
     */
    public static String getReportToSend(Realm realm, Context context, ServiceSession serviceSession, boolean includeTime, boolean excludeStudyPersonsFromStudies,
                                         boolean showSeconds, boolean roundHoursToQuarterHours, boolean showMileageInKilometers,
                                         boolean includeMileage, boolean showCustomItem1, boolean showCustomItem2, boolean showCustomItem3,
                                         boolean includeRbcMileage) {
        return getReportS4(realm, context, serviceSession, includeTime, excludeStudyPersonsFromStudies, showSeconds, roundHoursToQuarterHours, showMileageInKilometers, includeMileage,
                showCustomItem1, showCustomItem2, showCustomItem3, includeRbcMileage);
    }

    /**
     * Builds the short form by appending one entry per nonzero value in a fixed order: hours, RBC
     * time, placements (separate or grouped), video showings, DVDs, return visits, studies,
     * mileage, custom items and finally the comment. An entry gets the separator only when
     * something was already appended, so there is never a leading separator. A session with every
     * value zero and no included comment gives an empty string.
     */
    private static String getReportInternal(Realm realm, Context context, ServiceSession serviceSession, boolean includeTime, boolean includeComment,
                                            boolean excludeStudyPersonsFromStudies, boolean showSeconds, boolean showLongForm,
                                            boolean roundHoursToQuarterHours, boolean showMileageInKilometers, boolean includeMileage,
                                            boolean showCustomItem1, boolean showCustomItem2, boolean showCustomItem3, boolean groupPlacements,
                                            String entrySeparator, boolean includeRbcMileage) {
        if (showLongForm) {
            return getReportS4(realm, context, serviceSession, includeTime, excludeStudyPersonsFromStudies, showSeconds, roundHoursToQuarterHours, showMileageInKilometers,
                    includeMileage, showCustomItem1, showCustomItem2, showCustomItem3, includeRbcMileage);
        }

        // From 2016 on, magazines, brochures, books and tracts may be reported as one placements entry
        boolean useGroupedPlacements = !ServiceSession.isBeforeJan2016(serviceSession.getDate()) && groupPlacements;

        StringBuilder report = new StringBuilder();

        // With includeTime set, the exact time is printed and rounding is ignored; otherwise the
        // hours are rounded to quarter hours or printed as Time.getHours().
        if (serviceSession.getHours().getTime() != 0) {
            if (includeTime)
                report.append(Time.timeToString(serviceSession.getHours(), showSeconds, showSeconds));
            else {
                if (roundHoursToQuarterHours)
                    report.append(Time.timeToString(HelpFunctions.roundToQuarters(serviceSession.getHours()), showSeconds, showSeconds));
                else
                    report.append(serviceSession.getHours().getHours());
            }

            report.append(" ");
            // The singular unit is chosen only when getHours() equals 1.
            if (serviceSession.getHours().getHours() == 1)
                report.append(context.getString(R.string.schedule_list_item_hour));
            else
                report.append(context.getString(R.string.schedule_list_item_hours));
        }

        if (serviceSession.getRbcHours().getTime() != 0) {
            if (report.length() > 0)
                report.append(entrySeparator);

            // RBC time is never rounded to quarters, unlike service hours.
            if (includeTime)
                report.append(Time.timeToString(serviceSession.getRbcHours(), showSeconds, showSeconds));
            else
                report.append(serviceSession.getRbcHours().getHours());

            report.append(" ");
            // includeRbcMileage selects between the two RBC label pairs; singular or plural
            // follows getHours(), as for service hours.
            if (includeRbcMileage) {
                if (serviceSession.getRbcHours().getHours() == 1)
                    report.append(context.getString(R.string.rbc_short));
                else
                    report.append(context.getString(R.string.rbc_long));
            } else {
                if (serviceSession.getRbcHours().getHours() == 1)
                    report.append(context.getString(R.string.web_builder_rbc_hour_short));
                else
                    report.append(context.getString(R.string.web_builder_rbc_hours_short));
            }
        }

        // Separate magazine, brochure, book and tract entries appear only when grouping is off, so
        // each item is counted in exactly one place.
        if (!useGroupedPlacements && serviceSession.getMagazines() != 0) {
            if (report.length() > 0)
                report.append(entrySeparator);

            report.append(serviceSession.getMagazines());
            report.append(" ");
            if (serviceSession.getMagazines() == 1)
                report.append(context.getString(R.string.schedule_list_item_magazine));
            else
                report.append(context.getString(R.string.schedule_list_item_magazines));
        }


        int brochures = serviceSession.getBrochures();

        if (!useGroupedPlacements && brochures != 0) {
            if (report.length() > 0)
                report.append(entrySeparator);

            report.append(brochures);
            report.append(" ");
            if (brochures == 1)
                report.append(context.getString(R.string.schedule_list_item_brochure));
            else
                report.append(context.getString(R.string.schedule_list_item_brochures));
        }

        if (!useGroupedPlacements && serviceSession.getBooks() != 0) {
            if (report.length() > 0)
                report.append(entrySeparator);

            report.append(serviceSession.getBooks());
            report.append(" ");
            if (serviceSession.getBooks() == 1) {
                report.append(context.getString(R.string.schedule_list_item_book));
            } else {
                report.append(context.getString(R.string.schedule_list_item_books));
            }
        }

        if (!useGroupedPlacements && serviceSession.getTracts() != 0) {
            if (report.length() > 0)
                report.append(entrySeparator);

            report.append(serviceSession.getTracts());
            report.append(" ");
            if (serviceSession.getTracts() == 1) {
                report.append(context.getString(R.string.schedule_list_item_tract));
            } else {
                report.append(context.getString(R.string.schedule_list_item_tracts));
            }
        }


        // The grouped entry uses getPlacements, so 2 magazines and 3 tracts show as one entry of
        // 5.
        if (useGroupedPlacements && serviceSession.getPlacements() != 0) {
            if (report.length() > 0)
                report.append(entrySeparator);

            report.append(serviceSession.getPlacements());
            report.append(" ");
            if (serviceSession.getPlacements() == 1) {
                report.append(context.getString(R.string.schedule_list_item_grouped_placement));
            } else {
                report.append(context.getString(R.string.schedule_list_item_grouped_placements));
            }
        }

        // Video showings are listed only for sessions dated on or after 1 January 2016.
        if (!isBeforeJan2016(serviceSession.getDate()) && serviceSession.getVideoShowings() != 0) {
            if (report.length() > 0)
                report.append(entrySeparator);

            report.append(serviceSession.getVideoShowings());
            report.append(" ");
            if (serviceSession.getVideoShowings() == 1) {
                report.append(context.getString(R.string.schedule_list_item_video_showing));
            } else {
                report.append(context.getString(R.string.schedule_list_item_video_showings));
            }
        }


        if (serviceSession.getDvds() != 0) {
            if (report.length() > 0)
                report.append(entrySeparator);

            report.append(serviceSession.getDvds());
            report.append(" ");
            if (serviceSession.getDvds() == 1) {
                report.append(context.getString(R.string.schedule_list_item_dvd));
            } else {
                report.append(context.getString(R.string.schedule_list_item_dvds));
            }
        }


        if (serviceSession.getRetVisits() != 0) {
            if (report.length() > 0)
                report.append(entrySeparator);

            report.append(serviceSession.getRetVisits());
            report.append(" ");
            if (serviceSession.getRetVisits() == 1)
                report.append(context.getString(R.string.schedule_list_item_return_visit));
            else
                report.append(context.getString(R.string.schedule_list_item_return_visits));
        }

        int totalStudies;

        // Study persons are added to studies unless excluded; for example, 2 studies and 3 persons
        // report 5, or 2 when excluded.
        if (excludeStudyPersonsFromStudies)
            totalStudies = serviceSession.getAddedStudies();
        else
            totalStudies = serviceSession.getAddedStudies() + serviceSession.getStudyPersons();

        if (totalStudies != 0) {
            if (report.length() > 0)
                report.append(entrySeparator);

            report.append(totalStudies);
            report.append(" ");
            if (totalStudies == 1)
                report.append(context.getString(R.string.schedule_list_item_study));
            else
                report.append(context.getString(R.string.schedule_list_item_studies));
        }


        if (includeMileage && serviceSession.getMileageKilometers() != 0) {
            if (report.length() > 0)
                report.append(entrySeparator);

            // Mileage is stored in kilometres; the imperial string receives the value multiplied
            // by 0.621371, which is miles.
            if (showMileageInKilometers)
                report.append(String.format(context.getString(R.string.schedule_list_item_mileage_metric), serviceSession.getMileageKilometers()));
            else
                report.append(String.format(context.getString(R.string.schedule_list_item_mileage_imperial), serviceSession.getMileageKilometers() * 0.621371f));
        }

        // Custom item labels, and whether each item is time, come from this report manager.
        ServiceReportManager reportManager = ServiceReportManager.getInstance(realm);

        // A custom value is listed only when its flag is set and the value is nonzero.
        if (showCustomItem1 && serviceSession.getCustom1() != 0) {
            if (report.length() > 0)
                report.append(entrySeparator);

            // Time-type custom values are formatted like service hours but without quarter
            // rounding; other values print as the count followed by the label.
            if (reportManager.isCustomItem1IsTime()) {
                if (includeTime)
                    report.append(Time.timeToString(new Time(serviceSession.getCustom1()), showSeconds, showSeconds));
                else
                    report.append(new Time(serviceSession.getCustom1()).getHours());

                report.append(" ");
                report.append(reportManager.getCustom1());
            } else {
                report.append(String.format("%d %s", serviceSession.getCustom1(), reportManager.getCustom1()));
            }
        }

        if (showCustomItem2 && serviceSession.getCustom2() != 0) {
            if (report.length() > 0)
                report.append(entrySeparator);

            if (reportManager.isCustomItem2IsTime()) {
                if (includeTime)
                    report.append(Time.timeToString(new Time(serviceSession.getCustom2()), showSeconds, showSeconds));
                else
                    report.append(new Time(serviceSession.getCustom2()).getHours());

                report.append(" ");
                report.append(reportManager.getCustom2());
            } else {
                report.append(String.format("%d %s", serviceSession.getCustom2(), reportManager.getCustom2()));
            }
        }

        if (showCustomItem3 && serviceSession.getCustom3() != 0) {
            if (report.length() > 0)
                report.append(entrySeparator);

            if (reportManager.isCustomItem3IsTime()) {
                if (includeTime)
                    report.append(Time.timeToString(new Time(serviceSession.getCustom3()), showSeconds, showSeconds));
                else
                    report.append(new Time(serviceSession.getCustom3()).getHours());

                report.append(" ");
                report.append(reportManager.getCustom3());
            } else {
                report.append(String.format("%d %s", serviceSession.getCustom3(), reportManager.getCustom3()));
            }
        }

        // The comment goes on its own line rather than after the separator.
        if (includeComment && serviceSession.getComment() != null && serviceSession.getComment().length() > 0) {
            if (report.length() > 0)
                report.append("\n");

            report.append(serviceSession.getComment());
        }

        return report.toString();
    }

    /**
     * Builds the long form: placements, video showings, hours, return visits and studies are
     * always printed, even when zero, each followed by a newline except the last. RBC time, DVDs,
     * mileage and custom items are then appended only when present, each starting with a newline,
     * so the text never ends with one.
     */
    private static String getReportS4(Realm realm, Context context, ServiceSession serviceSession, boolean includeTime, boolean excludeStudyPersonsFromStudies,
                                      boolean showSeconds, boolean roundHoursToQuarterHours, boolean showMileageInKilometers,
                                      boolean includeMileage, boolean showCustomItem1, boolean showCustomItem2, boolean showCustomItem3, boolean includeRbcMileage) {
        StringBuilder report = new StringBuilder();

        // Each fixed line is a string resource label, then ": ", then the value.
        report.append(context.getString(R.string.report_placements));
        report.append(": ");
        report.append(serviceSession.getPlacements());
        report.append("\n");

        report.append(context.getString(R.string.report_video_showings));
        report.append(": ");
        report.append(serviceSession.getVideoShowings());
        report.append("\n");

        report.append(context.getString(R.string.report_hours));
        report.append(": ");
        // Same hours formatting as the short form.
        if (includeTime)
            report.append(Time.timeToString(serviceSession.getHours(), showSeconds, showSeconds));
        else {
            if (roundHoursToQuarterHours)
                report.append(Time.timeToString(HelpFunctions.roundToQuarters(serviceSession.getHours()), showSeconds, showSeconds));
            else
                report.append(serviceSession.getHours().getHours());

        }
        report.append("\n");

        report.append(context.getString(R.string.report_return_visits));
        report.append(": ");
        report.append(serviceSession.getRetVisits());
        report.append("\n");

        report.append(context.getString(R.string.report_studies));

        int totalStudies;

        if (excludeStudyPersonsFromStudies)
            totalStudies = serviceSession.getAddedStudies();
        else
            totalStudies = serviceSession.getAddedStudies() + serviceSession.getStudyPersons();

        report.append(": ");
        report.append(totalStudies);

        // RBC time appears only when positive and is always printed through Time.timeToString
        // here, whatever includeTime says.
        if (serviceSession.getRbcHours().getTime() > 0) {
            report.append("\n");
            if (includeRbcMileage)
                report.append(context.getString(R.string.rbc_long));
            else
                report.append(context.getString(R.string.web_builder_rbc_hours_short));

            report.append(": ");
            report.append(Time.timeToString(serviceSession.getRbcHours(), showSeconds, showSeconds));
        }

        // DVDs appear only when positive, whereas the short form lists any nonzero count, negative
        // ones included.
        if (serviceSession.getDvds() > 0) {
            report.append("\n");
            report.append(context.getString(R.string.report_dvds));
            report.append(": ");
            report.append(serviceSession.getDvds());
        }


        if (includeMileage && serviceSession.getMileageKilometers() != 0) {
            report.append("\n");
            if (showMileageInKilometers)
                report.append(String.format(context.getString(R.string.schedule_list_item_mileage_metric), serviceSession.getMileageKilometers()));
            else
                report.append(String.format(context.getString(R.string.schedule_list_item_mileage_imperial), serviceSession.getMileageKilometers() * 0.621371f));
        }

        ServiceReportManager reportManager = ServiceReportManager.getInstance(realm);

        if (showCustomItem1 && serviceSession.getCustom1() != 0) {
            report.append("\n");
            if (reportManager.isCustomItem1IsTime()) {
                if (includeTime)
                    report.append(Time.timeToString(new Time(serviceSession.getCustom1()), showSeconds, showSeconds));
                else
                    report.append(new Time(serviceSession.getCustom1()).getHours());

                report.append(" ");
                report.append(reportManager.getCustom1());
            } else {
                // Non-time custom items put the label first, as label, ": ", then the count, the
                // reverse of the short form.
                report.append(String.format("%s: %d", reportManager.getCustom1(), serviceSession.getCustom1()));
            }
        }

        if (showCustomItem2 && serviceSession.getCustom2() != 0) {
            report.append("\n");
            if (reportManager.isCustomItem2IsTime()) {
                if (includeTime)
                    report.append(Time.timeToString(new Time(serviceSession.getCustom2()), showSeconds, showSeconds));
                else
                    report.append(new Time(serviceSession.getCustom2()).getHours());

                report.append(" ");
                report.append(reportManager.getCustom2());
            } else {
                report.append(String.format("%s: %d", reportManager.getCustom2(), serviceSession.getCustom2()));
            }
        }

        if (showCustomItem3 && serviceSession.getCustom3() != 0) {
            report.append("\n");
            if (reportManager.isCustomItem3IsTime()) {
                if (includeTime)
                    report.append(Time.timeToString(new Time(serviceSession.getCustom3()), showSeconds, showSeconds));
                else
                    report.append(new Time(serviceSession.getCustom3()).getHours());

                report.append(" ");
                report.append(reportManager.getCustom3());
            } else {
                report.append(String.format("%s: %d", reportManager.getCustom3(), serviceSession.getCustom3()));
            }
        }


        return report.toString();
    }
}
