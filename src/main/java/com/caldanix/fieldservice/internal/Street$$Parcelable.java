/*
 * Wraps a Street so it can travel in an Android Parcel and rebuilds it on the other side. write
 * emits an identity key and then the street's fields in a fixed order, and read consumes them in
 * that same order. The IdentityCollection passed through both calls records instances already
 * handled in one pass. That lets a repeated street be written as a key only, and lets read return
 * the same object for it.
 */
package com.caldanix.fieldservice.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.caldanix.fieldservice.converters.AddressConverter;

import io.realm.RealmList;

import java.util.Date;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Street$$Parcelable
    implements Parcelable, ParcelWrapper<com.caldanix.fieldservice.internal.Street>
{

    private com.caldanix.fieldservice.internal.Street street$$0;

    public Street$$Parcelable(com.caldanix.fieldservice.internal.Street street)
    {
        street$$0 = street;
    }

    public void writeToParcel(Parcel parcel, int flags)
    {
        write(street$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(com.caldanix.fieldservice.internal.Street street, Parcel parcel, int flags, IdentityCollection identitycollection)
    {
        // getKey gives -1 for a street not yet seen in this pass; any other value means it was
        // already written, so only that key goes out.
        int key = identitycollection.getKey(street);
        if(key != -1)
        {
            parcel.writeInt(key);
        } else
        {
            // The key comes first and the field order below must match read exactly; reordering
            // either side misaligns every later value.
            parcel.writeInt(identitycollection.put(street));
            parcel.writeInt(street.isArea() ? 1 : 0);
            parcel.writeSerializable(street.getDate());
            (new AddressConverter()).toParcel(street.getAddresses(), parcel);
            parcel.writeString(street.getName());
            parcel.writeLong(street.getId());
            parcel.writeInt(street.getShowAddress());
        }
    }

    public int describeContents()
    {
        return 0;
    }

    public com.caldanix.fieldservice.internal.Street getParcel()
    {
        return street$$0;
    }

    public static com.caldanix.fieldservice.internal.Street read(Parcel parcel, IdentityCollection identitycollection)
    {
        int identity = parcel.readInt();
        // A known identity is either finished, so the same instance is returned, or only reserved,
        // which means the read re-entered the street it is still building.
        if(identitycollection.containsKey(identity))
        {
            if(identitycollection.isReserved(identity))
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            else
                return (Street)identitycollection.get(identity);
        }
        // The reservation is taken before any field is read so that a nested read meeting this
        // street is caught as reserved.
        int reservation = identitycollection.reserve();
        com.caldanix.fieldservice.internal.Street street = new com.caldanix.fieldservice.internal.Street();
        identitycollection.put(reservation, street);
        street.setArea(parcel.readInt() == 1);
        street.setDate((Date)parcel.readSerializable());
        street.setAddresses((RealmList)(new AddressConverter()).fromParcel(parcel));
        street.setName(parcel.readString());
        street.setId(parcel.readLong());
        street.setShowAddress(parcel.readInt());
        // The street is registered under the identity from the stream only once it is fully
        // populated.
        identitycollection.put(identity, street);
        return street;
    }

    public static final Parcelable.Creator<Street$$Parcelable> CREATOR = new Parcelable.Creator<Street$$Parcelable>() {

        public Street$$Parcelable createFromParcel(Parcel parcel)
        {
            // Each top-level unparcel starts a fresh IdentityCollection, so identities are shared
            // only within one parcel.
            return new Street$$Parcelable(Street$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public Street$$Parcelable[] newArray(int size)
        {
            return new Street$$Parcelable[size];
        }

    }
;

}
