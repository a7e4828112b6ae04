package com.caldanix.fieldservice.utils.map;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.utils.LogToSD;

import java.util.Locale;

/**
 * Pure position helpers: formatting, distances, choosing the better of two fixes, and the prompt
 * that sends the user to the location settings.
 */
public abstract class PositionUtils {

    /**
     * A fix older than this compared with the other one is always beaten by the newer one.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Formats a position as degrees, minutes and seconds with hemisphere letters, for example
     * 48.2082, 16.3738 gives 48°12'29.5"N 16°22'25.7"E.
     */
    public static String getGPSCoordinatesAsDegrees(double latitude, double longitude) {
        return String.format("%s%s %s%s",
                toDegrees(latitude), latitude >= 0 ? "N" : "S",
                toDegrees(longitude), longitude >= 0 ? "E" : "W");
    }

    private static String toDegrees(double coordinate) {
        double value = Math.abs(coordinate);
        int degrees = (int) value;
        double minutesFull = (value - degrees) * 60;
        int minutes = (int) minutesFull;
        double seconds = (minutesFull - minutes) * 60;
        // Rounding can give 60.0 seconds; carry it so the text never shows 60".
        if (Math.round(seconds * 10) >= 600) {
            seconds = 0;
            minutes++;
            if (minutes == 60) {
                minutes = 0;
                degrees++;
            }
        }
        return String.format(Locale.US, "%d°%d'%.1f\"", degrees, minutes, seconds);
    }

    /**
     * Distance in metres along the WGS84 ellipsoid.
     */
    public static double distanceBetweenCoordinates(LatLng from, LatLng to) {
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }

    /**
     * Decides whether location should replace currentBestLocation. A missing new fix never wins
     * and a missing current one always loses. A fix more than two minutes newer wins and one more
     * than two minutes older loses. Otherwise the more accurate fix wins; a newer fix that is not
     * less accurate wins; a newer fix that is less accurate by at most 200 m wins only when it
     * comes from the same provider.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (location == null)
            return false;
        if (currentBestLocation == null)
            return true;

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer)
            return true;
        else if (isSignificantlyOlder)
            return false;

        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        if (isMoreAccurate)
            return true;
        else if (isNewer && !isLessAccurate)
            return true;
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
            return true;
        return false;
    }

    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null)
            return provider2 == null;
        return provider1.equals(provider2);
    }

    /**
     * Tells the user that GPS is off and offers to open the location settings. The context must
     * be an activity context, since a dialog is shown.
     */
    public static void buildAlertMessageNoGps(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.gpsDisabledEnableIt))
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        try {
                            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        } catch (ActivityNotFoundException e) {
                            LogToSD.write("buildAlertMessageNoGps", e.getMessage());
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }
}
