/*
 * Writes and reads each Integer of a Realm list as a Parceler-wrapped Parcelable, one per item;
 * reads use this converter's class loader.
 */
package com.caldanix.fieldservice.converters;

import android.os.Parcel;

import org.parceler.Parcels;

public class IntegerConverter extends ObjectRealmListParcelConverter<Integer>
{
    @Override
    public void itemToParcel(Integer i, Parcel parcel)
    {
        parcel.writeParcelable(Parcels.wrap(i), 0);
    }

    @Override
    public Integer itemFromParcel(Parcel parcel)
    {
        return Parcels.unwrap(parcel.readParcelable(IntegerConverter.class.getClassLoader()));
    }
}
