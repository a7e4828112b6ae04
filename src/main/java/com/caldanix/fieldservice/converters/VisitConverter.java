/*
 * Converts Visit items of a Realm list to and from a Parcel: each is wrapped with Parceler, then
 * three dates follow through ParcelHelper.
 */
package com.caldanix.fieldservice.converters;

import android.os.Parcel;

import com.caldanix.fieldservice.realm.ParcelHelper;
import com.caldanix.fieldservice.internal.ministry.Visit;

import org.parceler.Parcels;

public class VisitConverter extends RealmListParcelConverter<Visit>
{
	@Override
	public void itemToParcel(Visit input, Parcel parcel)
	{
        parcel.writeParcelable(Parcels.wrap(input), 0);

        // Date, sync date and previous date are written in this order, and itemFromParcel reads
        // them back in the same order, so reordering either side swaps the values.
        ParcelHelper.writeDateToParcel(parcel, input.getDate());
        ParcelHelper.writeDateToParcel(parcel, input.realmGet$syncDate());
        ParcelHelper.writeDateToParcel(parcel, input.previousDate);
	}

	@Override
	public Visit itemFromParcel(Parcel parcel)
	{
        Visit v = Parcels.unwrap(parcel.readParcelable(Visit.class.getClassLoader()));

		v.realmSet$date(ParcelHelper.readDateFromParcel(parcel));
        v.realmSet$syncDate(ParcelHelper.readDateFromParcel(parcel));
        v.previousDate = ParcelHelper.readDateFromParcel(parcel);

		return v;
	}
}
