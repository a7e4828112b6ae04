/*
 * Holds one visited contact as a Realm model and moves it between Realm, Android parcels, a binary
 * object stream and a compact JSON form. Most setters put their assignment inside a
 * RealmHelper.Writer and pass RealmObject.isManaged(this) with it. Many setters also refresh date,
 * the change stamp that merge compares to decide which copy wins. Several int fields are bit sets:
 * bestVisitTime holds time-of-day and weekday bits shared with the static combine and isVisit
 * helpers, and personType holds flag bits 1, 2, 4 and 8. magazineList holds period codes of year *
 * 100 + zero-based month, which addMagazine, removeOldMagazines and getMagazineRouteMap build with
 * the same formula, while the static caches mOneWeekAgo and items are filled on first use and
 * shared by every instance.
 */
package com.caldanix.fieldservice.internal.ministry;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.realm.ParcelHelper;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.utils.DateUtils;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.ObjectDataInputStream;
import com.caldanix.fieldservice.utils.map.PositionUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An instance is either managed inside Realm or unmanaged in memory, and most mutators check
 * RealmObject.isManaged(this) to choose how to act; Realm only allows changes to a managed object
 * inside a write transaction.
 */
@RealmClass
public class Person implements RealmModel, Parcelable {

    /**
     * Cutoff set to one week before the first moment it was needed, filled lazily by
     * loadFromFileObjectStream or saveToFileRaw and never recomputed, so a long-running process
     * keeps comparing against that first value.
     */
    private static Date mOneWeekAgo;
    //Cached menu labels, loaded on first use in toString
    private static String[] items;
    /**
     * Kind of person, read by the switch in toString; values 0 to 4 match what getPersonType
     * returns for the string form, and the default constructor sets 4, the value for eUnknown.
     */
    public int type;
    public String address;
    public int priority;
    /**
     * Bit set: bits 0 to 3 are read by visitMorning, visitDay, visitEvening and visitWeekend, bits
     * 4 to 10 by visitMonday through visitSunday; 0 means no bit is set, which hasVisitTimeSet
     * reports as false.
     */
    public int bestVisitTime;
    public int age;
    public boolean isInterested;
    public boolean isHidden;
    public boolean isPinnedToFront;
    /**
     * Revisit time; dropped on stream load when older than the one-week cutoff, left out of the
     * JSON in that case, and shown by toString only while it lies in the future.
     */
    public Date timeForRV;
    /**
     * Realm primary key; equals, isSameID, merge and clonePerson all compare on it. Stream and
     * JSON data of version 24 and below hold it as an int, later versions as a long.
     */
    @PrimaryKey
    public long id;
    /**
     * Flag bits: 1 is read by isReturnVisit, 2 by isBibleStudy, 4 by isMagazineRoute and 8 by
     * isFavorite; each flag setter changes only its own bit.
     */
    public int personType;

    /**
     * Written to JSON as epoch milliseconds under 'LstTry' with no null check, so it must hold a
     * value whenever saveToFileRaw runs.
     */
    public Date lastTriedTime;

    /**
     * 0 in both coordinates means no position: getPosition then returns null and setPosition(null)
     * stores 0, 0. JSON keeps them as int millionths of a degree.
     */
    public double latitude;
    public double longitude;

    public String suburb;
    public String city;
    public String postalCode;
    public String apartment;

    /**
     * Last-change stamp. Most setters set it to now, and merge copies the other record only when
     * this stamp is before the other's, so edits through setters that skip it (priority,
     * visit-time bits, personType flags, postal code, apartment) do not make this record count as
     * newer.
     */
    public Date date;
    public String name;
    public String email;
    public String phone;
    public String homePhone;
    public String videoPhone;
    public String generalInfo;
    public String studyPublication;
    public String languages;
    public String motherTongue;
    public String country;
    public String whereToContinue;
    /**
     * Visit entries; managed clears delete the VisitInfo objects from Realm, unmanaged ones only
     * empty the list.
     */
    public RealmList<VisitInfo> visitInfoList;
    /**
     * Free-text tags; addCustomTag rejects duplicates by Collator comparison, but the stream and
     * JSON loaders append without that check.
     */
    public RealmList<String> customTags;
    /**
     * Magazine period codes, year * 100 + zero-based month, added by addMagazine, pruned by
     * removeOldMagazines and checked by getMagazineRouteMap.
     */
    public RealmList<Integer> magazineList;
    /**
     * Parcel factory; createFromParcel relies on Person(Parcel) reading fields in exactly the
     * order writeToParcel writes them.
     */
    public static final Creator<Person> CREATOR = new Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel in) {
            return new Person(in);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];

        }
    };





    //Empty default constructor
    public Person() {

        // Every text field gets an empty string rather than null, except studyPublication,
        // whereToContinue, postalCode and apartment, which stay null along with timeForRV; code
        // reading those must handle null.
        latitude = 0;
        longitude = 0;

        personType =0;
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
        type = 4;

        age = 0;
        motherTongue = new String();
        languages = new String();
        country = new String();
        // The key comes from HelpFunctions.getNextPrimaryId on every construction, even when a
        // later load then overwrites id with the stored value.
        id = HelpFunctions.getNextPrimaryId();
        date = new Date();
        personType = 0;
        magazineList = new RealmList<>();
        priority = 0;
        bestVisitTime = 0;

        longitude = 0;
        latitude = 0;
        isInterested = true;
        isHidden = false;
        isPinnedToFront = false;
        // Set to now so that saveToFileRaw, which calls getTime on it, has a value for a fresh
        // record.
        lastTriedTime = new Date();
        if(customTags == null){
            customTags = new RealmList<>();
        }
    }

    /**
     * Each read must mirror writeToParcel field for field: adding a field means adding it at the
     * same place in both methods, or every later value is read from the wrong offset. Booleans
     * travel as one byte each, with any nonzero byte read as true.
     */
    protected Person(Parcel in) {
        type = in.readInt();
        address = ParcelHelper.readStringFromParcel(in);
        suburb = ParcelHelper.readStringFromParcel(in);
        name = ParcelHelper.readStringFromParcel(in);
        email = ParcelHelper.readStringFromParcel(in);
        phone = ParcelHelper.readStringFromParcel(in);
        homePhone = ParcelHelper.readStringFromParcel(in);
        videoPhone = ParcelHelper.readStringFromParcel(in);
        generalInfo = ParcelHelper.readStringFromParcel(in);
        city = ParcelHelper.readStringFromParcel(in);
        studyPublication = ParcelHelper.readStringFromParcel(in);
        whereToContinue = ParcelHelper.readStringFromParcel(in);
        postalCode = ParcelHelper.readStringFromParcel(in);
        apartment = ParcelHelper.readStringFromParcel(in);
        age = in.readInt();
        motherTongue = ParcelHelper.readStringFromParcel(in);
        languages = ParcelHelper.readStringFromParcel(in);
        country = ParcelHelper.readStringFromParcel(in);
        id = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        personType = in.readInt();
        priority = in.readInt();
        bestVisitTime = in.readInt();
        isInterested = in.readByte() != 0;
        isHidden = in.readByte() != 0;
        isPinnedToFront = in.readByte() != 0;
        date = ParcelHelper.readDateFromParcel(in);
        timeForRV = ParcelHelper.readDateFromParcel(in);
        lastTriedTime = ParcelHelper.readDateFromParcel(in);
        // Each list is created empty and then filled by readList using the class loader of its
        // element type.
        visitInfoList = new RealmList<>();
        in.readList(visitInfoList, VisitInfo.class.getClassLoader());
        customTags = new RealmList<>();
        in.readList(customTags,String.class.getClassLoader());
        magazineList = new RealmList<>();
        in.readList(magazineList, Integer.class.getClassLoader());
    }



    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the contract with Person(Parcel): strings and dates go through
        // ParcelHelper, ints, longs and doubles directly, booleans as 0 or 1 bytes, and the three
        // lists last.
        dest.writeInt(type);
        ParcelHelper.writeStringToParcel(dest, address);
        ParcelHelper.writeStringToParcel(dest, suburb);
        ParcelHelper.writeStringToParcel(dest, name);
        ParcelHelper.writeStringToParcel(dest, email);
        ParcelHelper.writeStringToParcel(dest, phone);
        ParcelHelper.writeStringToParcel(dest, homePhone);
        ParcelHelper.writeStringToParcel(dest, videoPhone);
        ParcelHelper.writeStringToParcel(dest, generalInfo);
        ParcelHelper.writeStringToParcel(dest, city);
        ParcelHelper.writeStringToParcel(dest, studyPublication);
        ParcelHelper.writeStringToParcel(dest, whereToContinue);
        ParcelHelper.writeStringToParcel(dest, postalCode);
        ParcelHelper.writeStringToParcel(dest, apartment);
        dest.writeInt(age);
        ParcelHelper.writeStringToParcel(dest, motherTongue);
        ParcelHelper.writeStringToParcel(dest, languages);
        ParcelHelper.writeStringToParcel(dest, country);
        dest.writeLong(id);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(personType);
        dest.writeInt(priority);
        dest.writeInt(bestVisitTime);
        dest.writeByte((byte) (isInterested ? 1 : 0));
        dest.writeByte((byte) (isHidden ? 1 : 0));
        dest.writeByte((byte) (isPinnedToFront ? 1 : 0));
        ParcelHelper.writeDateToParcel(dest, date);
        ParcelHelper.writeDateToParcel(dest, timeForRV);
        ParcelHelper.writeDateToParcel(dest, lastTriedTime);
        dest.writeList(visitInfoList);
        dest.writeList(customTags);
        dest.writeList(magazineList);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Returns a detached copy with the same id. A managed object is copied out by Realm's
     * copyFromRealm; an unmanaged one is written to a fresh Parcel, rewound and read back through
     * CREATOR, which copies the lists into new RealmLists.
     */
    public static Person clonePerson(Realm realm, Person aPerson) {
        if (RealmObject.isManaged(aPerson)) {
            return realm.copyFromRealm(aPerson);
        }

        Parcel p = Parcel.obtain();
        aPerson.writeToParcel(p, 0);
        // Writing leaves the position at the end of the data, so without the rewind the read would
        // start past everything just written.
        p.setDataPosition(0);
        Person rv = Person.CREATOR.createFromParcel(p);
        p.recycle();
        // A changed id means the parcel read fell out of step with the write order, so the clone
        // is rejected with a RuntimeException instead of returning shifted data.
        if (aPerson.id != rv.id) {
            throw new RuntimeException(); //Check that the clone has the same id.
        }

        return rv;
    }


    /**
     * Returns the live list held by this object, so changes made through it change this Person.
     */
    public RealmList<VisitInfo> getVisitInfoList() {
        return visitInfoList;
    }

    /**
     * No writer wraps this, so for a managed Person the caller must already be inside a write
     * transaction, as Realm requires for deleteAllFromRealm.
     */
    public void clearVisitInfoList() {
        if (RealmObject.isManaged(this)) {
            visitInfoList.deleteAllFromRealm();
        } else {
            visitInfoList.clear();
        }
    }

    public long getId() {
        return id;
    }

    /**
     * Stores the given list reference itself, outside any writer and without refreshing date.
     */
    public void setCustomTags(RealmList<String> list) {
        customTags = list;
    }

    public boolean isInterested() {
        return isInterested;
    }

    /**
     * Sets the flag and refreshes date inside a writer; the same pattern, passing
     * RealmObject.isManaged(this), recurs in the setters below.
     */
    public void setInterested(final boolean bInterested) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                isInterested = bInterested;
                date = new Date();
            }
        }, RealmObject.isManaged(this));

    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(final boolean bHidden) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                isHidden = bHidden;
                date = new Date();
            }
        }, RealmObject.isManaged(this));

    }

    public boolean isPinnedToFront() {
        return isPinnedToFront;
    }

    public void setPinnedToFront(final boolean bPinned) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                isPinnedToFront = bPinned;
                date = new Date();
            }
        }, RealmObject.isManaged(this));

    }

    /**
     * True when any of the eleven time or day bits is set.
     */
    public boolean hasVisitTimeSet(){
        return bestVisitTime != 0;
    }

    public int getBestVisitTime(){
        return bestVisitTime;
    }

    public boolean visitMorning() {
        return ((1 << 0) & bestVisitTime) != 0;
    }

    /**
     * Sets bit 0 with OR or clears it with AND of its complement, leaving the other bits alone;
     * e.g. 0b101 with false becomes 0b100. The other time and day setters below do the same on
     * their own bit, and none of them refreshes date.
     */
    public void setVisitMorning(final boolean bVisitMorning) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if(bVisitMorning){
                    bestVisitTime |= (1<<0);
                }else{
                    bestVisitTime= (bestVisitTime &(~(1<<0)));
                }
            }
        }, RealmObject.isManaged(this));

    }

    public boolean visitDay() {
        return ((1 << 1) & bestVisitTime) != 0;
    }

    public void setVisitDay(final boolean bVisitDay) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if(bVisitDay){
                    bestVisitTime |= (1<<1);
                }else{
                    bestVisitTime= (bestVisitTime &(~(1<<1)));
                }
            }
        }, RealmObject.isManaged(this));

    }
    public boolean visitEvening() {
        return ((1 << 2) & bestVisitTime) != 0;
    }

    public void setVisitEvening(final boolean bVisitEvening) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if(bVisitEvening){
                    bestVisitTime |= (1<<2);
                }else{
                    bestVisitTime= (bestVisitTime &(~(1<<2)));
                }
            }
        }, RealmObject.isManaged(this));

    }

    public boolean visitWeekend() {
        return ((1 << 3) & bestVisitTime) != 0;
    }

    public void setVisitWeekend(final boolean bVisitWeekend) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if(bVisitWeekend){
                    bestVisitTime |= (1<<3);
                }else{
                    bestVisitTime= (bestVisitTime &(~(1<<3)));
                }
            }
        }, RealmObject.isManaged(this));

    }


    /**
     * Weekday bits start at 4: Monday is bit 4 up to Sunday at bit 10, the same layout
     * combineVisitDays packs.
     */
    public boolean visitMonday() {
        return ((1 << 4) & bestVisitTime) != 0;
    }

    public void setVisitMonday(final boolean bVisitMonday) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if(bVisitMonday){
                    bestVisitTime |= (1<<4);
                }else{
                    bestVisitTime= (bestVisitTime &(~(1<<4)));
                }
            }
        }, RealmObject.isManaged(this));

    }


    public boolean visitTuesday() {
        return ((1 << 5) & bestVisitTime) != 0;
    }

    public void setVisitTuesday(final boolean bVisitTuesday) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if(bVisitTuesday){
                    bestVisitTime |= (1<<5);
                }else{
                    bestVisitTime= (bestVisitTime &(~(1<<5)));
                }
            }
        }, RealmObject.isManaged(this));

    }

    public boolean visitWednesday() {
        return ((1 << 6) & bestVisitTime) != 0;
    }

    public void setVisitWednesday(final boolean bVisitWednesday) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if(bVisitWednesday){
                    bestVisitTime |= (1<<6);
                }else{
                    bestVisitTime= (bestVisitTime &(~(1<<6)));
                }
            }
        }, RealmObject.isManaged(this));

    }

    public boolean visitThursday() {
        return ((1 << 7) & bestVisitTime) != 0;
    }

    public void setVisitThursday(final boolean bVisitThursday) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if(bVisitThursday){
                    bestVisitTime |= (1<<7);
                }else{
                    bestVisitTime= (bestVisitTime &(~(1<<7)));
                }
            }
        }, RealmObject.isManaged(this));

    }


    public boolean visitFriday() {
        return ((1 << 8) & bestVisitTime) != 0;
    }

    public void setVisitFriday(final boolean bVisitFriday) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if(bVisitFriday){
                    bestVisitTime |= (1<<8);
                }else{
                    bestVisitTime= (bestVisitTime &(~(1<<8)));
                }
            }
        }, RealmObject.isManaged(this));

    }


    public boolean visitSaturday() {
        return ((1 << 9) & bestVisitTime) != 0;
    }

    public void setVisitSaturday(final boolean bVisitSaturday) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if(bVisitSaturday){
                    bestVisitTime |= (1<<9);
                }else{
                    bestVisitTime= (bestVisitTime &(~(1<<9)));
                }
            }
        }, RealmObject.isManaged(this));

    }

    public boolean visitSunday() {
        return ((1 << 10) & bestVisitTime) != 0;
    }

    public void setVisitSunday(final boolean bVisitSunday) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if(bVisitSunday){
                    bestVisitTime |= (1<<10);
                }else{
                    bestVisitTime= (bestVisitTime &(~(1<<10)));
                }
            }
        }, RealmObject.isManaged(this));

    }



    public String getPostalCode() {
        return postalCode;
    }

    /**
     * Stored as given, with no trimming and, unlike most setters, without refreshing date;
     * setApartment below behaves the same.
     */
    public void setPostalCode(final String postalCode) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.postalCode = postalCode;
            }
        }, RealmObject.isManaged(this));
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
        }, RealmObject.isManaged(this));
    }

    /**
     * Same managed and unmanaged split as clearVisitInfoList, and likewise needs an open write
     * transaction when this Person is managed.
     */
    public void clearCustomTag() {
        if (RealmObject.isManaged(this)) {
            customTags.deleteAllFromRealm();
        } else {
            customTags.clear();
        }
    }
    /**
     * Adds the tag only if no existing tag compares equal under the default-locale Collator, whose
     * comparison can count strings as equal that String.equals tells apart; date is refreshed only
     * when a tag is actually added.
     */
    public void addCustomTag(final String tags) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {

                boolean bExists = false;
                for(String sCustomTag : customTags){
                    if(Collator.getInstance().compare(sCustomTag, tags)==0){
                        bExists = true;
                        break;
                    }
                }
                if(!bExists){
                    customTags.add(tags);
                    date = new Date();
                }
            }
        }, RealmObject.isManaged(this));
    }


    /**
     * Copies the tags into a TreeSet, so the result is sorted in natural String order, has null
     * entries dropped and exact duplicates merged; changes to the set do not reach customTags.
     */
    public Set<String> getCustomTagsSet() {
        Set<String> stringSet = new TreeSet<>();
        for(String customTag : customTags){
            if(customTag != null){
                stringSet.add(customTag);
            }
        }
        return stringSet;
    }

    public String getMotherTounge() {
        return motherTongue;
    }

    public void setMotherTounge(final String sMotherTounge) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                motherTongue = sMotherTounge;
                date = new Date();
            }
        }, RealmObject.isManaged(this));

    }

    public int getPriority() {
        return priority;
    }

    /**
     * Stored with no range check and without refreshing date; toString shows it only when above 0.
     */
    public void setPriority(final int pr) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                priority = pr;
            }
        }, RealmObject.isManaged(this));

    }


    public String getLanguages() {
        return languages;
    }

    public void setLanguages(final String sLanguages) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                languages = sLanguages;
                date = new Date();
            }
        }, RealmObject.isManaged(this));

    }


    public String getStudyPublication() {
        return studyPublication;
    }

    public void setStudyPublication(final String sPublication) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                studyPublication = sPublication;
                date = new Date();
            }
        }, RealmObject.isManaged(this));
    }


    public String getContinueStudy() {
        return whereToContinue;
    }

    public void setContinueStudy(final String sWhere) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                whereToContinue = sWhere;
                date = new Date();
            }
        }, RealmObject.isManaged(this));

    }

    public Date getTimeForRV() {
        return timeForRV;
    }

    public void setTimeForRV(final Date time) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                timeForRV = time;
                date = new Date();
            }
        }, RealmObject.isManaged(this));

    }


    public String getCity() {
        return city;
    }

    /**
     * Trims surrounding whitespace before storing; a null argument throws NullPointerException
     * from trim.
     */
    public void setCity(final String sCity) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                city = sCity.trim();
                date = new Date();
            }
        }, RealmObject.isManaged(this));

    }

    public String getCountry() {
        return country;
    }

    public void setCountry(final String sCountry) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                country = sCountry;
                date = new Date();
            }
        }, RealmObject.isManaged(this));

    }

    /**
     * Only refreshes date, which makes this record win a merge against any copy with an older
     * stamp.
     */
    public void setUpdated() {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                date = new Date();
            }
        }, RealmObject.isManaged(this));
    }



    /**
     * Reads one person from the binary stream in a fixed order: visit count and visits, scalar
     * fields, then id and position in a version-dependent form, then magazine codes and custom
     * tags. Each visit goes through copyToRealm, which Realm only allows inside a write
     * transaction, so the caller must hold one on realm. Any exception is logged through LogToSD
     * and rethrown.
     */
    public void loadFromFileObjectStream(Realm realm, ObjectDataInputStream ois, int nVersion) throws Exception {
        try{
            int nCount = ois.readInt();
            // Existing visits are removed before the loaded ones are added, so loading into an
            // existing object does not duplicate them.
            if (RealmObject.isManaged(this)) {
                visitInfoList.deleteAllFromRealm();
            } else {
                visitInfoList.clear();
            }
            for (int ix = 0; ix < nCount; ++ix) {
                VisitInfo info = new VisitInfo();
                info.loadFromFileObjectStream(ois);
                VisitInfo copy;
                try {
                    copy = realm.copyToRealm(info);
                } catch (IllegalArgumentException e) {
                    //The copy failed, strip unsupported characters from the text fields and retry so the visit is kept.
                    String sRemove = "[^\\s\\w.)(\\/!?\\?]";
                    // The pattern keeps whitespace, word characters, '.', parentheses, '/', '!'
                    // and '?' and drops everything else; Java's \w without flags covers only ASCII
                    // letters, digits and underscore, so 'café!' becomes 'caf!'. If the second
                    // copyToRealm also fails, its exception leaves the method.
                    info.setInfo(info.getInfo().replaceAll(sRemove, ""));
                    info.setMovies(info.getMovies().replaceAll(sRemove, ""));
                    info.setNextTime(info.getNextTime().replaceAll(sRemove, ""));
                    info.setPublications(info.getPublications().replaceAll(sRemove, ""));
                    info.setScriptures(info.getScriptures().replaceAll(sRemove, ""));
                    copy = realm.copyToRealm(info);
                }
                // The managed copy returned by copyToRealm is linked, not the unmanaged info built
                // above.
                visitInfoList.add(copy);
            }
            type = ois.readInt();
            address = ois.readString();
            suburb = ois.readString();
            name = ois.readString();
            age = ois.readInt();
            isHidden = ois.readBoolean();
            isPinnedToFront = ois.readBoolean();
            isInterested = ois.readBoolean();
            lastTriedTime = ois.readDate();
            priority = ois.readInt();
            bestVisitTime  = ois.readInt();
            email = ois.readString();
            postalCode = ois.readString();
            apartment = ois.readString();
            phone = ois.readString();
            homePhone = ois.readString();
            videoPhone = ois.readString();
            country = ois.readString();
            languages = ois.readString();
            motherTongue = ois.readString();
            generalInfo = ois.readString();
            studyPublication = ois.readString();
            whereToContinue = ois.readString();
            timeForRV = ois.readDate();
            // The cutoff is cached in the static field on first need; a loaded revisit time before
            // it is discarded as null.
            if(mOneWeekAgo == null){
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.WEEK_OF_YEAR,-1);
                mOneWeekAgo = cal.getTime();
            }
            if(timeForRV != null && timeForRV.before(mOneWeekAgo)){
                timeForRV=null;
            }
            city = ois.readString();
            date = ois.readDate();
            // Version 24 and below store id as an int and the position as a LatLngEx object, a
            // null object meaning no position (0, 0); later versions store a long id and two
            // doubles.
            if(nVersion <= 24){
                id = ois.readInt();
            }else{
                id = ois.readLong();
            }
            personType = ois.readInt();
            if(nVersion <= 24){
                LatLngEx latLngEx = ois.readLatLng();
                if(latLngEx != null){
                    latitude = latLngEx.latitude;
                    longitude = latLngEx.longitude;
                }else{
                    longitude = 0;
                    latitude = 0;
                }
            }else{
                latitude = ois.readDouble();
                longitude = ois.readDouble();
            }

            // Magazine codes and tags below are appended to whatever the lists already hold rather
            // than replacing them.
            int nSize = ois.readInt();
            if(magazineList == null){
                magazineList = new RealmList<>();
            }
            for(int ix=0;ix<nSize;++ix){
                magazineList.add(ois.readInt());
            }
            // Only a managed list is sorted, by Realm's sort on the 'value' field name; an
            // unmanaged list keeps stream order.
            if(RealmObject.isManaged(this)) {
                magazineList.sort("value");
            }

            nSize = ois.readInt();
            if(customTags == null){
                customTags = new RealmList<>();
            }
            for(int ix=0;ix<nSize;++ix){
                customTags.add(ois.readString());
            }
        }
        catch (Exception e){
            LogToSD.write("Person.loadFromFileObjectStream 1", e.getMessage());
            throw e;
        }
    }

    /**
     * Writes this person as a field 'P' whose object holds an 'Inf' object filled by each
     * VisitInfo, followed by short-keyed fields. Null or empty strings are left out, while the
     * numbers, flags, LstTry, Date, ID, Type, Lat and Lon are always written. removeOldMagazines
     * runs first, so saving also prunes magazineList of this object. Errors are logged and
     * rethrown.
     */
    public void saveToFileRaw(JsonGenerator generator) throws Exception {
        try {
            removeOldMagazines();
            generator.writeObjectFieldStart("P");
            generator.writeObjectFieldStart("Inf");
            if (visitInfoList != null) {
                for (VisitInfo aVisitInfo : visitInfoList) {
                    aVisitInfo.saveToFileRaw(generator);
                }
            }
            // Closes 'Inf'; the end of the 'P' object is written at the very end of the method.
            generator.writeEndObject();
            // Type goes out as an int under 'TpI'; loadFromFileRaw also accepts a string form
            // under 'Tp', converted by getPersonType.
            generator.writeNumberField("TpI", type);
            if (address != null && address.length() > 0) {
                generator.writeStringField("Add", address);
            }
            if (suburb != null && suburb.length() > 0) {
                generator.writeStringField("Sub", suburb);
            }
            if (name != null && name.length() > 0) {
                generator.writeStringField("N", name);
            }
            generator.writeNumberField("Age", age);
            generator.writeBooleanField("Hidden", isHidden);
            generator.writeBooleanField("Pinned", isPinnedToFront);
            generator.writeBooleanField("Intd", isInterested);
            generator.writeNumberField("LstTry", lastTriedTime.getTime());
            generator.writeNumberField("Prio", priority);
            generator.writeNumberField("VTm", bestVisitTime);
            if (email != null && email.length() > 0) {
                generator.writeStringField("Eml", email);
            }
            if (postalCode != null && postalCode.length() > 0) {
                generator.writeStringField("Zip", postalCode);
            }
            if (apartment != null && apartment.length() > 0) {
                generator.writeStringField("Apt", apartment);
            }
            if (phone != null && phone.length() > 0) {
                generator.writeStringField("Ph", phone);
            }
            if (homePhone != null && homePhone.length() > 0) {
                generator.writeStringField("Phh", homePhone);
            }
            if (videoPhone != null && videoPhone.length() > 0) {
                generator.writeStringField("VP", videoPhone);
            }
            if (country != null && country.length() > 0) {
                generator.writeStringField("C", country);
            }
            if (languages != null && languages.length() > 0) {
                generator.writeStringField("Lan", languages);
            }
            if (motherTongue != null && motherTongue.length() > 0) {
                generator.writeStringField("Ton", motherTongue);
            }
            if (generalInfo != null && generalInfo.length() > 0) {
                generator.writeStringField("Gen", generalInfo);
            }
            if (studyPublication != null && studyPublication.length() > 0) {
                generator.writeStringField("SPub", studyPublication);
            }
            if (whereToContinue != null && whereToContinue.length() > 0) {
                generator.writeStringField("SCnt", whereToContinue);
            }
            // The revisit time is written only when it is after the cached one-week cutoff, the
            // same rule loadFromFileObjectStream applies when reading.
            if (timeForRV != null) {
                if (mOneWeekAgo == null) {
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.WEEK_OF_YEAR, -1);
                    mOneWeekAgo = cal.getTime();
                }
                if (timeForRV.after(mOneWeekAgo)) {
                    generator.writeNumberField("TRV", timeForRV.getTime());
                }
            }

            if (city != null && city.length() > 0) {
                generator.writeStringField("City", city);
            }
            generator.writeNumberField("Date", date.getTime());
            generator.writeNumberField("ID", id);
            generator.writeNumberField("Type", personType);
            // Stored as int millionths of a degree, truncated toward zero: 12.3456789 becomes
            // 12345678 and reads back as 12.345678.
            generator.writeNumberField("Lat", (int) (latitude * 1e6));
            generator.writeNumberField("Lon", (int) (longitude * 1e6));

            if (magazineList.size() > 0) {
                generator.writeArrayFieldStart("Mags");
                for (int nNum : magazineList) {
                    generator.writeNumber(nNum);
                }
                generator.writeEndArray();
            }

            // Null tags are skipped, so the array can hold fewer entries than customTags.
            if (customTags != null && customTags.size() > 0) {
                generator.writeArrayFieldStart("Tags");
                for (String sCustomTag : customTags) {
                    if (sCustomTag != null) {
                        generator.writeString(sCustomTag);
                    }
                }
                generator.writeEndArray();
            }


            generator.writeEndObject();
        } catch (Exception e) {
            LogToSD.write("Person.saveToFileRaw 1", e.getMessage());
            throw e;
        }
    }

    /**
     * Reads one person object in the form saveToFileRaw writes. Keys may come in any order and
     * absent keys leave current values, except personType, which is reset to 0 first, and the
     * visit list, which is emptied. An unknown key throws IllegalStateException, which is logged
     * and rethrown.
     */
    public void loadFromFileRaw(JsonParser parser, int nVersion) throws Exception {
        try {
            personType = 0;
            if (RealmObject.isManaged(this)) {
                visitInfoList.deleteAllFromRealm();
            } else {
                visitInfoList.clear();
            }

            // One token is consumed before the loop so that each loop step lands on a field name;
            // the nextToken inside the loop then moves to that field's value.
            parser.nextToken();
            double fLatitude = 0;
            double fLongitude = 0;
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String tkn = parser.getCurrentName();
                parser.nextToken();
                if ("Inf".equals(tkn)) {
                    // Reads visits until the END_OBJECT that closes 'Inf', handing the parser to
                    // VisitInfo.loadFromFileRaw after each token; unlike the stream loader, the
                    // parsed visit is linked as-is, without copyToRealm.
                    while (parser.nextToken() != JsonToken.END_OBJECT) {
                        VisitInfo info = new VisitInfo();
                        info.loadFromFileRaw(parser);

                        try {
                            visitInfoList.add(info);
                        } catch (Exception e) {
                            LogToSD.write("dummy", "");
                        }
                    }
                } else if ("Tp".equals(tkn)) {
                    // An unrecognised string makes getPersonType throw AssertionError, an Error,
                    // which the catch of Exception below does not log.
                    String text = parser.getText();
                    type = getPersonType(text);
                } else if ("TpI".equals(tkn)) {
                    type = parser.getIntValue();
                } else if ("Add".equals(tkn)) {
                    address = parser.getText();
                } else if ("Hidden".equals(tkn)) {
                    isHidden = parser.getBooleanValue();
                } else if ("Pinned".equals(tkn)) {
                    isPinnedToFront = parser.getBooleanValue();
                } else if ("Intd".equals(tkn)) {
                    isInterested = parser.getBooleanValue();
                } else if ("LstTry".equals(tkn)) {
                    lastTriedTime = new Date(parser.getLongValue());
                } else if ("Sub".equals(tkn)) {
                    suburb = parser.getText().trim();
                } else if ("N".equals(tkn)) {
                    name = parser.getText();
                } else if ("Age".equals(tkn)) {
                    age = parser.getIntValue();
                } else if ("Prio".equals(tkn)) {
                    priority = parser.getIntValue();
                } else if ("Fav".equals(tkn)) {
                    // 'Fav' can only set bit 8; a false value leaves personType unchanged, and a
                    // later 'Type' key overwrites the whole value, this bit included.
                    if (parser.getBooleanValue()) {
                        personType |= 8;
                    }
                } else if ("Eml".equals(tkn)) {
                    email = parser.getText();
                } else if ("Zip".equals(tkn)) {
                    postalCode = parser.getText();
                } else if ("Apt".equals(tkn)) {
                    apartment = parser.getText();
                } else if ("Ph".equals(tkn)) {
                    phone = parser.getText();
                } else if ("Phh".equals(tkn)) {
                    homePhone = parser.getText();
                } else if ("VP".equals(tkn)) {
                    videoPhone = parser.getText();
                } else if ("C".equals(tkn)) {
                    country = parser.getText();
                } else if ("Lan".equals(tkn)) {
                    languages = parser.getText();
                } else if ("Ton".equals(tkn)) {
                    motherTongue = parser.getText();
                } else if ("Gen".equals(tkn)) {
                    generalInfo = parser.getText();
                } else if ("SPub".equals(tkn)) {
                    studyPublication = parser.getText();
                } else if ("SCnt".equals(tkn)) {
                    whereToContinue = parser.getText();
                } else if ("TRV".equals(tkn)) {
                    timeForRV = new Date(parser.getLongValue());
                } else if ("City".equals(tkn)) {
                    city = parser.getText().trim();
                } else if ("Date".equals(tkn)) {
                    date = new Date(parser.getLongValue());
                } else if ("ID".equals(tkn)) {
                    // Data of version 24 and below holds id as an int.
                    if (nVersion <= 24) {
                        id = parser.getIntValue();
                    } else {
                        id = parser.getLongValue();
                    }
                } else if ("Lat".equals(tkn)) {
                    // Converts millionths back to degrees; both coordinates are only applied after
                    // the loop.
                    fLatitude = parser.getIntValue() / 1e6;
                } else if ("Lon".equals(tkn)) {
                    fLongitude = parser.getIntValue() / 1e6;
                } else if ("Type".equals(tkn)) {
                    personType = parser.getIntValue();
                } else if ("Mags".equals(tkn)) {
                    // Codes are appended to magazineList without clearing it first.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        magazineList.add(parser.getIntValue());
                    }
                } else if ("Tags".equals(tkn)) {
                    if (customTags != null) {
                        customTags = new RealmList<>();
                    }
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        customTags.add(parser.getText());
                    }

                } else if ("VTm".equals(tkn)) {
                    bestVisitTime = parser.getIntValue();
                } else {
                    throw new IllegalStateException("Unrecognized field '" + tkn + "'!");
                }
            }

            // A position is taken only if both parts are nonzero, so data lacking 'Lat' or 'Lon',
            // or with either at 0, keeps the current position.
            if (fLatitude != 0 && fLongitude != 0) {
                latitude = fLatitude;
                longitude = fLongitude;
            }

            // For data before version 15, when bit 2 of personType is set, every loaded visit is
            // marked with setCountStudy(true).
            if (nVersion < 15) {
                if (isBibleStudy()) {
                    for (VisitInfo inf : visitInfoList) {
                        inf.setCountStudy(true);
                    }
                }
            }
        } catch (Exception e) {
            LogToSD.write("Person.loadFromFileRaw 1", e.getMessage());
            throw e;
        }
    }


    /**
     * Maps the string names to the codes 0 to 4 used by type. Any other string, including a
     * different letter case, throws AssertionError, and null throws NullPointerException from
     * equals.
     */
    public static int getPersonType(String sType) {
        if (sType.equals("eLady")) {
            return 0;
        }
        if (sType.equals("eGentleman")) {
            return 1;
        } else if (sType.equals("eChild")) {
            return 2;
        } else if (sType.equals("eCouple")) {
            return 3;
        } else if (sType.equals("eUnknown")) {
            return 4;
        }
        throw new AssertionError("Unknown state");

    }






    public String getEmail() {
        return email;
    }

    public void setEmail(final String sEmail) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                email = sEmail;
                date = new Date();
            }
        }, RealmObject.isManaged(this));

    }


    /**
     * Returns date, the change stamp that merge compares.
     */
    public Date getLastUpdate() {
        return date;
    }

    /**
     * Stores the period of offerDate as year * 100 + zero-based month, rounded down to an even month
     * from 2018 on; a date in April 2024 (month 3) is stored as 202402. Old entries are pruned
     * after the add.
     */
    public void addMagazine(final Date offerDate) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Calendar c = Calendar.getInstance();
                c.setTime(offerDate);
                if(c.get(Calendar.YEAR) >= 2018){
                    c.set(Calendar.MONTH, c.get(Calendar.MONTH)-(c.get(Calendar.MONTH) % 2));
                }
                // Before 2018 the month is left unrounded, so every month is its own period; e.g.
                // zero-based month 7 gives year * 100 + 7.
                int nMagazine = c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH);
                magazineList.add(nMagazine);
                date = new Date();
                // Pruning runs in the same writer, so an offer date older than the pruning cutoff
                // is added and at once removed again.
                removeOldMagazines();
            }
        }, RealmObject.isManaged(this));
    }



    /**
     * Empties the codes with the same managed and unmanaged split as the clear methods, but inside
     * a writer and without refreshing date.
     */
    public void resetMagazineList() {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (RealmObject.isManaged(Person.this)) {
                    magazineList.deleteAllFromRealm();
                } else {
                    magazineList.clear();
                }
            }
        }, RealmObject.isManaged(this));
    }


    /**
     * Removes every code older than the period seven steps before the current one. The calendar
     * starts at day 1 of today's period, steps back seven times (two months per step from March
     * 2018 on, one month before) and the resulting year * 100 + month is the cutoff; codes at or
     * after it, future ones included, stay. E.g. today in zero-based month 5: the period starts at
     * month 4 and fourteen months back is month 2 of the previous year, so codes below (year - 1)
     * * 100 + 2 go.
     */
    private void removeOldMagazines() {
        RealmHelper.write(new RealmHelper.Writer() {
                              @Override
                              public void write() {
                                  // Codes are gathered first and removed after the loop, because
                                  // removing from magazineList while the for-each walks it would
                                  // disturb the iteration.
                                  ArrayList<Integer> remove = new ArrayList<Integer>();
                                  Calendar cal = Calendar.getInstance();
                                  //Make sure we have start of first computed month
                                  cal.set(Calendar.DATE, 1);
                                  if (cal.get(Calendar.YEAR) >= 2018) {
                                      cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - (cal.get(Calendar.MONTH) % 2));
                                  }
                                  for (int ix = 0; ix < 7; ++ix) {
                                      if (cal.get(Calendar.YEAR) > 2018 || (cal.get(Calendar.YEAR) == 2018 && cal.get(Calendar.MONTH) >= Calendar.MARCH)) {
                                          cal.add(Calendar.MONTH, -2);
                                      } else {
                                          cal.add(Calendar.MONTH, -1);
                                      }
                                  }
                                  int nMagazine = cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH);
                                  for (int nNum : magazineList) {
                                      if (nNum < nMagazine) {
                                          remove.add(nNum);
                                      }
                                  }
                                  for (int nNum : remove) {
                                      // The cast picks remove(Object), deleting the value, instead
                                      // of remove(int index); a code present twice is collected
                                      // twice, so both copies go.
                                      magazineList.remove((Integer) nNum);
                                  }

                              }
                          },
                RealmObject.isManaged(this));

    }

    /**
     * Returns six flags for consecutive periods around now: from day 1 of the current period the
     * calendar steps back four periods, then walks forward six, setting rv[ix] when that period's
     * code is in magazineList, so rv[4] is the current period and rv[5] the next. E.g. in
     * zero-based month 5 from 2018 on, the slots are months 8 and 10 of last year, then 0, 2, 4
     * and 6 of this year.
     */
    public boolean[] getMagazineRouteMap() {
        boolean[] rv = new boolean[6];
        Calendar cal = Calendar.getInstance();
        //Make sure we have start of first computed month
        cal.set(Calendar.DATE, 1);
        if (cal.get(Calendar.YEAR) >= 2018) {
            cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - (cal.get(Calendar.MONTH) % 2));
        }

        for (int ix = 0; ix < 4; ++ix) {
            if (cal.get(Calendar.YEAR) > 2018 || (cal.get(Calendar.YEAR) == 2018 && cal.get(Calendar.MONTH) >= Calendar.MARCH)) {
                cal.add(Calendar.MONTH, -2);
            } else {
                cal.add(Calendar.MONTH, -1);
            }
        }

        for (int ix = 0; ix < 6; ++ix) {
            int nMagazine = cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH);
            boolean bFound = false;
            for (int nNum : magazineList) {
                if(nNum == nMagazine){
                    bFound = true;
                    break;
                }
            }
            rv[ix] = bFound;
            if (cal.get(Calendar.YEAR) >= 2018) {
                cal.add(Calendar.MONTH, 2);
            } else {
                cal.add(Calendar.MONTH, 1);
            }

        }

        return rv;
    }




    public String getCellPhone() {
        return phone;
    }

    /**
     * Strips all whitespace before storing, e.g. '070 12 34' becomes '0701234'; null is stored as
     * null.
     */
    public void setCellPhone(final String sPhone) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if(sPhone != null) {
                    phone = sPhone.replaceAll("\\s+","");
                }else{
                    phone = sPhone;
                }
                date = new Date();
            }
        }, RealmObject.isManaged(this));

    }


    public String getHomePhone() {
        return homePhone;
    }

    /**
     * Same whitespace stripping and null handling as setCellPhone.
     */
    public void setHomePhone(final String sPhone) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if(sPhone != null) {
                    homePhone = sPhone.replaceAll("\\s+","");
                }else{
                    homePhone = sPhone;
                }
                date = new Date();
            }
        }, RealmObject.isManaged(this));
    }


    public String getVideoPhone() {
        return videoPhone;
    }

    /**
     * Stored unchanged, without the whitespace stripping the other two phone setters apply.
     */
    public void setVideoPhone(final String sPhone) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                videoPhone = sPhone;
                date = new Date();
            }
        }, RealmObject.isManaged(this));
    }


    public String getGeneralInfo() {
        return generalInfo;
    }

    public void setGeneralInfo(final String sInfo) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                generalInfo = sInfo;
                date = new Date();
            }
        }, RealmObject.isManaged(this));

    }


    /**
     * 0, 0 is the no-position marker, so a point lying exactly at 0, 0 is reported as null.
     */
    public LatLng getPosition() {
        if (latitude == 0 && longitude == 0) {
            return null;
        }
        return new LatLng(latitude, longitude);
    }

    /**
     * A null position stores 0, 0, which getPosition then reports as null.
     */
    public void setPosition(final LatLng pos) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (pos != null) {
                    latitude = pos.latitude;
                    longitude = pos.longitude;
                } else {
                    latitude = 0;
                    longitude = 0;
                }
                date = new Date();
            }
        }, RealmObject.isManaged(this));
    }

    public String getSuburb() {
        return suburb;
    }

    /**
     * Trims before storing; a null argument throws NullPointerException from trim.
     */
    public void setSuburb(final String suburb) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.suburb = suburb.trim();
                date = new Date();
            }
        }, RealmObject.isManaged(this));

    }


    public String getAddress() {
        return address;
    }

    public void setAddress(final String address) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.address = address;
                date = new Date();
            }
        }, RealmObject.isManaged(this));

    }


    public int getAge() {
        return age;
    }

    public void setAge(final int age) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.age = age;
                date = new Date();
            }
        }, RealmObject.isManaged(this));
    }

    /**
     * Returns the live visit list, so changes through it change this Person.
     */
    public List<VisitInfo> getInfo() {
        return visitInfoList;
    }

    /**
     * Keeps at most 150 visits by removing from the end of the caller's own list, so the argument
     * is shortened in place; e.g. a list of 160 loses its last 10. The old visits are then cleared
     * (deleted from Realm when managed) and the remaining ones added.
     */
    public void setInfo(final List<VisitInfo> info) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (info != null) {
                    while (info.size() > 150) {
                        info.remove(info.size() - 1);
                    }
                }
                if (RealmObject.isManaged(Person.this)) {
                    visitInfoList.deleteAllFromRealm();
                } else {
                    visitInfoList.clear();
                }
                if (info != null) {
                    visitInfoList.addAll(info);
                }

                date = new Date();
            }
        }, RealmObject.isManaged(this));
    }

    public int getType() {
        return type;
    }

    public void setType(final int type) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.type = type;
                date = new Date();
            }
        }, RealmObject.isManaged(this));
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Person.this.name = name;
                date = new Date();
            }
        }, RealmObject.isManaged(this));
    }

    /**
     * Two Persons are equal when their ids match; isAssignableFrom lets subclasses of Person, such
     * as the proxy classes Realm uses for managed objects, compare equal to plain instances with
     * the same id.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!Person.class.isAssignableFrom(obj.getClass())) {
            return false;
        }
        final Person other = (Person) obj;
        return id == other.id;
    }

    /**
     * Deletes only the visit objects of this person from Realm; the Person itself is left in
     * place.
     */
    void delete() {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                visitInfoList.deleteAllFromRealm();
            }
        }, RealmObject.isManaged(this));
    }

    public boolean isFavorite() {
        return (personType & 8) != 0;
    }

    /**
     * Changes only bit 8 and, like the other flag setters, leaves date as it is.
     */
    public void setFavorite(final boolean favorite) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (favorite) {
                    personType |= 8;
                } else {
                    personType &= ~8;
                }
            }
        }, RealmObject.isManaged(this));

    }

    public boolean isReturnVisit() {
        return (personType & 1) != 0;
    }

    public void setReturnVisit(final boolean returnvisit) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (returnvisit) {
                    personType |= 1;
                } else {
                    personType &= ~1;
                }
            }
        }, RealmObject.isManaged(this));
    }


    public boolean isBibleStudy() {
        return (personType & 2) != 0;
    }

    public void setBibleStudy(final boolean study) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (study) {
                    personType |= 2;
                } else {
                    personType &= ~2;
                }
            }
        }, RealmObject.isManaged(this));
    }

    public boolean isMagazineRoute() {
        return (personType & 4) != 0;
    }


    public void setMagazineRoute(final boolean magRoute) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (magRoute) {
                    personType |= 4;
                } else {
                    personType &= ~4;
                }
            }
        }, RealmObject.isManaged(this));
    }

    /**
     * Builds a multi-line text of this person for display. Address parts come first unless
     * bExcludeAdress is true, though the apartment is always shown; then position, name, type and
     * age, contact and language fields, priority, a future revisit time and one block per visit,
     * each block opened by an empty line.
     */
    public String toString(Context activity, boolean bExcludeAdress) {
        // Chooses between PositionUtils degree formatting and plain decimals with four places;
        // String.format uses the default locale, which decides the decimal separator.
        boolean bCheckGpsAsMinutes = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("checkGpsAsMinutes", false);
        StringBuffer buffer = new StringBuffer();
        String[] list = activity.getResources().getStringArray(R.array.genderList);
        // bFirst records whether an address line is open and still needs its line break; e.g.
        // address 'A' with apartment '3' gives 'A (3)' plus newline, and address 'A' alone gives
        // 'A' plus newline.
        boolean bFirst = false;
        if (!bExcludeAdress && address != null && address.length() > 0) {
            bFirst = true;
            buffer.append(address);
        }
        if (apartment != null && apartment.length() > 0) {
            if(bFirst){
                buffer.append(" ");
            }
            buffer.append("(");
            buffer.append(apartment);
            buffer.append(")\n");
            bFirst = false;
        }else{
            if(bFirst) {
                buffer.append("\n");
                bFirst = false;
            }
        }
        if (!bExcludeAdress && suburb != null && suburb.length() > 0) {
            bFirst = false;
            buffer.append(suburb);
            buffer.append("\n");
        }

        // After a postal code bFirst is true again, so the city follows on the same line after a
        // space, as in '1234 X'; without a postal code the city gets a line break before it.
        if (!bExcludeAdress && postalCode != null && postalCode.length() > 0) {
            bFirst = true;
            buffer.append(postalCode);
        }
        if (!bExcludeAdress && city != null && city.length() > 0) {
            if(!bFirst){
                buffer.append("\n");
            }else{
                buffer.append(" ");
            }
            buffer.append(city);
            buffer.append("\n");
        }

        if (latitude != 0 && longitude != 0) {
            if (bCheckGpsAsMinutes) {
                buffer.append(PositionUtils.getGPSCoordinatesAsDegrees(latitude, longitude));

            } else {
                buffer.append(String.format("(%.4f,%.4f)", latitude, longitude));
            }
            buffer.append("\n");
        }

        if (name != null && name.length() > 0) {
            buffer.append(name);
            buffer.append("\n");
        }


        // Menu labels are cached in the static field from the first Context seen; later calls
        // reuse them even with a different Context or locale.
        if(items == null) {
            items = activity.getResources().getStringArray(R.array.menuTerritoryList);
        }
        // Type 0 shows genderList[1], type 1 genderList[0], type 2 genderList[2] and type 3 the
        // couple string; any other value, such as the default 4, adds nothing. A newline always
        // follows, with the age before it only when above 0.
        switch (type) {
            case 0:
                buffer.append(list[1]);
                buffer.append(" ");
                break;
            case 1:
                buffer.append(list[0]);
                buffer.append(" ");
                break;
            case 2:
                buffer.append(list[2]);
                buffer.append(" ");
                break;
            case 3:
                buffer.append(activity.getString(R.string.strCouple));
                buffer.append(" ");
                break;
        }

        if (age > 0) {
            buffer.append(age);
        }

        buffer.append("\n");


        if (phone != null && phone.length() > 0) {
            buffer.append(phone);
            buffer.append("\n");
        }

        if (homePhone != null && homePhone.length() > 0) {
            buffer.append(homePhone);
            buffer.append("\n");
        }

        if (videoPhone != null && videoPhone.length() > 0) {
            buffer.append(videoPhone);
            buffer.append("\n");
        }


        if (email != null && email.length() > 0) {
            buffer.append(email);
            buffer.append("\n");
        }


        if (motherTongue != null && motherTongue.length() > 0) {
            buffer.append(motherTongue);
            buffer.append("\n");
        }

        if (languages != null && languages.length() > 0) {
            buffer.append(languages);
            buffer.append("\n");
        }

        if (country != null && country.length() > 0) {
            buffer.append(country);
            buffer.append("\n");
        }

        if (generalInfo != null && generalInfo.length() > 0) {
            buffer.append(generalInfo);
            buffer.append("\n");
        }

        if (studyPublication != null && studyPublication.length() > 0) {
            buffer.append(studyPublication);
            buffer.append("\n");
        }

        if (whereToContinue != null && whereToContinue.length() > 0) {
            buffer.append(whereToContinue);
            buffer.append("\n");
        }

        if (priority > 0) {
            buffer.append(activity.getString(R.string.strPriorityCapital));
            buffer.append(" ");
            buffer.append(priority);
            buffer.append("\n");
        }
        // Shown only while the revisit time lies in the future.
        if (timeForRV != null) {
            if (timeForRV.getTime() > System.currentTimeMillis()) {
                buffer.append(activity.getString(R.string.lblTimeForRV));
                buffer.append(" ");
                buffer.append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(timeForRV));
                buffer.append("\n");
            }
        }

        if (visitInfoList != null) {

            Iterator<VisitInfo> it = visitInfoList.iterator();
            while (it.hasNext()) {
                buffer.append("\n");
                VisitInfo info = it.next();
                if (info.getVisitDate() != null) {
                    buffer.append(DateFormat.getDateInstance().format(info.getVisitDate()));
                    buffer.append("\n");
                }
                // Visit types 0, 2, 3 and 9 show menuTerritoryList entries 5, 1, 0 and 17; any
                // other type shows no label.
                if (info.hasVisitType()) {
                    switch (info.getVisitType()) {
                        case 0:
                            buffer.append(items[5]);
                            buffer.append("\n");
                            break;
                        case 2:
                            buffer.append(items[1]);
                            buffer.append("\n");
                            break;
                        case 3:
                            buffer.append(items[0]);
                            buffer.append("\n");
                            break;
                        case 9:
                            buffer.append(items[17]);
                            buffer.append("\n");
                            break;
                    }
                }
                if (info.getInfo() != null && info.getInfo().length() > 0) {
                    buffer.append(info.getInfo());
                    buffer.append("\n");
                }

                if (info.getScriptures() != null && info.getScriptures().length() > 0) {
                    buffer.append(info.getScriptures());
                    buffer.append("\n");
                }

                if (info.getPublications() != null && info.getPublications().length() > 0) {
                    buffer.append(info.getPublications());
                    buffer.append("\n");
                }

                if (info.getNextTime() != null && info.getNextTime().length() > 0) {
                    buffer.append(info.getNextTime());
                    buffer.append("\n");
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Returns false when the ids differ. With matching ids it returns true, but copies rhs only
     * when this date is before rhs.date, so the newer stamp wins and equal stamps leave this
     * record untouched. The copy replaces the visit list and nearly every field, ending with this
     * date set to rhs.date.
     */
    public boolean merge(final Person rhs, final boolean bIsFromImportTerritory) {
        if (id != rhs.id) {
            return false;
        }
        if (date.before(rhs.date)) {
            RealmHelper.write(new RealmHelper.Writer() {
                @Override
                public void write() {


                    if (RealmObject.isManaged(Person.this)) {
                        visitInfoList.deleteAllFromRealm();
                    } else {
                        visitInfoList.clear();
                    }
                    // Visits from rhs are linked as they are, after this record's own visits have
                    // been cleared or deleted.
                    visitInfoList.addAll(rhs.visitInfoList);

                    int oldType = type;
                    try {
                        type = rhs.type;
                    } catch (Exception e) {
                        type = oldType;
                    }
                    address = rhs.address;
                    suburb = rhs.suburb;
                    name = rhs.name;
                    email = rhs.email;
                    postalCode = rhs.postalCode;
                    apartment = rhs.apartment;
                    phone = rhs.phone;
                    age = rhs.age;
                    motherTongue = rhs.motherTongue;
                    languages = rhs.languages;
                    country = rhs.country;
                    latitude = rhs.latitude;
                    longitude = rhs.longitude;
                    homePhone = rhs.homePhone;
                    videoPhone = rhs.videoPhone;
                    generalInfo = rhs.generalInfo;
                    city = rhs.city;
                    studyPublication = rhs.studyPublication;
                    whereToContinue = rhs.whereToContinue;
                    if(rhs.timeForRV != null){
                        if(timeForRV == null) {
                            timeForRV = new Date();
                        }
                        timeForRV = new Date(rhs.timeForRV.getTime());
                    }else{
                        timeForRV=null;
                    }

                    // Dates are copied into new Date objects so the two records never share a
                    // mutable Date instance.
                    date = new Date(rhs.date.getTime());
                    priority = rhs.priority;
                    bestVisitTime = rhs.bestVisitTime;
                    // On import only the favorite bit is taken from rhs and the other personType
                    // bits stay local; otherwise the whole value is copied.
                    if(bIsFromImportTerritory) {
                        setFavorite(rhs.isFavorite());
                    }else{
                        personType = rhs.personType;
                    }
                    isHidden = rhs.isHidden;
                    isPinnedToFront = rhs.isPinnedToFront;
                    isInterested = rhs.isInterested;
                    lastTriedTime = new Date(rhs.lastTriedTime.getTime());
                    // A null magazine list on rhs makes this list null too; otherwise the codes of
                    // rhs replace this record's codes.
                    if(rhs.magazineList != null) {
                        if (magazineList == null) {
                            magazineList = new RealmList<>();
                        }
                        if (RealmObject.isManaged(Person.this)) {
                            magazineList.deleteAllFromRealm();
                        } else {
                            magazineList.clear();
                        }
                        magazineList.addAll(rhs.magazineList);
                    }else if(rhs.magazineList ==null){
                        magazineList =null;
                    }

                    // Tags of rhs replace the local ones; a null list on rhs only empties the
                    // local list, leaving it non-null.
                    if(rhs.customTags != null) {
                        if(customTags == null) {
                            customTags = new RealmList<>();
                        }
                        if (RealmObject.isManaged(Person.this)) {
                            customTags.deleteAllFromRealm();
                        } else {
                            customTags.clear();
                        }
                        customTags.addAll(rhs.customTags);
                    }else{
                        if(customTags!= null) {
                            if (RealmObject.isManaged(Person.this)) {
                                customTags.deleteAllFromRealm();
                            } else {
                                customTags.clear();
                            }
                        }

                    }





                }
            }, RealmObject.isManaged(this));
        }
        return true;
    }

    public boolean isSameID(long nID) {
        return id == nID;
    }

    /**
     * Returns false at once for a hidden person unless bFindHiddenTerritories is set. A query that
     * DateUtils.parseDate turns into a date is matched only against visit dates by same day and
     * never against text. Otherwise the query is searched literally and case-insensitively as a
     * substring of address, suburb, name, email, postal code, the three phones, general info,
     * city, mother tongue, languages and country.
     */
    public boolean matchQuery(String sQuery, boolean bFindHiddenTerritories) {
        if(!bFindHiddenTerritories && isHidden){
            return false;
        }
        Date parsedDate = null;
        // Queries under six characters skip date parsing, so '5/3' is always a text search. An
        // empty query matches any non-null field, and a null query throws NullPointerException
        // here.
        if (sQuery.length() >= 6) {
            parsedDate = DateUtils.parseDate(sQuery);
        }

        if (parsedDate != null) {
            if (visitInfoList != null) {
                for (VisitInfo aVisitInfoList : visitInfoList) {
                    if (DateUtils.isSameDay(parsedDate, aVisitInfoList.getVisitDate())) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            // Quoting makes characters such as '.' or '(' match literally; e.g. 'a.b' does not
            // match 'axb'.
            Pattern pattern = Pattern.compile(Pattern.quote(sQuery), Pattern.CASE_INSENSITIVE);
            if (address != null) {
                Matcher matcher = pattern.matcher(address);
                if (matcher.find()) {
                    return true;
                }
            }
            if (suburb != null) {
                Matcher matcher = pattern.matcher(suburb);
                if (matcher.find()) {
                    return true;
                }
            }
            if (name != null) {
                Matcher matcher = pattern.matcher(name);
                if (matcher.find()) {
                    return true;
                }
            }
            if (email != null) {
                Matcher matcher = pattern.matcher(email);
                if (matcher.find()) {
                    return true;
                }
            }
            if (postalCode != null) {
                Matcher matcher = pattern.matcher(postalCode);
                if (matcher.find()) {
                    return true;
                }
            }
            if (phone != null) {
                Matcher matcher = pattern.matcher(phone);
                if (matcher.find()) {
                    return true;
                }
            }
            if (homePhone != null) {
                Matcher matcher = pattern.matcher(homePhone);
                if (matcher.find()) {
                    return true;
                }
            }
            if (videoPhone != null) {
                Matcher matcher = pattern.matcher(videoPhone);
                if (matcher.find()) {
                    return true;
                }
            }
            if (generalInfo != null) {
                Matcher matcher = pattern.matcher(generalInfo);
                if (matcher.find()) {
                    return true;
                }
            }
            if (city != null) {
                Matcher matcher = pattern.matcher(city);
                if (matcher.find()) {
                    return true;
                }
            }
            if (motherTongue != null) {
                Matcher matcher = pattern.matcher(motherTongue);
                if (matcher.find()) {
                    return true;
                }
            }
            if (languages != null) {
                Matcher matcher = pattern.matcher(languages);
                if (matcher.find()) {
                    return true;
                }
            }

            if (country != null) {
                Matcher matcher = pattern.matcher(country);
                if (matcher.find()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Packs weekday flags into bits 4 to 10, the layout of bestVisitTime; e.g. Monday and
     * Wednesday give 16 + 64 = 80. Bits 0 to 3 stay 0, so a full value is this ORed with
     * combineVisitTime.
     */
    public static int combineVisitDays(boolean bMon, boolean bTue, boolean bWed, boolean bThu, boolean bFri, boolean bSat, boolean bSun){
        int rv = 0;
        rv |= (bMon ? (1 << 4)  : 0);
        rv |= (bTue ? (1 << 5)  : 0);
        rv |= (bWed ? (1 << 6)  : 0);
        rv |= (bThu ? (1 << 7)  : 0);
        rv |= (bFri ? (1 << 8)  : 0);
        rv |= (bSat ? (1 << 9)  : 0);
        rv |= (bSun ? (1 << 10) : 0);
        return rv;
    }

    /**
     * Packs time-of-day flags into bits 0 to 3; e.g. morning and evening give 1 + 4 = 5.
     */
    public static int combineVisitTime(boolean bMorning, boolean bDay, boolean bEvening, boolean bWeekend){
        int rv = 0;
        rv |= (bMorning ? (1 << 0)  : 0);
        rv |= (bDay ? (1 << 1)  : 0);
        rv |= (bEvening ? (1 << 2)  : 0);
        rv |= (bWeekend ? (1 << 3)  : 0);
        return rv;
    }


    /**
     * These static checks read the same bits from a packed value that the instance visit methods
     * read from bestVisitTime.
     */
    public static boolean isVisitMorning(int nVisitDays){
        return (nVisitDays & (1<<0)) != 0;
    }
    public static boolean isVisitDay(int nVisitDays){
        return (nVisitDays & (1<<1)) != 0;
    }
    public static boolean isVisitEvening(int nVisitDays){
        return (nVisitDays & (1<<2)) != 0;
    }
    public static boolean isVisitWeekend(int nVisitDays){
        return (nVisitDays & (1<<3)) != 0;
    }
    public static boolean isVisitMonday(int nVisitDays){

        return (nVisitDays & (1<<4)) != 0;
    }

    public static boolean isVisitTuesday(int nVisitDays){

        return (nVisitDays & (1<<5)) != 0;
    }
    public static boolean isVisitWednesday(int nVisitDays){

        return (nVisitDays & (1<<6)) != 0;
    }
    public static boolean isVisitThursday(int nVisitDays){

        return (nVisitDays & (1<<7)) != 0;
    }
    public static boolean isVisitFriday(int nVisitDays){

        return (nVisitDays & (1<<8)) != 0;
    }
    public static boolean isVisitSaturday(int nVisitDays){

        return (nVisitDays & (1<<9)) != 0;
    }
    public static boolean isVisitSunday(int nVisitDays){

        return (nVisitDays & (1<<10)) != 0;
    }

}
