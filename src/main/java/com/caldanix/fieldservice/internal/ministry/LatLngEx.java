/*
 * A latitude and longitude pair that Realm can store and Android can pass through a Parcel,
 * buildable from a Google Maps LatLng.
 */
package com.caldanix.fieldservice.internal.ministry;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import io.realm.RealmModel;
import io.realm.annotations.RealmClass;

@RealmClass
public class LatLngEx implements RealmModel, Parcelable {
    public double latitude;
    public double longitude;

    /**
     * Realm needs a public no-argument constructor to create instances.
     */
    public LatLngEx()
    {

    }

    public LatLngEx(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LatLngEx(LatLng latLng)
    {
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
    }

    public double realmGet$latitude() { return latitude; }
    public double realmGet$longitude() { return longitude; }

    /**
     * Reads latitude then longitude, the same order writeToParcel writes them; changing either
     * order swaps the values.
     */
    protected LatLngEx(Parcel in) {
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }

    public void writeToParcel(Parcel parcel, int n) {
        parcel.writeDouble(this.latitude);
        parcel.writeDouble(this.longitude);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild single objects and arrays from a Parcel.
     */
    public static final Creator<LatLngEx> CREATOR = new Creator<LatLngEx>() {
        @Override
        public LatLngEx createFromParcel(Parcel in) {
            return new LatLngEx(in);
        }

        @Override
        public LatLngEx[] newArray(int size) {
            return new LatLngEx[size];
        }
    };
}
