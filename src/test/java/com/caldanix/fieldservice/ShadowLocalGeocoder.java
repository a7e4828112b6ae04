package com.caldanix.fieldservice;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The test device's geocoder: it answers at once from this machine (Robolectric's own waits a
 * minute for a geocoding service that never answers on SDK 35, and the app's fallbacks are
 * services on the internet). Every name is found at one place; every place is in one town.
 */
@Implements(Geocoder.class)
public class ShadowLocalGeocoder {
    static final double LATITUDE = 48.4;
    static final double LONGITUDE = 9.98;

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        Address address = address(LATITUDE, LONGITUDE);
        address.setFeatureName(locationName);
        return Collections.singletonList(address);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return Collections.singletonList(address(latitude, longitude));
    }

    private static Address address(double latitude, double longitude) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setLocality("Ulm");
        address.setCountryCode("DE");
        address.setCountryName("Germany");
        return address;
    }
}
