package com.caldanix.fieldservice.utils.map;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.NetworkUtils;
import com.caldanix.fieldservice.utils.Triplet;

import io.realm.Realm;

/**
 * Sets a person's position, either from a GPS fix or by geocoding the person's address, and
 * copies it onto the visit that belongs to the person. The position is set on the person object
 * that was passed in; storing an unmanaged person stays with the caller.
 */
public abstract class PositionUpdater {

    /**
     * Accuracy in metres a GPS fix must beat to be used.
     */
    private static final int GPS_ACCURACY = 30;

    public interface PositionFoundListener {
        /**
         * Called on the UI thread once the person's position has been set. It is not called when
         * no position was found.
         */
        void onPositionFound(LatLng position);
    }

    /**
     * Asks whether to take the position from GPS or from the address. The address path needs an
     * internet connection; without one a toast is shown and nothing else happens.
     */
    public static void showUpdatePositionDialog(final Realm realm, final Person person, final Activity context, final PositionFoundListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(context.getString(R.string.update_location_using)).setPositiveButton("GPS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                updatePositionFromGps(realm, person, context, listener);
            }
        });

        builder.setNegativeButton(context.getString(R.string.address), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                if (NetworkUtils.testInternetConnection(context)) {
                    updatePositionFromAddress(realm, person, context, listener);
                }
            }
        });

        builder.create().show();
    }

    /**
     * Writes the position (null clears it) onto the visit whose householder is this person. A
     * person without a visit changes nothing.
     */
    public static void updateVisitPosition(Realm realm, LatLng position, Person person) {
        if (person == null)
            return;

        Visit visit = realm.where(Visit.class).equalTo("houseHolder", person.getId()).findFirst();
        if (visit != null)
            visit.setPosition(position);
    }

    /**
     * Sets the position on the person and its visit, then tells the listener. Runs on the UI
     * thread, where the caller's Realm and person live.
     */
    private static void applyPosition(Realm realm, Person person, LatLng position, PositionFoundListener listener) {
        person.setPosition(position);
        updateVisitPosition(realm, position, person);
        if (listener != null)
            listener.onPositionFound(position);
    }

    /**
     * Waits up to about a minute for a GPS fix with a progress dialog. With the GPS provider off
     * only the prompt to enable it is shown.
     */
    private static void updatePositionFromGps(final Realm realm, final Person person, final Activity context, final PositionFoundListener listener) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            PositionUtils.buildAlertMessageNoGps(context);
            return;
        }

        final ProgressDialog progress = new ProgressDialog(context);
        final MyLocation myLocation = new MyLocation();
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
            @Override
            public void gotLocation(final Location location) {
                // Handed on through the UI thread's queue, so the position is applied after
                // MyLocation has finished its own callback.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (progress.isShowing())
                                progress.dismiss();
                        } catch (Exception ignored) {
                        }

                        if (location == null) {
                            Toast.makeText(context, context.getString(R.string.no_location_found), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        applyPosition(realm, person, new LatLng(location.getLatitude(), location.getLongitude()), listener);
                    }
                });
            }
        };

        try {
            if (myLocation.getLocation(context, locationResult, GPS_ACCURACY)) {
                progress.setMessage(context.getString(R.string.finding_position_please_wait));
                progress.setCancelable(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        myLocation.stop();
                    }
                });
                progress.show();
            } else {
                Toast.makeText(context, context.getString(R.string.no_location_found), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            LogToSD.write("updatePositionFromGps", HelpFunctions.getStackTrace(e));
            Toast.makeText(context, context.getString(R.string.no_location_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Geocodes "address city country" in the background. An empty city is taken from the
     * device's last known position, whose country code also narrows the lookup.
     */
    private static void updatePositionFromAddress(final Realm realm, final Person person, final Activity context, final PositionFoundListener listener) {
        final String address = person.getAddress() != null ? person.getAddress() : "";
        final String city = person.getCity() != null ? person.getCity() : "";

        new AsyncTask<Void, Void, LatLng>() {
            private final ProgressDialog progress = new ProgressDialog(context);

            @Override
            protected void onPreExecute() {
                progress.setMessage(context.getString(R.string.finding_position_please_wait));
                progress.show();
            }

            @Override
            protected LatLng doInBackground(Void... params) {
                StringBuilder query = new StringBuilder(address);
                String countryCode = null;

                // Triplet order: country, city, country code.
                Triplet<String, String, String> here = PositionReceiver.getCityFromPosition(context);
                query.append(" ");
                if (city.isEmpty() && here != null && here.getSecond() != null)
                    query.append(here.getSecond());
                else
                    query.append(city);
                if (here != null) {
                    if (here.getFirst() != null)
                        query.append(" ").append(here.getFirst());
                    countryCode = here.getThird();
                }

                return PositionReceiver.getLatLongFromAddress(query.toString().trim(), context, countryCode);
            }

            @Override
            protected void onPostExecute(LatLng position) {
                try {
                    if (progress.isShowing())
                        progress.dismiss();
                } catch (Exception ignored) {
                }

                if (position == null) {
                    Toast.makeText(context, context.getString(R.string.no_location_found), Toast.LENGTH_SHORT).show();
                    return;
                }
                applyPosition(realm, person, position, listener);
            }
        }.execute();
    }
}
