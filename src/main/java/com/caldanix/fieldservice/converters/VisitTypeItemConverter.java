/*
 * Converts VisitTypeItem items of a Realm list to and from a Parcel by wrapping each with
 * Parceler; the read side unwraps with the VisitTypeItem class loader.
 */
package com.caldanix.fieldservice.converters;

import android.os.Parcel;

import com.caldanix.fieldservice.internal.ministry.VisitTypeItem;

import org.parceler.Parcels;

public class VisitTypeItemConverter extends RealmListParcelConverter<VisitTypeItem>
{
    @Override
    public void itemToParcel(VisitTypeItem input, Parcel parcel)
    {
        parcel.writeParcelable(Parcels.wrap(input), 0);
    }

    @Override
    public VisitTypeItem itemFromParcel(Parcel parcel)
    {
        return Parcels.unwrap(parcel.readParcelable(VisitTypeItem.class.getClassLoader()));
    }
}
