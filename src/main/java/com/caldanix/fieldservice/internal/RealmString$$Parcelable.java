/*
 * Wraps a RealmString so it can travel through an Android Parcel as an identity key followed by
 * its string. write and read share an IdentityCollection, so a repeated instance is written once
 * and read back as the same object within that parcel. Each top-level write or read starts with a
 * fresh collection. The key-then-string order in write must match what read consumes.
 */
package com.caldanix.fieldservice.internal;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class RealmString$$Parcelable
        implements Parcelable, ParcelWrapper<com.caldanix.fieldservice.internal.RealmString>
{

    private com.caldanix.fieldservice.internal.RealmString realmString;

    public static final Parcelable.Creator<RealmString$$Parcelable> CREATOR = new Creator<RealmString$$Parcelable>() {


        public RealmString$$Parcelable createFromParcel(Parcel parcel) {
            return new RealmString$$Parcelable(read(parcel, new IdentityCollection()));
        }

        public RealmString$$Parcelable[] newArray(int size) {
            return new RealmString$$Parcelable[size] ;
        }

    } ;

    public RealmString$$Parcelable(com.caldanix.fieldservice.internal.RealmString realmString) {
        this.realmString = realmString;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(realmString, parcel, flags, new IdentityCollection());
    }

    public static void write(com.caldanix.fieldservice.internal.RealmString realmString, Parcel parcel, int flags, IdentityCollection identityMap) {
        // -1 means this instance has not been written yet. A repeat writes only the earlier key
        // and no string.
        int identity = identityMap .getKey(realmString);
        if (identity != -1)
        {
            parcel .writeInt(identity);
        }
        else
        {
            // The new key goes out before the string so read can file the rebuilt object under the
            // same key. Parcel.writeString also accepts a null string.
            parcel .writeInt(identityMap .put(realmString));
            parcel .writeString(realmString .getString());
        }
    }

    public com.caldanix.fieldservice.internal.RealmString getParcel() {
        return realmString;
    }

    /**
     * A known key returns the already built instance. An unknown key is followed by the string,
     * which may come back null.
     */
    public static com.caldanix.fieldservice.internal.RealmString read(Parcel parcel, IdentityCollection identityMap) {
        com.caldanix.fieldservice.internal.RealmString realmString ;
        int identity = parcel .readInt();
        if (identityMap .containsKey(identity))
        {
            // A reserved key marks an object that is still being built higher up, so
            // deserialization stops instead of returning it.
            if ( identityMap .isReserved(identity))
            {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.") ;
            }
            return (com.caldanix.fieldservice.internal.RealmString) identityMap .get(identity);
        }
        else
        {
            // The object is reserved before its string is read and then re-registered under the
            // key from the parcel.
            int reservation = identityMap .reserve();
            realmString = new RealmString();
            identityMap .put(reservation, realmString);
            realmString .setString(parcel .readString());
            identityMap .put(identity, realmString);
        }
        return realmString;
    }

    /**
     * 0 means the contents include no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

}
