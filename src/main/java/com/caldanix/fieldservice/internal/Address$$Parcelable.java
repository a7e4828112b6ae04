/*
 * Flattens an Address into an Android Parcel and rebuilds it, as the ParcelWrapper used when an
 * Address travels through an Intent. write and read must handle the fields in the same order:
 * date, visits, type, name, id, then the Realm visit list through VisitConverter. A shared
 * IdentityCollection gives each instance a key. An object already written is sent as its key
 * alone, and the reader turns that key back into the same object, so shared references between
 * addresses and visits survive the round trip.
 */
package com.caldanix.fieldservice.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.caldanix.fieldservice.converters.VisitConverter;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Date;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Address$$Parcelable
    implements Parcelable, ParcelWrapper<Address>
{

    private Address address;
    /**
     * The Android framework calls CREATOR when it unparcels; each unparcel starts from an empty
     * identity map.
     */
    public final static Creator<Address$$Parcelable> CREATOR = new Creator<Address$$Parcelable>() {

        @Override
        public Address$$Parcelable createFromParcel(Parcel parcel) {
            return new Address$$Parcelable(Address$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public Address$$Parcelable[] newArray(int size) {
            return new Address$$Parcelable[size] ;
        }

    }
    ;

    public Address$$Parcelable(Address wrapped) {
        address = wrapped;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(address, parcel, flags, new IdentityCollection());
    }

    public static void write(Address address, Parcel parcel, int flags, IdentityCollection identityMap) {
        // -1 means this instance has not been written yet in this parcel; any other key is written
        // alone as a back-reference.
        int key = identityMap .getKey(address);
        if (key != -1) {
            parcel .writeInt(((int) key));
        } else {
            parcel .writeInt(((int) identityMap .put(address)));
            parcel .writeSerializable(address .getDate());
            // A null visit list is written as the count -1, which read turns back into null.
            if (address .getVisits() == null) {
                parcel .writeInt(-1);
            } else {
                parcel .writeInt(((int) address .getVisits().size()));
                for (Visit visit : address .getVisits()) {
                    Visit$$Parcelable.write(visit, parcel, flags, identityMap);
                }
            }
            parcel .writeInt(((int) address .getAddressType()));
            parcel .writeString(address .getName());
            parcel .writeLong(((long) address .getId()));
            (new VisitConverter()).toParcel(address .getVisitsList(), parcel);
        }
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public Address getParcel() {
        return address;
    }

    public static Address read(Parcel parcel, IdentityCollection identityMap) {
        int key = parcel .readInt();
        // A key already seen resolves to the same instance. A key that is only reserved means the
        // object is still being built, which counts as a reference loop and stops the read.
        if (identityMap .containsKey(key)) {
            if (identityMap .isReserved(key)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((Address) identityMap .get(key));
        } else {
            int reservedKey = identityMap .reserve();
            Address address = new Address();
            // The new Address is registered before its visits are read, so a Visit that refers
            // back to it gets this same instance.
            identityMap .put(reservedKey, address);
            address .setDate(((Date) parcel .readSerializable()));
            int size = parcel .readInt();
            ArrayList<Visit> list;
            if (size < 0) {
                list = null;
            } else {
                list = new ArrayList<Visit>(size);
                for (int count = 0; count < size; count++) {
                    Visit visit = Visit$$Parcelable.read(parcel, identityMap);
                    list .add(visit);
                }
            }
            address .setVisits(list);
            address .setAddressType(((int) parcel .readInt()));
            address .setName(((String) parcel .readString()));
            address .setId(((long) parcel .readLong()));
            address .setVisitsList(((RealmList<Visit> ) (new VisitConverter()).fromParcel(parcel)));
            // Registers the finished object under the key taken from the parcel, so later
            // back-references to that key resolve to it.
            identityMap .put(key, address);
            return address;
        }
    }

}
