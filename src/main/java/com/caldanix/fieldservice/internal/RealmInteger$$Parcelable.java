/*
 * Wraps a RealmInteger so it can travel through an Android Parcel as an identity key followed by
 * its int value. write and read share an IdentityCollection, so an instance seen twice in one
 * parcel is written once and read back as the same object. Each top-level writeToParcel or
 * createFromParcel starts a fresh collection, so shared references are kept only within one
 * parcel. The ints that write emits must match, in order, what read consumes.
 */
package com.caldanix.fieldservice.internal;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class RealmInteger$$Parcelable
        implements Parcelable, ParcelWrapper<com.caldanix.fieldservice.internal.RealmInteger>
{

    private com.caldanix.fieldservice.internal.RealmInteger realmInteger;

    public static final Parcelable.Creator<RealmInteger$$Parcelable> CREATOR = new Creator<RealmInteger$$Parcelable>() {


        public RealmInteger$$Parcelable createFromParcel(Parcel parcel) {
            return new RealmInteger$$Parcelable(read(parcel, new IdentityCollection()));
        }

        public RealmInteger$$Parcelable[] newArray(int size) {
            return new RealmInteger$$Parcelable[size] ;
        }

    } ;

    public RealmInteger$$Parcelable(com.caldanix.fieldservice.internal.RealmInteger realmInteger) {
        this.realmInteger = realmInteger;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(realmInteger, parcel, flags, new IdentityCollection());
    }

    public static void write(com.caldanix.fieldservice.internal.RealmInteger realmInteger, Parcel parcel, int flags, IdentityCollection identityMap) {
        // getKey returns -1 when this instance has not yet been written to the parcel. Otherwise
        // only the earlier key is written, so a second occurrence costs one int and carries no
        // value.
        int identity = identityMap .getKey(realmInteger);
        if (identity != -1)
        {
            parcel .writeInt(identity);
        }
        else
        {
            // put assigns a new key, and it is written before the value so read can register the
            // rebuilt instance under that same key.
            parcel .writeInt(identityMap .put(realmInteger));
            parcel .writeInt(realmInteger .getValue());
        }
    }

    public com.caldanix.fieldservice.internal.RealmInteger getParcel() {
        return realmInteger;
    }

    /**
     * Mirrors write: a key already in the map returns the instance built earlier, and an unknown
     * key is followed by the int value.
     */
    public static com.caldanix.fieldservice.internal.RealmInteger read(Parcel parcel, IdentityCollection identityMap) {
        com.caldanix.fieldservice.internal.RealmInteger realmInteger ;
        int identity = parcel .readInt();
        if (identityMap .containsKey(identity))
        {
            // A reserved key means that instance is still being built further up the call chain,
            // so returning it would hand out an unfinished object.
            if ( identityMap .isReserved(identity))
            {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.") ;
            }
            return (com.caldanix.fieldservice.internal.RealmInteger) identityMap .get(identity);
        }
        else
        {
            // The instance goes into a reserved slot before its value is read, which marks it as
            // in progress. The last put registers it under the key taken from the parcel.
            int reservation = identityMap .reserve();
            realmInteger = new RealmInteger();
            identityMap .put(reservation, realmInteger);
            realmInteger .setValue(parcel.readInt());
            identityMap .put(identity, realmInteger);
        }
        return realmInteger;
    }

    /**
     * 0 tells Android that the contents hold no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

}
