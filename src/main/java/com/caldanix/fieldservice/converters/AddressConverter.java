/*
 * Converts Address items of a Realm list to and from a Parcel, writing each item through Parceler
 * and then its date through ParcelHelper.
 */
package com.caldanix.fieldservice.converters;

import android.os.Parcel;

import com.caldanix.fieldservice.realm.ParcelHelper;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.Visit;

import org.parceler.Parcels;

public class AddressConverter extends RealmListParcelConverter<Address>
{
	@Override
	public void itemToParcel(Address input, Parcel parcel)
	{
        parcel.writeParcelable(Parcels.wrap(input), 0);
        ParcelHelper.writeDateToParcel(parcel, input.getDate());
	}

	@Override
	public Address itemFromParcel(Parcel parcel)
	{
        Address a = Parcels.unwrap(parcel.readParcelable(Address.class.getClassLoader()));

		// Read second, matching the write order: the date follows the wrapped item in the parcel.
		a.setDate(ParcelHelper.readDateFromParcel(parcel));

        // Restore the back references from the visits to their address
        for(Visit v : a.getVisitsList())
        {
            v.setParentRef(a);
        }
		return a;
	}
}
