package com.caldanix.fieldservice.converters;

import android.os.Parcel;

import org.parceler.TypeRangeParcelConverter;

import io.realm.RealmList;

/**
 * Parceler converter for a RealmList of any element type. The list is written as its size
 * followed by each item through itemToParcel; a null list is written as size -1 and read back as
 * null. Subclasses only convert single items, and itemFromParcel must read exactly what
 * itemToParcel wrote.
 */
public abstract class ObjectRealmListParcelConverter<T> implements TypeRangeParcelConverter<RealmList<T>, RealmList<T>>
{
    private static final int NULL = -1;

    public abstract void itemToParcel(T input, Parcel parcel);

    public abstract T itemFromParcel(Parcel parcel);

    @Override
    public void toParcel(RealmList<T> input, Parcel parcel)
    {
        if (input == null)
        {
            parcel.writeInt(NULL);
            return;
        }

        parcel.writeInt(input.size());
        for (T item : input)
        {
            itemToParcel(item, parcel);
        }
    }

    @Override
    public RealmList<T> fromParcel(Parcel parcel)
    {
        int size = parcel.readInt();
        if (size == NULL)
        {
            return null;
        }

        RealmList<T> list = new RealmList<T>();
        for (int i = 0; i < size; i++)
        {
            list.add(itemFromParcel(parcel));
        }
        return list;
    }
}
