/*
 * Provides static location helpers: it reads the best cached fix from enabled providers, geocodes
 * between coordinates and addresses through GeoCoderWrapper, and gets a fresh position from the
 * fused location API. Reverse geocoding runs in an AsyncTask. When no listener is given, the task
 * stores the parsed street, number, city and postal code in lock-guarded static fields, and each
 * getter returns its field once and then clears it. getCurrentPosition connects a Play services
 * client, requests high-accuracy updates, forwards each fix and disconnects once a fix is accurate
 * enough.
 */
package com.caldanix.fieldservice.utils.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.NetworkUtils;
import com.caldanix.fieldservice.utils.Triplet;

import java.util.List;

public abstract class PositionReceiver {

    /**
     * Guards the four gLast fields, so a background write of all four is seen as one unit by
     * getters on other threads.
     */
    private static final Object lock = new Object();
    /**
     * Holds the client from the most recent getCurrentPosition call and is replaced on each call.
     */
    static GoogleApiClient googleApiClient;
    private static String gLastAddress, gLastStreet, gLastCity, gLastPostal;

    /**
     * Parameter order is street, then address, and address holds the house number. Passing four
     * nulls clears every stored value.
     */
    private static void setFoundAddress(String street, String address, String city, String postal) {
        synchronized (lock) {
            gLastAddress = address;
            gLastStreet = street;
            gLastCity = city;
            gLastPostal = postal;
        }
    }

    /**
     * Read-and-clear: returns the stored number once and nulls it, so a second call returns null
     * until another lookup stores a value.
     */
    public static String getFoundAddressNumber() {
        synchronized (lock) {
            String result = gLastAddress;
            gLastAddress = null;
            return result;
        }
    }

    /**
     * Cleared independently of the other fields, so reading the street leaves city and postal for
     * their own getters.
     */
    public static String getFoundStreet() {
        synchronized (lock) {
            String result = gLastStreet;
            gLastStreet = null;
            return result;
        }
    }

    public static String getFoundCity() {
        synchronized (lock) {
            String result = gLastCity;
            gLastCity = null;
            return result;
        }
    }

    public static String getFoundPostal() {
        synchronized (lock) {
            String result = gLastPostal;
            gLastPostal = null;
            return result;
        }
    }

    /**
     * Asks each enabled provider for its cached fix and keeps whichever
     * PositionUtils.isBetterLocation prefers over the best so far. Returns null when no provider
     * has a fix.
     */
    public static LatLng getLastKnownLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getProviders(true);
        Location l = null;
        Location location = null;

        for (int i = providers.size() - 1; i >= 0; i--) {
            // A provider without a cached fix gives null here, which is passed to the comparison
            // as is.
            l = lm.getLastKnownLocation(providers.get(i));
            if (PositionUtils.isBetterLocation(l, location)) {
                location = l;
            }
        }

        LatLng result = null;
        if (location != null)
            result = new LatLng(location.getLatitude(), location.getLongitude());
        return result;
    }

    /**
     * Reverse-geocodes the last known location and returns country, city and country code of the
     * first match. Returns null when there is no location, when the geocoder throws, or when it
     * finds nothing.
     */
    public static Triplet<String, String, String> getCityFromPosition(Context context) {
        LatLng latLng = getLastKnownLocation(context);
        if (latLng == null) return null;

        List<GeoCoderWrapper.GeocoderAddress> addresses = null;
        try {
            GeoCoderWrapper coder = GeoCoderWrapper.getInstance();
            addresses = coder.getFromLocation(context, latLng.latitude, latLng.longitude, 1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Checks for both a null and an empty list before index 0 is read.
        if (addresses == null || addresses.size() == 0) return null;

        GeoCoderWrapper.GeocoderAddress address = addresses.get(0);
        return new Triplet<String, String, String>(address.country, address.city, address.countryCode);
    }

    /**
     * Returns the Latitude and Longitude corresponding to the address passed
     * to it using the geocoder; among several results the one closest to the
     * last known location is used
     *
     * @param strAddress - Address of which the Lat and Lng is required
     */
    public static LatLng getLatLongFromAddress(String strAddress, Context context, String country) {
        return getLatLngGeocoder(context, strAddress, country);
    }

    /**
     * Geocodes up to 10 candidates for the address within the given country and keeps the one
     * closest to the last known location. With no known location, the first candidate wins,
     * because result is only replaced while current is non-null. Any exception is logged and gives
     * null.
     */
    private static LatLng getLatLngGeocoder(Context context, String strAddress, String country) {
        LatLng result = null;
        try {
            LatLng current = getLastKnownLocation(context);
            List<GeoCoderWrapper.GeocoderAddress> addresses = null;
            GeoCoderWrapper coder = GeoCoderWrapper.getInstance();

            addresses = coder.getFromLocationName(context, strAddress, 10, country);

            for (int k = 0; k < addresses.size(); k++) {
                double lat = addresses.get(k).latitude;
                double lng = addresses.get(k).longitude;

                // Example: candidate A lies 5 km from current and B lies 2 km away. A is taken
                // because result is null, then B replaces it because 2 < 5.
                if (result == null || (current != null && PositionUtils.distanceBetweenCoordinates(new LatLng(lat, lng), current) < PositionUtils.distanceBetweenCoordinates(result, current)))
                    result = new LatLng(lat, lng);
            }
        } catch (Exception e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
        }

        return result;
    }

    /**
     * Reverse-geocodes latLng in the background. Results reach the listener on the UI thread, or
     * reach the read-and-clear getters when listener is null.
     */
    public static void getAddressFromLatLong(Context context, LatLng latLng, GetAddressListener listener) {
        class GetAddressTask extends AsyncTask<LatLng, Object, Object> {

            /**
             * Keeps the caller's context for the connectivity check and the geocoder call made off
             * the UI thread.
             */
            Context mContext;

            public GetAddressTask(Context context) {
                super();
                mContext = context;
                // Clearing happens when the task is created; the listener gets the values this
                // task returns.
                PositionReceiver.setFoundAddress(null, null, null, null);
            }

            @Override
            protected Object doInBackground(LatLng... params) {
                LatLng latLng = params[0];
                String add = null;

                // With no connection the task returns null before the geocoder runs, so a listener
                // gets four nulls and the stored fields stay cleared.
                if (!NetworkUtils.testInternetConnectionNoMessage(mContext))
                    return null;

                List<GeoCoderWrapper.GeocoderAddress> addresses = null;

                try {
                    GeoCoderWrapper coder = GeoCoderWrapper.getInstance();

                    addresses = coder.getFromLocation(mContext, latLng.latitude, latLng.longitude, 1);
                } catch (Exception e) {
                    LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
                    e.printStackTrace();
                    return null;
                }
                // These empty defaults are returned only if a match exists; the geocoder's own
                // values, possibly null, replace them.
                String street = "";
                String addressIn = "";
                String city = "";
                String postal = "";
                if (addresses != null && addresses.size() > 0) {
                    GeoCoderWrapper.GeocoderAddress address = addresses.get(0);
                    street = address.street;
                    addressIn = address.address;
                    city = address.city;
                    postal = address.postalCode;

                    String addressNo = "";

                    // When the full address contains the street name, what remains is the number.
                    // Example: street "Main St" and address "Main St 12" give number "12".
                    if (street != null && street.length() > 0 && addressIn.contains(street)) {
                        // if the address includes the street, get the number
                        addressNo = addressIn.replace(street, "").trim();
                        add = street;
                    } else {
                        // Finds the first digit in the full address. An index of 0 also means "no
                        // digit", so an address that begins with a digit falls through to the
                        // street check below. Example: "Elm 7" has '7' at index 4, giving street
                        // "Elm" and number "7".
                        int numberFoundIndex = 0;
                        for (int i = 0; i < addressIn.length(); ++i) {
                            if (Character.isDigit(addressIn.charAt(i))) {
                                numberFoundIndex = i;
                                break;
                            }
                        }
                        if (numberFoundIndex > 0) { // street is at the beginning : "street" "number"
                            add = addressIn.substring(0, numberFoundIndex).trim();
                            addressNo = addressIn.substring(numberFoundIndex).trim();
                        } else {
                            // maybe the number is in the street address ? ("street number" "city")
                            numberFoundIndex = 0;

                            // Tries the same split on the street field. Example: "Oak 3b" has '3'
                            // at index 4, giving "Oak" and "3b". If no digit is found past index
                            // 0, the number stays null.
                            if (street != null) {
                                for (int i = 0; i < street.length(); ++i) {
                                    if (Character.isDigit(street.charAt(i))) {
                                        numberFoundIndex = i;
                                        break;
                                    }
                                }
                            }

                            if (numberFoundIndex > 0) {
                                add = street.substring(0, numberFoundIndex).trim();
                                addressNo = street.substring(numberFoundIndex).trim();
                            } else {
                                // apparently not the case.
                                // return no address number at all
                                addressNo = null;
                            }
                        }
                    }

                    // prefer the parsed street; fall back to the full address when no street is known
                    if (add != null && !add.isEmpty()) {
                        street = add;
                    }
                    if (street == null || street.isEmpty()) {
                        street = addressIn;
                    }
                    // When parsing found no number, the geocoder's own street number is used if it
                    // has one. Otherwise the number goes out as "".
                    if (addressNo == null || addressNo.isEmpty()) {
                        String streetNumber = address.streetNumber;
                        if (streetNumber != null) addressNo = streetNumber; // fall back
                    }
                    try {
                        // Only a lookup without a listener leaves its values for the getters.
                        if (listener == null)
                            PositionReceiver.setFoundAddress(street, addressNo == null ? "" : addressNo, city, postal);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The values are also returned, so the listener gets this lookup's data.
                    return new String[]{street, addressNo == null ? "" : addressNo, city, postal};
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                // Runs on the UI thread. A null result sends four nulls. Otherwise the returned
                // values are passed in street, number, city, postal order.
                if (result == null && listener != null) {
                    listener.onAddressFound(null, null, null, null);
                }
                if (result != null && listener != null) {
                    // The result is the array built in doInBackground, so a non-null result always
                    // has four entries.
                    String[] found = (String[]) result;
                    listener.onAddressFound(found[0], found[1], found[2], found[3]);
                }
            }

        }

        // Only params[0] is read, so each task resolves one coordinate.
        new GetAddressTask(context).execute(latLng);
    }

    /**
     * Each call builds a new client and replaces the static one. The callbacks below use this
     * particular instance, not the static field.
     */
    public static void getCurrentPosition(final Context context, final PositionListener listener) {
        // A one-element array lets the anonymous callbacks reach the client that build() returns.
        // It is filled before connect() is called.
        final GoogleApiClient[] client = new GoogleApiClient[1];
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // Ignores a connected callback once this client is no longer connected.
                        if (!client[0].isConnected()) {
                            return;
                        }

                        // GPS state is read once per connection and fixes the stop threshold for
                        // the whole request: 300 m with GPS enabled, 2000 m without.
                        final boolean hasGps = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);

                        LocationRequest mLocationRequest = LocationRequest.create();
                        // Asks for updates about every 10 s but accepts them as often as every 1
                        // s. Every non-null fix is forwarded, so the listener can be called
                        // several times before updates stop.
                        mLocationRequest.setFastestInterval(1000);
                        mLocationRequest.setInterval(10000).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                        final LocationListener locationListener = new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                if (location != null) {
                                    if (listener != null) {
                                        listener.onPositionFound(new LatLng(location.getLatitude(), location.getLongitude()));
                                    }

                                    // stop once the location is accurate enough
                                    if (client[0] != null && client[0].isConnected() && location.getAccuracy() < (hasGps ? 300 : 2000)) {
                                        // Example: with GPS on, a fix of accuracy 450 is reported
                                        // and updates go on; a later fix of 120 is reported, then
                                        // the updates are removed and the client disconnects.
                                        LocationServices.FusedLocationApi.removeLocationUpdates(client[0], this);
                                        client[0].disconnect();
                                    }
                                }
                            }
                        };

                        // Request location updates
                        PendingResult<Status> status = LocationServices.FusedLocationApi.requestLocationUpdates(client[0], mLocationRequest, locationListener);

                        status.setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                // On success nothing happens here; fixes arrive only through
                                // locationListener.
                                if (!status.isSuccess()) { // request failed; report no position and shut down the google api
                                    if (listener != null)
                                        listener.onPositionFound(null);

                                    if (client[0] != null && client[0].isConnected())
                                        client[0].disconnect();
                                }
                            }
                        });
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        // A suspended connection is dropped without telling the listener.
                        if (client[0] != null && client[0].isConnected())
                            client[0].disconnect();
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    // A failed connection is reported like a failed request: the listener gets null
                    // once.
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        if (listener != null)
                            listener.onPositionFound(null);
                    }
                })
                .build();
        // Set before connect(), so the callbacks, which fire only after connecting, find a
        // non-null client.
        client[0] = googleApiClient;

        googleApiClient.connect();

    }

    /**
     * Gets each forwarded fix, or null when the connection or the update request fails.
     */
    public interface PositionListener {
        void onPositionFound(LatLng latLng);
    }

    /**
     * On a successful lookup, number is "" rather than null when none was found. On failure, all
     * four values are null.
     */
    public interface GetAddressListener {
        void onAddressFound(final String street, final String number, final String city, final String postal);
    }

}
