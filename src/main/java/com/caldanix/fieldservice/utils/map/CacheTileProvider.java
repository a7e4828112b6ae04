/*
 * Wraps another TileProvider with a disk cache. getTile builds a key from zoom, y, x and the layer
 * tag, and returns a cached tile if one exists and is under 90 days old. Otherwise it asks the
 * wrapped provider and stores any non-null tile it returns. Each cache entry holds four values by
 * index (image bytes, height, width and write time in milliseconds), each written and read through
 * a helper that closes its stream. The DiskLruCache needs a value count of at least four. IO and
 * illegal-state errors count as a cache miss or a failed store, so getTile still falls back to the
 * wrapped provider.
 */
package com.caldanix.fieldservice.utils.map;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.jakewharton.disklrucache.DiskLruCache;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.utils.LogToSD;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressWarnings("WeakerAccess")
public class CacheTileProvider implements TileProvider {
    private final static String TAG = "CacheTileProvider";
    /**
     * Added to every key, so layers sharing one cache do not overwrite each other's tiles.
     */
    private final String mKeyTag;
    private final TileProvider mTileProvider;
    /**
     * If the cache is closed, get and edit throw IllegalStateException, which the methods below
     * catch and log.
     */
    private DiskLruCache mCache;

    /**
     * Creates a new CacheTileProvider, that is used for caching a map layer.
     *
     * @param key          key identifying the cached content in the cache
     * @param tileProvider TileProvider that is used if the requested tile doesn't exist in the cache
     * @param cache        cache drive
     */
    public CacheTileProvider(String key, TileProvider tileProvider, DiskLruCache cache) {
        mKeyTag = key;
        mTileProvider = tileProvider;
        mCache = cache;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        String key = generateKey(x, y, zoom, mKeyTag);
        Tile tile = getCachedTile(key);
        if (tile == null) {
            // Reached on a miss, an error or an expired entry; a null result is returned as-is and
            // is never cached.
            tile = mTileProvider.getTile(x, y, zoom);
            if (tile != null) {
                cacheTile(key, tile);
            }
        }
        return tile;
    }

    private Tile getCachedTile(String key) {
        try {
            // A null snapshot means there is no committed entry for this key.
            DiskLruCache.Snapshot stream = mCache.get(key);
            if (stream == null) {
                return null;
            }
            byte[] data = readStreamAsByteArray(stream.getInputStream(0));
            int height = readStreamAsInt(stream.getInputStream(1));
            int width = readStreamAsInt(stream.getInputStream(2));
            // Must use the same indices that cacheTile writes: 0 data, 1 height, 2 width, 3
            // timestamp.
            long timestamp = readStreamAsLong(stream.getInputStream(3));
            long diff = System.currentTimeMillis() - timestamp;
            if (data != null) {
                // The limit is 1000·60·60·24·30·3 = 7,776,000,000 ms, which is 90 days; the long
                // literal 1000L keeps the product from overflowing int. An expired entry stays on
                // disk until getTile's refetch overwrites it through cacheTile.
                if (diff > 1000L * 60 * 60 * 24 * 30 * 3)
                    return null;
                return new Tile(width, height, data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            LogToSD.write("IllegalStateException thrown, maybe cache is closed: " + e.getMessage(),
                    HelpFunctions.getStackTrace(e));
        }
        return null;
    }

    private boolean cacheTile(String key, Tile tile) {
        try {
            // edit returns null while another edit of the same key is open, and the tile is then
            // not stored.
            DiskLruCache.Editor editor = mCache.edit(key);
            if (editor == null) {
                return false;
            }
            writeByteArrayToStream(tile.data, editor.newOutputStream(0));
            writeIntToStream(tile.height, editor.newOutputStream(1));
            writeIntToStream(tile.width, editor.newOutputStream(2));
            writeLongToStream(System.currentTimeMillis(), editor.newOutputStream(3));
            // Commit publishes all four values together, so until then readers see the old entry
            // or none.
            editor.commit();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            LogToSD.write("IllegalStateException thrown, maybe cache is closed: " + e.getMessage(),
                    HelpFunctions.getStackTrace(e));
        }
        return false;
    }

    private static String generateKey(int x, int y, int zoom, String key) {
        // Argument indexes reorder the values, so x=5, y=7, zoom=3 and key "sat" give "3_7_5_sat".
        return String.format("%3$d_%2$d_%1$d_%4$s", x, y, zoom, key);
    }

    private static void writeByteArrayToStream(byte[] buffer, OutputStream stream) throws IOException {
        try {
            stream.write(buffer);
        } finally {
            stream.close();
        }
    }

    /**
     * Writes the value as 4 big-endian bytes, the layout readStreamAsInt expects.
     */
    private static void writeIntToStream(int value, OutputStream stream) throws IOException {
        DataOutputStream dout = new DataOutputStream(stream);
        try {
            dout.writeInt(value);
        } finally {
            try {
                dout.close();
            } finally {
                stream.close();
            }
        }
    }

    /**
     * Writes the value as 8 big-endian bytes, the layout readStreamAsLong expects.
     */
    private static void writeLongToStream(long value, OutputStream stream) throws IOException {
        DataOutputStream dout = new DataOutputStream(stream);
        try {
            dout.writeLong(value);
        } finally {
            try {
                dout.close();
            } finally {
                stream.close();
            }
        }
    }

    /**
     * Copies until end of stream in 1 KB steps, so tiles of any size are read whole, and an empty
     * value yields an empty array.
     */
    private static byte[] readStreamAsByteArray(InputStream stream) throws IOException {
        final int bufferLen = 1024;
        byte[] buffer = new byte[bufferLen];
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            int length = 0;
            while ((length = stream.read(buffer, 0, buffer.length)) != -1) {
                bout.write(buffer, 0, length);
            }
        } finally {
            stream.close();
        }

        return bout.toByteArray();
    }

    /**
     * A stored value shorter than four bytes throws EOFException, an IOException that
     * getCachedTile treats as a miss.
     */
    private static int readStreamAsInt(InputStream stream) throws IOException {
        DataInputStream din = new DataInputStream(stream);
        try {
            return din.readInt();
        } finally {
            stream.close();
        }
    }

    private static long readStreamAsLong(InputStream stream) throws IOException {
        DataInputStream din = new DataInputStream(stream);
        try {
            return din.readLong();
        } finally {
            stream.close();
        }
    }
}
