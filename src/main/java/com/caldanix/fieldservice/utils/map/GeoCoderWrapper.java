/*
 * Turns coordinates or a place name into GeocoderAddress values, trying the platform geocoder
 * first and falling back to LocationIQ or a keyed Geocoder. Both lookups share one singleton and
 * the geocoderToUse switch, which carries across calls. A failure or an unusable Android result
 * moves later calls to the fallback. A fallback failure moves them back to Android. Each provider
 * object is built lazily on first use and reused after that.
 */
package com.caldanix.fieldservice.utils.map;

import android.content.Context;
import android.location.Address;

import com.valtefen.geocoder.Geocoder;
import com.valtefen.geocoder.LocationIQGeocoder;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.utils.LogToSD;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class GeoCoderWrapper {
	public static class GeocoderAddress{
		/**
		 * City falls back from locality to sub-locality to sub-admin area, and stays null only
		 * when all three are null.
		 */
		public GeocoderAddress(Address location) {
			String city=	location.getLocality();
			if (null==city)
				city=location.getSubLocality();
			if (null==city)
				 city=location.getSubAdminArea();
            this.city=city;
            this.country=location.getCountryName();
            this.street=location.getThoroughfare();
            // Keeps only the text before the first comma of the first address line, so "Main St 5,
            // 12345 Town" becomes "Main St 5".
            String addr = location.getAddressLine(0);
            if (addr!=null && addr.contains(","))
    			addr = addr.substring(0,addr.indexOf(','));
    		this.address=addr;
            this.streetNumber=location.getSubThoroughfare();
            this.postalCode =location.getPostalCode();
            this.latitude=location.getLatitude();
            this.longitude=location.getLongitude();
    		this.countryCode=location.getCountryCode();
            
		}
		public GeocoderAddress(com.valtefen.geocoder.Address location) {
			// A non-null post town wins over the locality.
			this.city=null==location.getPostTown()?location.getLocality():location.getPostTown();
            this.country=location.getCountry();
            this.street=location.getRoute();
            String route=location.getRoute();
            String number=location.getStreetNumber();
            // Joins route and number and trims the result: route "Main St" with a null number
            // gives "Main St", and both null give "".
            this.address=((null==route?"":route)+" "+(null==number?"":number)).trim();
            this.postalCode =location.getPostalCode();
            this.latitude=location.getLocation().latitude;
            this.longitude=location.getLocation().longitude;
    		this.countryCode=location.getCountryCode();
    		this.streetNumber=location.getStreetNumber();
		}
		public final String city;
		public final String country;
		public final String street;
		public final String address;
		public final String postalCode;
		public final String streetNumber;
		public final double latitude;
		public final double longitude;
		public final String countryCode;
	}
	
	
	/**
	 * Shared by the key choice and by the choice of fallback provider in getFromLocation.
	 */
	private static final Random rand = new Random();

	private static GeoCoderWrapper instance = null;

	/**
	 * Mutable state shared by both lookups. 0 tries Android first; 1 skips Android until a
	 * fallback call throws.
	 */
	private int geocoderToUse = 0; //0=Android , 1=Doctroir
	private Geocoder geocoderWithKey = null;//Doctroir Geocoder
	private android.location.Geocoder androidGeocoder = null;//android.location.Geocoder
	private LocationIQGeocoder locatiomIqGeocoder = null;

	private GeoCoderWrapper() {
	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static GeoCoderWrapper getInstance() {
		if (instance == null)
			instance = new GeoCoderWrapper();
		return instance;
	}

	// Picks one of several API keys at random to spread the request load
	private static String getGeoCoderKey() {
		// nextInt(10) yields 0 to 9, and 0 reaches the default return, so each of the ten keys is
		// equally likely. The key is fixed once geocoderWithKey is built.
		switch (rand.nextInt(10)) {
		case 1:
			return "YOUR_GOOGLE_GEOCODING_KEY_1";
		case 2:
			return "YOUR_GOOGLE_GEOCODING_KEY_2";
		case 3:
			return "YOUR_GOOGLE_GEOCODING_KEY_3";
		case 4:
			return "YOUR_GOOGLE_GEOCODING_KEY_4";
		case 5:
			return "YOUR_GOOGLE_GEOCODING_KEY_5";
		case 6:
			return "YOUR_GOOGLE_GEOCODING_KEY_6";
		case 7:
			return "YOUR_GOOGLE_GEOCODING_KEY_7";
		case 8:
			return "YOUR_GOOGLE_GEOCODING_KEY_8";
		case 9:
			return "YOUR_GOOGLE_GEOCODING_KEY_9";
		}
		return "YOUR_GOOGLE_GEOCODING_KEY_0";
	}

	/**
	 * Reverse geocoding returns at most one address, the first one, whatever maxResults is.
	 */
	public List<GeocoderAddress> getFromLocation(Context context, double latitude, double longitude, int maxResults) {
		List<GeocoderAddress> ret = new ArrayList<>();
		boolean androidFound = false; 
		if (geocoderToUse==0)
		try {
			if (null == androidGeocoder)
				androidGeocoder = new android.location.Geocoder(context, Locale.getDefault());
			List<Address> addresses = androidGeocoder.getFromLocation(latitude, longitude, maxResults);
			// An empty Android answer triggers the fallback for this call only and leaves
			// geocoderToUse unchanged.
			if (addresses.isEmpty())
				androidFound =true;
			else {
				GeocoderAddress item = new GeocoderAddress(addresses.get(0));
				// A result with no city is dropped and switches to the fallback, which then runs
				// in this same call because the check below comes after.
				if (item.city == null) {
					geocoderToUse = 1;
				}else {
					ret.add(item);
				}
			}
		} catch (Exception e) {
			LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
			geocoderToUse = 1;
		}
		if (geocoderToUse==1 || androidFound)  
		try {
		    List<com.valtefen.geocoder.Address>	addresses=null;
			// nextInt() can be negative, but the remainder is 0 for about one value in three, so
			// the keyed Geocoder gets roughly a third of the calls and LocationIQ the rest.
			if( rand.nextInt() % 3 == 0){
				if (null == geocoderWithKey)
					geocoderWithKey = new Geocoder(context, Locale.getDefault(), getGeoCoderKey());
				addresses = geocoderWithKey.getFromLocation(latitude, longitude, maxResults, true);
			}else {
				if (null == locatiomIqGeocoder)
					locatiomIqGeocoder = new LocationIQGeocoder(context, Locale.getDefault(), "YOUR_LOCATIONIQ_KEY");
				addresses = locatiomIqGeocoder.getFromLocation(latitude, longitude, maxResults, true);
			}	
			if (!addresses.isEmpty())
				ret.add(new GeocoderAddress(addresses.get(0)));
		} catch (Exception e) {
			LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
			// A failed fallback sends the next call back to Android. This call returns an empty
			// list.
			geocoderToUse = 0;
		}
		return ret;
	}

	/**
	 * Unlike reverse lookup, every address found is kept. Android results without a city do not
	 * trigger the switch. The fallback here is always LocationIQ.
	 */
	public List<GeocoderAddress> getFromLocationName(Context context, String locationName, int maxResults, String currentCountry) {
		List<GeocoderAddress> ret = new ArrayList<>();
		boolean androidFound = false; 
		if (geocoderToUse==0)
			try {
				if (null == androidGeocoder)
					androidGeocoder = new android.location.Geocoder(context, Locale.getDefault());
				List<Address> addresses = androidGeocoder.getFromLocationName(locationName, maxResults);
				if (addresses.isEmpty())
					androidFound =true;
				else 
					for (Address a : addresses) {
						ret.add(new GeocoderAddress(a));
					}
			} catch (Exception e) {
				LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
				geocoderToUse = 1;
			}
			if (geocoderToUse==1 || androidFound)  
				try {
					List<com.valtefen.geocoder.Address>	addresses=null;
					if (null == locatiomIqGeocoder)
						locatiomIqGeocoder = new LocationIQGeocoder(context, Locale.getDefault(), "YOUR_LOCATIONIQ_KEY");
					// currentCountry is passed only to the fallback, so it can narrow the search
					// there.
					addresses = locatiomIqGeocoder.getFromLocationName(locationName, currentCountry, maxResults, true);
					if (!addresses.isEmpty())
						for (com.valtefen.geocoder.Address a : addresses) {
							ret.add(new GeocoderAddress(a));
						}
				} catch (Exception e) {
					LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
					geocoderToUse = 0;
				}
    return ret;
    }	
}
