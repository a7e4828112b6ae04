/*
 * Finds the city and country of the device's last known position on a background thread and
 * reports them to a listener on the main thread. A non-blank city given to the constructor is
 * kept, and only the country is looked up. A blank city shows a wait dialog and triggers a reverse
 * geocode of the last known position through the shared GeoCoderWrapper. The listener receives the
 * city and country fields, and either may be null.
 */
package com.caldanix.fieldservice.helpfunctions;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.R;

import java.util.List;

public class GetCurrentCityTask extends AsyncTask<Void, Integer, String> {

        private final ProgressDialog dialog;
        private final CurrentCityListener mListener;
        private final Context mContext;
        /**
         * Filled by the constructor or by doInBackground. onPostExecute reads these fields, not
         * its result parameter.
         */
        private String city = null;
        private String country = null;

        public GetCurrentCityTask(CurrentCityListener listener, Context context, String city) {
            dialog = new ProgressDialog(context);
            this.mListener = listener;
            this.mContext = context;
            this.city = city;
        }


        @Override
        protected void onPreExecute() {
            // The dialog is shown only when the city must be looked up, matching the condition in
            // doInBackground.
            if (city == null || city.trim().length() == 0) {
                dialog.setMessage(mContext.getString(R.string.pleasewait));
                dialog.show();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (dialog.isShowing())
                {
                    dialog.dismiss();
                }
            } catch (Exception e) {

            }


            try {
                // Exceptions thrown by the listener are swallowed here, so a failing callback does
                // not propagate out of onPostExecute.
                mListener.onGotCurrentCityComplete(city, country);
            } catch (Exception e) {

            }
        }


        @Override
        protected String  doInBackground(Void... arg0) {

            HelpFunctions.posFromAddressLog("getCurrentCity 1");

            if (city == null || city.trim().length() == 0) {
                LatLng pos = PositionHelper.getLastKnownLocation(mContext);
                if (pos != null) {
                    try {
                        List<GeoCoderWrapper.GeocoderAddress> addr = GeoCoderWrapper.getInstance().getFromLocation(mContext, pos.latitude, pos.longitude, 1);
                        if (addr.isEmpty() == false) {
                            city = addr.get(0).city;
                            country = addr.get(0).country;
                        }
                    } catch (Exception e) {
                        LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
                    }
                }
            }

            // Runs when the city was given, or when the first lookup found no country. It geocodes
            // the last known position again and takes only the country, so a given city is never
            // overwritten.
            if (country == null || country.trim().length() == 0) {
                LatLng pos = PositionHelper.getLastKnownLocation(mContext);
                if (pos != null) {
                    try {
                        List<GeoCoderWrapper.GeocoderAddress> addr = GeoCoderWrapper.getInstance().getFromLocation(mContext, pos.latitude, pos.longitude, 1);
                        if (addr.isEmpty() == false) {
                            country = addr.get(0).country;
                        }
                    } catch (Exception e) {
                        LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
                    }
                }
            }

            HelpFunctions.posFromAddressLog(country);

            return city;
        }

    public interface CurrentCityListener
    {
        void onGotCurrentCityComplete(String city, String country);
    }

}
