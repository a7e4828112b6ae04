/*
 * Converts VisitInfo items of a Realm list to and from a Parcel by wrapping each with Parceler,
 * with nothing written besides the wrapped item.
 */
package com.caldanix.fieldservice.converters;

import android.os.Parcel;

import com.caldanix.fieldservice.internal.ministry.VisitInfo;

import org.parceler.Parcels;

public class VisitInfoConverter extends RealmListParcelConverter<VisitInfo>
{
    @Override
    public void itemToParcel(VisitInfo input, Parcel parcel)
    {
        parcel.writeParcelable(Parcels.wrap(input), 0);
    }

    @Override
    public VisitInfo itemFromParcel(Parcel parcel)
    {
        VisitInfo vi = Parcels.unwrap(parcel.readParcelable(VisitInfo.class.getClassLoader()));

        return vi;
    }
}
