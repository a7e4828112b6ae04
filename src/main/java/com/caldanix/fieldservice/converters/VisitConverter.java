package com.caldanix.fieldservice.converters;

import android.os.Parcel;

import com.caldanix.fieldservice.realm.ParcelHelper;
import com.caldanix.fieldservice.internal.Visit;

import org.parceler.Parcels;

public class VisitConverter extends RealmListParcelConverter<Visit>
{
	@Override
	public void itemToParcel(Visit input, Parcel parcel)
	{
        parcel.writeParcelable(Parcels.wrap(input), 0);

        // The three dates follow the wrapped visit in this fixed order. itemFromParcel reads them
        // back in the same order, so both lists must stay aligned.
        ParcelHelper.writeDateToParcel(parcel, input.getDate());
        ParcelHelper.writeDateToParcel(parcel, input.getSyncDate());
        ParcelHelper.writeDateToParcel(parcel, input.getPreviousDate());
	}

	@Override
	public Visit itemFromParcel(Parcel parcel)
	{
        Visit v = Parcels.unwrap(parcel.readParcelable(Visit.class.getClassLoader()));

		v.setDateFromParcel(ParcelHelper.readDateFromParcel(parcel));
        v.setSyncDate(ParcelHelper.readDateFromParcel(parcel));
        v.setPreviousDate(ParcelHelper.readDateFromParcel(parcel));

		return v;
	}
}
