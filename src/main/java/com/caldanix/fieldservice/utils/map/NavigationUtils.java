package com.caldanix.fieldservice.utils.map;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Starts navigation in a supported map app the user picks, or in Google Maps by default. Every
 * launch failure ends in the same error crouton rather than an exception.
 */
public class NavigationUtils {
    public static void navigateTo(final LatLng destination, final Activity context) {
        // Names come back in a fixed order (Google Maps, Maps.me, Waze, 2gis), and the dialog
        // lists them in that order.
        final List installedMapApps = getInstalledMapApps(context);

        // if more than 1 map is installed -> ask what to use. Else use the GoogleMaps App
        if (installedMapApps.size() > 1) {
            // With zero or one detected app, the else branch always opens Google Maps. If that app
            // is missing, the caught launch error shows the crouton.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.app_to_use));
            // setItems needs an array, so the list is copied in order. Array index i matches the
            // list index that arrives as "which" below.
            String[] dialogArr = new String[installedMapApps.size()];
            int i = 0;
            for (Object entry : installedMapApps) {
                dialogArr[i] = (String) entry;
                i++;
            }
            builder.setItems(dialogArr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Matching is by substring of the display name, so these tests must stay in
                    // step with the names added in getInstalledMapApps. "Maps.me" is the only name
                    // containing ".me". A name that matches none of them only dismisses the
                    // dialog.
                    if (((String) installedMapApps.get(which)).contains("Google")) {
                        navigateToUsingMaps(destination, context);
                    } else if (((String) installedMapApps.get(which)).contains(".me")) {
                        navigateToUsingMapsMe(destination, context);
                    } else if (((String) installedMapApps.get(which)).contains("Waze")) {
                        navigateToUsingWaze(destination, context);
                    } else if (((String) installedMapApps.get(which)).contains("2gis")) {
                        navigateToUsing2gis(destination, context);
                    }
                }
            });
            builder.create().show();
        } else {
            navigateToUsingMaps(destination, context);
        }
    }

    private static void navigateToUsingMaps(LatLng latLng, Activity context) {
        try {
            // Double.toString ignores the locale, so coordinates always use a dot, e.g.
            // "48.2,16.37".
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/?daddr=" + Double.valueOf(
                            latLng.latitude).toString() + "," + Double.valueOf(latLng.longitude).toString()));
            // Pins the Google Maps activity. If it is absent, startActivity throws and the catch
            // below shows the error.
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            context.startActivity(intent);
        } catch (Exception e) {
            Crouton.makeText(context, context.getString(R.string.errNavigationNotFound), Style.ALERT).show();
        }
    }

    private static void navigateToUsingMapsMe(LatLng latLng, Activity context) {
        try {
            // Targets the same package that isMapsMeInstalled checks. Coordinates are passed as
            // double extras, so no number formatting is involved.
            Intent intent = new Intent("com.mapswithme.maps.pro.action.BUILD_ROUTE");
            intent.setPackage("com.mapswithme.maps.pro");
            intent.putExtra("lat_to", latLng.latitude);
            intent.putExtra("lon_to", latLng.longitude);
            intent.putExtra("daddr", "End point");
            intent.putExtra("router", "vehicle");
            context.startActivity(intent);
        } catch (Exception e) {
            Crouton.makeText(context, context.getString(R.string.errNavigationNotFound), Style.ALERT).show();
        }
    }

    private static void navigateToUsingWaze(LatLng latLng, Activity context) {
        try {
            // Locale.US keeps the decimal point. 48.2 becomes "48.200000"; a German locale would
            // give "48,200000", and that comma would break the ll pair.
            Locale locale = Locale.US;
            String uri = String.format(locale, "waze://?ll=%f,%f&navigate=yes", latLng.latitude, latLng.longitude);
            // Launch Waze to look for navigation directions.
            context.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            );
        } catch (Exception e) {
            Crouton.makeText(context, context.getString(R.string.errNavigationNotFound), Style.ALERT).show();
        }
    }

    private static void navigateToUsing2gis(LatLng latLng, Activity context) {
        try {
            Locale locale = Locale.US;
            // Same Locale.US reasoning as for Waze. %f always writes six decimals.
            String uri = String.format(locale, "dgis://2gis.ru/routeSearch/rsType/car/to/%f,%f", latLng.latitude, latLng.longitude);
            // Launch 2gis to look for navigation directions.
            context.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            );
        } catch (Exception e) {
            Crouton.makeText(context, context.getString(R.string.errNavigationNotFound), Style.ALERT).show();
        }
    }



    /**
     * returns a List of all installed map-applications
     *
     * @param ctx the Context which is used to check the installed apps
     * @return list of app-names
     */
    private static List<String> getInstalledMapApps(Context ctx) {
        // Each check is independent. An empty list is a valid result and leads to the Google Maps
        // default.
        List<String> installedApps = new ArrayList<String>();
        if (isMapsInstalled(ctx)) {
            installedApps.add("Google Maps");
        }
        if (isMapsMeInstalled(ctx)) {
            installedApps.add("Maps.me");
        }
        if (isWazeInstalled(ctx)) {
            installedApps.add("Waze");
        }
        if (is2gisInstalled(ctx)) {
            installedApps.add("2gis");
        }
        return installedApps;
    }

    /**
     * checks if Google-maps is installed
     *
     * @param ctx the Context which is used to check if this app is installed
     * @return true if Google-maps is installed, else false
     */
    private static boolean isMapsInstalled(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        try {
            pm.getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * checks if mapsWithMe is installed
     *
     * @param ctx the Context which is used to check if this app is installed
     * @return true if mapsWithMe is installed, else false
     */
    private static boolean isMapsMeInstalled(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        try {
            pm.getApplicationInfo("com.mapswithme.maps.pro", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * checks if WAZE is installed.
     *
     * @param ctx the Context which is used to check if this app is installed
     * @return true if WAZE is installed, else false
     */
    private static boolean isWazeInstalled(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        try {
            pm.getApplicationInfo("com.waze", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * checks if 2gis is installed.
     *
     * @param ctx the Context which is used to check if this app is installed
     * @return true if 2gis is installed, else false
     */
    private static boolean is2gisInstalled(Context ctx) {
        // Unlike the other checks, this asks for any activity handling the dgis scheme rather than
        // a package name. Any app registering that scheme counts here.
        boolean result = false;
        try {
            Intent testIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("dgis://"));
            PackageManager pckManager = ctx.getPackageManager();
            List activityList = pckManager.queryIntentActivities(testIntent, 0);
            int size = activityList.size();
            if (size > 0)
                result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Address-based navigation always goes through a geo: intent, with no app chooser.
     */
    public static void navigateTo(String address, Activity context) {
        navigateToUsingMaps(address, context);
    }

    public static void navigateToUsingMaps(String address, Activity context) {
        try {
            // Encoding keeps spaces and commas intact inside the q parameter, e.g. "Elm Road 5"
            // becomes "Elm+Road+5". No class is set, so any app that handles geo: may take it.
            String encodedAddress = URLEncoder.encode(address, "utf-8");
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("geo:0,0?q=" + encodedAddress)));
        } catch (Exception e) {
            Crouton.makeText(context, context.getString(R.string.errNavigationNotFound), Style.ALERT).show();
        }
    }
}
