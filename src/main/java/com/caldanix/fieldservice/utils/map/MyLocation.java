/*
 * Fetches one location and hands it to a LocationResult, listening to the GPS and network
 * providers on the main looper. A provider delivers once it has reported at least three fixes and
 * then sends one more accurate than the requested limit. After 60 seconds without that, the
 * system's last known fixes are used instead. Counters, best fixes and the timer are shared across
 * the listeners, and getLocation must run before stop.
 */
package com.caldanix.fieldservice.utils.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class MyLocation {
    Handler timer1;
    LocationManager lm;
    LocationResult locationResult;
    int miAccurracy;
    boolean gps_enabled=false;
    boolean network_enabled=false;
    private Location locNetwork;
    private Location locGPS;
    
    private int mnNetworkTimes;
    private int mnGPSTimes;

    /**
     * Cancels the pending timeout and both listeners. Needs lm, which only getLocation sets.
     */
    public void stop(){
    	try{
    		Looper.getMainLooper().quit();
    	}catch(Exception ignored){		}
    	if (timer1!=null)
    		timer1.removeCallbacksAndMessages(null);
    	lm.removeUpdates(locationListenerGps);
    	lm.removeUpdates(locationListenerNetwork);
    }    
    public boolean getLocation(Context context, LocationResult result, int iAccurracy)
    {
        //I use LocationResult callback class to pass location value from MyLocation to user code.
        locationResult=result;
        miAccurracy = iAccurracy;
        mnGPSTimes = 0;
        mnNetworkTimes = 0;
        // The LocationManager is kept after the first call and reused.
        if(lm==null)
            lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        try{
        	// If the check throws, the flag keeps its previous value (false on a new instance).
        	gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch(Exception ex){
		}
        try{
        	network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }catch(Exception ex){
		}

        //don't start listeners if no provider is enabled
        if(!gps_enabled && !network_enabled)
            return false;
        
        try{
        
	        if(gps_enabled)
	            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListenerGps, Looper.getMainLooper());
	        if(network_enabled)
	            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListenerNetwork, Looper.getMainLooper());
	        timer1=new Handler(Looper.getMainLooper());
	        // After 60000 ms GetLastLocation takes over, on the main thread as the listeners, if no
	        // listener has cancelled it.
	        timer1.postDelayed(new GetLastLocation(), 60000);
            return true;
        }catch(Exception ex){
        	throw ex;
	    }
    }

    /**
     * Counts every fix, even inaccurate ones. With a limit of 10, fixes of accuracy 50, 50 and
     * then 8 deliver the third fix, since the count reaches 3 on an accurate one.
     */
    final LocationListener locationListenerNetwork = new LocationListener() {
    	@Override
        public void onLocationChanged(Location location) {
        	mnNetworkTimes++;        		
        	float acc = location.getAccuracy();
	        if ((acc < miAccurracy)){
	        	if (PositionUtils.isBetterLocation(location, locNetwork))
	        		locNetwork = location;
	        	// Delivery also cancels the timeout and both listeners, so the result is sent
	        	// once.
	        	if (mnNetworkTimes >=3)
	            {
	            	timer1.removeCallbacksAndMessages(null);
	            	locationResult.gotLocation(locNetwork);
	            	lm.removeUpdates(this);
	            	lm.removeUpdates(locationListenerGps);
	            	try{
	            		Looper.getMainLooper().quit();
	            	}catch(Exception ignored){		}
	            }
	        }    
    	}
    	@Override
		public void onProviderDisabled(String provider) {
		}
		@Override
		public void onProviderEnabled(String provider) {
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
    /**
     * Same rule as the network listener, but only GPS fixes are compared.
     */
    final LocationListener locationListenerGps = new LocationListener() {
        @Override
		public void onLocationChanged(Location location) {
        	mnGPSTimes++;        		
        	float acc = location.getAccuracy();
	        if ((acc < miAccurracy)){
	        	if (PositionUtils.isBetterLocation(location, locGPS))
	        		locGPS = location;
	        	if (mnGPSTimes >=3)
	            {
	            	timer1.removeCallbacksAndMessages(null);
	            	locationResult.gotLocation(locGPS);
	            	lm.removeUpdates(this);
	            	try{
	            		Looper.getMainLooper().quit();
	            	}catch(Exception ignored){		}
	            }
	        }    
	        // Any GPS fix, accurate or not, stops network updates, so GPS decides the result once
	        // it reports.
	        lm.removeUpdates(locationListenerNetwork);
        }
        @Override
		public void onProviderDisabled(String provider) {
		}
		@Override
		public void onProviderEnabled(String provider) {
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
    };
    
    /**
     * Uses the system's last known fixes, not the ones gathered by the listeners.
     */
    class GetLastLocation implements Runnable {
        @Override
		public void run() {
        	try{
        		Looper.getMainLooper().quit();
        	}catch(Exception ignored){		}

            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);

            Location net_loc=null, gps_loc=null;
            if(gps_enabled)
                gps_loc=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(network_enabled)
                net_loc=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            //if there are both values use the latest one
            if(gps_loc!=null && net_loc!=null){
            	// With both fixes present, the newer one by getTime wins.
            	if (gps_loc.getTime() > net_loc.getTime())
            		locationResult.gotLocation(gps_loc);
            	else
            		locationResult.gotLocation(net_loc);            	
                return;
            }

            if(gps_loc!=null){
                locationResult.gotLocation(gps_loc);
                return;
            }
            if(net_loc!=null){
                locationResult.gotLocation(net_loc);
                return;
            }
            // Callers must handle null when neither provider has a last known fix.
            locationResult.gotLocation(null);
        }
    }

    /**
     * Callback that receives the single result, which may be null.
     */
    public static abstract class LocationResult{
        public abstract void gotLocation(Location location);
    }
}
