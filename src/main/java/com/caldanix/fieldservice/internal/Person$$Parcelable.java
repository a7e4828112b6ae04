/*
 * Carries a Person across an Android Parcel. writeToParcel and CREATOR each start a fresh
 * IdentityCollection and hand off to the static write and read methods. These move every stored
 * field in one fixed sequence: strings as strings, flags as 1/0 ints, dates as Serializable, lists
 * through the converter classes and the position as a LatLng Parcelable. An instance already seen
 * in the same pass is written as its identity key alone, so repeated references come back as one
 * object. read must take values in exactly the order write puts them, so a field added, removed or
 * moved has to change in both methods.
 */
package com.caldanix.fieldservice.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.converters.IntegerConverter;
import com.caldanix.fieldservice.converters.StringConverter;
import com.caldanix.fieldservice.converters.VisitInfoConverter;

import io.realm.RealmList;

import java.util.Date;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Person$$Parcelable
    implements Parcelable, ParcelWrapper<Person>
{

    /**
     * The wrapped person; getParcel hands it back after CREATOR has rebuilt it.
     */
    private Person person;
    /**
     * Android uses this to rebuild the wrapper. Every createFromParcel call starts with an empty
     * IdentityCollection, so identity keys never reach across separate parcels.
     */
    public static final Parcelable.Creator<Person$$Parcelable> CREATOR = new Parcelable.Creator<Person$$Parcelable>() {


        public Person$$Parcelable createFromParcel(Parcel parcel) {
            return new Person$$Parcelable(Person$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public Person$$Parcelable[] newArray(int size) {
            return new Person$$Parcelable[size] ;
        }

    }
    ;

    public Person$$Parcelable(Person person) {
        this.person = person;
    }

    public int describeContents() {
        return  0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(person, parcel, flags, new IdentityCollection());
    }

    /**
     * getKey yields -1 for an instance not yet registered. A new instance is registered with put,
     * and the key it returns is written before the fields, so read can store the rebuilt object
     * under that same key. A repeated instance writes only its key.
     */
    public static void write(Person person, Parcel parcel, int flags, IdentityCollection identityCollection) {
        int identity = identityCollection.getKey(person);
        if (identity != (-1)) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityCollection.put(person));
            parcel.writeSerializable(person.getDate());
            parcel.writeString(person.getCountry());
            parcel.writeString(person.getPostalCode());
            parcel.writeString(person.getContinueStudy());
            parcel.writeInt(person.getBestVisitTime());
            // Booleans travel as ints, 1 for true and 0 for false; read turns them back with == 1,
            // so any other value reads as false.
            parcel.writeInt(person.isPinnedToFront() ? 1 : 0);
            parcel.writeString(person.getVideoPhone());
            parcel.writeInt(person.getType());
            // List fields go through StringConverter, IntegerConverter and VisitInfoConverter;
            // read must call the same converter at the same position in the sequence.
            new StringConverter().toParcel(person.getCustomTags(), parcel);
            parcel.writeLong(person.getId());
            parcel.writeInt(person.isReturnVisit() ? 1 : 0);
            parcel.writeDouble(person.getLongitude());
            parcel.writeString(person.getHomePhone());
            parcel.writeInt(person.getPriority());
            parcel.writeString(person.getPhone());
            parcel.writeString(person.getName());
            new IntegerConverter().toParcel(person.getMagazineList(), parcel);
            parcel.writeString(person.getStudyPublication());
            // The position is a LatLng built from latitude and longitude, which are also written
            // on their own; on read all three setters restore the same two numbers.
            parcel.writeParcelable(person.getPosition(), flags);
            parcel.writeString(person.getMotherTounge());
            parcel.writeInt(person.isFavorite() ? 1 : 0);
            parcel.writeString(person.getMotherTongue());
            parcel.writeSerializable(person.getLastTriedTime());
            parcel.writeInt(person.isHidden() ? 1 : 0);
            parcel.writeString(person.getCity());
            new VisitInfoConverter().toParcel(person.getVisitInfoList(), parcel);
            parcel.writeDouble(person.getLatitude());
            parcel.writeSerializable(person.getTimeForRV());
            parcel.writeInt(person.isBibleStudy() ? 1 : 0);
            parcel.writeInt(person.getPersonType());
            parcel.writeString(person.getEmail());
            parcel.writeString(person.getAddress());
            parcel.writeString(person.getLanguages());
            parcel.writeString(person.getGeneralInfo());
            parcel.writeString(person.getWhereToContinue());
            parcel.writeString(person.getSuburb());
            parcel.writeInt(person.isInterested() ? 1 : 0);
            parcel.writeInt(person.isMagazineRoute() ? 1 : 0);
            parcel.writeString(person.getApartment());
            parcel.writeString(person.getCellPhone());
            parcel.writeInt(person.getAge());
        }
    }

    public Person getParcel() {
        return person;
    }

    /**
     * A key already in the collection returns the object built for it earlier. If that key is only
     * reserved, its object is still being filled, which means a reference cycle during
     * construction, and reading stops with ParcelerRuntimeException.
     */
    public static Person read(Parcel parcel, IdentityCollection identityCollection) {
        int identity = parcel.readInt();
        if (identityCollection.containsKey(identity)) {
            if (identityCollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.") ;
            }
            return ((Person) identityCollection.get(identity));
        } else {
            // The key is reserved and the empty person is registered under it before any field is
            // read, so nested references to the same key during the read resolve to this object.
            int key = identityCollection.reserve();
            // The no-argument constructor assigns a fresh id from HelpFunctions.getNextPrimaryId;
            // setId below replaces it with the parceled id.
            Person person = new Person();
            identityCollection.put(key, person);
            person.setDate(((Date) parcel.readSerializable()));
            person.setCountry(parcel.readString());
            person.setPostalCode(parcel.readString());
            person.setContinueStudy(parcel.readString());
            person.setBestVisitTime(parcel.readInt());
            person.setPinnedToFront(parcel.readInt() == 1);
            person.setVideoPhone(parcel.readString());
            person.setType(parcel.readInt());
            person.setCustomTags(((RealmList) new StringConverter().fromParcel(parcel)));
            person.setId(parcel.readLong());
            person.setReturnVisit(parcel.readInt() == 1);
            person.setLongitude(parcel.readDouble());
            person.setHomePhone(parcel.readString());
            person.setPriority(parcel.readInt());
            person.setPhone(parcel.readString());
            person.setName(parcel.readString());
            person.setMagazineList(((RealmList) new IntegerConverter().fromParcel(parcel)));
            person.setStudyPublication(parcel.readString());
            person.setPosition(((LatLng) parcel.readParcelable(Person$$Parcelable.class.getClassLoader())));
            person.setMotherTounge(parcel.readString());
            person.setFavorite(parcel.readInt() == 1);
            person.setMotherTongue(parcel.readString());
            person.setLastTriedTime(((Date) parcel.readSerializable()));
            person.setHidden(parcel.readInt() == 1);
            person.setCity(parcel.readString());
            person.setVisitInfoList(((RealmList) new VisitInfoConverter().fromParcel(parcel)));
            person.setLatitude(parcel.readDouble());
            person.setTimeForRV(((Date) parcel.readSerializable()));
            person.setBibleStudy(parcel.readInt() == 1);
            person.setPersonType(parcel.readInt());
            person.setEmail(parcel.readString());
            person.setAddress(parcel.readString());
            person.setLanguages(parcel.readString());
            person.setGeneralInfo(parcel.readString());
            person.setWhereToContinue(parcel.readString());
            person.setSuburb(parcel.readString());
            person.setInterested(parcel.readInt() == 1);
            person.setMagazineRoute(parcel.readInt() == 1);
            person.setApartment(parcel.readString());
            person.setCellPhone(parcel.readString());
            person.setAge(parcel.readInt());
            // Registers the finished person under the identity read from the stream, so later
            // references carrying that key return this same object.
            identityCollection.put(identity, person);
            return person;
        }
    }

}
