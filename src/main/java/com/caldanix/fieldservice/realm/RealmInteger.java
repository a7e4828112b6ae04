package com.caldanix.fieldservice.realm;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmModel;
import io.realm.annotations.RealmClass;

/**
 * A Realm object holding one int in value, so that numbers can be stored as linked objects. It is
 * parceled as that single int, which the Parcel constructor reads back.
 */
@RealmClass
public class RealmInteger
        implements RealmModel, Parcelable
{
    public int value;

    public RealmInteger() {}

    /**
     * Reads the int that writeToParcel wrote.
     */
    protected RealmInteger(Parcel in) { value = in.readInt(); }

    public static final Creator<RealmInteger> CREATOR = new Creator<RealmInteger>()
    {
        @Override
        public RealmInteger createFromParcel(Parcel in) { return new RealmInteger(in); }

        @Override
        public RealmInteger[] newArray(int size) { return new RealmInteger[size]; }
    };

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) { dest.writeInt(value); }
}
