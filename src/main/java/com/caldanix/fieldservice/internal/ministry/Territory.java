/*
 * Holds one territory's streets, map border, naming, flags and dates as a Realm model, and offers
 * every mutation wrapped in RealmHelper.write so it works on both managed and detached copies.
 * Streets flow in through addStreet, the two merge methods and the two file loaders, and out
 * through the parcel and JSON writers. Visit counts are derived by walking streets, then
 * addresses, then visits. Field order is shared between writeToParcel and the parcel constructor,
 * and between saveToFileRaw and loadFromFileRaw, so each pair must change together.
 */
package com.caldanix.fieldservice.internal.ministry;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.realm.ParcelHelper;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.ObjectDataInputStream;
import com.caldanix.fieldservice.utils.comparators.AlphanumComparator;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_caldanix_fieldservice_internal_ministry_TerritoryRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Fields are read and written through the realmGet$/realmSet$ methods rather than directly, so a
 * managed proxy subclass can route each access to the database while a plain instance uses the
 * fields below.
 */
public class Territory implements RealmModel, Parcelable,
        com_caldanix_fieldservice_internal_ministry_TerritoryRealmProxyInterface {

    /**
     * Strings set by the no-argument constructor start as empty strings, not null; note and
     * urlToTerritory start null.
     */
    public String          name;
    public String          city;
    public String          region;
    public String          territoryCardPath;
    public String          note;
    public String          urlToTerritory;

    /**
     * When true, every street-changing method re-sorts streets by name with AlphanumComparator.
     */
    public boolean         shouldSort;
    public boolean         isHidden;
    /**
     * Both of these change only through setOldTerritoryDisplayed and the loaders;
     * canDisplayOldTerritory needs both false.
     */
    public boolean         isReturned;
    public boolean         disableOldTerrMsg;
    public boolean         oldTerritoryDlgDisplayed;

    public Date            dateCreated;
    public Date            lastUpdated;

    /**
     * Primary key; equals, hashCode, cloneTerritory's check and merge all compare territories by
     * this value alone.
     */
    @PrimaryKey
    public long id;
    /**
     * Not created by the no-argument constructor, so it may be null until a setter or loader fills
     * it; every writer here checks for null first.
     */
    public RealmList<LatLngEx>  territoryBorder;
    public RealmList<Street>    streets;


    /**
     * Builds a detached territory with a fresh primary key from HelpFunctions.getNextPrimaryId(),
     * empty strings, and both dates set to the current time.
     */
    public Territory() {
        // A managed proxy subclass must have its Realm context injected before any realmSet$ call
        // below runs.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$name(new String());
        realmSet$region(new String());
        realmSet$territoryCardPath(new String());
        realmSet$dateCreated(new Date());
        realmSet$lastUpdated(new Date());

        // The null check keeps any list already supplied through the proxy context instead of
        // replacing it.
        if (realmGet$streets() == null) {
            realmSet$streets(new RealmList<>());
        }

        realmSet$shouldSort(true);
        realmSet$id(HelpFunctions.getNextPrimaryId());
        realmSet$disableOldTerrMsg(false);
        realmSet$oldTerritoryDlgDisplayed(false);
        realmSet$isHidden(false);
        realmSet$isReturned(false);
        realmSet$city(new String());
    }


    /** Parcel Functions */
    protected Territory(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them: two dates, four strings, a
        // sort byte, the id, four flag bytes, note, URL, streets, border.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$dateCreated(ParcelHelper.readDateFromParcel(in));
        realmSet$lastUpdated(ParcelHelper.readDateFromParcel(in));
        realmSet$name(ParcelHelper.readStringFromParcel(in));
        realmSet$region(ParcelHelper.readStringFromParcel(in));
        realmSet$city(ParcelHelper.readStringFromParcel(in));
        realmSet$territoryCardPath(ParcelHelper.readStringFromParcel(in));

        // Booleans travel as single bytes; any non-zero byte reads back as true.
        realmSet$shouldSort(in.readByte() != 0);
        realmSet$id(in.readLong());
        realmSet$disableOldTerrMsg(in.readByte() != 0);
        realmSet$oldTerritoryDlgDisplayed(in.readByte() != 0);
        realmSet$isHidden(in.readByte() != 0);
        realmSet$isReturned(in.readByte() != 0);

        realmSet$note(ParcelHelper.readStringFromParcel(in));
        realmSet$urlToTerritory(ParcelHelper.readStringFromParcel(in));

        // Fresh lists are created before readList, which fills the list it is given instead of
        // returning one.
        realmSet$streets(new RealmList<Street>());
        in.readList(realmGet$streets(), Street.class.getClassLoader());

        realmSet$territoryBorder(new RealmList<LatLngEx>());
        in.readList(realmGet$territoryBorder(), LatLngEx.class.getClassLoader());
    }


    /**
     * The write order here is the read order of the parcel constructor; adding, removing or moving
     * a field in only one of them shifts every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelHelper.writeDateToParcel(dest, getDateCreated());
        ParcelHelper.writeDateToParcel(dest, getLastUpdated());
        ParcelHelper.writeStringToParcel(dest, getName());
        ParcelHelper.writeStringToParcel(dest, getRegion());
        ParcelHelper.writeStringToParcel(dest, getCity());
        ParcelHelper.writeStringToParcel(dest, getTerritoryCard());

        // shouldSort, id and the two old-territory flags go through the raw accessors; hidden and
        // returned go through the public getters, which return the same fields.
        dest.writeByte((byte) (realmGet$shouldSort() ? 1 : 0));
        dest.writeLong(realmGet$id());
        dest.writeByte((byte) (realmGet$disableOldTerrMsg() ? 1 : 0));
        dest.writeByte((byte) (realmGet$oldTerritoryDlgDisplayed() ? 1 : 0));
        dest.writeByte((byte) (isHidden() ? 1 : 0));
        dest.writeByte((byte) (isReturned() ? 1 : 0));

        ParcelHelper.writeStringToParcel(dest, getNote());
        ParcelHelper.writeStringToParcel(dest, getURL());
        dest.writeList(realmGet$streets());
        dest.writeList(realmGet$territoryBorder());
    }

    public static final Creator<Territory> CREATOR = new Creator<Territory>() {
        @Override
        public Territory createFromParcel(Parcel in) {
            return new Territory(in);
        }

        @Override
        public Territory[] newArray(int size) {
            return new Territory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /** Helper functions */
    public static Territory cloneTerritory(Realm realm, Territory sourceTerr) {
        // A managed territory is detached with copyFromRealm; a detached one is deep-copied by
        // writing it to a Parcel and reading it back.
        if (RealmObject.isManaged(sourceTerr)) {
            return realm.copyFromRealm(sourceTerr);
        } else {
            Parcel p = Parcel.obtain();
            sourceTerr.writeToParcel(p, 0);
            // The position must go back to 0 after writing, or createFromParcel would read from
            // the end of the data.
            p.setDataPosition(0);

            Territory newTerr = Territory.CREATOR.createFromParcel(p);
            p.recycle();

            // The parcel round trip must keep the primary key; a mismatch means the read and write
            // orders have drifted apart.
            if (sourceTerr.realmGet$id() != newTerr.realmGet$id()) {
                throw new RuntimeException();
            }
            return newTerr;
        }
    }

    /* Territory Statistics */


    public static String calcStats(Territory sourceTerr) {
        // Returns "householders/interested/total". Example: visits (householder 5, interested),
        // (householder 0, type 12, interested) and (householder 0, type 4) give total 3,
        // interested 2, counted 2, so 3 − 2 = 1 and the result is "1/2/3".
        int nTotalVisits = 0;
        int nNumBHRecordedVisits = 0;
        int nNumberOfInterestedVisits = 0;

        for (Street s : sourceTerr.getStreets()) {
            for (Address a : s.getAddresses()) {
                for (Visit v : a.getVisits()) {
                    nTotalVisits++;

                    // A visit counts as interested only when it has a non-zero householder or is
                    // of type 12.
                    if (v.getHouseHolder() != 0 || v.getVisitType() == 12) {
                        if (v.isInterested()) {
                            nNumberOfInterestedVisits++;
                        }
                    }

                    // A non-zero householder always counts; with householder 0 only the listed
                    // types count. The first value of the result is the remainder, meaning
                    // householder-0 visits of other types.
                    if (v.getHouseHolder() == 0) {
                        // Visit types that are counted even without a householder
                        if (v.getVisitType() == 0 || v.getVisitType() == 8 || v.getVisitType() == 12 || v.getVisitType() == 3 || v.getVisitType() == 2 || v.getVisitType() == 10 || v.getVisitType() == 7 || v.getVisitType() == 14 || v.getVisitType() == 16 || v.getVisitType() == 17) {
                            nNumBHRecordedVisits++;
                        }
                    } else {
                        nNumBHRecordedVisits++;
                    }
                }
            }
        }

        int nNumberOfHouseholders = nTotalVisits - nNumBHRecordedVisits;
        return String.format("%d/%d/%d", nNumberOfHouseholders, nNumberOfInterestedVisits, nTotalVisits);
    }

    /**
     * Same visit counting as calcStats, but the raw counted total is passed on without the
     * subtraction, together with four flags telling whether any street or address is of each kind.
     */
    public static TerritoryStatistics calcStatsObject(Territory sourceTerr) {
        int nTotalVisits = 0;
        int nNumBHRecordedVisits = 0;
        int nNumberOfInterestedVisits = 0;

        boolean hasRural     = false;
        boolean hasPhone     = false;
        boolean hasStreet    = false;
        boolean hasBuilding  = false;

        for (Street s : sourceTerr.getStreets()) {

            // Each flag is tested only until it first becomes true; a street marked rural or any
            // rural address sets hasRural.
            if (!hasRural) {
                if (s.isRuralArea()){
                    hasRural = true;
                }
            }

            for (Address a : s.getAddresses()) {
                if (!hasBuilding) {
                    if (a.isBuilding()) {
                        hasBuilding = true;
                    }
                }

                if (!hasStreet) {
                    if (a.isStreet()) {
                        hasStreet = true;
                    }
                }

                if (!hasRural) {
                    if (a.isRuralAddress()) {
                        hasRural = true;
                    }
                }

                if (!hasPhone) {
                    if (a.isPhoneNumber()) {
                        hasPhone = true;
                    }
                }

                for (Visit v : a.getVisits()) {
                    nTotalVisits++;

                    // This rule must stay identical to calcStats so both methods agree on the same
                    // territory.
                    if (v.getHouseHolder() != 0 || v.getVisitType() == 12) {
                        if (v.isInterested()) {
                            nNumberOfInterestedVisits++;
                        }
                    }

                    if (v.getHouseHolder() == 0) {
                        // Visit types that are counted even without a householder
                        if (v.getVisitType() == 0 || v.getVisitType() == 8 || v.getVisitType() == 12 || v.getVisitType() == 3 || v.getVisitType() == 2 || v.getVisitType() == 10 || v.getVisitType() == 7 || v.getVisitType() == 14 || v.getVisitType() == 16 || v.getVisitType() == 17) {
                            nNumBHRecordedVisits++;
                        }
                    } else {
                        nNumBHRecordedVisits++;
                    }
                }
            }
        }

        // Argument order must match the TerritoryStatistics constructor: total, counted,
        // interested, then rural, phone, street, building.
        return new TerritoryStatistics(nTotalVisits, nNumBHRecordedVisits, nNumberOfInterestedVisits, hasRural, hasPhone, hasStreet, hasBuilding);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // isAssignableFrom accepts subclasses, so a managed proxy and a detached copy with the
        // same id are equal.
        if (!Territory.class.isAssignableFrom(obj.getClass())) {
            return false;
        }
        final Territory other = (Territory) obj;
        // Only the id is compared; names, streets and dates do not matter.
        if (this.realmGet$id() == other.realmGet$id()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int, consistent with equals. Example: id 0x1_0000_0002 gives
        // 0x2 ^ 0x1 = 3.
        return (int) (realmGet$id() ^ (realmGet$id() >>> 32));
    }

    /** Getters / Setters */
    public void setTerritoryCardPath(final String sName) {
        // RealmHelper.write is told whether this territory is managed; the same call shape is used
        // by most setters below.
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                realmSet$territoryCardPath(sName);
                // A null path is stored as an empty string, so readers never see null here;
                // lastUpdated is then set to now.
                if (realmGet$territoryCardPath() == null) {
                    realmSet$territoryCardPath(new String());
                }
                setLastUpdated();
            }
        }, RealmObject.isManaged(Territory.this));
    }

    public void setShouldSort(final boolean mbShouldSort) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                // Streets are sorted only on a false-to-true change; they are not re-sorted when
                // sorting was already on.
                if (mbShouldSort && !realmGet$shouldSort()) {
                    Collections.sort(realmGet$streets(), new AlphanumComparator());
                }
                // lastUpdated moves only when the value actually changes, so the check must come
                // before the new value is stored.
                if (realmGet$shouldSort() != mbShouldSort) {
                    setLastUpdated();
                }
                realmSet$shouldSort(mbShouldSort);
            }
        }, RealmObject.isManaged(Territory.this));
    }

    public long getId() {
        return realmGet$id();
    }

    /**
     * Unlike setURL, this stores the value as given, without a transaction and without adding a
     * scheme.
     */
    public void setUrlToTerritory(String s) {
        realmSet$urlToTerritory(s);
    }

    public java.util.List<LatLngEx> getTerritoryBorder() {
        return realmGet$territoryBorder();
    }
    /**
     * Replaces the border with the given points; null leaves it empty.
     */
    public void setTerritoryBorder(final java.util.List<LatLngEx> border) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (realmGet$territoryBorder() == null) {
                    realmSet$territoryBorder(new RealmList<LatLngEx>());
                }

                // On a managed territory the old point objects are deleted from the database;
                // clear() would only unlink them from the list.
                if(RealmObject.isManaged(Territory.this)){
                    realmGet$territoryBorder().deleteAllFromRealm();
                } else {
                    realmGet$territoryBorder().clear();
                }
                if (border != null) {
                    realmGet$territoryBorder().addAll(border);
                }
            }
        }, RealmObject.isManaged(Territory.this));
    }
    public String getNote() {
        return realmGet$note();
    }
    /**
     * No managed flag is passed to RealmHelper.write here, and lastUpdated is not touched.
     */
    public void setNote(final String note) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                realmSet$note(note);
            }
        });
    }

    public boolean isHidden() {
        return realmGet$isHidden();
    }

    /**
     * Also sets lastUpdated to now, so a hidden change wins in merge's last-modified comparison.
     */
    public void hide(final boolean bHide) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                realmSet$isHidden(bHide);
                setLastUpdated();
            }
        }, RealmObject.isManaged(Territory.this));
    }

    public String getURL() {
        return realmGet$urlToTerritory();
    }

    public void setURL(final String url) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                realmSet$urlToTerritory(url);

                if (realmGet$urlToTerritory() != null) {

                    if (!realmGet$urlToTerritory().startsWith("http://") && !realmGet$urlToTerritory().startsWith("https://")) {
                        realmSet$urlToTerritory("http://" + realmGet$urlToTerritory());
                    }
                }
            }
        }, RealmObject.isManaged(Territory.this));
    }


    public boolean isReturned() {
        return realmGet$isReturned();
    }

    /**
     * Also sets lastUpdated to now.
     */
    public void returnTerritory(final boolean bReturn) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                realmSet$isReturned(bReturn);
                setLastUpdated();
            }
        }, RealmObject.isManaged(Territory.this));
    }


    /**
     * True only while the dialog has never been shown and the message has not been disabled.
     */
    public boolean canDisplayOldTerritory() {
        return !realmGet$oldTerritoryDlgDisplayed() && !realmGet$disableOldTerrMsg();
    }
    /**
     * Always marks the dialog as shown, so canDisplayOldTerritory returns false afterwards
     * whatever bDontShowAgain is; the argument only decides the disable flag.
     */
    public void setOldTerritoryDisplayed(final boolean bDontShowAgain) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                realmSet$disableOldTerrMsg(bDontShowAgain);
                realmSet$oldTerritoryDlgDisplayed(true);
            }
        }, RealmObject.isManaged(Territory.this));
    }

    /**
     * Copies the scalar fields and id into a new detached territory, without streets, border, note
     * or URL.
     */
    public Territory cloneEmpty() {
        Territory temp = new Territory();

        temp.realmSet$name(realmGet$name());
        temp.realmSet$city(realmGet$city());
        temp.realmSet$region(realmGet$region());
        temp.realmSet$territoryCardPath(realmGet$territoryCardPath());
        temp.realmSet$shouldSort(realmGet$shouldSort());

        // Dates are copied into new Date objects, so changing the clone's dates does not change
        // this territory's.
        temp.realmSet$lastUpdated(new Date(realmGet$lastUpdated().getTime()));
        temp.realmSet$dateCreated(new Date(realmGet$dateCreated().getTime()));
        // Overwrites the fresh id the constructor drew, so the clone equals this territory.
        temp.realmSet$id(realmGet$id());
        temp.realmSet$disableOldTerrMsg(realmGet$disableOldTerrMsg());
        temp.realmSet$oldTerritoryDlgDisplayed(realmGet$oldTerritoryDlgDisplayed());
        temp.realmSet$isHidden(realmGet$isHidden());
        temp.realmSet$isReturned(realmGet$isReturned());

        return temp;
    }

    /** Object Functions */
    public void loadFromFileObjectStream(Realm realm, ObjectDataInputStream in, int version) throws Exception {
        // Reads the binary layout: street count and streets, point count and points, three flags,
        // four strings, two dates, the sort flag, note, id and, from version 23, the URL. Streets
        // are appended without clearing existing ones.
        try {
            int numStreets = in.readInt();
            for (int i = 0; i < numStreets; i++) {
                Street street = new Street();
                street.loadFromFileObjectStream(realm, in, version);
                // copyToRealmOrUpdate needs the realm to be in a write transaction; the list then
                // holds the managed copy, not the local Street.
                street = realm.copyToRealmOrUpdate(street);
                realmGet$streets().add(street);
            }

            int numPoints = in.readInt();
            // The border list is only created when at least one point is present, so zero points
            // may leave it null.
            if (numPoints > 0) {
                if (realmGet$territoryBorder() == null) {
                    realmSet$territoryBorder(new RealmList<LatLngEx>());
                }

                for (int i = 0; i < numPoints; i++) {
                    realmGet$territoryBorder().add(in.readLatLng());
                }
            }

            realmSet$disableOldTerrMsg(in.readBoolean());
            realmSet$isHidden(in.readBoolean());
            realmSet$isReturned(in.readBoolean());

            realmSet$name(in.readString());
            realmSet$city(in.readString());
            realmSet$region(in.readString());
            realmSet$territoryCardPath(in.readString());

            realmSet$dateCreated(in.readDate());
            realmSet$lastUpdated(in.readDate());


            realmSet$shouldSort(in.readBoolean());
            realmSet$note(in.readString());
            // Files of version 24 or lower store the id as an int; later versions store a long.
            if (version <= 24) {
                realmSet$id(in.readInt());
            }
            else {
                realmSet$id(in.readLong());
            }

            // Older files have no URL, so it keeps its previous value.
            if (version >= 23) {
                realmSet$urlToTerritory(in.readString());
            }
        } catch (Exception e) {
            // The failure is logged and rethrown, so callers still see it.
            LogToSD.write("Territory.loadFromFileObjectStream 1", e.getMessage());
            throw e;
        }
    }


    /**
     * Writes a "Territory" object whose "Streets" value is an object that each street writes its
     * own entries into.
     */
    public void saveToFileRaw(JsonGenerator generator) throws Exception {
        try {
            generator.writeObjectFieldStart("Territory");
                generator.writeObjectFieldStart("Streets");
                if (realmGet$streets() != null) {
                    for (Street street : (RealmList<Street>) realmGet$streets()) {
                        street.saveToFileRaw(generator);
                    }
                }

                generator.writeEndObject();

                if (realmGet$territoryBorder() != null) {
                    // The border is a flat array of numbers, latitude then longitude for each
                    // point; loadFromFileRaw reads them back in pairs.
                    generator.writeArrayFieldStart("Border");
                    for (LatLngEx latLng : (RealmList<LatLngEx>) realmGet$territoryBorder()) {
                        generator.writeNumber(latLng.realmGet$latitude());
                        generator.writeNumber(latLng.realmGet$longitude());
                    }
                    generator.writeEndArray();
                }

                // Key names differ from field names: "OldTerrDlg" holds disableOldTerrMsg,
                // "Suburb" holds region, "MapImageName" holds territoryCardPath.
                // oldTerritoryDlgDisplayed has no key.
                generator.writeBooleanField("OldTerrDlg", realmGet$disableOldTerrMsg());
                generator.writeBooleanField("Hidden", realmGet$isHidden());
                generator.writeBooleanField("Ret", realmGet$isReturned());

                generator.writeStringField("Name", realmGet$name());
                generator.writeStringField("City", realmGet$city());
                generator.writeStringField("Suburb", realmGet$region());
                generator.writeStringField("MapImageName", realmGet$territoryCardPath());

                // Dates are written as epoch milliseconds; a null date would throw here.
                generator.writeNumberField("Created", realmGet$dateCreated().getTime());
                generator.writeNumberField("Modified", realmGet$lastUpdated().getTime());

                generator.writeBooleanField("ShouldSort", realmGet$shouldSort());

                // Note and URL are left out when null or empty, so a reader must accept their
                // absence.
                if (realmGet$note() != null && realmGet$note().length() > 0) {
                    generator.writeStringField("Note", realmGet$note());
                }
                if (realmGet$urlToTerritory() != null && realmGet$urlToTerritory().length() > 0) {
                    generator.writeStringField("URL", realmGet$urlToTerritory());
                }
                generator.writeNumberField("ID", realmGet$id());
            generator.writeEndObject();
        } catch (Exception e) {
            LogToSD.write("Territory.saveToFileRaw 1", e.getMessage());
            throw e;
        }
    }

    /**
     * Clears all streets first, then reads one territory object written by saveToFileRaw; the
     * parser must sit one token before that object's START_OBJECT.
     */
    public void loadFromFileRaw(JsonParser parser, int version) throws Exception {
        try {
            // On a managed territory the street objects are deleted from the database; otherwise
            // they are only unlinked.
            if (RealmObject.isManaged(Territory.this)) {
                realmGet$streets().deleteAllFromRealm();
            } else {
                realmGet$streets().clear();
            }

            // Steps onto the START_OBJECT, so each nextToken in the loop lands on a field name or
            // the closing END_OBJECT.
            parser.nextToken();  // advance before reading the field names
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();
                parser.nextToken();  // move to value, or START_OBJECT/START_ARRAY

                if ("Streets".equals(fieldName)) {
                    // Each nextToken here moves to the next street's token inside "Streets";
                    // Street.loadFromFileRaw must leave the parser on that street's last token.
                    while (parser.nextToken() != JsonToken.END_OBJECT) {
                        Street s = new Street();
                        s.loadFromFileRaw(parser, version);
                        realmGet$streets().add(s);
                    }
                } else if ("Border".equals(fieldName)) {
                    if (realmGet$territoryBorder() == null) {
                        realmSet$territoryBorder(new RealmList<LatLngEx>());
                    }

                    if (RealmObject.isManaged(Territory.this)) {
                        realmGet$territoryBorder().deleteAllFromRealm();
                    } else {
                        realmGet$territoryBorder().clear();
                    }

                    // Points are read as latitude/longitude pairs until END_ARRAY, matching the
                    // flat array that saveToFileRaw writes.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        double lat = parser.getDoubleValue();
                        parser.nextToken();
                        double lng = parser.getDoubleValue();

                        realmGet$territoryBorder().add(new LatLngEx(lat, lng));
                    }
                } else if ("Name".equals(fieldName)) {
                    realmSet$name(parser.getText());
                } else if ("Note".equals(fieldName)) {
                    realmSet$note(parser.getText());
                } else if ("URL".equals(fieldName)) {
                    realmSet$urlToTerritory(parser.getText());
                } else if ("OldTerrDlg".equals(fieldName)) {
                    realmSet$disableOldTerrMsg(parser.getBooleanValue());
                } else if ("Hidden".equals(fieldName)) {
                    realmSet$isHidden(parser.getBooleanValue());
                } else if ("Ret".equals(fieldName)) {
                    realmSet$isReturned(parser.getBooleanValue());
                } else if ("Suburb".equals(fieldName)) {
                    // Region and city are trimmed on load, as their setters do.
                    realmSet$region(parser.getText().trim());
                } else if ("City".equals(fieldName)) {
                    realmSet$city(parser.getText().trim());
                } else if ("MapImageName".equals(fieldName)) {
                    realmSet$territoryCardPath(parser.getText());
                } else if ("Created".equals(fieldName)) {
                    Date dateCreated = new Date(parser.getLongValue());
                    realmSet$dateCreated(dateCreated);
                } else if ("Modified".equals(fieldName)) {
                    Date lastUpdated = new Date(parser.getLongValue());
                    realmSet$lastUpdated(lastUpdated);
                } else if ("ShouldSort".equals(fieldName)) {
                    realmSet$shouldSort(parser.getBooleanValue());
                } else if ("ID".equals(fieldName)) {
                    // Same version rule as the binary loader: version 24 or lower reads the id as
                    // an int.
                    if (version <= 24) {
                        realmSet$id(parser.getIntValue());
                    }
                    else {
                        realmSet$id(parser.getLongValue());
                    }
                } else {
                    // Any key not listed above aborts the load, so a new key written by
                    // saveToFileRaw needs a branch here.
                    throw new IllegalStateException("Unrecognized field '" + fieldName + "'!");
                }
            }
        } catch (Exception e) {
            LogToSD.write("Territory.loadFromFileRaw 1", e.getMessage());
            throw e;
        }
    }

    /** Helpers */
    public void updateStreetName(final Realm realm, final int iIndex, final String sNewName) {
        // Renaming takes the street out of the list and adds it back through addStreet with type
        // 1, so a new name that matches another street merges into it and the list is re-sorted.
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                Street tempStreet = (Street) realmGet$streets().get(iIndex);
                realmGet$streets().remove(iIndex);

                tempStreet.setStreetName(sNewName);
                addStreet(realm, tempStreet, 1);
            }
        }, RealmObject.isManaged(Territory.this));
    }

    /**
     * Deletes from the database on a managed territory, or only removes from the list on a
     * detached one.
     */
    private void deleteStreetAt(int index) {
        if (RealmObject.isManaged(Territory.this)) {
            realmGet$streets().deleteFromRealm(index);
        } else {
            realmGet$streets().remove(index);
        }
    }

    /**
     * First folds streets with equal names (ignoring case) into the earlier one, then drops
     * streets that are empty or unnamed, then sorts if shouldSort is set.
     */
    public void mergeStreets() {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                try {
                    synchronized (realmGet$streets()) {

                        for (int i = 0; i < realmGet$streets().size(); i++) {

                            for (int j = i + 1; j < realmGet$streets().size(); j++) {

                                if (((Street) realmGet$streets().get(i)).getName() != null && ((Street) realmGet$streets().get(j)).getName() != null
                                        && ((Street) realmGet$streets().get(i)).getName().compareToIgnoreCase(((Street) realmGet$streets().get(j)).getName()) == 0) {
                                    // Only a later duplicate with addresses is merged and deleted
                                    // here; an empty duplicate stays until the second pass removes
                                    // it.
                                    if (((Street) realmGet$streets().get(j)).getAddresses().size() > 0) {
                                        ((Street) realmGet$streets().get(i)).addAddresses(((Street) realmGet$streets().get(j)).getAddresses());

                                        ((Street) realmGet$streets().get(j)).getAddresses().clear();
                                        ((Street) realmGet$streets().get(j)).delete();
                                        deleteStreetAt(j);
                                        // After a deletion the next street has moved into index j,
                                        // so j steps back to avoid skipping it. Example: streets
                                        // A, a, a2 with "a" merged at j = 1 leave a2 at index 1,
                                        // which is checked next.
                                        j -= 1;
                                    }
                                }
                            }
                        }

                        for (int i = 0; i < realmGet$streets().size(); i++) {
                            if (((Street) realmGet$streets().get(i)).getAddresses().size() == 0) {
                                ((Street) realmGet$streets().get(i)).delete();
                                deleteStreetAt(i);
                                // The same step-back keeps the element shifted into index i from
                                // being skipped.
                                i -= 1;
                            } else if (((Street) realmGet$streets().get(i)).getName() == null) {
                                ((Street) realmGet$streets().get(i)).delete();
                                deleteStreetAt(i);
                                i -= 1;
                            }
                        }

                        if (realmGet$shouldSort()) {
                            Collections.sort(realmGet$streets(), new AlphanumComparator());
                        }
                    }
                } catch (Exception e) {
                    // The exception is reported to Crashlytics and then rethrown.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    throw e;
                }
            }
        }, RealmObject.isManaged(Territory.this));
    }

    /**
     * Adds street, or merges it into an existing street with the same name (ignoring case), and
     * returns the street that now holds the data. Type 1 merges the first address's visits into a
     * matching building; any other type adds each address.
     */
    public Street addStreet(Realm realm, Street street, int nType) {
        Street tempStreet = street;
        boolean bFound = false;

        // A transaction is opened and committed here only when none was already active, so the
        // method works both standalone and inside a caller's write.
        boolean TransactionWasActive = realm.isInTransaction();
        try {
            if (!TransactionWasActive) {
                realm.beginTransaction();
            }

            for (Street s : (RealmList<Street>) realmGet$streets()) {
                // Existing streets with no name are skipped; an incoming street with a null name
                // would throw in compareToIgnoreCase.
                if (s.getName() == null) continue;

                if (s.getName().compareToIgnoreCase(street.getName()) == 0) {
                    // A rural incoming street turns the matching existing street rural too; the
                    // reverse never happens.
                    if (street.isRuralArea()) {
                        s.setToArea();
                    }

                    // 1: merge the visits into a matching building address
                    if (nType == 1) {
                        boolean bAdded = false;
                        for (Address a : s.getAddresses()) {
                            // Matches a building address by name against the incoming street's
                            // first address only; other incoming addresses are not considered in
                            // this branch.
                            if (street.getAddresses().size() > 0 && a.getName().compareToIgnoreCase(street.getAddresses().get(0).getName()) == 0 && a.isBuilding()) {

                                a.addVisits(street.getAddresses().get(0).getVisits());
                                // Every visit of the address, old and new, is re-pointed to it as
                                // parent before the address is sorted.
                                for (Visit visit : a.getVisits()) {
                                    visit.setParent(a);
                                }
                                a.sort();
                                bAdded = true;
                                break;
                            }
                        }

                        // With no matching building, all incoming addresses are added to the
                        // existing street.
                        if (!bAdded) {
                            s.addAddresses(street.getAddresses());
                        }
                    } else {
                        for (Address a : street.getAddresses()) {
                            s.addAddress(a);
                        }
                    }

                    bFound = true;
                    // The returned street is the existing one, so callers should use the return
                    // value rather than their own argument.
                    tempStreet = s;
                    s.sort(false);
                    break;
                }
            }

            if (!bFound) {
                street.sort(false);
                realmGet$streets().add(street);
                // On a managed territory, the street is looked up again by id so that the managed
                // instance is returned, not the object passed in.
                if (RealmObject.isManaged(Territory.this))
                    tempStreet = realm.where(Street.class).equalTo("id", street.getId()).findFirst();
            }

            if (realmGet$shouldSort()) {
                Collections.sort(realmGet$streets(), new AlphanumComparator());
            }

            if (!TransactionWasActive) {
                realm.commitTransaction();
            }
        } catch (Exception e) {
            if (!TransactionWasActive) {
                realm.cancelTransaction();
            }
        }
        return tempStreet;
    }

    /**
     * Calls delete() on each street, then removes all street objects; the territory itself and its
     * border are left in place.
     */
    public void delete() {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                try {
                    for (Street s : (RealmList<Street>) realmGet$streets()) {
                        s.delete();
                    }
                    if (RealmObject.isManaged(Territory.this)) {
                        realmGet$streets().deleteAllFromRealm();
                    } else {
                        realmGet$streets().clear();
                    }
                }
                catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    throw e;
                }
            }
        }, RealmObject.isManaged(Territory.this));
    }

    public List<Street> getStreets() {
        return realmGet$streets();
    }

    /**
     * The street is handed to DeletionManager before the transaction. A managed territory needs a
     * managed street; otherwise a RuntimeException is thrown.
     */
    public void removeStreet(Context context, final Street street) {
        DeletionManager.getInstance(context).deleteItem(street);

        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                if (RealmObject.isManaged(Territory.this)) {
                    if(!RealmObject.isManaged(street)) {
                        throw new RuntimeException();
                    }
                }
                street.delete();
                realmGet$streets().remove(street);
                // After unlinking, a managed street object is also deleted from the database.
                if (RealmObject.isManaged(street)) {
                    RealmObject.deleteFromRealm(street);
                }
            }
        }, RealmObject.isManaged(Territory.this));
    }

    /**
     * Same as removeStreet without DeletionManager and without deleting the street object itself
     * from the database.
     */
    public void removeStreetNoSync(Street street) {
        final Street tempStreet = street;

        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                tempStreet.delete();
                realmGet$streets().remove(tempStreet);
            }
        }, RealmObject.isManaged(Territory.this));
    }

    /**
     * Replaces the first street with the same id; if none matches, the list stays unchanged.
     */
    public void updateStreet(final Street street) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                for (int i = 0; i < realmGet$streets().size(); i++) {
                    if (((Street) realmGet$streets().get(i)).getId() == street.getId()) {
                        realmGet$streets().set(i, street);
                        break;
                    }
                }
            }
        }, RealmObject.isManaged(Territory.this));
    }

    /**
     * Finds the first address whose id matches a and lets its street replace it; both loops stop
     * after the first match.
     */
    public void updateAddress(final Address a) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                for (Street s : (RealmList<Street>) realmGet$streets()) {
                    boolean bUpdated = false;
                    for (Address origAddress : s.getAddresses()) {
                        if (origAddress.isEqualID(a)) {
                            s.updateAddress(origAddress, a);
                            bUpdated = true;
                        }

                        if (bUpdated) {
                            break;
                        }
                    }

                    if (bUpdated) {
                        break;
                    }
                }
            }
        }, RealmObject.isManaged(Territory.this));
    }

    public String getName() {
        return realmGet$name();
    }
    /**
     * Stores the name untrimmed and sets lastUpdated to now.
     */
    public void setName(final String name) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                realmSet$name(name);
                setLastUpdated();
            }
        }, RealmObject.isManaged(Territory.this));
    }

    public String getRegion() {
        return realmGet$region();
    }
    /**
     * region must not be null, because trim is called on it; whitespace is stripped before
     * storing.
     */
    public void setRegion(final String region) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                realmSet$region(region.trim());
                setLastUpdated();
            }
        }, RealmObject.isManaged(Territory.this));
    }

    public String getCity() {
        return realmGet$city();
    }
    /**
     * city must not be null, because trim is called on it.
     */
    public void setCity(final String city) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                realmSet$city(city.trim());
                setLastUpdated();
            }
        }, RealmObject.isManaged(Territory.this));
    }

    public boolean shouldSort() {
        return realmGet$shouldSort();
    }

    public Date getDateCreated() {
        return realmGet$dateCreated();
    }
    /**
     * Also moves lastUpdated to now.
     */
    public void setDateCreated(final Date dateCreated) {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                realmSet$dateCreated(dateCreated);
                setLastUpdated();
            }
        }, RealmObject.isManaged(Territory.this));
    }

    public Date getLastUpdated() {
        return realmGet$lastUpdated();
    }
    /**
     * Stamps the current time; most setters call this from inside their own write.
     */
    public void setLastUpdated() {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                realmSet$lastUpdated(new Date());
            }
        }, RealmObject.isManaged(Territory.this));
    }

    public String getTerritoryCard() {
        return realmGet$territoryCardPath();
    }


    /**
     * Walks backwards so removing index i never shifts an index that is still to be checked.
     */
    public void removeEmptyStreets() {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                for (int i = realmGet$streets().size() - 1; i >= 0; i--) {
                    if (((Street) realmGet$streets().get(i)).getAddresses().size() == 0) {
                        if(RealmObject.isManaged(Territory.this)){
                            realmGet$streets().deleteFromRealm(i);
                        }
                        else {
                            realmGet$streets().remove(i);
                        }

                    }
                }
            }
        }, RealmObject.isManaged(Territory.this));
    }

    /** Merge Functions */


    public boolean importMerge(final Context context, final Realm realm, Territory rhs, boolean bPlaceOnTop) {
        // Folds every street of rhs into this territory without comparing ids. A street that no
        // existing street absorbs is added with addStreet type 1 and taken off DeletionManager's
        // list. The result is always true.
        final Territory tempTerritory = rhs;
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                for (Street otherSt : (RealmList<Street>) tempTerritory.realmGet$streets()) {
                    boolean bMerged = false;
                    for (Street oldSt : (RealmList<Street>) realmGet$streets()) {
                        if (oldSt.merge(context, otherSt)){
                            bMerged = true;
                            break;
                        }
                    }

                    if (!bMerged) {
                        addStreet(realm, otherSt, 1);
                        DeletionManager.getInstance(context).removeFromList(otherSt);
                    }
                }

                if (realmGet$shouldSort()) {
                    Collections.sort(realmGet$streets(), new AlphanumComparator());
                }

                // lastUpdated becomes the later of the two; no other scalar field is copied from
                // rhs here.
                if (realmGet$lastUpdated().before(tempTerritory.realmGet$lastUpdated())) {
                    realmSet$lastUpdated(new Date(tempTerritory.realmGet$lastUpdated().getTime()));
                }
            }
        });
        return true;
    }


    /**
     * Merges rhs only when it has the same id; otherwise returns false and changes nothing. The
     * default Realm opened here is passed to addStreet and closed in the finally block.
     */
    public boolean merge(final Context context, final Territory rhs) {
        final Realm realm = Realm.getDefaultInstance();
        try {
            if (realmGet$id() != rhs.realmGet$id()) {
                return false;
            }

            RealmHelper.write(new RealmHelper.Writer() {
                @Override
                public void write() {


                    for (Street otherSt : (RealmList<Street>) rhs.realmGet$streets()) {
                        boolean bMerged = false;
                        for (Street oldSt : (RealmList<Street>) realmGet$streets()) {
                            if (oldSt.merge(context, otherSt)){
                                bMerged = true;
                                break;
                            }
                        }

                        if (!bMerged) {
                            addStreet(realm, otherSt, 1);
                            DeletionManager.getInstance(context).removeFromList(otherSt);
                        }
                    }

                    // When rhs was modified later, its name, region, city, card path, sort flag
                    // and the three visibility flags replace ours; note, URL and border are kept.
                    if (realmGet$lastUpdated().before(rhs.realmGet$lastUpdated())) {
                        realmSet$lastUpdated(new Date(rhs.realmGet$lastUpdated().getTime()));
                        realmSet$name(rhs.realmGet$name());
                        realmSet$region(rhs.realmGet$region());
                        realmSet$city(rhs.realmGet$city());
                        realmSet$territoryCardPath(rhs.realmGet$territoryCardPath());
                        realmSet$shouldSort(rhs.realmGet$shouldSort());
                        realmSet$disableOldTerrMsg(rhs.realmGet$disableOldTerrMsg());
                        realmSet$oldTerritoryDlgDisplayed(rhs.realmGet$oldTerritoryDlgDisplayed());
                        realmSet$isHidden(rhs.realmGet$isHidden());
                        realmSet$isReturned(rhs.realmGet$isReturned());
                    }

                    // Sorting runs after the copy above, so rhs's shouldSort applies when rhs is
                    // newer.
                    if (realmGet$shouldSort()) {
                        Collections.sort(realmGet$streets(), new AlphanumComparator());
                    }

                    // dateCreated becomes the earlier of the two. Example: ours 5 May and rhs 1
                    // May gives 1 May.
                    if (realmGet$dateCreated().after(rhs.realmGet$dateCreated())) {
                        realmSet$dateCreated(new Date(rhs.realmGet$dateCreated().getTime()));
                    }

                }
            });
        } finally {
            realm.close();
        }
        return true;
    }

    /**
     * Plain field accessors required by the proxy interface; a managed proxy overrides them, so
     * the rest of the class never reads the fields directly.
     */
    @Override
    public String realmGet$city() {
        return city;
    }

    @Override
    public void realmSet$city(String city) {
        this.city = city;
    }

    @Override
    public Date realmGet$dateCreated() {
        return dateCreated;
    }

    @Override
    public void realmSet$dateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public boolean realmGet$disableOldTerrMsg() {
        return disableOldTerrMsg;
    }

    @Override
    public void realmSet$disableOldTerrMsg(boolean disableOldTerrMsg) {
        this.disableOldTerrMsg = disableOldTerrMsg;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(long id) {
        this.id = id;
    }

    @Override
    public boolean realmGet$isHidden() {
        return isHidden;
    }

    @Override
    public void realmSet$isHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    @Override
    public boolean realmGet$isReturned() {
        return isReturned;
    }

    @Override
    public void realmSet$isReturned(boolean isReturned) {
        this.isReturned = isReturned;
    }

    @Override
    public Date realmGet$lastUpdated() {
        return lastUpdated;
    }

    @Override
    public void realmSet$lastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public String realmGet$note() {
        return note;
    }

    @Override
    public void realmSet$note(String note) {
        this.note = note;
    }

    @Override
    public boolean realmGet$oldTerritoryDlgDisplayed() {
        return oldTerritoryDlgDisplayed;
    }

    @Override
    public void realmSet$oldTerritoryDlgDisplayed(boolean oldTerritoryDlgDisplayed) {
        this.oldTerritoryDlgDisplayed = oldTerritoryDlgDisplayed;
    }

    @Override
    public String realmGet$region() {
        return region;
    }

    @Override
    public void realmSet$region(String region) {
        this.region = region;
    }

    @Override
    public boolean realmGet$shouldSort() {
        return shouldSort;
    }

    @Override
    public void realmSet$shouldSort(boolean shouldSort) {
        this.shouldSort = shouldSort;
    }

    /**
     * The list types are raw here, which is why callers cast elements to Street or LatLngEx.
     */
    @Override
    public RealmList realmGet$streets() {
        return streets;
    }

    @Override
    public void realmSet$streets(RealmList streets) {
        this.streets = streets;
    }

    @Override
    public RealmList realmGet$territoryBorder() {
        return territoryBorder;
    }

    @Override
    public void realmSet$territoryBorder(RealmList territoryBorder) {
        this.territoryBorder = territoryBorder;
    }

    @Override
    public String realmGet$territoryCardPath() {
        return territoryCardPath;
    }

    @Override
    public void realmSet$territoryCardPath(String territoryCardPath) {
        this.territoryCardPath = territoryCardPath;
    }

    @Override
    public String realmGet$urlToTerritory() {
        return urlToTerritory;
    }

    @Override
    public void realmSet$urlToTerritory(String urlToTerritory) {
        this.urlToTerritory = urlToTerritory;
    }
}
