/*
 * Turns coordinates into an address, and a place name into coordinates, through one shared
 * instance that chooses between two geocoders. While the mode is 0, both methods start with the
 * platform Geocoder. If that call throws, the mode becomes 2 and the same request is retried at
 * once with the keyed Geocoder; a failure there sets the mode back to 0. The mode and both lazily
 * built geocoders persist across calls, so a failure decides which backend the next request tries
 * first. Each method maps only the first result into a GeocoderAddress.
 */
package com.caldanix.fieldservice.helpfunctions;

import android.content.Context;
import android.location.Address;

import com.valtefen.geocoder.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeoCoderWrapper
{
    /**
     * Backend-neutral result record. Fields a backend path does not fill stay null, and latitude
     * and longitude default to 0.
     */
    public static class GeocoderAddress
    {
        public String city;
        public String country;
        public String street;
        public String address;
        public String postalCode;
        public String streetNumber;
        public double latitude;
        public double longitude;
    }

    /**
     * Backend selector: 0 means the platform Geocoder and 2 the keyed one. Only these two values
     * are ever assigned, and each backend's catch block switches to the other.
     */
    private int geocoderToUse = 0;
    /**
     * Built from the Context of the first call that reaches its branch, then reused by every later
     * call.
     */
    private Geocoder geocoderWithKey = null;
    private android.location.Geocoder androidGeocoder = null;

    private static GeoCoderWrapper instance = null;

    private GeoCoderWrapper()
    {
    }

    /**
     * Lazily creates the one shared instance on the first call. Later calls return the same
     * object, so the mode and the geocoders are shared by all callers.
     */
    public static GeoCoderWrapper getInstance()
    {
        if (instance == null)
        {
            instance = new GeoCoderWrapper();
        }

        return instance;
    }

    /**
     * Reverse-geocodes a coordinate. The list holds at most one element whatever maxResults is,
     * because only the first result is mapped. It is empty when nothing was found or the backends
     * tried in this call failed. Exceptions from either backend are logged, not thrown.
     */
    public List<GeocoderAddress> getFromLocation(Context context, double latitude, double longitude, int maxResults) {
        List<GeocoderAddress> ret = new ArrayList<>();
        if (geocoderToUse == 0)
        {
            HelpFunctions.posFromAddressLog("getFromLocation 1");
            try
            {
                if (androidGeocoder == null)
                    androidGeocoder = new android.location.Geocoder(context, Locale.getDefault());
                // The platform call can throw, for example IOException when the service is
                // unreachable. The catch below turns that into a switch to the keyed backend.
                List<Address> addresses = androidGeocoder.getFromLocation(latitude, longitude, maxResults);

                HelpFunctions.posFromAddressLog("getFromLocation 2");

                if (addresses.isEmpty() == false)
                {
                    HelpFunctions.posFromAddressLog("getFromLocation 3");

                    GeocoderAddress geoAddress = new GeocoderAddress();
                    geoAddress.city = addresses.get(0).getLocality();
                    geoAddress.country = addresses.get(0).getCountryName();
                    geoAddress.street = addresses.get(0).getThoroughfare();
                    geoAddress.address = addresses.get(0).getAddressLine(0);

                    // Keeps only the text before the first comma: "street part, postal part"
                    // becomes "street part". A line without a comma is kept whole.
                    if (geoAddress.address != null && geoAddress.address.contains(","))
                    {
                        geoAddress.address = geoAddress.address.substring(0, geoAddress.address.indexOf(','));
                    }

                    geoAddress.streetNumber = addresses.get(0).getSubThoroughfare();
                    geoAddress.postalCode = addresses.get(0).getPostalCode();
                    geoAddress.latitude = addresses.get(0).getLatitude();
                    geoAddress.longitude = addresses.get(0).getLongitude();

                    ret.add(geoAddress);
                }
            }
            catch (Exception e)
            {
                LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
                // Setting the mode to 2 here makes the next if-block run in this same call, so a
                // platform failure is retried with the keyed geocoder before returning.
                geocoderToUse = 2;
            }
        }

        if (geocoderToUse == 2)
        {
            HelpFunctions.posFromAddressLog("getFromLocation 7");

            try
            {
                if (geocoderWithKey == null)
                    geocoderWithKey = new Geocoder(context, Locale.getDefault(), PublicConstants.getGeoCoderKey());
                List<com.valtefen.geocoder.Address> addresses = geocoderWithKey.getFromLocation(latitude, longitude, maxResults, true);

                HelpFunctions.posFromAddressLog("getFromLocation 8");

                if (addresses.isEmpty() == false) {

                    HelpFunctions.posFromAddressLog("getFromLocation 9");

                    GeocoderAddress geoAddress = new GeocoderAddress();
                    geoAddress.city = addresses.get(0).getLocality();
                    geoAddress.country = addresses.get(0).getCountry();
                    geoAddress.street = addresses.get(0).getRoute();
                    // Builds the address from route and street number, mapping null parts to empty
                    // strings before trimming. Route "R" with number "12" gives "R 12", route "R"
                    // with no number gives "R", and both missing give "" rather than null.
                    geoAddress.address = ((addresses.get(0).getRoute() == null ? "" : addresses.get(0).getRoute()) + " " + (addresses.get(0).getStreetNumber() == null ? "" : addresses.get(0).getStreetNumber())).trim();
                    geoAddress.streetNumber = addresses.get(0).getStreetNumber();
                    geoAddress.postalCode = addresses.get(0).getPostalCode();
                    geoAddress.latitude = addresses.get(0).getLocation().latitude;
                    geoAddress.longitude = addresses.get(0).getLocation().longitude;

                    ret.add(geoAddress);
                }
            }
            catch (Exception e)
            {
                LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
                // Back to 0, so the next call tries the platform geocoder first. The platform
                // branch is not retried in this call because its check has already passed.
                geocoderToUse = 0;
            }
        }

        return ret;
    }

    /**
     * Forward-geocodes a place name with the same backend order and mode switching as
     * getFromLocation, and again returns at most one mapped address.
     */
    public List<GeocoderAddress> getFromLocationName(Context context, String locationName, int maxResults)
    {
        List<GeocoderAddress> ret = new ArrayList<>();
        if (geocoderToUse == 0)
        {
            HelpFunctions.posFromAddressLog("getFromLocationName 1");
            HelpFunctions.posFromAddressLog(locationName);

            try
            {
                if (androidGeocoder == null)
                    androidGeocoder = new android.location.Geocoder(context, Locale.getDefault());
                List<Address> addresses = androidGeocoder.getFromLocationName(locationName, maxResults);

                HelpFunctions.posFromAddressLog("getFromLocationName 2");

                if (addresses.isEmpty() == false)
                {
                    HelpFunctions.posFromAddressLog("getFromLocationName 3");

                    GeocoderAddress geoAddress = new GeocoderAddress();
                    geoAddress.city = addresses.get(0).getLocality();
                    geoAddress.country = addresses.get(0).getCountryName();
                    geoAddress.street = addresses.get(0).getThoroughfare();
                    // Unlike the reverse lookup, the full first address line is kept here, without
                    // cutting at a comma.
                    geoAddress.address = addresses.get(0).getAddressLine(0);
                    geoAddress.postalCode = addresses.get(0).getPostalCode();
                    geoAddress.latitude = addresses.get(0).getLatitude();
                    geoAddress.longitude = addresses.get(0).getLongitude();

                    ret.add(geoAddress);
                }
            }
            catch (Exception e)
            {
                LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
                geocoderToUse = 2;
            }
        }

        if (geocoderToUse == 2)
        {
            HelpFunctions.posFromAddressLog("getFromLocationName 7");

            try
            {
                if (geocoderWithKey == null)
                    geocoderWithKey = new Geocoder(context, Locale.getDefault(), PublicConstants.getGeoCoderKey());
                List<com.valtefen.geocoder.Address> addresses = geocoderWithKey.getFromLocationName(locationName, maxResults, true);

                HelpFunctions.posFromAddressLog("getFromLocationName 8");

                if (addresses.isEmpty() == false)
                {
                    HelpFunctions.posFromAddressLog("getFromLocationName 9");

                    GeocoderAddress geoAddress = new GeocoderAddress();
                    geoAddress.city = addresses.get(0).getLocality();
                    geoAddress.country = addresses.get(0).getCountry();
                    geoAddress.street = addresses.get(0).getRoute();
                    // Same route-plus-number composition as in getFromLocation, so missing parts
                    // give a trimmed or empty string.
                    geoAddress.address = ((addresses.get(0).getRoute() == null ? "" : addresses.get(0).getRoute()) + " " + (addresses.get(0).getStreetNumber() == null ? "" : addresses.get(0).getStreetNumber())).trim();
                    geoAddress.postalCode = addresses.get(0).getPostalCode();
                    geoAddress.latitude = addresses.get(0).getLocation().latitude;
                    geoAddress.longitude = addresses.get(0).getLocation().longitude;

                    ret.add(geoAddress);
                }
            }
            catch (Exception e)
            {
                LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
                geocoderToUse = 0;
            }
        }

        return ret;
    }
}
