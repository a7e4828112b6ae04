/*
 * Realm-stored address record that owns an ordered RealmList of visits, a type code, a name, a
 * numeric id and a last-edited date. Mutators run their changes through RealmHelper.write and pass
 * isManaged(), so the same methods act on objects managed by Realm and on detached ones. The
 * record can be saved to and loaded from a binary object stream and a compact JSON form; the load
 * methods read fields in the order the save methods write them. merge folds in another copy with
 * the same id, combining visits and taking the name and type from whichever copy was edited later.
 */
package com.caldanix.fieldservice.internal;

import android.content.Context;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.RealmHelper;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.parceler.Parcel;

@Parcel
public class Address extends RealmObject {
    /**
     * Type codes kept in addressType; the text parser below maps the same names to the same
     * numbers.
     */
    public static final int Street = 0;
    public static final int Building  = 1;
    public static final int Rural = 2;
    public static final int Phone = 3;
    public static final int Unknown = 4;

    public long id;

    public RealmList<Visit> visitsList;
    public Date date;
    public int addressType;

    private int getAddressType(String text)
    {
        // Used only for the legacy "AT" JSON field; any text other than the five names throws
        // AssertionError.
        if (text.equals("Street"))
            return 0;
        else if (text.equals("Building"))
            return 1;
        else if (text.equals("Rural"))
            return 2;
        else if (text.equals("Phone"))
            return 3;
        else if (text.equals("Unknown"))
            return 4;
        else
            throw new AssertionError("Unknown state");
    }

    public RealmList<Visit> getVisitsList()
    {
        return this.visitsList;
    }

    public void setVisitsList(RealmList<Visit> value)
    {
        this.visitsList = value;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date value)
    {
        date = value;
    }

    public long getId()
    {
        return this.id;
    }

    public void setId(long value)
    {
        this.id = value;
    }

    public int getAddressType()
    {
        return this.addressType;
    }

    public void setAddressType(int value)
    {
        this.addressType = value;
    }

    public Date getLastEdited()
    {
        return date;
    }

    public static Address getAddress(Realm realm, long addressId)
    {
        Address address = realm.where(Address.class).equalTo("id", addressId).findFirst();
        return address;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;

        if (!Address.class.isAssignableFrom(o.getClass()))
            return false;

        Address rhs = (Address) o;
        return this.id == rhs.id;
    }

    public Address cloneEmpty()
    {
        // The constructor adds a default Visit and a fresh id. Both are undone below: the id is
        // overwritten with this one and the visit list is emptied.
        Address address = new Address(this.getName(), this.getAddressType());
        address.name = this.getName();
        address.setAddressType(this.getAddressType());
        address.setId(this.getId());
        address.getVisitsList().clear();
        if(this.getDate() != null)
            address.setDate(new Date(this.getDate().getTime()));
        return address;
    }

    public Address duplicate()
    {
        // The copy keeps the constructor's new id and current date. Each visit is duplicated and
        // re-parented to the copy, so the two addresses share no Visit objects.
        Address address = new Address(this.getName(), this.getAddressType());
        address.getVisitsList().clear();
        for(Visit visit : this.getVisitsList())
        {
            Visit clonedVisit = visit.duplicate();
            clonedVisit.setParent(address);
            address.getVisitsList().add(clonedVisit);
        }
        return address;
    }

    public List<Visit> getVisits() {
        // Callers get a read-only view; changes have to go through the methods below so they run
        // inside a Realm write.
        return Collections.unmodifiableList(this.visitsList);
    }

    public void setVisits(final List<Visit> values) {

        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write()
            {
                // Old visits are deleted from Realm when managed, not just unlinked, so they are
                // not left behind when the list is replaced.
                if (visitsList.isManaged())
                {
                    visitsList.deleteAllFromRealm();
                } else
                {
                    visitsList.clear();
                }
                addVisits(values);
                // Each incoming visit has its parent reference pointed back to this address.
                for (Visit visit : visitsList)
                    visit.setParentRef(Address.this);
            }
        }, isManaged());
    }
    public void addVisit(final Visit visit) {
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write() {
                visitsList.add(visit);
            }
        }, isManaged());
    }

    public void clearVisit() {
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write() {
                delete();
            }
        }, isManaged());
    }
    public void insertVisit(final int idx, final Visit visit) {

        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write() {
                visitsList.add(idx, visit);
            }
        }, isManaged());

    }

    public void addVisits(final List<Visit> visit) {
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write() {
                visitsList.addAll(visit);
            }
        }, isManaged());
    }

    public void removeVisit(Context context, final Visit visit) {
        // Records the deletion with DeletionManager before the local removal; removeVisitNoSync
        // skips this step.
        DeletionManager.getInstance(context).deleteItem(visit);
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write() {
                // A managed address may only remove a managed visit.
                if (isManaged() && !visit.isManaged()) {
                    throw new RuntimeException();
                }
                // visit.delete() runs before the visit leaves the list and, if managed, before the
                // visit itself is deleted from Realm.
                visit.delete();
                visitsList.remove(visit);
                if (visit.isManaged())
                    visit.deleteFromRealm();
            }
        }, isManaged());

    }

    public void removeVisitNoSync(final Visit visit) {
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write() {
                visit.delete();
                visitsList.remove(visit);
            }
        }, isManaged());
    }

    public void delete()
    {
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write() {
                // Each visit's own delete runs before the list is emptied or deleted from Realm.
                for(Visit visit : visitsList)
                    visit.delete();
                if (visitsList.isManaged())
                    visitsList.deleteAllFromRealm();
                else
                    visitsList.clear();
            }
        }, isManaged());
    }

    public String getName()
    {
        return name;
    }

    public void setName(final String value)
    {
        RealmHelper.write(new RealmHelper.Writer()
        {
            @Override
            public void write() {
                // Renaming also stamps the current time, which moves getLastEdited forward and
                // affects which side wins in merge.
                name = value;
                date = new Date();
            }
        }, isManaged());
    }

    public String name;

    /**
     * A named address starts with one blank Visit. The no-argument constructor below starts with
     * none and defaults to Street. Both take a new id from getNextPrimaryId.
     */
    public Address(String name, int addressType)
    {
        this.name = name;
        this.id = HelpFunctions.getNextPrimaryId();
        if (visitsList == null)
            visitsList = new RealmList<>();
        this.visitsList.add(new Visit(this));
        this.addressType = addressType;
        this.date = new Date();
    }

    public Address()
    {
        this.name = "";
        if (visitsList == null)
            visitsList = new RealmList<>();
        addressType = Address.Street;
        id = HelpFunctions.getNextPrimaryId();
        this.date = new Date();
    }

    public void updateIsBuilding()
    {
        // An address with two or more visits is treated as a building, and the change stamps the
        // edit date. One visit or fewer leaves the type as it is.
        if(visitsList.size() > 1 && this.addressType != Address.Building)
        {
            RealmHelper.write(new RealmHelper.Writer()
            {
                @Override
                public void write() {
                    date = new Date();
                    addressType = Address.Building;
                }
            }, isManaged());
        }
    }

    public boolean isBuilding()
    {
        return this.addressType == Address.Building;
    }

    public boolean isStreet()
    {
        return this.addressType == Address.Street;
    }

    public boolean isRuralAddress()
    {
        return this.addressType == Address.Rural;
    }

    public boolean isPhoneNumber()
    {
        return this.addressType == Address.Phone;
    }

    public boolean isUnknown()
    {
        return this.addressType == Address.Unknown;
    }

    public int getType()
    {
        return this.addressType;
    }

    public void saveToFileObjectStream(ObjectDataOutputStream stream) throws Exception
    {
        try{
            if(this.visitsList != null)
            {
                // Write order: visit count (0 for a null list), each visit, name, type code, date,
                // then the id as a long. loadFromFileObjectStream reads in the same order.
                stream.writeInt(this.visitsList.size());
                for(int i = 0; i < this.visitsList.size(); ++i)
                {
                    this.visitsList.get(i).saveToFileObjectStream(stream);
                }
            }
            else
            {
                stream.writeInt(0);
            }
            stream.writeString(this.name);
            stream.writeInt(this.addressType);
            stream.writeDate(date);
            stream.writeLong(this.id);
        }
        catch (Exception ex)
        {
            LogToSD.write("Address.saveToFileObjectStream 1", ex.getMessage());
            throw ex;
        }
    }

    public void loadFromFileObjectStream(Realm realm, ObjectDataInputStream stream, int version) throws Exception
    {
        try {
            int size = stream.readInt();
            // The current visits are removed first, so loading replaces the list rather than
            // adding to it.
            if (this.isManaged())
                this.visitsList.deleteAllFromRealm();
            else
                this.visitsList.clear();
            if (size > 0) {
                for (int i = 0; i < size; ++i) {
                    Visit visit = new Visit(this);
                    visit.loadFromFileObjectStream(realm, stream, version);
                    // Each loaded visit is stored in Realm and the managed copy returned by
                    // copyToRealmOrUpdate is the one added to the list.
                    Visit realmVisit = realm.copyToRealmOrUpdate(visit);
                    this.visitsList.add(realmVisit);
                }
            }
            this.name = stream.readString();
            this.addressType = stream.readInt();
            this.date = stream.readDate();

            // files up to version 24 stored the id as an int
            if (version <= 24)
                this.id = stream.readInt();
            else
                this.id = stream.readLong();
        } catch (Exception ex) {
            LogToSD.write("Address.loadFromFileObjectStream 1", ex.getMessage());
            throw ex;
        }
    }
    public void saveToFileRaw(JsonGenerator gen) throws Exception
    {
        try
        {
            // The address is written as object "A" with a nested "V" object for the visits, then
            // the N, T, DT and ID fields. DT holds the date as epoch milliseconds.
            gen.writeObjectFieldStart("A");
            {
                gen.writeObjectFieldStart("V");
                if (this.visitsList != null)
                    for (Visit visit : this.visitsList)
                        visit.saveToFileRaw(gen);
                gen.writeEndObject();
                gen.writeStringField("N", this.getName());
                gen.writeNumberField("T", this.getAddressType());
                gen.writeNumberField("DT", this.date.getTime());
                gen.writeNumberField("ID", this.id);
            }
            gen.writeEndObject();
        }
        catch (Exception ex)
        {
            LogToSD.write("Address.saveToFileRaw 1", ex.getMessage());
            throw ex;
        }
    }

    public void loadFromFileRaw(JsonParser jp, int version) throws Exception
    {
        try {
            if (this.isManaged())
                visitsList.deleteAllFromRealm();
            else
                visitsList.clear();
            // Steps past the opening token so the loop below reads field names until the closing
            // brace.
            jp.nextToken();
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldname = jp.getCurrentName();
                jp.nextToken();
                if ("V".equals(fieldname)) {
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        Visit visit = new Visit(this);
                        visit.loadFromFileRaw(jp, version);
                        this.visitsList.add(visit);
                    }
                    // An empty "V" object still leaves one blank Visit, the same state the named
                    // constructor produces.
                    if (visitsList.size() == 0)
                        this.visitsList.add(new Visit(this));
                } else if ("N".equals(fieldname)) {
                    this.name = jp.getText();
                } else if ("B".equals(fieldname)) {
                    if (jp.getBooleanValue())
                        addressType = Address.Building;
                } else if ("ID".equals(fieldname)) {
                    if (version <= 24) {
                        this.id = jp.getIntValue();
                    } else
                        this.id = jp.getLongValue();
                } else if ("DT".equals(fieldname)) {
                    this.date = new Date(jp.getLongValue());
                } else if ("AT".equals(fieldname)) {
                    {
                        this.addressType = getAddressType(jp.getText());
                    }
                } else if ("T".equals(fieldname)) {
                    this.addressType = jp.getIntValue();
                } else {
                    throw new IllegalStateException("Unrecognized field '" + fieldname + "'!");
                }
            }
            // For files older than version 7, updateIsBuilding derives the building type from the
            // visit count.
            if (version < 7) {
                updateIsBuilding();
            }
        }
        catch (Exception ex)
        {
            LogToSD.write("Address.loadFromFileRaw 1", ex.getMessage());
            throw ex;
        }
    }

    public void sort()
    {
        RealmHelper.write(new RealmHelper.Writer() {
            @Override
            public void write()
            {
                // Visits are ordered by ascending floor; floors 3, 1, 2 end up as 1, 2, 3.
                Collections.sort(visitsList, new VisitComparator());
            }
        }, this.isManaged());
    }

    static class VisitComparator implements Comparator<Visit>
    {
        @Override
        public int compare(Visit lhs, Visit rhs)
        {
            return lhs.getFloor() - rhs.getFloor();
        }
    }

    public boolean isEqualID(Address rhs)
    {
        return this.id == rhs.id;
    }

    public boolean merge(final Context context, final Address rhs)
    {
        // Only copies with the same id are merged; the method returns true whenever the ids match,
        // even if nothing changed.
        if(this.id == rhs.id)
        {
            RealmHelper.write(new RealmHelper.Writer()
            {
                @Override
                public void write() {
                    // Each incoming visit is offered to the existing visits until one accepts it.
                    // Visits nobody accepts are re-parented, appended and taken off
                    // DeletionManager's list so they are kept.
                    for (Visit rhsVisit : rhs.getVisitsList()) {
                        boolean foundMatch = false;
                        for (Visit visit : getVisits()) {
                            if (visit.merge(rhsVisit)) {
                                foundMatch = true;
                                break;
                            }
                        }

                        if (!foundMatch) {
                            rhsVisit.setParent(Address.this);
                            addVisit(rhsVisit);
                            DeletionManager.getInstance(context).removeFromList(rhsVisit);
                        }
                    }

                    sort();

                    // The later-edited copy supplies name and type. setDate runs last because
                    // setName stamps the current time, and the incoming date has to replace that
                    // stamp.
                    if (getDate().before(rhs.getDate())) {
                        setName(rhs.getName());
                        setAddressType(rhs.getAddressType());
                        setDate(new Date(rhs.getDate().getTime()));
                    }
                }
            }, this.isManaged());
            return true;
        }

        return false;
    }
}
