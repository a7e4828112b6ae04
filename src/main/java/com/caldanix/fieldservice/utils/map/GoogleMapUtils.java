/*
 * Switches a Google map between hybrid, normal and an OpenStreetMap tile layer. It tracks at most
 * one OSM overlay in static state, so a layer added earlier can be removed before the type
 * changes. OSM tiles go through a disk cache that is opened once and reused.
 */
package com.caldanix.fieldservice.utils.map;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.jakewharton.disklrucache.DiskLruCache;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.StorageUtils;

import java.io.File;
import java.io.IOException;

public class GoogleMapUtils {
	/**
	 * The OSM overlay currently on a map, or null.
	 */
	private static TileOverlay overlay=null;

	/**
	 * Tile cache shared by every OSM overlay, opened once and reused.
	 */
	private static DiskLruCache diskCache=null;

	private static void setTileProvider(Context ctx, GoogleMap mMap){
		try {
			if (diskCache == null || diskCache.isClosed())
				diskCache = DiskLruCache.open(new File(StorageUtils.getTempFileDirectory(ctx)), 1, 4, 214748364L);
			CacheTileProvider tileProvider = new CacheTileProvider("osm", new OpenStreetMapTileProvider(), diskCache);
			overlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
		} catch (IOException e) {
			LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
		}
	}
	
	private static void removeTileProvider(){
		try{
			if (overlay!=null)
				overlay.remove();
			overlay = null;
		}catch( Exception ignored){}
	}
	
	public static void clearProvider(){
		removeTileProvider();
		// Also clears the field when remove() threw, since the catch in removeTileProvider skips
		// its own reset.
		overlay= null;
	}
	
	public static void setMapType(Context context, GoogleMap mMap,boolean satellite){
		if (null==context)
			return;
		boolean osm = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useOSM", false);
		removeTileProvider();
		// Satellite wins over the OSM preference.
		if (satellite){
			mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			mMap.resetMinMaxZoomPreference();
		}else if(osm){
			// MAP_TYPE_NONE hides Google's base tiles so only the OSM layer shows, and zoom is
			// capped at 19 for it. If the cache fails to open, no overlay is added and the map has
			// no base layer.
			mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
			setTileProvider(context,mMap);
			mMap.setMaxZoomPreference(19);
		}else{
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			mMap.resetMinMaxZoomPreference();
		}
	}
	
	
	public static void setMapTypeNoOSM(Context context, GoogleMap mMap,boolean satellite){
		if (null==context)
			return;
		// Still removes any OSM overlay a previous setMapType added.
		removeTileProvider();
		if (satellite){
			mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			mMap.resetMinMaxZoomPreference();
		}else{
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			mMap.resetMinMaxZoomPreference();
		}
	}
}
