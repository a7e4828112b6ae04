/*
 * Finds the device's current city, country and country code off the UI thread from the last known
 * position, then reports them to a CurrentCityListener. A city supplied by the caller skips the
 * city lookup and the progress dialog.
 */
package com.caldanix.fieldservice.utils.map;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.utils.LogToSD;

import java.util.List;

public class GetCurrentCityTask extends AsyncTask<Void, Integer, String>{

	private final ProgressDialog dialog;
	private final Context mContext;
	private final CurrentCityListener mListener;
	/**
	 * Static, so a country found by one task is reused by every later task and its second lookup
	 * is skipped.
	 */
	private static String country = null;
	private static String countryCode = null;
	private String city = null;

	public GetCurrentCityTask(CurrentCityListener mListener,Context context, String city) {
	    this.dialog = new ProgressDialog(context);
	    this.mListener = mListener;
	    this.mContext = context;
	    this.city=city;
	}

    @Override
    protected void onPreExecute() {
    	// The dialog appears only when a lookup will run, which matches the check in
    	// doInBackground.
    	if (null==this.city || this.city.trim().length()==0){
	        this.dialog.setMessage(mContext.getString(R.string.strFindingPosition));
	        this.dialog.show();
    	}
    }

    @Override
    protected void onPostExecute(final String str) {
        try {
            // The dialog may never have been shown, or the window may be gone by now.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }catch (Exception ignored){}
        try {
            // Reports the fields rather than the returned string, so the caller's city passes
            // through unchanged when no lookup ran.
            mListener.onGotCurrentCityComplete(city,country,countryCode);
        }catch (Exception ignored){}
    }

    @Override
	protected String doInBackground(Void... params) {
    	if (null==this.city || this.city.trim().length()==0)
    	{
	    	LatLng pos = PositionReceiver.getLastKnownLocation(mContext);
	    	if (pos!=null)
	    	{
	    		try {    				
	    			List<GeoCoderWrapper.GeocoderAddress> addresses = GeoCoderWrapper.getInstance().getFromLocation(mContext, pos.latitude, pos.longitude, 1);
	    			if (!addresses.isEmpty()){
	    				city=addresses.get(0).city;
	    				country = addresses.get(0).country;
	    				countryCode=addresses.get(0).countryCode;
	    			}
	    		} catch (Exception e) {
	    			LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
	    		} 	
	        }
    	}
    	// Runs when the first lookup was skipped or found no country, reverse-geocoding the same
    	// last known position again.
    	if (null==country || country.trim().length()==0){
	    	LatLng pos = PositionReceiver.getLastKnownLocation(mContext);
	    	if (pos!=null)
	    	{
	    		try {
	    			List<GeoCoderWrapper.GeocoderAddress> addresses = GeoCoderWrapper.getInstance().getFromLocation(mContext, pos.latitude, pos.longitude, 1);
	    			if (!addresses.isEmpty()){
	    				country = addresses.get(0).country;
	    				countryCode=addresses.get(0).countryCode;
	    			}
	    		} catch (Exception e) {
	    			LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
	    		} 	
	        }
	    }
		return city;
    }
    
    public interface CurrentCityListener {
    	void onGotCurrentCityComplete(String city_,String country_, String countryCode_);
    }   
}
