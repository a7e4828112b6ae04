/*
 * Switches a GoogleMap between satellite, normal and OpenStreetMap tile rendering, based on a flag
 * and the "useOSM" preference. OSM mode draws tiles through a CacheTileProvider backed by one
 * static disk cache. The resulting overlay is held statically so that the next switch can remove
 * it before adding anything new.
 */
package com.caldanix.fieldservice.helpfunctions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class GoogleMapUtils {

    /**
     * The overlay added by the last OSM switch, kept so that setMapType can remove it before
     * changing the map type.
     */
    static private TileOverlay mOverlay = null;

    /**
     * Tile cache shared by every OSM overlay, opened once and reused.
     */
    static private DiskLruCache mDiskLruCache = null;


    static private void setTileProvider(Context context, GoogleMap mGoogleMap)
    {

        try {

            // The external cache directory is null when shared storage is unavailable, which is
            // why the internal cache directory is the fallback.
            File dir = context.getExternalCacheDir();

            if (dir == null)
                dir = context.getCacheDir();

            if (mDiskLruCache == null || mDiskLruCache.isClosed())
                mDiskLruCache = DiskLruCache.open(dir, 1, 4, 214748364);
            TileProvider mThreeDMapProvider = new CacheTileProvider("osm", new OpenStreetMapTileProvider(), mDiskLruCache);

            mOverlay = mGoogleMap.addTileOverlay(new TileOverlayOptions()
                    .tileProvider(mThreeDMapProvider));
        } catch (IOException e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
        }

    }

    static private void removeTileProvider()
    {
        try {
            if (mOverlay != null)
                mOverlay.remove();
            mOverlay = null;
        } catch (Exception e) {}
    }

    public static void clearProvider() {
        removeTileProvider();
        mOverlay = null;
    }

    public static void setMapType(Context context, GoogleMap map, boolean satelliteMap)
    {
        // With a null context nothing happens, and any existing overlay stays on the map.
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean useOsm = prefs.getBoolean("useOSM", false);
            removeTileProvider();
            if (satelliteMap) {
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                map.resetMinMaxZoomPreference();
            }
            else {
                if (useOsm) {
                    // MAP_TYPE_NONE hides the base map, so only the OSM overlay is drawn, and zoom
                    // is capped at 19.
                    map.setMapType(GoogleMap.MAP_TYPE_NONE);
                    setTileProvider(context, map);
                    map.setMaxZoomPreference(19.0f);
                }
                else {
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    map.resetMinMaxZoomPreference();
                }
            }
        }
    }
}
