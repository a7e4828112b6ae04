/*
 * Packs a Visit into an Android Parcel and rebuilds it from one, through the Parceler wrapper
 * interface. writeToParcel and CREATOR each start a fresh IdentityCollection and pass it to the
 * static write and read. Other wrappers can call those with a shared collection, so a Visit met
 * twice in one parcel is written once and later referenced by its key. write emits the fields in a
 * fixed order and read consumes them in that same order, so any change to one must be mirrored in
 * the other.
 */
package com.caldanix.fieldservice.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.caldanix.fieldservice.converters.VisitTypeItemConverter;

import io.realm.RealmList;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Visit$$Parcelable implements Parcelable, ParcelWrapper<com.caldanix.fieldservice.internal.Visit>
{
	/**
	 * The wrapped instance, set by the constructor and handed back unchanged by getParcel.
	 */
	private com.caldanix.fieldservice.internal.Visit visit;

	public Visit$$Parcelable(com.caldanix.fieldservice.internal.Visit visit)
	{
		this.visit = visit;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		write(visit, parcel, flags, new IdentityCollection());
	}

	public static void write(com.caldanix.fieldservice.internal.Visit visit, Parcel parcel, int flags, IdentityCollection identityMap)
	{
		// getKey returns -1 for an instance not yet recorded. A known instance is written as its
		// key alone, and read then returns the object already rebuilt for that key.
		int identity = identityMap.getKey(visit);
		if (identity != -1)
		{
			parcel.writeInt(identity);
		}
		else
		{
			// put records the instance and returns a new key, which goes first so that read can
			// register the object before reading its fields.
			parcel.writeInt(identityMap.put(visit));
			parcel.writeInt(visit.isPreviousInterested() ? 1 : 0);
			parcel.writeSerializable(visit.getDate());
			parcel.writeLong(visit.getHouseHolder());
			// The converter writes the history list in its own layout, and read calls the same
			// converter at the matching position.
			new VisitTypeItemConverter().toParcel(visit.getVisitTypeList(), parcel);
			parcel.writeLong(visit.getLocationIdHash());
			parcel.writeDouble(visit.getLatitude());
			parcel.writeString(visit.getCellNumber());
			parcel.writeLong(visit.getLocationIdFromTerritoryHelper());
			parcel.writeInt(visit.getFloorNumber());
			parcel.writeSerializable(visit.getPreviousDate());
			parcel.writeLong(visit.getId());
			parcel.writeInt(visit.getFloor());
			parcel.writeDouble(visit.getLongitude());
			parcel.writeSerializable(visit.getSyncDate());
			parcel.writeString(visit.getPreviousComment());
			parcel.writeInt(visit.getVisitType());
			parcel.writeString(visit.getPhoneNumber());
			parcel.writeInt(visit.getPreviousVisitType());
			parcel.writeInt(visit.getNumVisits());
			parcel.writeString(visit.getName());
			parcel.writeString(visit.getComment());
			// getPosition yields null whenever latitude or longitude is exactly 0, so a null may
			// be written here.
			parcel.writeParcelable(visit.getPosition(), flags);
			parcel.writeInt(visit.isInterested() ? 1 : 0);
		}
	}

	@Override
	public com.caldanix.fieldservice.internal.Visit getParcel()
	{
		return visit;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator<com.caldanix.fieldservice.internal.Visit$$Parcelable> CREATOR = new Creator<com.caldanix.fieldservice.internal.Visit$$Parcelable>()
	{
		@Override
		public com.caldanix.fieldservice.internal.Visit$$Parcelable createFromParcel(Parcel parcel)
		{
			return new com.caldanix.fieldservice.internal.Visit$$Parcelable(read(parcel, new IdentityCollection()));
		}

		@Override
		public com.caldanix.fieldservice.internal.Visit$$Parcelable[] newArray(int size)
		{
			return new com.caldanix.fieldservice.internal.Visit$$Parcelable[size];
		}
	};

	public static com.caldanix.fieldservice.internal.Visit read(Parcel parcel, IdentityCollection identityMap)
	{
		int identity = parcel.readInt();
		// A key already in the collection means this object appeared earlier in the same parcel.
		if (identityMap.containsKey(identity))
		{
			// A reserved key with no finished object means reading has looped back into an object
			// that is still being built.
			if (identityMap.isReserved(identity))
			{
				throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			}
			return (com.caldanix.fieldservice.internal.Visit) identityMap.get(identity);
		}
		// Reserving a key and storing the empty Visit under it lets nested references to it
		// resolve to this instance while its fields are read.
		int key = identityMap.reserve();
		com.caldanix.fieldservice.internal.Visit visit = new com.caldanix.fieldservice.internal.Visit();
		identityMap.put(key, visit);
		// Each read mirrors one write step, and booleans come back from the 1 or 0 written for
		// them.
		visit.setPreviousInterested(parcel.readInt() == 1);
		visit.setDate((java.util.Date) parcel.readSerializable());
		visit.setHouseHolder(parcel.readLong());
		visit.setVisitTypeList((RealmList<VisitTypeItem>) new VisitTypeItemConverter().fromParcel(parcel));
		visit.setLocationIdHash(parcel.readLong());
		visit.setLatitude(parcel.readDouble());
		visit.setCellNumber(parcel.readString());
		visit.setLocationIdFromTerritoryHelper(parcel.readLong());
		visit.setFloorNumber(parcel.readInt());
		visit.setPreviousDate((java.util.Date) parcel.readSerializable());
		visit.setId(parcel.readLong());
		visit.setFloor(parcel.readInt());
		visit.setLongitude(parcel.readDouble());
		visit.setSyncDate((java.util.Date) parcel.readSerializable());
		visit.setPreviousComment(parcel.readString());
		visit.setVisitType(parcel.readInt());
		visit.setPhoneNumber(parcel.readString());
		visit.setPreviousVisitType(parcel.readInt());
		visit.setNumVisits(parcel.readInt());
		visit.setName(parcel.readString());
		visit.setComment(parcel.readString());
		// setPosition runs after setLatitude and setLongitude, so when it applies it decides the
		// final coordinates. A null written for a zero coordinate ends as 0, 0.
		visit.setPosition((com.google.android.gms.maps.model.LatLng) parcel.readParcelable(Visit$$Parcelable.class.getClassLoader()));
		visit.setInterested(parcel.readInt() == 1);
		// The finished instance is also stored under the key taken from the parcel.
		identityMap.put(identity, visit);
		return visit;
	}
}
