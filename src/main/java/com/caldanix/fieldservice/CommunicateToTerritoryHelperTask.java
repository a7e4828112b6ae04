/*
 * Sends a territory's visit locations to the territory helper service in the background and, if
 * asked, returns the territory there. The constructor reads the city, territory id and a default
 * position from the wizard's territory on the calling thread. doInBackground loads the visits by
 * id, reverse-geocodes the default position for a city, then makes the update, add and optional
 * return calls. The result is a message string: null means every call succeeded, and otherwise it
 * is the first error. onPostExecute closes the spinner, shows any error as a toast and reports
 * success or failure to the listener.
 */
package com.caldanix.fieldservice;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.caldanix.fieldservice.helpfunctions.GeoCoderWrapper;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;
import com.caldanix.fieldservice.helpfunctions.TerritoryHelperCommunicator;
import com.caldanix.fieldservice.internal.LatLngEx;
import com.caldanix.fieldservice.internal.Visit;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

class CommunicateToTerritoryHelperTask extends AsyncTask<Void, Integer, String> {

    /**
     * When false, doInBackground skips the return call, so only the location lists are sent.
     */
    final boolean returnToTH;
    /**
     * Starts as the territory's stored city; doInBackground replaces it with a geocoded city when
     * one is found.
     */
    String city;
    long territoryId;
    /**
     * Centre of the territory border's bounding box, or (0,0) when the border has no points; used
     * for geocoding and passed to addNewLocations.
     */
    LatLng posDefault;

    /**
     * Visit ids only; they are resolved to Visit objects from Realm in doInBackground.
     */
    List<Long> visitsToAdd;
    List<Long> visitsToUpdate;
    List<String> streetsForAdding;
    List<String> streetsForUpdate;

    final ReturnTerritoryWizard wizard;
    final ReturnTerritoryWizard.FinishedTerritoryHelperCommunication listener;
    private ProgressDialog dialog;

    boolean worked;
    String comment;

    public CommunicateToTerritoryHelperTask(ReturnTerritoryWizard wizard, List<Long> visitsToUpdate, List<Long> visitsToAdd, List<String> streetsForUpdate, List<String> streetsForAdding, boolean worked, String comment, ReturnTerritoryWizard.FinishedTerritoryHelperCommunication listener, boolean returnToTH)
    {
        this.wizard = wizard;
        this.listener = listener;
        this.returnToTH = returnToTH;
        this.dialog = new ProgressDialog(wizard);

        city = wizard.territory.getCity();
        territoryId = HelpFunctions.getTerritoryId(wizard.territory);
        // Example: border points (1,2) and (3,6) give a box whose centre, and so posDefault, is
        // (2,4).
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLngEx point : wizard.territory.getTerritoryBorder()) {
            builder.include(new LatLng(point.getLatitude(), point.getLongitude()));
        }
        // LatLngBounds.Builder.build() throws when no point was included, so an empty border takes
        // the (0,0) branch instead.
        if (!wizard.territory.getTerritoryBorder().isEmpty()) {
            posDefault = builder.build().getCenter();
        } else {
            posDefault = new LatLng(0,0);
        }

        this.visitsToAdd = visitsToAdd;
        this.visitsToUpdate = visitsToUpdate;
        this.streetsForAdding = streetsForAdding;
        this.streetsForUpdate = streetsForUpdate;
        this.comment = comment;
        this.worked = worked;
    }

    @Override
    protected void onPreExecute() {
        dialog.setMessage(wizard.getString(R.string.communicating));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(String message) {
        try {
            // Dismissal errors are swallowed so that the toast and the listener call below still
            // happen.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            // Ignore...
        }
        // A null message means success; an error message is shown as a toast and the listener gets
        // false, so the listener is called exactly once either way.
        boolean success = false;
        if(message != null) {
            Toast.makeText(wizard, message, Toast.LENGTH_SHORT).show();
        } else {
            success = true;
        }
        listener.onFinished(success);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // Looper.prepare throws if this pool thread already has a Looper, as happens when the
            // thread is reused; that failure is only logged and the work goes on.
            Looper.prepare();
        } catch(Exception e) {
            LogToSD.write("Prepare looper", e.getMessage());
        }

        List<Visit> visitsForUpdate = new ArrayList<>();
        List<Visit> visitsForAdding = new ArrayList<>();
        Realm visitRealm = Realm.getDefaultInstance();
        // findFirst returns null for an id with no matching Visit, and that null is still added to
        // the list.
        for(Long id : visitsToUpdate) {
            visitsForUpdate.add(visitRealm.where(Visit.class).equalTo("id", id).findFirst());
        }
        for(Long id : visitsToAdd) {
            visitsForAdding.add(visitRealm.where(Visit.class).equalTo("id", id).findFirst());
        }

        List<GeoCoderWrapper.GeocoderAddress> fromLocation = null;
        try {
            fromLocation = GeoCoderWrapper.getInstance().getFromLocation(wizard, posDefault.latitude, posDefault.longitude, 1);
        } catch (Exception e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
        }
        // Only the first geocoder result is used; if there is none or the lookup threw, the
        // territory's stored city is kept.
        if (fromLocation != null && fromLocation.size() > 0) {
            city = fromLocation.get(0).city;
        }

        // All requests run even when an earlier one fails. Errors are chosen in order: update,
        // then add, then return, so an update error hides the others.
        String errorUpdate = TerritoryHelperCommunicator.updateExistingLocations(wizard, visitsForUpdate, streetsForUpdate, city, territoryId);
        String errorNew = TerritoryHelperCommunicator.addNewLocations(wizard, visitsForAdding, streetsForAdding, city, territoryId, posDefault);
        String error = null;
        if(returnToTH) {
            error = TerritoryHelperCommunicator.returnTerritory(wizard, territoryId, worked, comment);
        }
        // Closed only after the requests are done, because the Visit objects read above belong to
        // this Realm instance.
        visitRealm.close();
        if (errorUpdate != null) {
            return errorUpdate;
        } else if (errorNew != null) {
            return errorNew;
        } else if (error != null) {
            return error;
        }

        return null;
    }
}
