/*
 * Serves map tiles to the Google Maps tile overlay from a fresh local file cache, then an optional
 * offline cache, and only then from the wrapped OpenStreetMap provider. getTile builds the cached
 * file paths from the tile coordinates and picks the first source that passes useCacheFile's age
 * check. Tiles fetched from the provider are written back into the local cache. Any I/O failure
 * yields a null tile.
 */
package com.caldanix.fieldservice.helpfunctions;

import android.content.Context;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.caldanix.fieldservice.utils.map.OpenStreetMapTileProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * The OpenStreetMapCacheTileProvider class provides OpenStreetMap tiles to the GoogleMaps v2 library.
 *
 * Tiles are kept in a file cache (and optionally read from an offline cache) before
 * falling back to the wrapped tile provider.
 */
public class OpenStreetMapCacheTileProvider implements TileProvider {
    /** The size of the copy buffer. */
    private static final int BUFFER_SIZE = 0x4000;

    /**
     * Maximum age in milliseconds for offline-cache files, compared against the file age computed
     * in useCacheFile.
     */
    private static final long OFFLINE_CHACHE_AGING = 118719488L;

    /** The aging of the cache to force re-download. */
    private static final long CHACHE_AGING = 1000 * 60 * 60 * 24 * 7;
    
    private Date date = null;

	private final OpenStreetMapTileProvider provider;
	private final String sCachePath;
    private final String sOfflineCachePath;
	private final Context context;

	public OpenStreetMapCacheTileProvider(Context context, String sCachePath, String sOfflineCachePath) {
		provider = new OpenStreetMapTileProvider();
		this.context = context;
		this.sCachePath = sCachePath;
		this.sOfflineCachePath = sOfflineCachePath;
	}

	private void createCacheDir() {
		File dir = new File(sCachePath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	@Override
	public Tile getTile(int x, int y, int z) {
		// Cache files are named "x_y_z.png", so tile (3,5,10) is stored as "<cache>/3_5_10.png".
		String sFilePath = String.format("%s/%d_%d_%d.png", sCachePath, x, y,
				z);

        File fTileFile = new File(sFilePath);

        File fOfflineTileFile = null;
        if (sOfflineCachePath != null) {
            sFilePath = String.format("%s/%d_%d_%d.png", sOfflineCachePath, x, y, z);
            fOfflineTileFile = new File(sFilePath);
        }

		Tile tile = null;

		try {

			// The order matters: a fresh internal copy wins, the offline copy is the second
			// choice, and the network is the last resort.
			if (useCacheFile(fTileFile, CHACHE_AGING)) {
				// from internal
				tile = new Tile(256, 256, readTileImage(fTileFile));
			} else if (sOfflineCachePath != null && useCacheFile(fOfflineTileFile, OFFLINE_CHACHE_AGING)) {
                // from offline cache
                tile = new Tile(256, 256, readTileImage(fOfflineTileFile));
            } else {
				// from the tile provider, stored in the cache
				createCacheDir();
				// Only the internal cache is written, so the offline cache is read-only here and a
				// stale offline file keeps being skipped.
				tile = provider.getTile(x, y, z);
				if (tile != null) {

					// Rewriting the file resets its lastModified, which restarts its seven-day
					// lifetime.
					FileOutputStream fos = new FileOutputStream(fTileFile);
					try {
						fos.write(tile.data);
					} finally {
						fos.close();
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			// Returning null tells the map that no tile is available for these coordinates.
			tile = null;
		}

		return tile;
	}

	private boolean useCacheFile(File fFile, long lAge) {
	    boolean bUseFile = false;
	    
	    if (date == null) {
	    	date = new Date();
	    }
	    
        // Missing or zero-length files are never used, so a truncated write falls through to a
        // fresh download.
        if (fFile.exists() && fFile.length() > 0) {
            // Example: a file modified three days ago has an age of 259,200,000 ms, which is below
            // 604,800,000, so the file is used.
            long fileAge = System.currentTimeMillis() - fFile.lastModified();

            if (fileAge < lAge)
            {
                bUseFile = true;
            }
        }
        return bUseFile;
	}

	/**
	 * Reads the whole file in 16 KB chunks; returns null when reading fails or memory runs out.
	 */
	private byte[] readTileImage(File file) {
		InputStream in = null;
		ByteArrayOutputStream buffer = null;

		byte[] dataBuffer = null;

		try {
			in = new BufferedInputStream(new FileInputStream(file));
			buffer = new ByteArrayOutputStream();

			int nRead;
			byte[] data = new byte[BUFFER_SIZE];

			while ((nRead = in.read(data, 0, BUFFER_SIZE)) != -1) {
				buffer.write(data, 0, nRead);
			}

			buffer.flush();

			dataBuffer = buffer.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
	        e.printStackTrace();
	    } finally {
			// Both streams are closed independently, and close errors are swallowed so the read
			// result still returns.
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
			try {
				if (buffer != null)
					buffer.close();
			} catch (Exception e) {
			}
		}
		return dataBuffer;
	}
}
