package com.caldanix.fieldservice.helpfunctions;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.utils.NetworkUtils;
import com.caldanix.fieldservice.utils.map.PositionReceiver;
import com.caldanix.fieldservice.utils.map.PositionUtils;

/**
 * Position and connection helpers under the names the older screens call. Each one does the same
 * as its counterpart in utils.map.PositionReceiver, utils.map.PositionUtils or
 * utils.NetworkUtils; geocoding goes through utils.map.GeoCoderWrapper.
 */
public abstract class PositionHelper {

    /**
     * Receives street, house number, city and postcode of a reverse-geocoded point; all four are
     * null when nothing was found.
     */
    public interface GetAddressListener extends PositionReceiver.GetAddressListener {
    }

    /**
     * The most recent fix among the enabled providers, or null.
     */
    public static LatLng getLastKnownLocation(Context context) {
        return PositionReceiver.getLastKnownLocation(context);
    }

    /**
     * Geocodes the address text; among several results the one nearest to the last known
     * location is taken. Blocks, so it must not run on the UI thread. Returns null when nothing
     * is found.
     */
    public static LatLng getLatLongFromAddress(String strAddress, Context context) {
        return PositionReceiver.getLatLongFromAddress(strAddress, context, null);
    }

    /**
     * Reverse-geocodes latLng in the background. The result is also kept for
     * PositionReceiver.getFound..., so a null listener still fills those values.
     */
    public static void getAddressFromLatLong(Context context, LatLng latLng, GetAddressListener listener) {
        PositionReceiver.getAddressFromLatLong(context, latLng, listener);
    }

    /**
     * Shows a toast when there is no connection.
     */
    public static boolean testInternetConnection(Context context) {
        return NetworkUtils.testInternetConnection(context);
    }

    public static boolean testInternetConnectionNoMessage(Context context) {
        return NetworkUtils.testInternetConnectionNoMessage(context);
    }

    /**
     * Offers to open the location settings; context must be an activity.
     */
    public static void buildAlertMessageNoGps(Context context) {
        PositionUtils.buildAlertMessageNoGps(context);
    }
}
