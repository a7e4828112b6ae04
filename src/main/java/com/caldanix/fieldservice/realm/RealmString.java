package com.caldanix.fieldservice.realm;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmModel;
import io.realm.annotations.RealmClass;

/**
 * A Realm object holding one nullable String in string. It is parceled through ParcelHelper's
 * presence byte, so a null string round-trips as null.
 */
@RealmClass
public class RealmString
        implements RealmModel, Parcelable
{
    public String string;

    public RealmString() { }

    /**
     * Must mirror writeToParcel: a flag byte comes first, then the string only if the flag is 1.
     */
    protected RealmString(Parcel in) { string = ParcelHelper.readStringFromParcel(in); }

    public static final Creator<RealmString> CREATOR = new Creator<RealmString>()
    {
        @Override
        public RealmString createFromParcel(Parcel in) { return new RealmString(in); }

        @Override
        public RealmString[] newArray(int size) { return new RealmString[size]; }
    };

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        ParcelHelper.writeStringToParcel(dest, string);
    }
}
