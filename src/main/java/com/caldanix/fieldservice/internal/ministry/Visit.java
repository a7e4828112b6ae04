/*
 * Holds one visit record at an address: its outcome type, dates, contact fields, map position, an
 * optional location id and a capped history of past outcomes. The record is persisted through
 * Realm and can also be passed across Android Parcels. Mutators send each change through
 * RealmHelper.write together with whether the object is managed, and most of them stamp syncDate,
 * which merge later uses to let the newer side win. Two file formats are read and written: a
 * binary stream whose fields and their order depend on a format version, and a Jackson JSON object
 * with short keys. setType, setVisitInterested and setVisitComment stash prior values in the
 * non-persisted previous* fields, so a caller can later pass them to undoSetType.
 */
package com.caldanix.fieldservice.internal.ministry;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.download.TerritoryHelperCommunicator;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.realm.ParcelHelper;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.ObjectDataInputStream;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.com_caldanix_fieldservice_internal_ministry_VisitRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;
import java.util.List;

/**
 * Implements the Realm proxy interface directly, so every persisted field is reached through the
 * realmGet$/realmSet$ pairs at the bottom. On an unmanaged instance these touch the plain fields;
 * a Realm proxy subclass overrides them to use stored data.
 */
public class Visit implements RealmModel, Parcelable,
        com_caldanix_fieldservice_internal_ministry_VisitRealmProxyInterface
{
    @Ignore
    public int previousVisitType = VISIT_TYPE_UNKNOWN;//Used for undo
    @Ignore
    public Date previousDate = null;//Used for undo
    @Ignore
    public String previousComment = null; //Used for undo
    @Ignore
    public boolean previousInterested;//Used for undo

    // The field "houseHolder" is a very very very old field (originally an "int"). Best is to use this method to access it
    public long houseHolder = 0L;
    public boolean interested = true;//The "Interested" field is by now a bit unuseable, because we have too many states to express the interest (no interest, per phone, etc.). Use the "getVisitType()"-method instead
    public String name = null;
    public Date date = null;
    public Date syncDate = null;
    /**
     * Holds one of the VISIT_TYPE_* codes declared below, 0 to 17; it starts as
     * VISIT_TYPE_UNKNOWN.
     */
    public int visitType = VISIT_TYPE_UNKNOWN;
    public int floorNumber = 0;
    /**
     * Owning address. Neither the Parcel constructor nor the file loaders set it, and getParent
     * throws while it is null.
     */
    public Address parentRef = null;
    /**
     * The top bit is a flag read by isTHLocationUnit; the lower 63 bits are the id returned by
     * getRealLocationIdFromTerritoryHelper. Zero means no id.
     */
    public long locationIdFromTerritoryHelper = 0L;
    /**
     * Holds the output of createLocationIdHash, so that hasLocationHashChanged can detect later
     * edits.
     */
    public long locationIdHash = 0L;
    /**
     * Zero in either coordinate is read as no position by getPosition, by the JSON writer and by
     * the JSON reader.
     */
    public double latitude = 0.0;//Based on WGS84
    public double longitude = 0.0;//Based on WGS84
    /**
     * Counts consecutive setType calls that use the same type; a change of type restarts the count
     * at 1.
     */
    public int numVisits = 0;
    public String comment = null;
    public String phoneNumber = null;
    public String cellNumber = null;
    /**
     * Primary key queried by getVisit. equals, hashCode and merge rely on it alone.
     */
    public long id;
    /**
     * The newest entry is last, and addVisitTypeToList caps the list at MAX_CALL_HISTORY. It is
     * null after either public constructor until some method creates the list.
     */
    public RealmList<VisitTypeItem> visitTypeList;

    /**
     * Gives the new object a fresh id from HelpFunctions.getNextPrimaryId, an empty name, both
     * dates set to now and no parent.
     */
    public Visit()
    {
        // When Realm instantiates its proxy subclass, the object context must be injected before
        // the realmSet$ calls below write through that proxy.
        if (this instanceof RealmObjectProxy)
            ((RealmObjectProxy) this).realm$injectObjectContext();

        //Set default values
        realmSet$parentRef(null);
        realmSet$name(new String());
        realmSet$date(new Date());
        realmSet$syncDate(new Date());
        realmSet$id(HelpFunctions.getNextPrimaryId());
        realmSet$longitude(0.0);
        realmSet$latitude(0.0);
        realmSet$numVisits(0);
    }

    /**
     * Each read must follow exactly the order used by writeToParcel, because a Parcel carries no
     * field names. parentRef is not carried and stays null.
     */
    protected Visit(Parcel in)
    {
        if (this instanceof RealmObjectProxy)
            ((RealmObjectProxy) this).realm$injectObjectContext();

        previousVisitType = in.readInt();
        previousInterested = in.readByte() != 0;
        previousDate = ParcelHelper.readDateFromParcel(in);
        realmSet$date(ParcelHelper.readDateFromParcel(in));
        realmSet$syncDate(ParcelHelper.readDateFromParcel(in));
        previousComment = ParcelHelper.readStringFromParcel(in);
        realmSet$houseHolder(in.readLong());
        realmSet$interested(in.readByte() != 0);
        realmSet$name(ParcelHelper.readStringFromParcel(in));
        realmSet$visitType(in.readInt());
        realmSet$floorNumber(in.readInt());
        realmSet$id(in.readLong());
        realmSet$locationIdFromTerritoryHelper(in.readLong());
        realmSet$locationIdHash(in.readLong());
        realmSet$latitude(in.readDouble());
        realmSet$longitude(in.readDouble());
        realmSet$numVisits(in.readInt());
        realmSet$comment(ParcelHelper.readStringFromParcel(in));
        realmSet$phoneNumber(ParcelHelper.readStringFromParcel(in));
        realmSet$cellNumber(ParcelHelper.readStringFromParcel(in));
        // A fresh list is created first because readList appends into whatever getCallHistory
        // returns, and that would otherwise be null.
        realmSet$visitTypeList(new RealmList<VisitTypeItem>());
        in.readList(getCallHistory(), VisitTypeItem.class.getClassLoader());
    }

    /*
    Constructor
     */
    public Visit(Address parent)
    {
        // Applies the same defaults as the no-argument constructor but also sets the owning
        // address; duplicate uses this constructor.
        if (this instanceof RealmObjectProxy)
            ((RealmObjectProxy) this).realm$injectObjectContext();

        //Set default values
        realmSet$parentRef(parent);
        realmSet$name(new String());
        realmSet$date(new Date());
        realmSet$syncDate(new Date());
        realmSet$id(HelpFunctions.getNextPrimaryId());
        realmSet$longitude(0.0);
        realmSet$latitude(0.0);
        realmSet$numVisits(0);
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This sequence is the Parcel layout that the Parcel constructor reads back. Adding or
        // moving a field requires the same change there.
        dest.writeInt(previousVisitType);
        dest.writeByte((byte) (previousInterested ? 1 : 0));
        ParcelHelper.writeDateToParcel(dest, previousDate);
        ParcelHelper.writeDateToParcel(dest, getDate());
        ParcelHelper.writeDateToParcel(dest, realmGet$syncDate());
        ParcelHelper.writeStringToParcel(dest, previousComment);
        dest.writeLong(getHouseHolder());
        dest.writeByte((byte) (isInterested() ? 1 : 0));
        ParcelHelper.writeStringToParcel(dest, getName());
        dest.writeInt(getVisitType());
        dest.writeInt(getFloor());
        dest.writeLong(getId());
        dest.writeLong(realmGet$locationIdFromTerritoryHelper());
        dest.writeLong(realmGet$locationIdHash());
        dest.writeDouble(realmGet$latitude());
        dest.writeDouble(realmGet$longitude());
        dest.writeInt(realmGet$numVisits());
        ParcelHelper.writeStringToParcel(dest, getComment());
        ParcelHelper.writeStringToParcel(dest, getPhoneNumber());
        ParcelHelper.writeStringToParcel(dest, getCellNumber());
        dest.writeList(this.getCallHistory());
    }

    /**
     * Factory the Android runtime uses to rebuild Visit instances, and arrays of them, from a
     * Parcel.
     */
    public static final Creator<Visit> CREATOR = new Creator<Visit>()
    {
        @Override
        public Visit createFromParcel(Parcel in)
        {
            return new Visit(in);
        }

        @Override
        public Visit[] newArray(int size)
        {
            return new Visit[size];
        }
    };

    /*
    State conversion
     */
    static public int getVisitType(String sStateString)
    {
        // Maps the state names read under JSON key V to VISIT_TYPE_* codes; for example,
        // "eNotAtHome" gives 9. An unmatched name throws AssertionError, which is an Error, so the
        // catch of Exception in loadFromFileRaw neither logs it nor wraps it.
        if (sStateString.equals("eLetter"))
            return VISIT_TYPE_LETTER;
        else if (sStateString.equals("eEye"))
            return VISIT_TYPE_EYE;
        else if (sStateString.equals("eBusy"))
            return VISIT_TYPE_BUSY;
        else if (sStateString.equals("eNotInterested"))
            return VISIT_TYPE_NOT_INTERESTED;
        else if (sStateString.equals("eInterested"))
            return VISIT_TYPE_INTERESTED;
        else if (sStateString.equals("eUnknown"))
            return VISIT_TYPE_UNKNOWN;
        else if (sStateString.equals("eReturnVisit"))
            return VISIT_TYPE_RETURN;
        else if (sStateString.equals("eEmptyHouse"))
            return VISIT_TYPE_EMPTY_HOUSE;
        else if (sStateString.equals("eOtherLanguage"))
            return VISIT_TYPE_OTHER_LANGUAGE;
        else if (sStateString.equals("eNotAtHome"))
            return VISIT_TYPE_NOT_AT_HOME;
        else if (sStateString.equals("eDoNotCall"))
            return VISIT_TYPE_DO_NOT_CALL;
        else if (sStateString.equals("eTrespassing"))
            return VISIT_TYPE_TRESPASSING;
        else if (sStateString.equals("eReferred"))
            return VISIT_TYPE_REFERRED;
        else if (sStateString.equals("eLocked"))
            return VISIT_TYPE_LOCKED;
        else if (sStateString.equals("eTract"))
            return VISIT_TYPE_TRACT;
        else if (sStateString.equals("eNoAds"))
            return VISIT_TYPE_NO_ADS;
        else if (sStateString.equals("eIsJW"))
            return VISIT_TYPE_IS_JW;
        else if (sStateString.equals("ePerPhone"))
            return VISIT_TYPE_PER_PHONE;
        else
            throw new AssertionError("Unknown state");
    }

    static public Visit getVisit(Realm realm, long VisitID)
    {
        // findFirst returns null when no visit has this id.
        return realm.where(Visit.class).equalTo("id", VisitID).findFirst();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;
        // isAssignableFrom admits subclasses, so a managed proxy and an unmanaged Visit with the
        // same id compare equal.
        if (!Visit.class.isAssignableFrom(obj.getClass()))
            return false;
        final Visit other = (Visit) obj;
        // Identity is the id alone; no other field takes part.
        boolean retVal = (getId() == other.getId());
        return retVal;
    }

    @Override
    public int hashCode()
    {
        // Folds the 64-bit id into an int, consistent with equals. For example, id 0x100000002 xor
        // 0x1 gives 0x100000003, which truncates to 3.
        return (int) (getId() ^ (getId() >>> 32));
    }

    public boolean isTHLocationUnit()
    {
        // The sign bit of the stored value acts as a flag. For example, 0x8000000000000005L
        // reports true here, and getRealLocationIdFromTerritoryHelper yields 5.
        if ((realmGet$locationIdFromTerritoryHelper() & 0x8000000000000000L) == 0) return false;
        return true;
    }

    public boolean hasLocationId()
    {
        // Tests the raw value, so a flagged value counts as present even when its lower 63 bits
        // are zero.
        if (realmGet$locationIdFromTerritoryHelper() == 0) return false;
        return true;
    }

    public void setLocationIdFromTerritoryHelper(final long lLocationId)
    {
        // The value is stored exactly as given, flag bit included.
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                realmSet$locationIdFromTerritoryHelper(lLocationId);
            }
        }, RealmObject.isManaged(this));
    }

    public long getRealLocationIdFromTerritoryHelper()
    {
        // Clears the flag bit, so the result is never negative.
        return realmGet$locationIdFromTerritoryHelper() & (0x7FFFFFFFFFFFFFFFL);
    }

    public void updateLocationIdHash(final String sLanguagePrefix)
    {
        // Stores a hash of the current state. Until this runs again, later changes to any hashed
        // input make hasLocationHashChanged report true.
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                realmSet$locationIdHash(createLocationIdHash(sLanguagePrefix));
            }
        }, RealmObject.isManaged(this));
    }

    private long createLocationIdHash(String sLanguagePrefix)
    {
        // Needs a parent, because its name is read without a null check. Builds a string from the
        // prefix, the parent name, the visit name (only for buildings), the status id from
        // TerritoryHelperCommunicator and both coordinates, then takes String.hashCode. The stored
        // long therefore always lies in int range, and any change of position changes the string
        // being hashed.
        StringBuilder builder = new StringBuilder();
        builder.append(sLanguagePrefix);
        builder.append(realmGet$parentRef().getName());
        if (realmGet$parentRef().isBuilding())
            builder.append(getName());
        builder.append(TerritoryHelperCommunicator.convertStatusId(this));
        builder.append(realmGet$latitude());
        builder.append(realmGet$longitude());
        return builder.toString().hashCode();
    }

    public boolean hasLocationHashChanged(String sLanguagePrefix)
    {
        // Recomputes the hash from the present state and compares it with the value stored by
        // updateLocationIdHash.
        long nowLocationHash = createLocationIdHash(sLanguagePrefix);
        return nowLocationHash != realmGet$locationIdHash();
    }

    public long getId()
    {
        return realmGet$id();
    }

    /**
     * Reads one visit from the binary stream in the writer's field order, with version checks
     * deciding which fields exist. History items go through realm.copyToRealm, which Realm allows
     * only inside a write transaction.
     */
    public void loadFromFileObjectStream(Realm realm, ObjectDataInputStream fin, int nVersionToLoad) throws Exception
    {
        try
        {
            // Up to version 24 the householder was an optional int behind a presence flag. A false
            // flag gives 0, a stored 0 becomes -1, and any other int is kept. Later versions store
            // a plain long.
            if (nVersionToLoad <= 24)
            {
                // Former Versions have a combination of interested field and house holder to mean the per phone state
                if (fin.readBoolean())
                {
                    realmSet$houseHolder(fin.readInt());
                    if (getHouseHolder() == 0) realmSet$houseHolder(-1);//Since it now has the meaning of "PerPhone"
                }
                else
                    realmSet$houseHolder(0);
            }
            else
                realmSet$houseHolder(fin.readLong());

            realmSet$interested(fin.readBoolean());

            realmSet$name(fin.readString());
            realmSet$date(fin.readDate());

            // syncDate exists from version 24 on. Older files reuse the visit date, so merge still
            // has a value to compare.
            if (nVersionToLoad >= 24)
                realmSet$syncDate(fin.readDate());
            else
                realmSet$syncDate(getDate());

            realmSet$visitType(fin.readInt());

            realmSet$floorNumber(fin.readInt());

            // Ids were 32-bit up to version 24; readInt widens the value to long.
            if (nVersionToLoad <= 24)
                realmSet$id(fin.readInt());
            else
                realmSet$id(fin.readLong());

            // For files older than versions 26 and 27 these fields keep their current values,
            // which are zero on a fresh object.
            if (nVersionToLoad >= 26)
                realmSet$locationIdFromTerritoryHelper(fin.readLong());

            if (nVersionToLoad >= 27)
                realmSet$locationIdHash(fin.readLong());

            if (nVersionToLoad <= 24)
            {
                // Version 24 and earlier stored a LatLngEx object that may be null. Null becomes
                // 0,0, which getPosition treats as no position.
                LatLngEx pos = fin.readLatLng();

                if (pos != null)
                {
                    realmSet$latitude(pos.realmGet$latitude());
                    realmSet$longitude(pos.realmGet$longitude());
                }
                else
                {
                    realmSet$longitude(0);
                    realmSet$latitude(0);
                }
            }
            else
            {
                realmSet$latitude(fin.readDouble());
                realmSet$longitude(fin.readDouble());
            }

            realmSet$numVisits(fin.readInt());

            realmSet$comment(fin.readString());
            realmSet$phoneNumber(fin.readString());

            // The cell number exists from version 25; older files leave it unchanged.
            if (nVersionToLoad >= 25)
                realmSet$cellNumber(fin.readString());

            // Load the list of structs
            int intCount = fin.readInt();

            // Existing entries are kept, and the stream's items are appended after them.
            if (getCallHistory() == null)
                realmSet$visitTypeList(new RealmList<VisitTypeItem>());

            if (intCount > 0)
            {
                for (int i = 0; i < intCount; i++)
                {
                    Date date = fin.readDate();
                    int state = fin.readInt();

                    // Each item is made managed before it is added to the list.
                    VisitTypeItem visitTypeItem = realm.copyToRealm(new VisitTypeItem(date, state));
                    getCallHistory().add(visitTypeItem);
                }
            }
        }
        catch (Exception ex)
        {
            // Logs the failure and rethrows it, so the caller still receives the original
            // exception.
            LogToSD.write("Visit.loadFromFileObjectStream 1", ex.getMessage());
            throw ex;
        }
    }

    public void saveToFileRaw(JsonGenerator fout) throws Exception
    {
        try
        {
            fout.writeObjectFieldStart("Vs");

            fout.writeNumberField("H", getHouseHolder());

            if (!isInterested())
                fout.writeBooleanField("I", isInterested());

            if (getName() != null && getName().length() > 0)
                fout.writeStringField("N", getName());

            if (getDate() != null)
                fout.writeNumberField("D", getDate().getTime());

            if (realmGet$syncDate() != null)
                fout.writeNumberField("SD", realmGet$syncDate().getTime());

            fout.writeNumberField("T", getVisitType());

            // LV is one object holding a D and T pair per history item, so the key names repeat
            // inside it; the reader pairs them up again in order. An item without a date is
            // skipped entirely.
            if (getCallHistory() != null)
            {
                fout.writeObjectFieldStart("LV");

                for (VisitTypeItem item : getCallHistory())
                {
                    if (item.realmGet$date() == null)
                        continue;

                    fout.writeNumberField("D", item.realmGet$date().getTime());
                    fout.writeNumberField("T", item.realmGet$type());
                }

                fout.writeEndObject();
            }

            if (getFloor() != 0)
                fout.writeNumberField("F", getFloor());

            fout.writeNumberField("ID", getId());

            fout.writeNumberField("THID", realmGet$locationIdFromTerritoryHelper());

            fout.writeNumberField("HASH", realmGet$locationIdHash());

            fout.writeNumberField("NV", realmGet$numVisits());

            if (getComment() != null && getComment().length() > 0)
                fout.writeStringField("CM", getComment());

            if (getPhoneNumber() != null && getPhoneNumber().length() > 0)
                fout.writeStringField("PN", getPhoneNumber());

            if (getCellNumber() != null && getCellNumber().length() > 0)
                fout.writeStringField("CN", getCellNumber());

            // Position is written only when both coordinates are nonzero, as integer micro-degrees
            // truncated toward zero. For example, 47.1234567 becomes 47123456 and reads back as
            // 47.123456.
            if (realmGet$latitude() != 0 && realmGet$longitude() != 0)
            {
                fout.writeNumberField("Lat", (int) (realmGet$latitude() * 1000000));
                fout.writeNumberField("Lon", (int) (realmGet$longitude() * 1000000));
            }

            fout.writeEndObject();
        }
        catch (Exception ex)
        {
            LogToSD.write("Visit.saveToFileRaw 1", ex.getMessage());
            throw ex;
        }
    }

    /**
     * Reads the keys written by saveToFileRaw, plus the older key V, which holds a state name. Any
     * other key throws IllegalStateException, so a new key needs a branch here before files
     * containing it can load.
     */
    public void loadFromFileRaw(JsonParser fin, int nVersionToLoad) throws Exception
    {
        try
        {
            // The first token is consumed without being checked. The loop then expects field names
            // until the object's END_OBJECT, stepping from each name to its value.
            fin.nextToken();

            // Coordinates are collected first and applied only after the loop.
            double dLatitude = 0;
            double dLongitude = 0;


            while (fin.nextToken() != JsonToken.END_OBJECT)
            {
                String fieldName = fin.getCurrentName();

                fin.nextToken();

                if ("H".equals(fieldName))
                {
                    // For version 24 and earlier, a stored householder of 0 becomes -1, as in the
                    // stream loader.
                    if (nVersionToLoad <= 24)
                    {
                        realmSet$houseHolder(fin.getIntValue());
                        if (getHouseHolder() == 0)
                            realmSet$houseHolder(-1);//Since it now has the meaning of "PerPhone"
                    }
                    else
                        realmSet$houseHolder(fin.getLongValue());
                }

                else if ("I".equals(fieldName))
                    realmSet$interested(fin.getBooleanValue());

                else if ("D".equals(fieldName))
                    realmSet$date(new Date(fin.getLongValue()));

                else if ("SD".equals(fieldName))
                    realmSet$syncDate(new Date(fin.getLongValue()));

                else if ("V".equals(fieldName))
                    realmSet$visitType(getVisitType(fin.getText()));

                else if ("T".equals(fieldName))
                    realmSet$visitType((fin.getIntValue()));

                else if ("N".equals(fieldName))
                    realmSet$name(fin.getText());

                else if ("F".equals(fieldName))
                    realmSet$floorNumber(fin.getIntValue());

                else if ("ID".equals(fieldName))
                {
                    // Ids up to version 24 are read as int.
                    if (nVersionToLoad <= 24)
                        realmSet$id(fin.getIntValue());
                    else
                        realmSet$id(fin.getLongValue());
                }

                else if ("THID".equals(fieldName))
                    realmSet$locationIdFromTerritoryHelper(fin.getLongValue());

                else if ("HASH".equals(fieldName))
                    realmSet$locationIdHash(fin.getLongValue());

                else if ("NV".equals(fieldName))
                    realmSet$numVisits(fin.getIntValue());

                else if ("CM".equals(fieldName))
                    realmSet$comment(fin.getText());

                else if ("PN".equals(fieldName))
                    realmSet$phoneNumber(fin.getText());

                else if ("CN".equals(fieldName))
                    realmSet$cellNumber(fin.getText());

                else if ("LV".equals(fieldName))
                {
                    // History entries are appended to any that are already present.
                    if (getCallHistory() == null)
                        realmSet$visitTypeList(new RealmList<VisitTypeItem>());

                    // -1 marks a half not yet seen. An entry is added once both D and T have
                    // arrived, in either order, and then both are reset. A trailing D or T without
                    // a partner is dropped.
                    long lDate = -1;
                    int nVisitType = -1;

                    while (fin.nextToken() != JsonToken.END_OBJECT)
                    {
                        String fieldNameSub = fin.getCurrentName();
                        fin.nextToken();
                        if ("D".equals(fieldNameSub))
                            lDate = fin.getLongValue();
                        else if ("T".equals(fieldNameSub))
                            nVisitType = fin.getIntValue();

                        else
                            throw new IllegalStateException("Unrecognized field '" + fieldName + "'!");

                        if (lDate != -1 && nVisitType != -1)
                        {
                            getCallHistory().add(new VisitTypeItem(new Date(lDate), nVisitType));
                            lDate = -1;
                            nVisitType = -1;
                        }
                    }
                }

                else if ("Lat".equals(fieldName))
                    dLatitude = fin.getIntValue() / 1e6;

                else if ("Lon".equals(fieldName))
                    dLongitude = fin.getIntValue() / 1e6;

                else
                    throw new IllegalStateException("Unrecognized field '" + fieldName + "'!");
            }

            // Fills in missing dates after parsing: no D means now, and no SD means the visit
            // date, so merge always has a syncDate to compare.
            if (getDate() == null)
                realmSet$date(new Date());

            if (realmGet$syncDate() == null)
                realmSet$syncDate(getDate());

            // The stored position is replaced only when both values were read and are nonzero;
            // otherwise the current coordinates stay.
            if (dLatitude != 0 && dLongitude != 0)
            {
                realmSet$latitude(dLatitude);
                realmSet$longitude(dLongitude);
            }
        }
        catch (Exception ex)
        {
            LogToSD.write("Visit.loadFromFileRaw 1", ex.getMessage());
            throw ex;
        }
    }

    public int getVisitType()
    {
        return realmGet$visitType();
    }

    /**
     * Returns the live list itself, which may be null. Adding or removing items changes the visit
     * directly.
     */
    public List<VisitTypeItem> getCallHistory()
    {
        return realmGet$visitTypeList();
    }


    /**
     * These numeric codes are stored in the files and the Parcel, so existing values must keep
     * their numbers.
     */
    public static final int VISIT_TYPE_LETTER = 0, VISIT_TYPE_EYE = 1, VISIT_TYPE_BUSY = 2, VISIT_TYPE_NOT_INTERESTED = 3, VISIT_TYPE_INTERESTED = 4, VISIT_TYPE_UNKNOWN = 5, VISIT_TYPE_RETURN = 6,
            VISIT_TYPE_EMPTY_HOUSE = 7, VISIT_TYPE_OTHER_LANGUAGE = 8, VISIT_TYPE_NOT_AT_HOME = 9,
            VISIT_TYPE_DO_NOT_CALL = 10, VISIT_TYPE_TRESPASSING = 11, VISIT_TYPE_REFERRED = 12, VISIT_TYPE_LOCKED = 13, VISIT_TYPE_TRACT = 14,
            VISIT_TYPE_NO_ADS = 15, VISIT_TYPE_IS_JW = 16, VISIT_TYPE_PER_PHONE = 17;

    public int getNumberOfVisits()
    {
        return realmGet$numVisits();
    }

    /**
     * Upper bound on the call history entries kept by addVisitTypeToList.
     */
    private static final int MAX_CALL_HISTORY = 10;

    public void setTypeNoHistory(final int type)
    {
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                // Changes only the type. The date, count, history, undo snapshot and syncDate are
                // all left as they are.
                realmSet$visitType(type);
            }
        }, RealmObject.isManaged(this));
    }

    public void setType(final int type)
    {
        // Records a visit outcome, and the order of steps matters. The old type is saved first,
        // the count is compared against the still-unchanged type, and the history entry uses the
        // freshly set date. For example, BUSY with 3 visits then setType(BUSY) gives 4;
        // setType(NOT_AT_HOME) then resets to 0 and ends at 1.
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                previousVisitType = realmGet$visitType();

                //If it gets set to "ReturnVisit", we don't want to change the date!
                if(type != VISIT_TYPE_RETURN)
                {
                    // For a return visit neither the date nor previousDate changes, so
                    // previousDate keeps its earlier value.
                    previousDate = getDate();
                    realmSet$date(new Date());
                }

                //Set "Interested" to false only if the type is "DoNotCall"
                if (type == VISIT_TYPE_DO_NOT_CALL)
                {
                    // previousInterested is refreshed only on this path; for other types it keeps
                    // whatever an earlier call stored.
                    previousInterested = isInterested();
                    realmSet$interested(false);
                }

                //Set the number of visits to 0 if the type changes
                if (type != realmGet$visitType())
                    realmSet$numVisits(0);

                //Add this visit (and the time) to the list of visits
                addVisitTypeToList(type, getDate());

                //Increase number of visits and then set the type
                realmSet$numVisits(realmGet$numVisits() + 1);
                // syncDate is stamped so that merge prefers this version over older copies.
                realmSet$visitType(type);
                realmSet$syncDate(new Date());
            }
        }, RealmObject.isManaged(this));
    }

    /**
     * Restores values the caller captured earlier, normally the previous* fields, and lowers the
     * visit count by one, never below 0. The history entry added by setType stays, and syncDate is
     * left untouched. bAndComment decides whether theComment also replaces the comment.
     */
    public void undoSetType(boolean bAndComment, final int theType, final boolean theInterested, final String theComment, final Date theDate)
    {
        final boolean bz_And_Comment = bAndComment;
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                realmSet$visitType(theType);
                realmSet$date(theDate);
                realmSet$interested(theInterested);
                realmSet$numVisits(realmGet$numVisits() - 1);
                if (realmGet$numVisits() < 0)
                    realmSet$numVisits(0);
                if(bz_And_Comment) realmSet$comment(theComment);
            }
        }, RealmObject.isManaged(this));
    }

    private void addVisitTypeToList(final int type, final Date date)
    {
        // The callers here run this from inside their writers, because the list is modified in
        // place.
        if (getCallHistory() == null)
            realmSet$visitTypeList(new RealmList<VisitTypeItem>());

        //If we have already the maximum number of entries in our list we have to delete the oldest one
        while (realmGet$visitTypeList().size() >= MAX_CALL_HISTORY)
        {
            // Removes from the front, where the oldest entry sits since new ones are appended.
            // With 10 entries one is removed, and the add brings the count back to 10. For a
            // managed list the item is deleted from Realm, not merely unlinked.
            if (RealmObject.isManaged(this))
                realmGet$visitTypeList().deleteFromRealm(0);
            else
                realmGet$visitTypeList().remove(0);
        }

        //Add our time and type to the list
        realmGet$visitTypeList().add(new VisitTypeItem(date, type));
    }

    /*
    Set the date of the last visit state. This method will override the latest date of the list. Use it if you really need it!
     */
    public void updateVisitHistory(final Date date)
    {
        // Does nothing when there is no history. Otherwise only the newest entry's date is
        // replaced, with a copy of the given Date, and syncDate is left as it is.
        if (getCallHistory() != null && getCallHistory().size() > 0)
        {
            RealmHelper.write(new RealmHelper.Writer()
            {
                              @Override
                              public void write()
                              {
                                  getCallHistory().get(getCallHistory().size() - 1).realmSet$date(new Date(date.getTime()));
                              }
                          }
            );
        }
    }

    public int getFloor()
    {
        return realmGet$floorNumber();
    }

    public void setFloor(final int iFloor)
    {
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                // A floor change stamps syncDate but leaves the visit date alone.
                realmSet$floorNumber(iFloor);
                realmSet$syncDate(new Date());
            }
        }, RealmObject.isManaged(this));
    }

    public LatLng getPosition()
    {
        // A coordinate of exactly zero on either axis counts as no position, which matches how
        // setPosition(null) clears it.
        if (realmGet$latitude() == 0 || realmGet$longitude() == 0) return null;
        return new LatLng(realmGet$latitude(), realmGet$longitude());
    }

    public void setPosition(final LatLng pos)
    {
        // Skipped entirely once the object is no longer valid, for example after deletion from its
        // Realm. A null position stores 0,0.
        if (RealmObject.isValid(this))
        {
            RealmHelper.write(new RealmHelper.Writer()
            {
                @Override
                public void write()
                {
                    if (pos != null)
                    {
                        realmSet$latitude(pos.latitude);
                        realmSet$longitude(pos.longitude);
                    }
                    else
                    {
                        realmSet$latitude(0);
                        realmSet$longitude(0);
                    }
                    realmSet$syncDate(new Date());
                }
            }, RealmObject.isManaged(this));
        }
    }

    public void setVisitComment(final String sComment)
    {
        // Saves the old comment and date for undo before replacing them. Editing the comment also
        // moves the visit date to now, along with syncDate.
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                //Save the old value for later undo
                previousComment = getComment();

                //Set the new value
                realmSet$comment(sComment);

                //Also set the date here
                previousDate = getDate();
                realmSet$date(new Date());
                realmSet$syncDate(new Date());
            }
        }, RealmObject.isManaged(this));
    }

    public String getComment()
    {
        return realmGet$comment();
    }

    public void reset()
    {
        // Runs other setters inside one writer. setType appends an UNKNOWN history entry and sets
        // numVisits to 1, which also guarantees the list exists. The lines after it then zero the
        // count and clear the list, so the visit ends with no history and a count of 0. The
        // comment becomes an empty string, not null.
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                setHouseHolder(0);
                setVisitInterested(true);
                setType(Visit.VISIT_TYPE_UNKNOWN);
                realmSet$numVisits(0);
                if (RealmObject.isManaged(Visit.this))
                    realmGet$visitTypeList().deleteAllFromRealm();
                else
                    realmGet$visitTypeList().clear();
                realmSet$comment("");
            }
        }, RealmObject.isManaged(this));
    }

    public void reset(boolean bResetHistory, boolean bResetComment)
    {
        // Behaves like reset() but makes clearing the history and the comment optional. When the
        // history is kept, it ends with the UNKNOWN entry that setType just added.
        final boolean bToReset_History = bResetHistory;
        final boolean bToReset_Comment = bResetComment;

        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                setHouseHolder(0);
                setVisitInterested(true);
                setType(Visit.VISIT_TYPE_UNKNOWN);
                realmSet$numVisits(0);
                if (bToReset_History && RealmObject.isManaged(Visit.this)) realmGet$visitTypeList().deleteAllFromRealm();
                else if (bToReset_History) realmGet$visitTypeList().clear();
                if (bToReset_Comment) realmSet$comment("");
            }
        }, RealmObject.isManaged(this));
    }

    public Visit duplicate()
    {
        // Copies only location and contact data: name, floor, coordinates and phone numbers. The
        // copy gets a new id and current dates from the constructor, type UNKNOWN, no history and
        // no comment. It throws if this visit has no parent, because getParent is called.
        Visit theNewVisit = new Visit(getParent());
        theNewVisit.realmSet$name(getName());
        theNewVisit.realmSet$floorNumber(getFloor());
        theNewVisit.realmSet$latitude(realmGet$latitude());
        theNewVisit.realmSet$longitude(realmGet$longitude());
        theNewVisit.realmSet$phoneNumber(getPhoneNumber());
        theNewVisit.realmSet$cellNumber(getCellNumber());
        return theNewVisit;
    }

    public void setParentRef(Address address)
    {
        // Rejects null and writes without RealmHelper.write, so a managed object must already be
        // inside a Realm write when this is called.
        if (address == null)
            throw new RuntimeException();

        realmSet$parentRef(address);
    }

    public Address getParent()
    {
        // Throws rather than returning null, so callers can rely on getting a parent.
        if (realmGet$parentRef() == null)
            throw new RuntimeException();

        return realmGet$parentRef();
    }

    public void setParent(final Address address)
    {
        // The two paths behave differently. A managed object refuses the change when it has no
        // current parent, while an unmanaged one accepts any value, including null. The new
        // address is not checked on either path.
        if (RealmObject.isManaged(this))
        {
            RealmHelper.write(new RealmHelper.Writer()
            {
                @Override
                public void write()
                {
                    if (realmGet$parentRef() == null)
                        throw new RuntimeException();

                    realmSet$parentRef(address);
                }
            }, RealmObject.isManaged(this));
        }
        else
            realmSet$parentRef(address);
    }

    public String getName()
    {
        return realmGet$name();
    }

    public void setName(final String name)
    {
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                // Like the phone and cell setters below, this stamps syncDate but leaves the visit
                // date unchanged.
                realmSet$name(name);
                realmSet$syncDate(new Date());
            }
        }, RealmObject.isManaged(this));
    }

    public String getPhoneNumber()
    {
        return realmGet$phoneNumber();
    }

    public void setPhoneNumber(final String sPhoneNumber)
    {
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                realmSet$phoneNumber(sPhoneNumber);
                realmSet$syncDate(new Date());
            }
        }, RealmObject.isManaged(this));
    }

    public String getCellNumber()
    {
        return realmGet$cellNumber();
    }

    public void setCellNumber(final String sCellNumber)
    {
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                realmSet$cellNumber(sCellNumber);
                realmSet$syncDate(new Date());
            }
        }, RealmObject.isManaged(this));
    }

    public Date getDate()
    {
        return realmGet$date();
    }

    public void setDate(final Date theDate)
    {
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                // Stores the given date exactly as passed, while syncDate moves to now.
                realmSet$date(theDate);
                realmSet$syncDate(new Date());
            }
        }, RealmObject.isManaged(this));
    }

    public long getHouseHolder()
    {
        return realmGet$houseHolder();
    }

    public void setHouseHolder(final long householder)
    {
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                // Unlike the contact setters, a householder change also moves the visit date to
                // now. -1 is the value the loaders produce for the old per-phone case.
                realmSet$houseHolder(householder);
                realmSet$date(new Date());
                realmSet$syncDate(new Date());
            }
        }, RealmObject.isManaged(this));
    }

    public boolean isInterested()
    {
        return realmGet$interested();
    }

    public void setVisitInterested(final boolean interested)
    {
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                //Save the old values for later undo
                previousInterested = isInterested();
                previousVisitType = getVisitType();
                previousDate = getDate();

                realmSet$interested(interested);
                if (getVisitType() != VISIT_TYPE_RETURN && interested)
                    realmSet$visitType(VISIT_TYPE_INTERESTED);
                else if (!interested)
                    realmSet$visitType(VISIT_TYPE_NOT_INTERESTED);

                realmSet$date(new Date());

                //Add "not interested" to list if applicable
                if (!interested)
                    addVisitTypeToList(VISIT_TYPE_NOT_INTERESTED, getDate());

                realmSet$syncDate(new Date());
            }
        }, RealmObject.isManaged(this));
    }

    public void delete()
    {
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                // Clears only the call history; this method does not remove the Visit itself.
                // Managed entries are deleted from Realm, unmanaged ones are simply unlinked.
                if (realmGet$visitTypeList() != null)
                {
                    if (realmGet$visitTypeList().isManaged())
                        realmGet$visitTypeList().deleteAllFromRealm();
                    else
                        realmGet$visitTypeList().clear();
                }
            }
        }, RealmObject.isManaged(this));
    }

    public boolean merge(final Visit rhs)
    {
        // When the ids match and rhs was synced later, copies every persisted field except id and
        // parent from rhs. Returns true for any id match, even when nothing was copied because
        // this side is as new or newer. Equal syncDates keep the local values, and when rhs wins
        // its date must be non-null.
        if (getId() == rhs.getId())
        {
            RealmHelper.write(new RealmHelper.Writer()
            {
                @Override
                public void write()
                {
                    // The first clause handles a null local syncDate and also keeps the second
                    // clause from dereferencing null.
                    if ((realmGet$syncDate() == null && rhs.realmGet$syncDate() != null) || (rhs.realmGet$syncDate() != null && realmGet$syncDate().before(rhs.realmGet$syncDate())))
                    {
                        realmSet$houseHolder(rhs.getHouseHolder());
                        realmSet$interested(rhs.isInterested());
                        realmSet$name(rhs.getName());
                        realmSet$numVisits(rhs.realmGet$numVisits());
                        realmSet$comment(rhs.getComment());
                        realmSet$latitude(rhs.realmGet$latitude());
                        realmSet$longitude(rhs.realmGet$longitude());
                        // Copies go into new Date objects, so later changes to the Date objects of
                        // rhs do not reach this visit.
                        realmSet$date(new Date(rhs.getDate().getTime()));
                        realmSet$syncDate(new Date(rhs.realmGet$syncDate().getTime()));

                        //Keep old visit type if a crash occurs
                        final int oldVisitType = getVisitType();
                        try
                        {
                            realmSet$visitType(rhs.getVisitType());
                        }
                        catch (Exception ex)
                        {
                            realmSet$visitType(oldVisitType);
                        }

                        // The history is rebuilt from copies of the items of rhs rather than
                        // shared with it. If rhs has no list, the local history is emptied.
                        if (rhs.getCallHistory() != null)
                        {
                            realmSet$visitTypeList(new RealmList<VisitTypeItem>());
                            for (VisitTypeItem item : rhs.getCallHistory())
                                getCallHistory().add(new VisitTypeItem(item));
                        }
                        else if (realmGet$visitTypeList() != null)
                        {
                            if (RealmObject.isManaged(Visit.this))
                                realmGet$visitTypeList().deleteAllFromRealm();
                            else
                                realmGet$visitTypeList().clear();
                        }

                        realmSet$floorNumber(rhs.getFloor());
                        realmSet$phoneNumber(rhs.getPhoneNumber());
                        realmSet$cellNumber(rhs.getCellNumber());
                        realmSet$locationIdFromTerritoryHelper(rhs.realmGet$locationIdFromTerritoryHelper());
                        realmSet$locationIdHash(rhs.realmGet$locationIdHash());
                    }
                }
            });

            return true;
        }
        return false;

    }

    /**
     * Plain field accessors for the proxy interface; a Realm proxy subclass overrides them so that
     * managed values come from storage instead of these fields.
     */
    @Override
    public String realmGet$cellNumber()
    {
        return cellNumber;
    }

    @Override
    public String realmGet$comment()
    {
        return comment;
    }

    @Override
    public Date realmGet$date()
    {
        return date;
    }

    @Override
    public int realmGet$floorNumber()
    {
        return floorNumber;
    }

    @Override
    public long realmGet$houseHolder()
    {
        return houseHolder;
    }

    @Override
    public long realmGet$id()
    {
        return id;
    }

    @Override
    public boolean realmGet$interested()
    {
        return interested;
    }

    @Override
    public double realmGet$latitude()
    {
        return latitude;
    }

    @Override
    public long realmGet$locationIdFromTerritoryHelper()
    {
        return locationIdFromTerritoryHelper;
    }

    @Override
    public long realmGet$locationIdHash()
    {
        return locationIdHash;
    }

    @Override
    public double realmGet$longitude()
    {
        return longitude;
    }

    @Override
    public String realmGet$name()
    {
        return name;
    }

    @Override
    public int realmGet$numVisits()
    {
        return numVisits;
    }

    @Override
    public Address realmGet$parentRef()
    {
        return parentRef;
    }

    @Override
    public String realmGet$phoneNumber()
    {
        return phoneNumber;
    }

    @Override
    public Date realmGet$syncDate()
    {
        return syncDate;
    }

    @Override
    public int realmGet$visitType()
    {
        return visitType;
    }

    @Override
    public RealmList<VisitTypeItem> realmGet$visitTypeList()
    {
        return visitTypeList;
    }

    /**
     * These setters write only the field itself. None of them stamps syncDate, so a change meant
     * to count as an edit goes through the public setters above.
     */
    @Override
    public void realmSet$cellNumber(String cellNumber)
    {
        this.cellNumber = cellNumber;
    }

    @Override
    public void realmSet$comment(String comment)
    {
        this.comment = comment;
    }

    @Override
    public void realmSet$date(Date date)
    {
        this.date = date;
    }

    @Override
    public void realmSet$floorNumber(int floorNumber)
    {
        this.floorNumber = floorNumber;
    }

    @Override
    public void realmSet$houseHolder(long houseHolder)
    {
        this.houseHolder = houseHolder;
    }

    @Override
    public void realmSet$id(long id)
    {
        this.id = id;
    }

    @Override
    public void realmSet$interested(boolean interested)
    {
        this.interested = interested;
    }

    @Override
    public void realmSet$latitude(double latitude)
    {
        this.latitude = latitude;
    }

    @Override
    public void realmSet$locationIdFromTerritoryHelper(long locationIdFromTerritoryHelper)
    {
        this.locationIdFromTerritoryHelper = locationIdFromTerritoryHelper;
    }

    @Override
    public void realmSet$locationIdHash(long locationIdHash)
    {
        this.locationIdHash = locationIdHash;
    }

    @Override
    public void realmSet$longitude(double longitude)
    {
        this.longitude = longitude;
    }

    @Override
    public void realmSet$name(String name)
    {
        this.name = name;
    }

    @Override
    public void realmSet$numVisits(int numVisits)
    {
        this.numVisits = numVisits;
    }

    @Override
    public void realmSet$parentRef(Address parentRef)
    {
        this.parentRef = parentRef;
    }

    @Override
    public void realmSet$phoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void realmSet$syncDate(Date syncDate)
    {
        this.syncDate = syncDate;
    }

    @Override
    public void realmSet$visitType(int visitType)
    {
        this.visitType = visitType;
    }

    @Override
    public void realmSet$visitTypeList(RealmList<VisitTypeItem> visitTypeList)
    {
        // Replaces only the reference; items of the previous list are not deleted here.
        this.visitTypeList = visitTypeList;
    }
}
