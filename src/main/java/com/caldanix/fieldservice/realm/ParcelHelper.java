/*
 * Writes and reads nullable strings and dates in a Parcel by putting a presence byte before each
 * value: 1 means present, 0 means null. Reads must follow the same order as the writes.
 * readAddress sets each visit's parent reference back to the address and returns the same address.
 */
package com.caldanix.fieldservice.realm;

import android.os.Parcel;

import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.Visit;

import java.util.Date;

public class ParcelHelper
{
    public static void writeStringToParcel(Parcel parcel, String toWrite)
    {
        // A null value writes only the flag byte.
        parcel.writeByte((byte)(toWrite != null ? 1: 0));
        if (toWrite != null)
        {
            parcel.writeString(toWrite);
        }
    }

    public static String readStringFromParcel(Parcel parcel)
    {
        byte nameExists = parcel.readByte();
        // Any flag other than 1 reads as null, and no payload is consumed.
        if (nameExists == 1)
        {
            return parcel.readString();
        }
        return null;
    }

    public static void writeDateToParcel(Parcel parcel, Date toWrite)
    {
        parcel.writeByte((byte)(toWrite != null ? 1: 0));
        if (toWrite != null)
        {
            // The date is stored as epoch milliseconds and rebuilt from them when read.
            parcel.writeLong(toWrite.getTime());
        }
    }

    public static Date readDateFromParcel(Parcel parcel)
    {
        byte dateExists = parcel.readByte();
        if (dateExists == 1)
        {
            return new Date(parcel.readLong());
        }
        return null;
    }

    public static Address readAddress(Address address)
    {
        for (Visit v : address.getVisitsList())
            v.setParentRef(address);
        return address;
    }
}
