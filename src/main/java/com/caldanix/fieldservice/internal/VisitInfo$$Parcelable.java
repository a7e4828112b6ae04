/*
 * Wraps a VisitInfo so it can travel in an Android Parcel, using the same scheme as the other
 * Parceler wrappers: an IdentityCollection gives each instance an id, repeated instances are
 * written as their id alone, and a reserved-but-unfinished id on read signals a loop. A new
 * instance's fields are written through its getters and read back through its setters, in a fixed
 * order that both sides must share.
 */
package com.caldanix.fieldservice.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class VisitInfo$$Parcelable
    implements Parcelable, ParcelWrapper<VisitInfo>
{

    private VisitInfo visitInfo;
    public static final Creator<VisitInfo$$Parcelable> CREATOR = new Creator<VisitInfo$$Parcelable>() {


        public VisitInfo$$Parcelable createFromParcel(Parcel parcel) {
            return new VisitInfo$$Parcelable(VisitInfo$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public VisitInfo$$Parcelable[] newArray(int size) {
            return new VisitInfo$$Parcelable[size] ;
        }

    }
    ;

    public VisitInfo$$Parcelable(VisitInfo value) {
        visitInfo = value;
    }


    public void writeToParcel(Parcel parcel, int flags) {
        write(visitInfo, parcel, flags, new IdentityCollection());
    }

    public static void write(VisitInfo value, Parcel parcel, int flags, IdentityCollection identityMap) {
        // getKey yields -1 for an instance not yet written in this pass; otherwise only the
        // earlier id is written.
        int integer = identityMap.getKey(value);
        if (integer != -1) {
            parcel.writeInt(integer);
        } else {
            parcel.writeInt(identityMap.put(value));

            parcel.writeString(value.getMovies());
            parcel.writeString(value.getNextTime());
            parcel.writeString(value.getScriptures());
            // getVisitDate assigns the current date to an instance whose date is null before
            // returning it, so writing such an instance changes it and always parcels a date.
            parcel.writeSerializable(value.getVisitDate());
            parcel.writeInt(value.getType());
            // The boolean goes out as 1 or 0, and read treats exactly 1 as true.
            parcel.writeInt(value.isCountStudy() ? 1: 0);
            parcel.writeInt(value.getAge());
            parcel.writeInt(value.getVisitType());
            parcel.writeString(value.getInfo());
            parcel.writeString(value.getPublications());
        }
    }

    public VisitInfo getParcel() {
        return visitInfo;
    }

    public static VisitInfo read(Parcel parcel, IdentityCollection identityMap) {
        int id = parcel.readInt();
        if (identityMap.containsKey(id)) {
            if (identityMap.isReserved(id)) {
                throw new ParcelerRuntimeException (
                        "An instance loop was detected whild building Parcelable and deseralization cannot continue." +
                        "  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return (VisitInfo)identityMap.get(id);
            }
        }
        // The slot is reserved before construction so a reference back to this instance while its
        // fields are read is caught as a loop.
        int key = identityMap.reserve();
        VisitInfo result = new VisitInfo();
        identityMap.put(key, result);
        // These setters pass the new object's isManaged() result on to RealmHelper.write, so each
        // assignment goes through the same helper used by any other caller.
        result.setMovies(parcel.readString());
        result.setNextTime(parcel.readString());
        result.setScriptures(parcel.readString());
        // Read with readSerializable and cast back, mirroring writeSerializable on the write side.
        result.setVisitDate((Date)parcel.readSerializable());
        result.setType(parcel.readInt());
        result.setCountStudy(parcel.readInt() == 1);
        result.setAge(parcel.readInt());
        result.setVisitType(parcel.readInt());
        result.setInfo(parcel.readString());
        result.setPublications(parcel.readString());
        // Only now is the parcel's id bound to the finished object, so later references to the id
        // return it.
        identityMap.put(id, result);



        return result;
    }

    public int describeContents() {
        return  0;
     }

}
