/*
 * Converts Street items of a Realm list to and from a Parcel by wrapping each with Parceler;
 * unlike the address and visit converters, no dates are written separately.
 */
package com.caldanix.fieldservice.converters;

import android.os.Parcel;

import com.caldanix.fieldservice.internal.ministry.Street;

import org.parceler.Parcels;

public class StreetConverter extends RealmListParcelConverter<Street>
{
    @Override
    public void itemToParcel(Street input, Parcel parcel)
    {
        parcel.writeParcelable(Parcels.wrap(input), 0);
    }

    @Override
    public Street itemFromParcel(Parcel parcel)
    {
        Street street = Parcels.unwrap(parcel.readParcelable(Street.class.getClassLoader()));
        return street;
    }
}
