/*
 * Writes and reads each String of a Realm list as a Parceler-wrapped Parcelable, one per item, so
 * reads must mirror the write order.
 */
package com.caldanix.fieldservice.converters;

import android.os.Parcel;

import org.parceler.Parcels;

public class StringConverter extends ObjectRealmListParcelConverter<String>
{
    @Override
    public void itemToParcel(String s, Parcel parcel)
    {
        parcel.writeParcelable(Parcels.wrap(s), 0);
    }

    @Override
    public String itemFromParcel(Parcel parcel)
    {
        return Parcels.unwrap(parcel.readParcelable(StringConverter.class.getClassLoader()));
    }
}
