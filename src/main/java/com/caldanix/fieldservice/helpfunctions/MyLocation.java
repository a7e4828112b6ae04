/*
 * Obtains one position fix by listening to the GPS and network providers on the main looper, and
 * reports it through a LocationResult callback. getLocation registers each enabled provider for
 * updates every second and schedules a 60-second fallback. A listener reports its best accurate
 * fix once it has seen three fixes; the fallback instead reports the newest last known location.
 * The reporting path cancels the timer or removes the listeners, and stop cancels everything.
 */
package com.caldanix.fieldservice.helpfunctions;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class MyLocation {
    /**
     * Accuracy threshold in metres. A fix must be strictly more accurate than this to count as a
     * candidate.
     */
    int miAccurracy;
    Handler timer1;
    LocationManager locationManager;
    LocationResult locationResult;
    boolean gps_enabled = false;
    boolean network_enabled = false;
    /**
     * Fixes received per provider since getLocation, counted whether or not they were accurate
     * enough.
     */
    private int mnGPSTimes;
    private int mnNetworkTimes;

    /**
     * Best accurate fix per provider, as judged by PositionHelper.isBetterLocation.
     */
    private Location locGPS;
    private Location locNetwork;

    /**
     * locationManager is set only by getLocation, so call this after getLocation. It cancels the
     * pending fallback and both listeners without invoking the callback.
     */
    public void stop() {
        try {
            Looper.getMainLooper().quit();
        } catch (Exception e) {
        }
        if (timer1 != null)
            timer1.removeCallbacksAndMessages(null);
        locationManager.removeUpdates(locationListenerGps);
        locationManager.removeUpdates(locationListenerNetwork);
    }

    public boolean getLocation(Context context, LocationResult result, int iAccurracy) throws Exception {
        //I use LocationResult callback class to pass location value from MyLocation to user code.
        locationResult = result;
        miAccurracy = iAccurracy;
        mnGPSTimes = 0;
        mnNetworkTimes = 0;
        if (locationManager == null) {
            locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
        }

        //exceptions will be thrown if provider is not permitted.
        try {
            gps_enabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // With neither provider enabled, nothing is registered, no callback will come, and false
        // is returned.
        if (!gps_enabled && !network_enabled)
            return false;

        try {
            if (gps_enabled)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0,
                        locationListenerGps, Looper.getMainLooper());

            if (network_enabled)
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0,
                        locationListenerNetwork, Looper.getMainLooper());

            // The fallback fires after 60000 ms on the main looper unless a listener cancels it
            // first by clearing timer1.
            timer1 = new Handler(Looper.getMainLooper());
            timer1.postDelayed(new GetLastLocation(), 60000);
        } catch (Exception e) {
            throw e;
        }
        return true;
    }

    final LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            ++mnGPSTimes;
            // Example with a threshold of 30: fixes with accuracy 50, 20 and 15 give counts 1, 2
            // and 3. The first is ignored, the second becomes locGPS, and at the third the best
            // candidate is reported. A report needs an accurate fix arriving at count 3 or later.
            if (location.getAccuracy() < miAccurracy) {

                if (PositionHelper.isBetterLocation(location, locGPS)) {
                    locGPS = location;
                }
                if (mnGPSTimes >= 3) {
                    timer1.removeCallbacksAndMessages(null);
                    locationResult.gotLocation(locGPS);
                    locationManager.removeUpdates(this);
                    try {
                        Looper.getMainLooper().quit();
                    } catch (Exception e) {
                    }
                }
            }
            // Every GPS fix, accurate or not, unregisters the network listener. Once GPS delivers
            // anything, only GPS or the fallback can end the search.
            locationManager.removeUpdates(locationListenerNetwork);

        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    final LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            ++mnNetworkTimes;
            if (location.getAccuracy() < miAccurracy) {

                if (PositionHelper.isBetterLocation(location, locNetwork)) {
                    locNetwork = location;
                }
                if (mnNetworkTimes >= 3) {
                    timer1.removeCallbacksAndMessages(null);
                    locationResult.gotLocation(locNetwork);
                    locationManager.removeUpdates(this);
                    // The network path also removes the GPS listener, since it ends the search.
                    locationManager.removeUpdates(locationListenerGps);

                    try {
                        Looper.getMainLooper().quit();
                    } catch (Exception e) {
                    }
                }

            }

        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Runs on the main thread, as the listeners do.
     */
    class GetLastLocation implements Runnable {
        @Override
        public void run() {

            try {
                Looper.getMainLooper().quit();
            } catch (Exception e) {
            }

            locationManager.removeUpdates(locationListenerGps);
            locationManager.removeUpdates(locationListenerNetwork);

            Location net_loc = null, gps_loc = null;
            if (gps_enabled)
                gps_loc = locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (network_enabled)
                net_loc = locationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            //if there are both values use the latest one
            if (gps_loc != null && net_loc != null) {
                // Ties go to the network fix, since only a strictly newer GPS time wins.
                if (gps_loc.getTime() > net_loc.getTime())
                    locationResult.gotLocation(gps_loc);
                else
                    locationResult.gotLocation(net_loc);
                return;
            }

            if (gps_loc != null) {
                locationResult.gotLocation(gps_loc);
                return;
            }
            if (net_loc != null) {
                locationResult.gotLocation(net_loc);
                return;
            }
            // When neither enabled provider has a last known location, the callback receives null,
            // so implementations must handle a null Location.
            locationResult.gotLocation(null);
        }
    }

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }
}
