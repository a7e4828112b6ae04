/*
 * Holds one person on a visit list as a Realm object: contact and address strings, a type code,
 * two bit-flag ints (personType and bestVisitTime), a last-edit date, and lists of visits,
 * magazine periods and tags. Many setters pass their change to RealmHelper.write with this
 * object's managed state, and many stamp date with the current time, which merge compares to pick
 * the newer copy. Data arrives from a versioned binary stream or short-keyed JSON, leaves as the
 * same JSON, and crosses parcels via Person$$Parcelable. Magazine periods are year*100 + month
 * keys that addMagazine, removeOldMagazines and getMagazineRouteMap compute with one shared
 * two-month rounding.
 */
package com.caldanix.fieldservice.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.DateParser;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.parceler.Parcel;

/**
 * Annotated for Parceler, which Person$$Parcelable serves. Extending RealmObject provides
 * isManaged, which the methods below use to choose between deleting list entries from Realm and
 * clearing them in memory.
 */
@Parcel
public class Person extends RealmObject {
    /**
     * Bits combined in personType. For example, a bookmarked study is BIBLE_STUDY_TYPE |
     * BOOKMARKED_TYPE = 2 | 8 = 10, and isBibleStudy tests 10 & 2 != 0. A personType of 0 has no
     * flags; the constructor and loadFromFileRaw set that value by passing eLady, which is 0.
     */
    private static final int RETURN_VISIT_TYPE = 1, BIBLE_STUDY_TYPE = 2, MAGAZINE_ROUTE_TYPE = 4, BOOKMARKED_TYPE = 8;
    /**
     * Codes for the type field, kept apart from the personType bits; getPersonType(String) maps
     * their names, and toString picks a label from them.
     */
    public static final int eLady = 0;
    public static final int eGentleman = 1;
    public static final int eChild = 2;
    public static final int eCouple = 3;
    public static final int eUnknown = 4;
    /**
     * Cut-off for dropping old timeForRV values. It is built on first need as now minus one week
     * and then reused; nothing in this class recomputes it, so it stays tied to that first call.
     */
    private static Date mOneWeekAgo = null;
    /**
     * Visit-type labels that toString caches from the first Context it receives; later calls reuse
     * them.
     */
    private static String[] items = null;

    /**
     * This flag will indicate that the follow-up visit should be scheduled
     * in the morning
     */
    private static final int VISIT_MORNING = 1;

    /**
     * This flag will indicate that the follow-up visit should be scheduled
     * during the day
     */
    private static final int VISIT_DAY = 2;

    /**
     * This flag will indicate that the follow-up visit should be scheduled
     * in the evening
     */
    private static final int VISIT_EVENING = 4;

    /**
     * This flag will indicate that the follow-up visit should be scheduled on the weekend
     */
    private static final int VISIT_WEEKEND = 8;

    /**
     * This flag will indicate that the follow-up visit should be scheduled on Monday
     */
    private static final int VISIT_MONDAY = 16;

    /**
     * This flag will indicate that the follow-up visit should be scheduled on Tuesday
     */
    private static final int VISIT_TUESDAY = 32;

    /**
     * This flag will indicate that the follow-up visit should be scheduled on Wednesday
     */
    private static final int VISIT_WEDNESDAY = 64;

    /**
     * This flag will indicate that the follow-up visit should be scheduled on Thursday
     */
    private static final int VISIT_THURSDAY = 128;

    /**
     * This flag will indicate that the follow-up visit should be scheduled on Friday
     */
    private static final int VISIT_FRIDAY = 256;

    /**
     * This flag will indicate that the follow-up visit should be scheduled on Saturday
     */
    private static final int VISIT_SATURDAY = 512;

    /**
     * This flag will indicate that the follow-up visit should be scheduled on Sunday
     */
    private static final int VISIT_SUNDAY = 1024;



    /**
     * Identity used by equals, merge and isSameID; the constructor draws it from
     * HelpFunctions.getNextPrimaryId and the loaders overwrite it.
     */
    public long id;
    public RealmList<VisitInfo> visitInfoList;
    /**
     * Magazine periods stored as year * 100 + Calendar month, where January is 0; for example, May
     * of year Y is Y*100 + 4.
     */
    public RealmList<Integer> magazineList;
    public String address;
    public String apartment;
    public String city;
    public String country;
    public String whereToContinue;
    public String name;
    public String email;
    public String phone;
    public String homePhone;
    public String videoPhone;
    public String suburb;
    public String postalCode;
    public int type;   // eLady, eGentleman, eChild, eCouple or eUnknown
    public int age;
    public String motherTongue;
    public String languages;
    public RealmList<String> customTags;
    public int personType;  // ReturnVisit, BibleStudy, MagazineRoute, Bookmarked
    public Date lastTriedTime;
    public String generalInfo;
    /**
     * Bitmask of the VISIT_* flags: values 1 to 8 are parts of the day and the weekend, 16 to 1024
     * are single weekdays. A value of 0 means nothing is chosen, which is what hasVisitTimeSet
     * checks.
     */
    public int bestVisitTime;
    /**
     * merge only copies rhs in when this value is strictly earlier than rhs's.
     */
    public Date date; // last edit time
    public boolean isInterested;
    public boolean isHidden;
    public boolean isPinnedToFront;
    /**
     * Latitude and longitude both at 0.0 mean no position: getPosition returns null in that case,
     * and setPosition(null) stores it.
     */
    public double longitude;
    public double latitude;
    public String studyPublication;
    /**
     * Values more than a week old are dropped on binary load and left out of the JSON output.
     */
    public Date timeForRV;
    public int priority;

    /**
     * Fills defaults: most strings empty, type eGentleman, age 40, interested, no flags or visit
     * times, empty visit and magazine lists, and both timestamps set to now. postalCode,
     * apartment, whereToContinue and studyPublication stay null, so readers check for null. These
     * steps use plain assignment or plain setters, without RealmHelper.write.
     */
    public Person() {
        latitude = 0.0;
        longitude = 0.0;
        personType = 0;
        visitInfoList = new RealmList<>();
        name = new String();
        suburb = new String();
        address = new String();
        email = new String();
        phone = new String();
        homePhone = new String();
        videoPhone = new String();
        generalInfo = new String();
        city = new String();
        type = Person.eGentleman;
        age = 40;
        motherTongue = new String();
        languages = new String();
        country = new String();

        setId(HelpFunctions.getNextPrimaryId());
        setDate(new Date());
        setPersonType(Person.eLady);
        setMagazineList(new RealmList<>());
        priority = 0;
        setBestVisitTime(0);
        setLongitude(0);
        setLatitude(0);
        isInterested = true;
        isHidden = false;
        isPinnedToFront = false;
        setLastTriedTime(new Date());
        if (getCustomTags() == null) {
            setCustomTags(new RealmList<>());
        }
    }

    /**
     * Returns the same date field as getDate and getLastUpdate.
     */
    public Date getLastEdited() {
        return date;
    }

    public RealmList<VisitInfo> getVisitInfoList() {
        return visitInfoList;
    }

    /**
     * Copies the elements into the existing list instead of swapping the reference, so code
     * holding visitInfoList sees the change; unlike setInfo it neither caps the size nor stamps
     * date.
     */
    public void setVisitInfoList(RealmList<VisitInfo> data) {
        this.visitInfoList.clear();
        this.visitInfoList.addAll(data);
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWhereToContinue() {
        return whereToContinue;
    }

    public void setWhereToContinue(String whereToContinue) {
        this.whereToContinue = whereToContinue;
    }

    public String getMotherTongue() {
        return motherTongue;
    }

    public void setMotherTongue(String language) {
        this.motherTongue = language;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getPersonType() {
        return personType;
    }

    public void setPersonType(int type) {
        this.personType = type;
    }

    public RealmList<Integer> getMagazineList() {
        return magazineList;
    }

    public void setMagazineList(RealmList<Integer> list) {
        this.magazineList = list;
    }

    /**
     * Assigns the whole mask at once; the per-slot setters below read it, change one bit and write
     * it back through this method.
     */
    public void setBestVisitTime(int time) {
        this.bestVisitTime = time;
    }

    public void setCustomTags(RealmList<String> tags) {
        this.customTags = tags;
    }

    /**
     * Returns the live list, so callers can change the tags directly.
     */
    public List<String> getCustomTags() {
        return this.customTags;
    }

    public Date getLastTriedTime() {
        return this.lastTriedTime;
    }

    public void setLastTriedTime(Date date) {
        this.lastTriedTime = date;
    }

    /**
     * Like the hidden and pinned setters, this stamps date, so the change counts as newer in
     * merge.
     */
    public void setInterested(final boolean bInterested) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.isInterested = bInterested;
                setDate(new Date());
            }
        }, this.isManaged());
    }

    public boolean isInterested() {
        return this.isInterested;
    }

    public void setHidden(final boolean bHidden) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.isHidden = bHidden;
                setDate(new Date());
            }
        }, this.isManaged());
    }

    public boolean isHidden() {
        return this.isHidden;
    }

    public void setPinnedToFront(final boolean bPinned) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.isPinnedToFront = bPinned;
                setDate(new Date());
            }
        }, this.isManaged());
    }

    public boolean isPinnedToFront() {
        return this.isPinnedToFront;
    }

    /**
     * True when any bit is set, whether it is a part of the day or a weekday.
     */
    public boolean hasVisitTimeSet() {
        return this.getBestVisitTime()!= 0;
    }

    public int getBestVisitTime() {
        return this.bestVisitTime;
    }

    public boolean visitMorning() {
        return (this.bestVisitTime & VISIT_MORNING) != 0;
    }

    /**
     * Sets or clears one bit and keeps the rest. With bestVisitTime 5 (morning and evening), false
     * gives 5 & ~1 = 4, and true gives 4 | 1 = 5 again. None of the slot setters stamp date.
     */
    public void setVisitMorning(final boolean bVisitMorning) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (bVisitMorning)
                    setBestVisitTime(getBestVisitTime() | VISIT_MORNING);
                else
                    setBestVisitTime(getBestVisitTime() & (~VISIT_MORNING));
            }
        }, this.isManaged());
    }

    public boolean visitDay() {
        return (this.bestVisitTime & VISIT_DAY) != 0;
    }

    public void setVisitDay(final boolean bVisitDay) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (bVisitDay)
                    setBestVisitTime(getBestVisitTime() | VISIT_DAY);
                else
                    setBestVisitTime(getBestVisitTime() & (~VISIT_DAY));
            }
        }, this.isManaged());
    }

    public boolean visitEvening() {
        return (this.bestVisitTime & VISIT_EVENING) != 0;
    }

    public void setVisitEvening(final boolean bVisitEvening) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (bVisitEvening)
                    setBestVisitTime(getBestVisitTime() | VISIT_EVENING);
                else
                    setBestVisitTime(getBestVisitTime() & (~VISIT_EVENING));
            }
        }, this.isManaged());
    }

    public boolean visitWeekend() {
        return (this.bestVisitTime & VISIT_WEEKEND) != 0;
    }

    /**
     * The weekend bit is a flag of its own; it neither sets nor reads the Saturday and Sunday
     * bits.
     */
    public void setVisitWeekend(final boolean bVisitWeekend) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (bVisitWeekend)
                    setBestVisitTime(getBestVisitTime() | VISIT_WEEKEND);
                else
                    setBestVisitTime(getBestVisitTime() & (~VISIT_WEEKEND));
            }
        }, this.isManaged());
    }

    public boolean visitMonday() {
        return (this.bestVisitTime & VISIT_MONDAY) != 0;
    }

    /**
     * Weekday bits live in the same int as the day-part bits, so clearing Monday (16) leaves a
     * morning bit (1) in place.
     */
    public void setVisitMonday(final boolean bVisitMonday) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (bVisitMonday)
                    setBestVisitTime(getBestVisitTime() | VISIT_MONDAY);
                else
                    setBestVisitTime(getBestVisitTime() & (~VISIT_MONDAY));
            }
        }, this.isManaged());
    }

    public boolean visitTuesday() {
        return (this.bestVisitTime & VISIT_TUESDAY) != 0;
    }

    public void setVisitTuesday(final boolean bVisitTuesday) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (bVisitTuesday)
                    setBestVisitTime(getBestVisitTime() | VISIT_TUESDAY);
                else
                    setBestVisitTime(getBestVisitTime() & (~VISIT_TUESDAY));
            }
        }, this.isManaged());
    }

    public boolean visitWednesday() {
        return (this.bestVisitTime & VISIT_WEDNESDAY) != 0;
    }

    public void setVisitWednesday(final boolean bVisitWednesday) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (bVisitWednesday)
                    setBestVisitTime(getBestVisitTime() | VISIT_WEDNESDAY);
                else
                    setBestVisitTime(getBestVisitTime() & (~VISIT_WEDNESDAY));
            }
        }, this.isManaged());
    }

    public boolean visitThursday() {
        return (this.bestVisitTime & VISIT_THURSDAY) != 0;
    }

    public void setVisitThursday(final boolean bVisitThursday) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (bVisitThursday)
                    setBestVisitTime(getBestVisitTime() | VISIT_THURSDAY);
                else
                    setBestVisitTime(getBestVisitTime() & (~VISIT_THURSDAY));
            }
        }, this.isManaged());
    }

    public boolean visitFriday() {
        return (this.bestVisitTime & VISIT_FRIDAY) != 0;
    }

    public void setVisitFriday(final boolean bVisitFriday) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (bVisitFriday)
                    setBestVisitTime(getBestVisitTime() | VISIT_FRIDAY);
                else
                    setBestVisitTime(getBestVisitTime() & (~VISIT_FRIDAY));
            }
        }, this.isManaged());
    }

    public boolean visitSaturday() {
        return (this.bestVisitTime & VISIT_SATURDAY) != 0;
    }

    public void setVisitSaturday(final boolean bVisitSaturday) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (bVisitSaturday)
                    setBestVisitTime(getBestVisitTime() | VISIT_SATURDAY);
                else
                    setBestVisitTime(getBestVisitTime() & (~VISIT_SATURDAY));
            }
        }, this.isManaged());
    }

    public boolean visitSunday() {
        return (this.bestVisitTime & VISIT_SUNDAY) != 0;
    }

    public void setVisitSunday(final boolean bVisitSunday) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (bVisitSunday)
                    setBestVisitTime(getBestVisitTime() | VISIT_SUNDAY);
                else
                    setBestVisitTime(getBestVisitTime() & (~VISIT_SUNDAY));
            }
        }, this.isManaged());
    }

    public String getPostalCode() {
        return postalCode;
    }

    /**
     * Changes the value without stamping date, so on its own this does not make the copy newer for
     * merge; setApartment and setPriority behave the same way.
     */
    public void setPostalCode(final String postalCode) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.postalCode = postalCode;
            }
        }, this.isManaged());
    }

    public String getApartment() {
        return apartment;
    }

    public void setApartment(final String apartment) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.apartment = apartment;
            }
        }, this.isManaged());
    }

    /**
     * Runs outside RealmHelper.write: a managed list deletes its entries from Realm, and an
     * unmanaged one is cleared in memory. It does not stamp date.
     */
    public void clearCustomTag() {
        if (isManaged()) {
            customTags.deleteAllFromRealm();
        } else {
            customTags.clear();
        }
    }

    /**
     * Adds the tag only if no existing one compares equal under the default-locale Collator, a
     * locale-sensitive comparison rather than String.equals. date is stamped only when something
     * was added.
     */
    public void addCustomTag(final String tag) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                boolean bFound = false;
                for (String sOldTag : customTags) {
                    if (Collator.getInstance().compare(sOldTag, tag) == 0) {
                        bFound = true;
                        break;
                    }
                }
                if (!bFound) {
                    customTags.add(tag);
                    setDate(new Date());
                }
            }
        }, this.isManaged());
    }

    /**
     * Returns a sorted copy in String natural order, without nulls, with equal strings kept once.
     * The loop needs customTags to be non-null.
     */
    public Set<String> getCustomTagsSet() {
        Set<String> tags = new TreeSet<>();

        for (String sTag : getCustomTags()) {
            if (sTag != null)
               tags.add(sTag);
        }

        return tags;
    }

    /**
     * getMotherTounge and getMotherTongue read the same field; setMotherTounge stamps date, while
     * setMotherTongue does not.
     */
    public String getMotherTounge() {
        return this.motherTongue;
    }

    public void setMotherTounge(final String motherTounge) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.motherTongue = motherTounge;
                setDate(new Date());
            }
        }, this.isManaged());
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(final int priority) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.priority = priority;
            }
        }, this.isManaged());
    }

    public String getLanguages() {
        return this.languages;
    }

    public void setLanguages(final String languages) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.languages = languages;
                setDate(new Date());
            }
        }, this.isManaged());
    }

    public String getStudyPublication() {
        return this.studyPublication;
    }

    public void setStudyPublication(final String studyPublication) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.studyPublication = studyPublication;
                setDate(new Date());
            }
        }, this.isManaged());
    }

    /**
     * Reads whereToContinue, the same field as getWhereToContinue; setContinueStudy writes it and
     * stamps date.
     */
    public String getContinueStudy() {
        return whereToContinue;
    }

    public void setContinueStudy(final String continueStudy) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.whereToContinue = continueStudy;
                setDate(new Date());
            }
        }, this.isManaged());
    }

    public Date getTimeForRV() {
        return this.timeForRV;
    }

    public void setTimeForRV(final Date timeForRV) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.timeForRV = timeForRV;
                setDate(new Date());
            }
        }, this.isManaged());
    }

    public String getCity() {
        return this.city;
    }

    /**
     * Trims before storing, so city must not be null; setSuburb does the same.
     */
    public void setCity(final String city) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.city = city.trim();
                setDate(new Date());
            }
        }, this.isManaged());
    }

    public String getCountry() {
        return this.country;
    }

    public void setCountry(final String country) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.country = country;
                setDate(new Date());
            }
        }, this.isManaged());
    }

    /**
     * Only stamps date with the current time, which marks this copy as newer for merge.
     */
    public void setUpdated() {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.date = new Date();
            }
        }, this.isManaged());
    }

    /**
     * Reads one person in a fixed order that must match the writer of this binary format: visits
     * first, then scalar fields, dates, id, flags, position, magazines and tags. Visits are copied
     * into realm with copyToRealm, which Realm allows only inside a write transaction, so the
     * caller must have one open. Scalars are assigned directly, with no RealmHelper.write call and
     * no date stamp; version picks the id and position layout. Any exception is written to LogToSD
     * and rethrown.
     */
    public void loadFromFileObjectStream(Realm realm, ObjectDataInputStream inputStream, int version) throws Exception {
        try {
            int nVisitCount = inputStream.readInt();
            // Old visits are removed before the new ones are appended, so repeated loads do not
            // pile up entries.
            if (isManaged()){
                getVisitInfoList().deleteAllFromRealm();
            } else {
                getVisitInfoList().clear();
            }
            for (int nVisitInfoIndex = 0; nVisitInfoIndex < nVisitCount; ++nVisitInfoIndex) {
                VisitInfo visitInfo = new VisitInfo();
                visitInfo.loadFromFileObjectStream(inputStream);
                /*
                 * If Realm rejects the strings, clean them from unsupported characters and retry
                 */
                VisitInfo managedInfo;
                try {
                    managedInfo = realm.copyToRealm(visitInfo);
                } catch (IllegalArgumentException ex) {
                    // Strips everything except whitespace, word characters and . ) ( / ! ? from
                    // the five text fields, then tries once more; a second
                    // IllegalArgumentException falls through to the outer catch.
                    visitInfo.setInfo(visitInfo.getInfo().replaceAll("[^\\s\\w.)(\\/!?\\?]", ""));
                    visitInfo.setMovies(visitInfo.getMovies().replaceAll("[^\\s\\w.)(\\/!?\\?]", ""));
                    visitInfo.setNextTime(visitInfo.getNextTime().replaceAll("[^\\s\\w.)(\\/!?\\?]", ""));
                    visitInfo.setPublications(visitInfo.getPublications().replaceAll("[^\\s\\w.)(\\/!?\\?]", ""));
                    visitInfo.setScriptures(visitInfo.getScriptures().replaceAll("[^\\s\\w.)(\\/!?\\?]", ""));
                    managedInfo = realm.copyToRealm(visitInfo);
                }
                getVisitInfoList().add(managedInfo);
            }

            this.type = inputStream.readInt();
            this.address = inputStream.readString();
            this.suburb = inputStream.readString();
            this.name = inputStream.readString();
            this.age = inputStream.readInt();

            this.isHidden = inputStream.readBoolean();
            this.isPinnedToFront = inputStream.readBoolean();
            this.isInterested = inputStream.readBoolean();
            this.setLastTriedTime(inputStream.readDate());
            this.priority = inputStream.readInt();
            this.setBestVisitTime(inputStream.readInt());

            this.email = inputStream.readString();
            this.postalCode = inputStream.readString();
            this.apartment = inputStream.readString();
            this.phone = inputStream.readString();
            this.homePhone = inputStream.readString();
            this.videoPhone = inputStream.readString();
            this.country = inputStream.readString();
            this.languages = inputStream.readString();
            this.setMotherTongue(inputStream.readString());
            this.generalInfo = inputStream.readString();
            this.studyPublication = inputStream.readString();
            this.whereToContinue = inputStream.readString();

            // A follow-up time older than the cached one-week cut-off is dropped: a stored time
            // ten days back is before the cut-off and becomes null, while one three days back is
            // kept.
            this.timeForRV = inputStream.readDate();
            if (mOneWeekAgo == null) {
                Calendar aCalendar = GregorianCalendar.getInstance();
                aCalendar.add(Calendar.WEEK_OF_YEAR, -1);
                mOneWeekAgo = aCalendar.getTime();
            }
            if (getTimeForRV() != null && getTimeForRV().before(mOneWeekAgo)) {
                this.timeForRV = null;
            }

            this.city = inputStream.readString();

            // Read after the field assignments above, so this stored edit time is the one that
            // stays; the direct assignments never stamp it.
            this.setDate(inputStream.readDate());
            // Format version 24 and below stored ids as int; later versions use long.
            if (version <= 24) {
                this.setId(inputStream.readInt());
            } else {
                this.setId(inputStream.readLong());
            }
            this.setPersonType(inputStream.readInt());

            // Up to version 24 the position was a LatLngEx object that may be absent, which gives
            // 0/0 and so no position; later versions store two doubles.
            if (version <= 24) {
                LatLngEx pos = inputStream.readLatLng();
                if (pos != null) {
                    this.setLatitude(pos.latitude);
                    this.setLongitude(pos.longitude);
                } else {
                    this.setLatitude(0);
                    this.setLongitude(0);
                }
            } else {
                this.setLatitude(inputStream.readDouble());
                this.setLongitude(inputStream.readDouble());
            }

            // Periods are appended after whatever the list already holds; the list is created
            // first if it is absent.
            int nNumMagazines = inputStream.readInt();
            if (getMagazineList() == null) {
                setMagazineList(new RealmList<>());
            }
            for (int nMagIndex = 0; nMagIndex < nNumMagazines; ++nMagIndex) {
                int nMagPeriod = inputStream.readInt();
                getMagazineList().add(nMagPeriod);
            }
            if (isManaged()) {
                getMagazineList().sort("value");
            }

            // Tags are appended the same way, without clearing the existing ones.
            int nNumberOfCustomTags = inputStream.readInt();
            if (getCustomTags() == null) {
                setCustomTags(new RealmList<>());
            }
            for (int nCustomTagIndex = 0; nCustomTagIndex < nNumberOfCustomTags; ++nCustomTagIndex) {
                this.customTags.add(inputStream.readString());
            }
        } catch (Exception ex) {
            LogToSD.write("Person.loadFromFileObjectStream 1", ex.getMessage());
            throw ex;
        }
    }

    /**
     * Writes one person as the JSON field P: a nested Inf object filled by each visit's own
     * writer, then short-keyed fields. Null or empty strings are left out, while booleans and
     * numbers are always written. The keys must match loadFromFileRaw. date, lastTriedTime and
     * magazineList must be non-null, since they are dereferenced without checks.
     */
    public void saveToFileRaw(JsonGenerator jGenerator) throws Exception {
        try {
            // Prunes expired magazine periods before export, so saving also changes this object.
            removeOldMagazines();
            jGenerator.writeObjectFieldStart("P");
            jGenerator.writeObjectFieldStart("Inf");
            if (getVisitInfoList() != null) {
                for (VisitInfo visit : getVisitInfoList()) {
                    visit.saveToFileRaw(jGenerator);
                }
            }
            jGenerator.writeEndObject();

            jGenerator.writeNumberField("TpI", getType());
            if (getAddress() != null && getAddress().length() > 0) {
                jGenerator.writeStringField("Add", getAddress());
            }
            if (getSuburb() != null && getSuburb().length() > 0) {
                jGenerator.writeStringField("Sub", getSuburb());
            }
            if (getName() != null && getName().length() > 0) {
                jGenerator.writeStringField("N", getName());
            }
            jGenerator.writeNumberField("Age", getAge());

            jGenerator.writeBooleanField("Hidden", isHidden());
            jGenerator.writeBooleanField("Pinned", isPinnedToFront());
            jGenerator.writeBooleanField("Intd", isInterested());
            // Times are written as epoch milliseconds; loadFromFileRaw turns them back with new
            // Date(long).
            jGenerator.writeNumberField("LstTry", getLastTriedTime().getTime());
            jGenerator.writeNumberField("Prio", getPriority());
            jGenerator.writeNumberField("VTm", getBestVisitTime());

            if (getEmail() != null && getEmail().length() > 0) {
                jGenerator.writeStringField("Eml", getEmail());
            }
            if (getPostalCode() != null && getPostalCode().length() > 0) {
                jGenerator.writeStringField("Zip", getPostalCode());
            }
            if (getApartment() != null && getApartment().length() > 0) {
                jGenerator.writeStringField("Apt", getApartment());
            }
            // Ph carries the phone field through getCellPhone; the reader stores it with setPhone,
            // which writes the same field.
            if (getCellPhone() != null && getCellPhone().length() > 0) {
                jGenerator.writeStringField("Ph", getCellPhone());
            }
            if (getHomePhone() != null && getHomePhone().length() > 0) {
                jGenerator.writeStringField("Phh", getHomePhone());
            }
            if (getVideoPhone() != null && getVideoPhone().length() > 0) {
                jGenerator.writeStringField("VP", getVideoPhone());
            }
            if (getCountry() != null && getCountry().length() > 0) {
                jGenerator.writeStringField("C", getCountry());
            }
            if (getLanguages() != null && getLanguages().length() > 0) {
                jGenerator.writeStringField("Lan", getLanguages());
            }
            if (getMotherTongue() != null && getMotherTongue().length() > 0) {
                jGenerator.writeStringField("Ton", getMotherTongue());
            }
            if (getGeneralInfo() != null && getGeneralInfo().length() > 0) {
                jGenerator.writeStringField("Gen", getGeneralInfo());
            }
            if (getStudyPublication() != null && getStudyPublication().length() > 0) {
                jGenerator.writeStringField("SPub", getStudyPublication());
            }
            if (getContinueStudy() != null && getContinueStudy().length() > 0) {
                jGenerator.writeStringField("SCnt", getContinueStudy());
            }
            // A follow-up time is exported only if it is after the cached one-week cut-off, the
            // same rule the binary loader uses to drop it.
            if (getTimeForRV() != null) {
                if (mOneWeekAgo == null) {
                    Calendar aCalendar = GregorianCalendar.getInstance();
                    aCalendar.add(Calendar.WEEK_OF_YEAR, -1);
                    mOneWeekAgo = aCalendar.getTime();
                }
                if (getTimeForRV().after(mOneWeekAgo)) {
                    jGenerator.writeNumberField("TRV", getTimeForRV().getTime());
                }
            }
            if (getCity() != null && getCity().length() > 0) {
                jGenerator.writeStringField("City", getCity());
            }
            jGenerator.writeNumberField("Date", getDate().getTime());
            jGenerator.writeNumberField("ID", getId());
            jGenerator.writeNumberField("Type", getPersonType());
            // Coordinates are written as integer millionths of a degree, truncated by the int
            // cast: 12.3456789 becomes 12345678 and reads back as 12.345678. Values up to 180 fit
            // in an int (180000000).
            jGenerator.writeNumberField("Lat", (int)(getLatitude()*1e6));
            jGenerator.writeNumberField("Lon", (int)(getLongitude()*1e6));
            if (getMagazineList().size() > 0) {
                jGenerator.writeArrayFieldStart("Mags");
                for (int nMagazine : getMagazineList()) {
                    jGenerator.writeNumber(nMagazine);
                }
                jGenerator.writeEndArray();
            }
            if (getCustomTags() != null && getCustomTags().size() > 0) {
                jGenerator.writeArrayFieldStart("Tags");
                for (String customTag : getCustomTags()) {
                    if (customTag != null) {
                        jGenerator.writeString(customTag);
                    }
                }
                jGenerator.writeEndArray();
            }
            jGenerator.writeEndObject();
        } catch (Exception ex) {
            LogToSD.write("Person.saveToFileRaw 1", ex.getMessage());
            throw ex;
        }
    }

    /**
     * Reads the fields of one P object in any order, matching the keys from saveToFileRaw plus the
     * older Tp and Fav keys. personType is reset to no flags and the visits are emptied first;
     * other fields keep their values unless a key sets them. An unknown key throws
     * IllegalStateException, which is logged and rethrown like any other Exception here.
     */
    public void loadFromFileRaw(JsonParser parser, int version) throws Exception {
        try {
            this.setPersonType(Person.eLady);
            if (isManaged()) {
                getVisitInfoList().deleteAllFromRealm();
            } else {
                getVisitInfoList().clear();
            }
            /**
             * Read all fields of this person until we get to the end of the object
             */
            double fLatitude = 0, fLongitude = 0;
            parser.nextToken();//P
            // Each pass reads a field name, then advances onto its value before dispatching on the
            // name.
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String currentname = parser.getCurrentName();
                parser.nextToken();
                if ("Inf".equals(currentname)) {
                    // For every visit info in the list
                    while (parser.nextToken() != JsonToken.END_OBJECT) {
                        // Each visit reads its own tokens from the parser. If adding a visit to
                        // the list throws, that visit is dropped after a placeholder log entry and
                        // parsing goes on.
                        VisitInfo aNewVisitInfo = new VisitInfo();
                        aNewVisitInfo.loadFromFileRaw(parser);
                        try {
                            Person.this.getVisitInfoList().add(aNewVisitInfo);
                        } catch (Exception ex) {
                            LogToSD.write("dummy", "");
                        }
                    }
                } else if ("Tp".equals(currentname)) {
                    /**
                     * Legacy type was stored as a STRING but now we use integer constants.
                     */
                    this.type = Person.getPersonType(parser.getText());
                } else if ("TpI".equals(currentname)) {
                    this.type = parser.getIntValue();
                } else if ("Add".equals(currentname)) {
                    this.address = parser.getText();
                } else if ("Hidden".equals(currentname)) {
                    this.isHidden = parser.getBooleanValue();
                } else if ("Pinned".equals(currentname)) {
                    this.isPinnedToFront = parser.getBooleanValue();
                } else if ("Intd".equals(currentname)) {
                    this.isInterested = parser.getBooleanValue();
                } else if ("LstTry".equals(currentname)) {
                    this.setLastTriedTime(new Date(parser.getLongValue()));
                } else if ("Sub".equals(currentname)) {
                    this.suburb = parser.getText().trim();
                } else if ("N".equals(currentname)) {
                    this.name = parser.getText();
                } else if ("Age".equals(currentname)) {
                    this.age = parser.getIntValue();
                } else if ("Prio".equals(currentname)) {
                    this.priority = parser.getIntValue();
                } else if ("Fav".equals(currentname)) {
                    // Legacy favorite flag is stored as the bookmarked person type
                    if (parser.getBooleanValue()) {
                        // ORs the bookmark bit into personType. A Type key later in the same
                        // object replaces the whole value and loses this bit, so the order of keys
                        // matters.
                        this.setPersonType(this.getPersonType() | Person.BOOKMARKED_TYPE);
                    }
                } else if ("Eml".equals(currentname)) {
                    this.email = parser.getText();
                } else if ("Zip".equals(currentname)) {
                    this.postalCode = parser.getText();
                } else if ("Apt".equals(currentname)) {
                    this.apartment = parser.getText();
                } else if ("Ph".equals(currentname)) {
                    this.setPhone(parser.getText());
                } else if ("Phh".equals(currentname)) {
                    this.homePhone = parser.getText();
                } else if ("VP".equals(currentname)) {
                    this.videoPhone = parser.getText();
                } else if ("C".equals(currentname)) {
                    this.country = parser.getText();
                } else if ("Lan".equals(currentname)) {
                    this.languages = parser.getText();
                } else if ("Ton".equals(currentname)) {
                    this.setMotherTongue(parser.getText());
                } else if ("Gen".equals(currentname)) {
                    this.generalInfo = parser.getText();
                } else if ("SPub".equals(currentname)) {
                    this.studyPublication = parser.getText();
                } else if ("SCnt".equals(currentname)) {
                    this.whereToContinue = parser.getText();
                } else if ("TRV".equals(currentname)) {
                    this.timeForRV = new Date(parser.getLongValue());
                } else if ("City".equals(currentname)) {
                    this.city = parser.getText().trim();
                } else if ("Date".equals(currentname)) {
                    this.setDate(new Date(parser.getLongValue()));
                } else if ("ID".equals(currentname)) {
                    // Same id width rule as the binary loader: int up to version 24, long after
                    // that.
                    if (version <= 24) {
                        this.setId(parser.getIntValue());
                    } else {
                        this.setId(parser.getLongValue());
                    }
                } else if ("Type".equals(currentname)) {
                    this.setPersonType(parser.getIntValue());
                } else if ("Lat".equals(currentname)) {
                    // Coordinates are held in locals and applied after the loop; 12345678 becomes
                    // 12.345678.
                    fLatitude = (double)parser.getIntValue() / 1e6;
                } else if ("Lon".equals(currentname)) {
                    fLongitude = (double)parser.getIntValue() / 1e6;
                } else if ("Mags".equals(currentname)) {
                    // Values are appended to the existing magazine list, which is not cleared
                    // first.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        this.getMagazineList().add(parser.getIntValue());
                    }
                } else if ("Tags".equals(currentname)) {
                    // An existing tag list is replaced by a new empty RealmList before the array's
                    // strings are added.
                    if (this.getCustomTags() != null) {
                        this.setCustomTags(new RealmList<>());
                    }
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        this.getCustomTags().add(parser.getText());
                    }
                } else if ("VTm".equals(currentname)) {
                    this.setBestVisitTime(parser.getIntValue());
                } else {
                    throw new IllegalStateException("Unrecognized field '" + currentname + "'!");
                }
            }
            // The position is applied only when both values are non-zero, so a point with latitude
            // or longitude exactly 0 keeps the earlier coordinates.
            if (fLatitude != 0.0 && fLongitude != 0.0) {
                setLatitude(fLatitude);
                setLongitude(fLongitude);
            }

            // Files older than version 15 get every visit of a study person marked to count as
            // study; this relies on personType having been read in the loop above.
            if (version < 15) {
                if (this.isBibleStudy()) {
                    for (VisitInfo info : getVisitInfoList()) {
                        info.setCountStudy(true);
                    }
                }
            }
        } catch (Exception ex) {
            LogToSD.write("Person.loadFromFileRaw 1", ex.getMessage());
            throw ex;
        }
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String sEmail) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.email = sEmail;
                setDate(new Date());
            }
        }, this.isManaged());
    }

    public Date getLastUpdate() {
        return date;
    }

    /**
     * Stores the period of offerDate. From the cut-over year in the code onward, months are
     * rounded down to an even index so each period spans two months: June (index 5) becomes 5 - 1
     * = 4, giving year*100 + 4. Earlier years keep the exact month. No duplicate check is made.
     * Afterwards date is stamped and expired periods are removed.
     */
    public void addMagazine(final Date offerDate) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Calendar cal = GregorianCalendar.getInstance();
                cal.setTime(offerDate);

                if (cal.get(Calendar.YEAR) >= 2018) {
                    cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - cal.get(Calendar.MONTH) % 2);
                }
                int yearMonth = cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH);

                getMagazineList().add(yearMonth);
                setDate(new Date());

                removeOldMagazines();
            }
        }, this.isManaged());
    }

    /**
     * Empties the magazine list without stamping date; a managed list has its entries deleted from
     * Realm.
     */
    public void resetMagazineList() {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (Person.this.isManaged()) {
                    getMagazineList().deleteAllFromRealm();
                } else {
                    getMagazineList().clear();
                }
            }
        }, this.isManaged());
    }

    /**
     * Removes periods older than seven periods before the current one. Periods before March of the
     * cut-over year are one month long, later ones two. For example, well after the cut-over, in
     * month index 4 of year Y, seven steps of -2 months go back 14 months to index 2 of year Y-1,
     * so any key below (Y-1)*100 + 2 is dropped.
     */
    private void removeOldMagazines() {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                ArrayList<Integer> aObsoletMagList = new ArrayList<>();

                Calendar calMonth = GregorianCalendar.getInstance();
                calMonth.set(Calendar.DAY_OF_MONTH, 1);

                if (calMonth.get(Calendar.YEAR) >= 2018) {
                    calMonth.set(Calendar.MONTH, calMonth.get(Calendar.MONTH) - calMonth.get(Calendar.MONTH) % 2);
                }
                for (int nSubMonth = 0; nSubMonth < 7; ++nSubMonth) {
                    if (calMonth.get(Calendar.YEAR) < 2018 || (calMonth.get(Calendar.YEAR) == 2018 && calMonth.get(Calendar.MONTH) < Calendar.MARCH)) {
                        calMonth.add(Calendar.MONTH, -1);
                    } else {
                        calMonth.add(Calendar.MONTH, -2);
                    }
                }
                int nMagWindowLimit = calMonth.get(Calendar.YEAR) * 100 + calMonth.get(Calendar.MONTH);
                for (int nMagazine : getMagazineList()) {
                    if (nMagazine < nMagWindowLimit) {
                        aObsoletMagList.add(nMagazine);
                    }
                }
                // Removal happens in a second pass, so the list is not changed while it is
                // iterated. The Integer type selects remove(Object), which deletes by value rather
                // than by position.
                for (Integer nObsolete : aObsoletMagList) {
                    Person.this.getMagazineList().remove(nObsolete);
                }
            }
        }, this.isManaged());
    }

    /**
     * Returns six flags for consecutive periods: four before the current one, the current one and
     * the next. For example, in month index 4 of year Y well after the cut-over, the start moves
     * back 8 months to index 8 of Y-1, and the slots test keys for Y-1 index 8, Y-1 10, Y 0, Y 2,
     * Y 4 and Y 6. A slot is true only if that exact key is in magazineList.
     */
    public boolean[] getMagazineRouteMap() {
        boolean[] magazineList = new boolean[6];
        Calendar cal = GregorianCalendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);

        if (cal.get(Calendar.YEAR) >= 2018) {
            cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - cal.get(Calendar.MONTH) % 2);
        }

        for (int nTemp = 0; nTemp < 4; ++nTemp) {
            if (cal.get(Calendar.YEAR) < 2018 || (cal.get(Calendar.YEAR) == 2018 && cal.get(Calendar.MONTH) < Calendar.MARCH)) {
                cal.add(Calendar.MONTH, -1);
            } else {
                cal.add(Calendar.MONTH, -2);
            }
        }

        for (int nTemp = 0; nTemp < 6; ++nTemp) {
            int yearMonth = cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH);
            boolean bInList = false;
            for (int nMonth : getMagazineList()) {
                if (nMonth == yearMonth) {
                    bInList = true;
                    break;
                }
            }

            if (bInList) {
                magazineList[nTemp] = true;
            } else {
                magazineList[nTemp] = false;
            }

            // Forward steps depend on the year alone: two months from the cut-over year on, one
            // month before it.
            if (cal.get(Calendar.YEAR) >= 2018) {
                cal.add(Calendar.MONTH, 2);
            } else {
                cal.add(Calendar.MONTH, 1);
            }
        }
        return magazineList;
    }

    /**
     * Returns phone, the same field as getPhone; setCellPhone stamps date, while setPhone does
     * not.
     */
    public String getCellPhone() {
        return phone;
    }

    public void setCellPhone(final String phone) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.phone = phone;
                setDate(new Date());
            }
        }, this.isManaged());
    }

    public String getHomePhone() {
        return homePhone;
    }

    public void setHomePhone(final String phone) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.homePhone = phone;
                setDate(new Date());
            }
        }, this.isManaged());
    }

    public String getVideoPhone() {
        return videoPhone;
    }

    public void setVideoPhone(final String phone) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.videoPhone = phone;
                setDate(new Date());
            }
        }, this.isManaged());
    }

    public String getGeneralInfo() {
        return generalInfo;
    }

    public void setGeneralInfo(final String sInfo) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.generalInfo = sInfo;
                setDate(new Date());
            }
        }, this.isManaged());
    }

    /**
     * A null position stores 0/0, which getPosition reads back as null.
     */
    public void setPosition(final LatLng pos) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (pos != null) {
                    setLatitude(pos.latitude);
                    setLongitude(pos.longitude);
                } else {
                    setLongitude(0);
                    setLatitude(0);
                }
                setDate(new Date());
            }
        }, this.isManaged());
    }

    /**
     * Only both coordinates at 0.0 mean no position; a point where just one of them is 0 is still
     * returned.
     */
    public LatLng getPosition() {
        if (getLatitude() == 0.0 && getLongitude() == 0.0) {
            return null;
        }
        return new LatLng(getLatitude(), getLongitude());
    }

    public String getSuburb() {
        return this.suburb;
    }

    public void setSuburb(final String suburb) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.suburb = suburb.trim();
                setDate(new Date());
            }
        }, this.isManaged());
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(final String address) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.address = address;
                setDate(new Date());
            }
        }, this.isManaged());
    }

    public int getAge() {
        return age;
    }

    public void setAge(final int age) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.age = age;
                setDate(new Date());
            }
        }, this.isManaged());
    }

    public List<VisitInfo> getInfo() {
        return visitInfoList;
    }

    /**
     * Keeps at most the first 150 entries by removing from the end of the passed list itself, so
     * the caller's list is shortened too: 160 entries lose the last 10. Null data just empties the
     * visits. The method stamps date.
     */
    public void setInfo(final List<VisitInfo> data) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (data != null) {
                    while (data.size() > 150) {
                        data.remove(data.size() - 1);
                    }
                }
                if (isManaged()) {
                    getVisitInfoList().deleteAllFromRealm();
                } else {
                    getVisitInfoList().clear();
                }
                if (data != null) {
                    getVisitInfoList().addAll(data);
                }
                setDate(new Date());
            }
        }, this.isManaged());
    }

    public int getType() {
        return type;
    }

    public void setType(final int type) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.type = type;
                setDate(new Date());
            }
        }, this.isManaged());
    }

    public String getName() {
        return name;
    }

    public void setName(final String sName) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.name = sName;
                setDate(new Date());
            }
        }, this.isManaged());
    }

    /**
     * Two persons are equal when their ids match, whatever their other fields hold;
     * isAssignableFrom also accepts subclasses of Person.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        // Checking if the other object belong to the same class
        if (Person.class.isAssignableFrom(obj.getClass())) {
            Person pObj = (Person) obj;
            return (this.getId() == pObj.getId() ? true : false);
        }
        return false;
    }

    /**
     * Deletes only the connected visit infos from Realm; the person itself is not deleted here.
     */
    void delete() {
        // Remove the connected visit infos
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.getVisitInfoList().deleteAllFromRealm();
            }
        }, this.isManaged());
    }


    /*
	 ** Helper functions to check and change the person type flags.
	 */
    public boolean isFavorite() {
        return (this.getPersonType() & BOOKMARKED_TYPE) != 0;
    }

    /**
     * For example, personType 3 (return visit and study) with true gives 3 | 8 = 11, and false on
     * 11 gives 11 & ~8 = 3. These flag setters do not stamp date.
     */
    public void setFavorite(final boolean favorite) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (favorite)
                    setPersonType(getPersonType() | BOOKMARKED_TYPE);
                else
                    setPersonType(getPersonType() & (~BOOKMARKED_TYPE));
            }
        }, this.isManaged());
    }

    public boolean isReturnVisit() {
        return (this.getPersonType() & RETURN_VISIT_TYPE) != 0;
    }

    public void setReturnVisit(final boolean returnvisit) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (returnvisit)
                    setPersonType(getPersonType() | RETURN_VISIT_TYPE);
                else
                    setPersonType(getPersonType() & (~RETURN_VISIT_TYPE));
            }
        }, this.isManaged());
    }

    public boolean isBibleStudy() {
        return (this.getPersonType() & BIBLE_STUDY_TYPE) != 0;
    }

    public void setBibleStudy(final boolean study) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (study)
                    setPersonType(getPersonType() | BIBLE_STUDY_TYPE);
                else
                    setPersonType(getPersonType() & (~BIBLE_STUDY_TYPE));
            }
        }, this.isManaged());
    }

    public boolean isMagazineRoute() {
        return (this.getPersonType() & MAGAZINE_ROUTE_TYPE) != 0;
    }

    public void setMagazineRoute(final boolean magRoute) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (magRoute)
                    setPersonType(getPersonType() | MAGAZINE_ROUTE_TYPE);
                else
                    setPersonType(getPersonType() & (~MAGAZINE_ROUTE_TYPE));
            }
        }, this.isManaged());
    }

    /**
     * Builds multi-line display text in this order: address block, coordinates, name, type label
     * and age, contact and language fields, notes, priority, a future follow-up time and then each
     * visit. bHideAddress suppresses street, suburb, postal code and city, but the apartment is
     * still shown. The checkGpsAsMinutes preference chooses
     * HelpFunctions.getGPSCoordinatesAsDegrees output over four decimals.
     */
    public String toString(Context context, boolean bHideAddress) {
        final SharedPreferences aSp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean bUseMinutes = aSp.getBoolean("checkGpsAsMinutes", (boolean)false);

        StringBuffer aBuffer = new StringBuffer();
        final String genders[] = context.getResources().getStringArray(R.array.items_gender);
        boolean bHasAddressLine = false;
        if (!bHideAddress) {
            if (this.getAddress() != null && this.getAddress().length() > 0) {
                aBuffer.append(this.getAddress());
                bHasAddressLine = true;
            }
        }

        // The apartment follows the address on the same line, in parentheses; with no apartment,
        // the address line still ends here.
        if (this.getApartment() != null && this.getApartment().length() > 0) {
            if (bHasAddressLine) {
                aBuffer.append(" ");
            }
            aBuffer.append("(");
            aBuffer.append(this.getApartment());
            aBuffer.append(")\n");
        } else if (bHasAddressLine) {
            aBuffer.append("\n");
        }

        if (!bHideAddress) {
            if (this.getSuburb() != null && this.getSuburb().length() > 0) {
                aBuffer.append(this.getSuburb());
                aBuffer.append("\n");
            }
        }

        // Postal code and city share one line, separated by a space; when the city comes without a
        // postal code, a new line starts first.
        boolean bSpaceAppended = false;
        if (!bHideAddress) {
            if (this.getPostalCode() != null && this.getPostalCode().length() > 0) {
                aBuffer.append(this.getPostalCode());
                bSpaceAppended = true;
            }
        }

        if (!bHideAddress) {
            if (this.getCity() != null && this.getCity().length() > 0) {
                if (!bSpaceAppended) {
                    aBuffer.append("\n");
                } else {
                    aBuffer.append(" ");
                }
                aBuffer.append(this.getCity());
                aBuffer.append("\n");
            }
        }
        // Coordinates are shown only when both are non-zero.
        if (this.getLatitude() != 0.0 && this.getLongitude() != 0.0) {
            if (bUseMinutes) {
                aBuffer.append(HelpFunctions.getGPSCoordinatesAsDegrees(this.getLatitude(), this.getLongitude()));
            } else {
                aBuffer.append(String.format("(%.4f,%.4f)", this.getLatitude(), this.getLongitude()));
            }
            aBuffer.append("\n");
        }

        if (this.getName() != null && this.getName().length() > 0) {
            aBuffer.append(this.getName());
            aBuffer.append("\n");
        }
        // The visit-type labels are loaded once from the first context and reused in later calls,
        // even when another context is passed.
        if (Person.items == null) {
            Person.items = context.getResources().getStringArray(R.array.items_visit_type);
        }
        // Type labels: eGentleman uses genders[0], eLady genders[1], eChild genders[2] and eCouple
        // R.string.couple. eUnknown or any other value adds no label, but the age is still
        // appended.
        switch (this.getType()) {
            case eLady:
                aBuffer.append(genders[1]);
                aBuffer.append(" ");
                break;
            case eChild:
                aBuffer.append(genders[2]);
                aBuffer.append(" ");
                break;
            case eCouple:
                aBuffer.append(context.getString(R.string.couple));
                aBuffer.append(" ");
                break;
            case eGentleman:
                aBuffer.append(genders[0]);
                aBuffer.append(" ");
                break;
        }
        aBuffer.append(this.getAge());
        aBuffer.append("\n");

        if (this.getCellPhone() != null && this.getCellPhone().length() > 0) {
            aBuffer.append(this.getCellPhone());
            aBuffer.append("\n");
        }
        if (this.getHomePhone() != null && this.getHomePhone().length() > 0) {
            aBuffer.append(this.getHomePhone());
            aBuffer.append("\n");
        }
        if (this.getVideoPhone() != null && this.getVideoPhone().length() > 0) {
            aBuffer.append(this.getVideoPhone());
            aBuffer.append("\n");
        }
        if (this.getEmail() != null && this.getEmail().length() > 0) {
            aBuffer.append(this.getEmail());
            aBuffer.append("\n");
        }
        if (this.getMotherTongue() != null && this.getMotherTongue().length() > 0) {
            aBuffer.append(this.getMotherTongue());
            aBuffer.append("\n");
        }
        if (this.getLanguages() != null && this.getLanguages().length() > 0) {
            aBuffer.append(this.getLanguages());
            aBuffer.append("\n");
        }
        if (this.getCountry() != null && this.getCountry().length() > 0) {
            aBuffer.append(this.getCountry());
            aBuffer.append("\n");
        }
        if (this.getGeneralInfo() != null && this.getGeneralInfo().length() > 0) {
            aBuffer.append(this.getGeneralInfo());
            aBuffer.append("\n");
        }
        if (this.getStudyPublication() != null && this.getStudyPublication().length() > 0) {
            aBuffer.append(this.getStudyPublication());
            aBuffer.append("\n");
        }
        if (this.getContinueStudy() != null && this.getContinueStudy().length() > 0) {
            aBuffer.append(this.getContinueStudy());
            aBuffer.append("\n");
        }
        if (this.getPriority() > 0) {
            aBuffer.append(context.getString(R.string.my_priority));
            aBuffer.append(" ");
            aBuffer.append(this.getPriority());
            aBuffer.append("\n");
        }

        // The follow-up time is shown only while it lies in the future, in short date and time
        // format.
        if (this.getTimeForRV() != null && this.getTimeForRV().getTime() > System.currentTimeMillis()) {
            aBuffer.append(context.getString(R.string.when_to_do_rv));
            aBuffer.append(" ");
            aBuffer.append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(this.getTimeForRV()));
            aBuffer.append("\n");
        }

        if (this.getVisitInfoList() != null) {
            for (Iterator<VisitInfo> visits = this.getVisitInfoList().iterator(); visits.hasNext(); ) {
                // Each visit starts after a blank line. Visit types 2, 0, 3 and 9 map to entries
                // 1, 5, 0 and 17 of items; any other type adds no label.
                aBuffer.append("\n");
                VisitInfo visit = visits.next();
                if (visit.getVisitDate() != null) {
                    aBuffer.append(DateFormat.getDateInstance().format(visit.getVisitDate()));
                    aBuffer.append("\n");
                }
                if (visit.hasVisitType()) {
                    switch (visit.getVisitType()) {
                        case 2:
                            aBuffer.append(Person.items[1]);
                            aBuffer.append("\n");
                            break;
                        case 0:
                            aBuffer.append(Person.items[5]);
                            aBuffer.append("\n");
                            break;
                        case 3:
                            aBuffer.append(Person.items[0]);
                            aBuffer.append("\n");
                            break;
                        case 9:
                            aBuffer.append(Person.items[17]);
                            aBuffer.append("\n");
                            break;
                    }
                }
                if (visit.getInfo() != null && visit.getInfo().length() > 0) {
                    aBuffer.append(visit.getInfo());
                    aBuffer.append("\n");
                }
                if (visit.getScriptures() != null && visit.getScriptures().length() > 0) {
                    aBuffer.append(visit.getScriptures());
                    aBuffer.append("\n");
                }
                if (visit.getPublications() != null && visit.getPublications().length() > 0) {
                    aBuffer.append(visit.getPublications());
                    aBuffer.append("\n");
                }
                if (visit.getNextTime() != null && visit.getNextTime().length() > 0) {
                    aBuffer.append(visit.getNextTime());
                    aBuffer.append("\n");
                }
            }
        }

        return aBuffer.toString();
    }

    /**
     * This function merges all information of rhs with this person object.
     * In the case that rhs has newer information, the current object will use
     * this information instead.
     */
    public boolean merge(final Person rhs, final boolean bIsFromImportTerritory) {
        // Matches by id only. When this copy's date is strictly earlier than rhs's, every data
        // field, the visits, the magazines and the tags are replaced from rhs, and date becomes
        // rhs's date, so the two then compare equal; otherwise nothing changes. The return value
        // is true for any matching id, whether or not data was copied, and false otherwise.
        if (this.getId() == rhs.getId()) {
            if (this.getDate().before(rhs.getDate())) {
                RealmHelper.write(new RealmHelper.Writer() {
                    @Override
                    public void write() {
                        if (Person.this.isManaged()) {
                            Person.this.getVisitInfoList().deleteAllFromRealm();
                        } else {
                            Person.this.getVisitInfoList().clear();
                        }
                        Person.this.getVisitInfoList().addAll(rhs.getVisitInfoList());
                        // If reading rhs's type throws, the previous value is kept.
                        final int previousType = getType();
                        try {
                            Person.this.type = rhs.getType();
                        } catch (Exception ex) {
                            Person.this.type = previousType;
                        }
                        Person.this.address = rhs.getAddress();
                        Person.this.suburb = rhs.getSuburb();
                        Person.this.name = rhs.getName();
                        Person.this.email = rhs.getEmail();
                        Person.this.postalCode = rhs.getPostalCode();
                        Person.this.apartment = rhs.getApartment();
                        Person.this.phone = rhs.getPhone();
                        Person.this.age = rhs.getAge();
                        Person.this.motherTongue = rhs.getMotherTongue();
                        Person.this.languages = rhs.getLanguages();
                        Person.this.country = rhs.getCountry();
                        Person.this.latitude = rhs.getLatitude();
                        Person.this.longitude = rhs.getLongitude();
                        Person.this.homePhone = rhs.getHomePhone();
                        Person.this.videoPhone = rhs.getVideoPhone();
                        Person.this.generalInfo = rhs.getGeneralInfo();
                        Person.this.city = rhs.getCity();
                        Person.this.studyPublication = rhs.getStudyPublication();
                        Person.this.whereToContinue = rhs.getContinueStudy();
                        // The follow-up time is copied into a new Date, so the two persons do not
                        // share one mutable instance; a null in rhs clears it here.
                        if (rhs.getTimeForRV() != null) {
                            if (Person.this.getTimeForRV() == null)
                                Person.this.timeForRV = new Date();
                            Person.this.timeForRV = new Date(rhs.getTimeForRV().getTime());
                        } else {
                            Person.this.timeForRV = null;
                        }
                        Person.this.date = new Date(rhs.getDate().getTime());
                        Person.this.priority = rhs.getPriority();
                        Person.this.bestVisitTime = rhs.getBestVisitTime();

                        // A territory import keeps this person's own return-visit, study and route
                        // bits; otherwise the whole personType is copied.
                        if (bIsFromImportTerritory) {
                            // On a territory import only the favorite flag is taken over
                            Person.this.setFavorite(rhs.isFavorite());
                        } else {
                            Person.this.personType = rhs.getPersonType();
                        }
                        Person.this.isHidden = rhs.isHidden();
                        Person.this.isPinnedToFront = rhs.isPinnedToFront();
                        Person.this.isInterested = rhs.isInterested();
                        // rhs must have a lastTriedTime, since it is dereferenced without a check.
                        Person.this.lastTriedTime = new Date(rhs.getLastTriedTime().getTime());
                        // A null magazine list in rhs sets this one to null too; otherwise this
                        // list is emptied and refilled with rhs's entries.
                        if (rhs.getMagazineList() != null) {
                            if (Person.this.getMagazineList() == null) {
                                Person.this.magazineList = new RealmList<>();
                            }
                            if (Person.this.isManaged()) {
                                Person.this.getMagazineList().deleteAllFromRealm();
                            } else {
                                Person.this.getMagazineList().clear();
                            }
                            Person.this.getMagazineList().addAll(rhs.getMagazineList());
                        } else if (rhs.getMagazineList() == null) {
                            Person.this.magazineList = null;
                        }

                        // A null tag list in rhs empties this one rather than setting it to null.
                        if (rhs.getCustomTags() != null) {
                            if (Person.this.getCustomTags() == null) {
                                Person.this.customTags = new RealmList<>();
                            }
                            if (Person.this.isManaged()) {
                                Person.this.customTags.deleteAllFromRealm();
                            } else {
                                Person.this.customTags.clear();
                            }
                            Person.this.customTags.addAll(rhs.getCustomTags());
                        } else if (Person.this.getCustomTags() != null) {
                            if (Person.this.isManaged()) {
                                Person.this.customTags.deleteAllFromRealm();
                            } else {
                                Person.this.customTags.clear();
                            }
                        }
                    }
                }, this.isManaged());
            }
            return true;
        }
        return false;
    }

    public boolean isSameID(long nID) {
        return (getId() == nID);
    }

    /**
     * Maps legacy type names from the Tp JSON key to constants; any other text, including a
     * different letter case, throws AssertionError. That is an Error, not an Exception, so
     * loadFromFileRaw's catch does not log it before it propagates.
     */
    public static int getPersonType(String type) {
        if (type.equals("eLady")) {
            return eLady;
        }
        if (type.equals("eGentleman")) {
            return eGentleman;
        }
        if (type.equals("eChild")) {
            return eChild;
        }
        if (type.equals("eCouple")) {
            return eCouple;
        }
        if (type.equals("eUnknown")) {
            return eUnknown;
        }

        throw new AssertionError("Unknown state");
    }

    /**
     * Hidden persons never match unless bShowHiddenPerson is true. A query of at least six
     * characters is first tried as a date via DateParser; if it parses, only visit days are
     * compared and no text search follows. Otherwise the query is quoted so that regex characters
     * match literally, and a case-insensitive substring in any of thirteen text fields counts as a
     * match: ELL finds hello. Apartment, tags, study fields and visit texts are not searched.
     */
    public boolean matchQuery(String query, boolean bShowHiddenPerson) {
        if (bShowHiddenPerson == false) {
            if (this.isHidden()) {
                return false;
            }
        }

        Date searchDate = null;
        if (query.length() >= 6) {
            searchDate = DateParser.parseDate(query);
        }
        if (searchDate != null) {
            if (getVisitInfoList() != null) {
                for (VisitInfo visit : getVisitInfoList()) {
                    if (HelpFunctions.isSameDay(searchDate, visit.getVisitDate())) {
                        return true;
                    }
                }
            }
        } else  {
            String sQuote = Pattern.quote(query);
            // CASE_INSENSITIVE without UNICODE_CASE folds case only for US-ASCII letters, so
            // accented letters must match exactly.
            Pattern p = Pattern.compile(sQuote, Pattern.CASE_INSENSITIVE);
            if (this.getAddress() != null && p.matcher(this.getAddress()).find()) {
                return true;
            }
            if (this.getSuburb() != null && p.matcher(this.getSuburb()).find()) {
                return true;
            }
            if (this.getName() != null && p.matcher(this.getName()).find()) {
                return true;
            }
            if (this.getEmail() != null && p.matcher(this.getEmail()).find()) {
                return true;
            }
            if (this.getPostalCode() != null && p.matcher(this.getPostalCode()).find()) {
                return true;
            }
            if (this.getCellPhone() != null && p.matcher(this.getCellPhone()).find()) {
                return true;
            }
            if (this.getHomePhone() != null && p.matcher(this.getHomePhone()).find()) {
                return true;
            }
            if (this.getVideoPhone() != null && p.matcher(this.getVideoPhone()).find()) {
                return true;
            }
            if (this.getGeneralInfo() != null && p.matcher(this.getGeneralInfo()).find()) {
                return true;
            }
            if (this.getCity() != null && p.matcher(this.getCity()).find()) {
                return true;
            }
            if (this.getMotherTongue() != null && p.matcher(this.getMotherTongue()).find()) {
                return true;
            }
            if (this.getLanguages() != null && p.matcher(this.getLanguages()).find()) {
                return true;
            }
            if (this.getCountry() != null && p.matcher(this.getCountry()).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a bestVisitTime value from the day parts: morning and evening give 1 | 4 = 5.
     */
    public static int combineVisitTime(final boolean morning, final boolean day, final boolean evening, final boolean weekend) {
        int visitTime = 0;
        if (morning) {
            visitTime |= VISIT_MORNING;
        }
        if (day) {
            visitTime |= VISIT_DAY;
        }
        if (evening) {
            visitTime |= VISIT_EVENING;
        }
        if (weekend) {
            visitTime |= VISIT_WEEKEND;
        }
        return visitTime;
    }

    /**
     * Static tests on a stored bestVisitTime value; for example, isVisitEvening(5) is true and
     * isVisitDay(5) is false.
     */
    public static boolean isVisitMorning(int visitTime) {
        return (visitTime & VISIT_MORNING) != 0;
    }

    public static boolean isVisitDay(int visitTime) {
        return (visitTime & VISIT_DAY) != 0;
    }

    public static boolean isVisitEvening(int visitTime) {
        return (visitTime & VISIT_EVENING) != 0;
    }

    public static boolean isVisitWeekend(int visitTime) {
        return (visitTime & VISIT_WEEKEND) != 0;
    }

    /**
     * Builds the weekday part of bestVisitTime: Monday and Friday give 16 | 256 = 272. OR it with
     * the result of combineVisitTime to keep both parts.
     */
    public static int combineVisitDays(final boolean monday, final boolean tuesday, final boolean wednesday, final boolean thursday, final boolean friday, final boolean saturday, final boolean sunday) {
        int visitDays = 0;
        if (monday) {
            visitDays |= VISIT_MONDAY;
        }
        if (tuesday) {
            visitDays |= VISIT_TUESDAY;
        }
        if (wednesday) {
            visitDays |= VISIT_WEDNESDAY;
        }
        if (thursday) {
            visitDays |= VISIT_THURSDAY;
        }
        if (friday) {
            visitDays |= VISIT_FRIDAY;
        }
        if (saturday) {
            visitDays |= VISIT_SATURDAY;
        }
        if (sunday) {
            visitDays |= VISIT_SUNDAY;
        }
        return visitDays;
    }

    /**
     * isVisitMonday(272) is true, while isVisitTuesday(272) is false.
     */
    public static boolean isVisitMonday(int visitTime) {
        return (visitTime & VISIT_MONDAY) != 0;
    }

    public static boolean isVisitTuesday(int visitTime) {
        return (visitTime & VISIT_TUESDAY) != 0;
    }

    public static boolean isVisitWednesday(int visitTime) {
        return (visitTime & VISIT_WEDNESDAY) != 0;
    }

    public static boolean isVisitThursday(int visitTime) {
        return (visitTime & VISIT_THURSDAY) != 0;
    }

    public static boolean isVisitFriday(int visitTime) {
        return (visitTime & VISIT_FRIDAY) != 0;
    }

    public static boolean isVisitSaturday(int visitTime) {
        return (visitTime & VISIT_SATURDAY) != 0;
    }

    public static boolean isVisitSunday(int visitTime) {
        return (visitTime & VISIT_SUNDAY) != 0;
    }
}
