/*
 * Models an address that owns an ordered list of visits, along with a name, a numeric type, an id
 * and a last-edit date, all held in Realm-backed fields. Mutators wrap their change in
 * RealmHelper.write, passing whether this object is managed. Three serial forms exist: a Parcel, a
 * binary stream read by loadFromFileObjectStream, and a JSON object written by saveToFileRaw and
 * read by loadFromFileRaw. Visits built from these forms, or taken in by merge, are given this
 * address as parent. merge folds another copy with the same id into this one, and the newer date
 * decides whose name and type survive.
 */
package com.caldanix.fieldservice.internal.ministry;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.realm.ParcelHelper;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.ObjectDataInputStream;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.com_caldanix_fieldservice_internal_ministry_AddressRealmProxyInterface;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Address implements RealmModel, Parcelable,
        com_caldanix_fieldservice_internal_ministry_AddressRealmProxyInterface
{
    /**
     * Reads fields in exactly the order writeToParcel writes them: name, id, type, date, then
     * visits. Changing one side without the other shifts every later field. The final loop
     * re-points each unparcelled visit at this instance as its parent.
     */
    protected Address(Parcel in)
    {
        realmSet$name(ParcelHelper.readStringFromParcel(in));
        realmSet$id(in.readLong());
        realmSet$addressType(in.readInt());
        realmSet$date(ParcelHelper.readDateFromParcel(in));

        // readList fills the list it is given, so an empty RealmList has to be in place first.
        realmSet$visitsList(new RealmList<Visit>());
        in.readList(realmGet$visitsList(), Visit.class.getClassLoader());

        for(Visit v : (RealmList<Visit>) realmGet$visitsList())
            v.setParentRef(this);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * This write order is the contract that the Parcel constructor above relies on, so keep both
     * in step.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        ParcelHelper.writeStringToParcel(dest, realmGet$name());
        dest.writeLong(realmGet$id());
        dest.writeInt(realmGet$addressType());
        ParcelHelper.writeDateToParcel(dest, realmGet$date());
        dest.writeList(realmGet$visitsList());
    }

    public static final Creator<Address> CREATOR = new Creator<Address>()
    {
        @Override
        public Address createFromParcel(Parcel in)
        {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size)
        {
            return new Address[size];
        }
    };

    // Maps the textual address type used by old files to its numeric value
    private int getAddressType(String addressType)
    {
        // Matching is exact and case-sensitive: Street gives 0, Building 1, Rural 2, Phone 3 and
        // Unknown 4. Any other text ends in an AssertionError, which is an Error, so the catch
        // (Exception) in loadFromFileRaw does not log it.
        if(addressType.equals("Street"))
        {
            return 0;
        }
        else if(addressType.equals("Building"))
        {
            return 1;
        }
        else if(addressType.equals("Rural"))
        {
            return 2;
        }
        else if(addressType.equals("Phone"))
        {
            return 3;
        }
        else if(addressType.equals("Unknown"))
        {
            return 4;
        }
        throw new AssertionError("Unknown state");
    }

    /**
     * Creates an address with a new id from HelpFunctions.getNextPrimaryId, the current time as
     * its date, and one empty Visit already linked to it.
     */
    public Address(String name, int addressType)
    {
        realmSet$name(name);
        realmSet$id(HelpFunctions.getNextPrimaryId());

        // For a plain Java construction the field is still null here, so a new RealmList is made;
        // a list that is already assigned is kept.
        if (realmGet$visitsList() == null)
        {
            realmSet$visitsList(new RealmList<Visit>());
        }
        realmGet$visitsList().add(new Visit(this));
        realmSet$addressType(addressType);

        realmSet$date(new Date());
    }

    /**
     * No-arg form, which Realm needs for model classes. Unlike the other constructor, it adds no
     * visit and sets type 0, but it still draws a new id.
     */
    public Address()
    {
        realmSet$name("");
        if (realmGet$visitsList() == null)
        {
            realmSet$visitsList(new RealmList<Visit>());
        }
        realmSet$addressType(0);
        realmSet$id(HelpFunctions.getNextPrimaryId());

        realmSet$date(new Date());
    }

    public RealmList<Visit> getVisitsList() {
        return realmGet$visitsList();
    }
    public Date getDate()
    {
        return realmGet$date();
    }

    public void setDate(Date date)
    {
        realmSet$date(date);
    }
    public long getId()
    {
        return realmGet$id();
    }

    public void setAddressType(int addressType)
    {
        realmSet$addressType(addressType);
    }

    /**
     * Returns the same value as getDate. setName, updateIsBuilding and merge move this date, and
     * merge compares it to pick the newer copy.
     */
    public Date getLastEdited()
    {
        return realmGet$date();
    }

    /**
     * Identity is the id alone. Two addresses with the same id are equal even when their name,
     * type or visits differ.
     */
    @Override
    public boolean equals(Object obj)
    {
        if(obj == null)
            return false;
        if(Address.class.isAssignableFrom(obj.getClass()) == false)
            return false;

        Address addr = (Address)obj;
        if(realmGet$id() == addr.realmGet$id())
            return true;
        else
            return false;
    }

    /**
     * Copies the id, name, type and date but no visits. The constructor call draws a new id and
     * adds a visit, so both are undone: the id is overwritten with this one's and the list is
     * cleared. The date is copied into a new Date object. If this date is null, the clone keeps
     * the constructor's current time.
     */
    public Address cloneEmpty()
    {
        Address clone = new Address(realmGet$name(), realmGet$addressType());

        clone.realmSet$name(realmGet$name());
        clone.realmSet$addressType(realmGet$addressType());
        clone.realmSet$id(realmGet$id());

        clone.realmGet$visitsList().clear();

        if(realmGet$date() != null)
        {
            clone.realmSet$date(new Date(realmGet$date().getTime()));
        }

        return clone;
    }

    /**
     * Unlike cloneEmpty, the copy keeps the constructor's new id and current date. It gets a
     * duplicate of every visit, in the same order, each re-parented to the copy.
     */
    public Address duplicate()
    {
        Address clone = new Address(realmGet$name(), realmGet$addressType());

        clone.realmGet$visitsList().clear();
        for(Visit visit : (RealmList<Visit>) realmGet$visitsList())
        {
            Visit newVisit = visit.duplicate();
            newVisit.setParent(clone);
            clone.realmGet$visitsList().add(newVisit);
        }
        return clone;
    }

    /**
     * Returns a read-only view over the live list, so edits have to go through the add, insert,
     * remove and set methods.
     */
    public List<Visit> getVisits()
    {
        return Collections.unmodifiableList(realmGet$visitsList());

    }

    /**
     * Replaces every visit. The old ones are deleted from Realm when the list is managed, or just
     * dropped from an unmanaged list. The new ones are then appended and each is pointed at this
     * address.
     */
    public void setVisits(final List<Visit> visits)
    {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {

                if(realmGet$visitsList().isManaged())
                {
                    realmGet$visitsList().deleteAllFromRealm();
                }
                else
                {
                    realmGet$visitsList().clear();
                }

                addVisits(visits);

                for(Visit v : (RealmList<Visit>) realmGet$visitsList())
                    v.setParentRef(Address.this);
            }
        }, RealmObject.isManaged(this));
    }

    public void addVisit(final Visit visit)
    {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                realmGet$visitsList().add(visit);
            }
        }, RealmObject.isManaged(this));
    }

    /**
     * Runs delete() inside a write, which tears down every visit and empties the list; the address
     * itself remains.
     */
    public void clearVisit()
    {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                delete();
            }
        }, RealmObject.isManaged(this));
    }

    /**
     * index follows List.add(int, E): it must lie from 0 up to size inclusive, or an
     * IndexOutOfBoundsException is thrown.
     */
    public void insertVisit(final int index, final Visit visit)
    {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                realmGet$visitsList().add(index, visit);
            }
        }, RealmObject.isManaged(this));
    }

    public void addVisits(final List<Visit> visits)
    {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                realmGet$visitsList().addAll(visits);
            }
        }, RealmObject.isManaged(this));
    }

    public void removeVisit(final Context context, final Visit visit)
    {
        // The visit is handed to DeletionManager before any removal, which removeVisitNoSync
        // skips.
        DeletionManager.getInstance(context).deleteItem(visit);
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                // A managed address holding an unmanaged visit is rejected with a RuntimeException
                // before the list is touched.
                if(RealmObject.isManaged(Address.this) && !RealmObject.isManaged(visit))
                {
                    throw new RuntimeException();
                }

                // The order matters here. The visit's own delete runs and the visit leaves the
                // list before the object is deleted from Realm, because a deleted Realm object can
                // no longer be read.
                visit.delete();
                realmGet$visitsList().remove(visit);
                if(RealmObject.isManaged(visit))
                    RealmObject.deleteFromRealm(visit);
            }
        }, RealmObject.isManaged(this));
    }

    /**
     * Performs the same removal without the DeletionManager call and without deleting the visit
     * object from Realm; only the list entry is dropped.
     */
    public void removeVisitNoSync(final Visit visit)
    {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                visit.delete();
                realmGet$visitsList().remove(visit);
            }
        }, RealmObject.isManaged(this));
    }

    public void delete()
    {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {

                // Each visit's delete has to run before deleteAllFromRealm, because the visits
                // cannot be used once deleted. The address record itself is not deleted.
                for(Visit vis : (RealmList<Visit>) realmGet$visitsList())
                {
                    vis.delete();
                }

                if(realmGet$visitsList().isManaged())
                {
                    realmGet$visitsList().deleteAllFromRealm();
                }
                else
                {
                    realmGet$visitsList().clear();
                }
            }
        }, RealmObject.isManaged(this));
    }

    public String getName()
    {
        return realmGet$name();
    }

    /**
     * Renaming also stamps the date with the current time, which makes this copy the newer one for
     * merge.
     */
    public void setName(final String name)
    {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                realmSet$name(name);
                realmSet$date(new Date());
            }
        }, RealmObject.isManaged(this));
    }

    public void updateIsBuilding()
    {
        // For example, two visits on type 0 become type 1 with a new date. A single visit, or a
        // type that is already 1, leaves everything as it was, including the date.
        if(realmGet$visitsList().size() > 1 && realmGet$addressType() != 1)
        {
            RealmHelper.write(new RealmHelper.Writer() {
                @Override
                public void write() {
                    realmSet$date(new Date());
                    realmSet$addressType(1);
                }
            }, RealmObject.isManaged(this));

        }
    }

    public boolean isBuilding()
    {
        return realmGet$addressType() == 1;
    }

    public boolean isStreet()
    {
        return realmGet$addressType() == 0;
    }

    public boolean isRuralAddress()
    {
        return realmGet$addressType() == 2;
    }

    public boolean isPhoneNumber()
    {
        return realmGet$addressType() == 3;
    }

    /**
     * The binary layout is: visit count, that many visits, then name, type, date and id. The id is
     * an int for versions up to 24 and a long after that. Existing visits are dropped first. Each
     * visit is read unmanaged, then copied into realm, and the managed copy is what goes into the
     * list, so realm must be inside a write transaction.
     */
    public void loadFromFileObjectStream(Realm realm, ObjectDataInputStream inputStream, int versionNumber) throws Exception
    {
        try
        {

            int numHouses = inputStream.readInt();

            if (RealmObject.isManaged(this))
            {
                realmGet$visitsList().deleteAllFromRealm();
            }
            else {
                realmGet$visitsList().clear();
            }

            // A count of zero or below loads no visits.
            if(numHouses > 0)
            {
                for(int i=0; i < numHouses; i++)
                {
                    Visit house = new Visit(this);
                    house.loadFromFileObjectStream(realm, inputStream, versionNumber);

                    Visit managed = realm.copyToRealmOrUpdate(house);
                    realmGet$visitsList().add(managed);
                }
            }

            realmSet$name(inputStream.readString());
            realmSet$addressType(inputStream.readInt());
            realmSet$date(inputStream.readDate());

            if(versionNumber <= 24)
                realmSet$id(inputStream.readInt());
            else
                realmSet$id(inputStream.readLong());
        }
        catch (Exception e) {
            // Logs the message and rethrows, so callers still see the failure.
            LogToSD.write("Address.loadFromFileObjectStream 1", e.getMessage());
            throw e;
        }
    }

    /**
     * JSON shape: field A holds an object containing V (an object into which each visit writes its
     * own fields), N for the name, T for the numeric type, DT for the date in epoch milliseconds,
     * and ID. A null date cannot be written.
     */
    public void saveToFileRaw(JsonGenerator generator) throws Exception
    {
        try
        {
            generator.writeObjectFieldStart("A");
            generator.writeObjectFieldStart("V");
            if(realmGet$visitsList() != null)
            {
                for (Visit vis : (RealmList<Visit>) realmGet$visitsList())
                {
                    vis.saveToFileRaw(generator);
                }
            }
            generator.writeEndObject();

            generator.writeStringField("N", realmGet$name());
            generator.writeNumberField("T", realmGet$addressType());

            generator.writeNumberField("DT", realmGet$date().getTime());
            generator.writeNumberField("ID", realmGet$id());

            generator.writeEndObject();
        }
        catch (Exception e)
        {
            LogToSD.write("Address.saveToFileRaw 1", e.getMessage());
            throw e;
        }
    }

    /**
     * Expects the parser to sit just before this address's opening brace. The first nextToken
     * steps onto START_OBJECT, then each loop pass reads a field name, moves to its value, and
     * stops at the matching END_OBJECT.
     */
    public void loadFromFileRaw(JsonParser parser, int majorVersion) throws Exception
    {
        try
        {
            // Existing visits are cleared first, so a load replaces the list rather than appending
            // to it.
            if(RealmObject.isManaged(this))
            {
                realmGet$visitsList().deleteAllFromRealm();
            }
            else
            {
                realmGet$visitsList().clear();
            }

            parser.nextToken();
            while ((parser.nextToken()) != JsonToken.END_OBJECT)
            {
                String token = parser.getCurrentName();
                parser.nextToken();

                if ("V".equals(token))
                {
                    // Inside V, each visit consumes its own tokens. Visits are added unmanaged
                    // here, unlike the binary loader, which copies them into Realm.
                    while (parser.nextToken() != JsonToken.END_OBJECT)
                    {
                        Visit visit = new Visit(this);
                        visit.loadFromFileRaw(parser, majorVersion);

                        realmGet$visitsList().add(visit);
                    }

                    //Add a visit
                    if(realmGet$visitsList().size() == 0)
                    {
                        // An empty V still yields one blank visit, matching the single visit that
                        // the main constructor creates.
                        realmGet$visitsList().add(new Visit(this));
                    }
                }
                else if ("N".equals(token))
                {
                    realmSet$name(parser.getText());
                }
                else if ("B".equals(token))
                {
                    // The older B flag can only set type 1; false leaves the type unchanged.
                    if(parser.getBooleanValue())
                    {
                        realmSet$addressType(1);
                    }
                }
                else if ("ID".equals(token))
                {
                    // Uses the same cut-over as the binary loader: int ids up to version 24, long
                    // ids after.
                    if(majorVersion <= 24)
                        realmSet$id(parser.getIntValue());
                    else
                        realmSet$id(parser.getLongValue());
                }
                else if ("DT".equals(token))
                {
                    realmSet$date(new Date(parser.getLongValue()));
                }
                else if ("AT".equals(token))
                {
                    // The older textual type goes through getAddressType, so an unrecognised word
                    // aborts the load.
                    realmSet$addressType(getAddressType(parser.getText()));
                }
                else if ("T".equals(token))
                {
                    realmSet$addressType(parser.getIntValue());
                }
                else
                {
                    // Any unknown key fails the whole load instead of being skipped.
                    throw new IllegalStateException("Unrecognized field '" + token + "'!");
                }
            }

            // Files older than version 7 have their type inferred: more than one visit makes the
            // address type 1.
            if(majorVersion < 7)
                updateIsBuilding();
        }
        catch (Exception e) {
            LogToSD.write("Address.loadFromFileRaw 1", e.getMessage());
            throw e;
        }
    }

    public void sort()
    {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write() {
                // Sorts by floor in ascending order. Collections.sort is stable, so visits on
                // equal floors keep their relative order.
                Collections.sort(realmGet$visitsList(), new VisitComparator());
            }
        }, RealmObject.isManaged(this));
    }

    public boolean isEqualID(Address rhs)
    {
        return realmGet$id() == rhs.realmGet$id();
    }

    static class VisitComparator implements Comparator<Visit>
    {
        @Override
        public int compare(Visit lhs, Visit rhs)
        {
            // The result is negative when lhs has the lower floor. For example, floors 3 and 1
            // give 2, which places floor 1 first.
            return lhs.getFloor() - rhs.getFloor();
        }
    }

    public boolean merge(final Context context, final Address rhs)
    {
        // Returns false and changes nothing when the ids differ.
        if(realmGet$id() == rhs.realmGet$id())
        {
            RealmHelper.write(new RealmHelper.Writer() {
                @Override
                public void write() {
                    // Each incoming visit is offered to the existing visits in turn, stopping at
                    // the first whose merge accepts it. A visit that none accepts is re-parented,
                    // appended, and taken off the DeletionManager list.
                    for(Visit rhsVis : (RealmList<Visit>) rhs.realmGet$visitsList())
                    {
                        boolean isFound = false;
                        // getVisits is a live view, so visits appended earlier in this loop are
                        // also candidates for later incoming visits.
                        for(Visit existingVis : getVisits())
                        {
                            if(existingVis.merge(rhsVis))
                            {
                                isFound = true;
                                break;
                            }
                        }

                        if(!isFound)
                        {
                            rhsVis.setParent(Address.this);
                            addVisit(rhsVis);
                            DeletionManager.getInstance(context).removeFromList(rhsVis);
                        }
                    }
                    sort();

                    // Only when this copy is older are name, type and date taken from rhs. setDate
                    // must follow setName, because setName stamps the current time, which setDate
                    // then replaces with the date from rhs.
                    if(getDate().before(rhs.realmGet$date()))
                    {
                        setName(rhs.realmGet$name());
                        setAddressType(rhs.realmGet$addressType());
                        setDate(new Date(rhs.realmGet$date().getTime()));
                    }
                }
            }, RealmObject.isManaged(this));

            return true;
        }
        return false;
    }

    /**
     * Public fields that the realmGet$/realmSet$ accessors below read and write directly; the
     * other methods here go through those accessors.
     */
    public long id;

    public RealmList<Visit> visitsList;

    /**
     * Codes follow getAddressType: 0 street, 1 building, 2 rural, 3 phone, 4 unknown. isBuilding,
     * isStreet, isRuralAddress and isPhoneNumber test against them.
     */
    public int addressType;

    public String name;

    public Date date;

    // Realm proxy accessors

    @Override
    public long realmGet$id()
    {
        return id;
    }

    @Override
    public RealmList realmGet$visitsList()
    {
        return this.visitsList;
    }

    @Override
    public int realmGet$addressType()
    {
        return addressType;
    }

    @Override
    public String realmGet$name()
    {
        return name;
    }

    @Override
    public Date realmGet$date()
    {
        return date;
    }

    @Override
    public void realmSet$id(long value)
    {
        id = value;
    }

    @Override
    public void realmSet$visitsList(RealmList value)
    {
        visitsList = value;
    }

    @Override
    public void realmSet$addressType(int value)
    {
        addressType = value;
    }

    @Override
    public void realmSet$name(String value)
    {
        name = value;
    }

    @Override
    public void realmSet$date(Date value)
    {
        date = value;
    }

}
