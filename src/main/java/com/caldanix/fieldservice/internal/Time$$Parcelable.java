/*
 * Wraps a Time so it can travel in an Android Parcel: writeToParcel and CREATOR both delegate to
 * the static write and read, which share an IdentityCollection across one pass. Each new instance
 * is written as an identity id followed by its minutes; an instance already seen in the pass is
 * written as its id alone, and read hands back the object cached under that id. Reading reserves a
 * slot before filling the new object, so an id found still reserved means the object refers back
 * to itself and deserialization stops with an error.
 */
package com.caldanix.fieldservice.internal;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Time$$Parcelable
    implements Parcelable, ParcelWrapper<Time>
{

    private Time time;
    public static final Creator<Time$$Parcelable> CREATOR = new Creator<Time$$Parcelable>() {


        public Time$$Parcelable createFromParcel(Parcel parcel) {
            // A fresh IdentityCollection per top-level read keeps ids from one parcel apart from
            // those of another.
            return new Time$$Parcelable(Time$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public Time$$Parcelable[] newArray(int size) {
            return new Time$$Parcelable[size] ;
        }

    }
    ;

    public Time$$Parcelable(Time value) {
        time = value;
    }


    public void writeToParcel(Parcel parcel, int flags) {
        write(time, parcel, flags, new IdentityCollection());
    }

    public static void write(Time value, Parcel parcel, int flags, IdentityCollection identityMap) {
        // getKey yields -1 for a value not yet written; any other number is the id it got earlier,
        // and only that id is written.
        int integer = identityMap.getKey(value);
        if (integer != -1) {
            parcel.writeInt(integer);
        } else {
            // Field values follow the id in the same order read consumes them, so both sides must
            // change together.
            parcel.writeInt(identityMap.put(value));

            parcel.writeInt(value.minutes);
        }
    }

    public Time getParcel() {
        return time;
    }

    public static Time read(Parcel parcel, IdentityCollection identityMap) {
        int id = parcel.readInt();
        if (identityMap.containsKey(id)) {
            if (identityMap.isReserved(id)) {
                throw new ParcelerRuntimeException (
                        "An instance loop was detected whild building Parcelable and deseralization cannot continue." +
                        "  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return (Time)identityMap.get(id);
            }
        }
        // The reserved key marks the object as under construction until the parcel id is bound to
        // it at the end.
        int key = identityMap.reserve();
        Time result = new Time();
        identityMap.put(key, result);
        result.minutes = parcel.readInt();
        identityMap.put(id, result);
        return result;
    }

    public int describeContents() {
        return  0;
     }

}
