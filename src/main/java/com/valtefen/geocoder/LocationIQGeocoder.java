package com.valtefen.geocoder;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Geocoder implementation using
 * LocationIQ geocoding HTTP API.
 */
public final class LocationIQGeocoder {

    private final Context mContext;
    private final Locale mLocale;
    private final String mApiKey;

    /**
     * Opened lazily. A non-null value also marks that mAllowedDate has already been read from
     * storage, so getAllowedDate reads preferences only once.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * Epoch millis until which requests are refused. 0, the stored default, never blocks. Loaded
     * from preferences on the first getAllowedDate call.
     */
    private long mAllowedDate;

    /**
     * Constructs new LocationIQGeocoder for given context and locale
     *
     * @param context   nonnull context
     * @param locale    locale to get the Address data for
     * @param apiKey    LocationIQ API key, may be null or empty
     */
    public LocationIQGeocoder(final Context context, final Locale locale, final String apiKey) {
        if (context == null) {
            throw new NullPointerException("context == null");
        }
        if (locale == null) {
            throw new NullPointerException("locale == null");
        }
        mContext = context;
        mLocale = locale;
        mApiKey = apiKey;
    }

    /**
     * Only the language part of the locale is sent, for example "en" rather than "en_US". The key
     * parameter is omitted when the key is null or empty.
     */
    private Uri.Builder buildBaseRequestUri(final boolean reverseLookup) {
        final Uri.Builder builder = Uri
                .parse(reverseLookup ? LOCATIONIQ_REVERSE_URL : LOCATIONIQ_SEARCH_URL)
                .buildUpon()
                .appendQueryParameter("accept-language", mLocale.getLanguage())
                .appendQueryParameter("format", "json");

        if (mApiKey != null && !mApiKey.isEmpty()) {
            builder.appendQueryParameter("key", mApiKey);
        }
        return builder;
    }

    /**
     * @param latitude                  the latitude a point on the Earth's surface
     * @param longitude                 the longitude a point on the Earth's surface
     * @param maxResults                ignored, reverse lookup returns a single Address
     * @param detailResults             true to parse the address components, otherwise false
     * @return nonnull list with 1 Address
     * @throws GeocoderException if the request or the parsing fails, or the query limit is exceeded
     */
    public List<Address> getFromLocation(final double latitude, final double longitude,
            final int maxResults, final boolean detailResults)
            throws GeocoderException {

        if (latitude < -90.0 || latitude > 90.0) {
            throw new IllegalArgumentException("latitude == " + latitude);
        }

        if (longitude < -180.0 || longitude > 180.0) {
            throw new IllegalArgumentException("longitude == " + longitude);
        }

        // The block is checked before any network call, so a blocked instance fails without a
        // request.
        if (isLimitExceeded()) {
            throw GeocoderException.forQueryOverLimit();
        }

        // Locale.US keeps a dot as the decimal separator regardless of the default locale. "%f"
        // gives six decimals, so 51.5 becomes "51.500000".
        final Uri.Builder builder = buildBaseRequestUri(true)
                .appendQueryParameter("lat", String.format(Locale.US, "%f", latitude))
                .appendQueryParameter("lon", String.format(Locale.US, "%f", longitude));

        final byte[] json;
        try {
            json = download(builder.toString());
        } catch (IOException e) {
            throw new GeocoderException(e);
        }

        // Reverse lookup only fails here; unlike the search path it neither retries nor sets the
        // 24-hour block.
        return LocationIQParser.parseJson(json, maxResults, detailResults, true);
    }

    /**
     * @param locationName              a user-supplied description of a location
     * @param countryCodes              1 or more limit the results to the specified countries, may be
     *                                  empty or null
     * @param maxResults                an integer denoting the number of results returned.
     *                                  Set to 1 to limit to 1 result
     * @param detailResults             true to parse the address components, otherwise false
     * @return nonnull list with 0 or more Addresses
     * @throws GeocoderException if the request or the parsing fails, or the query limit is exceeded
     */
    public List<Address> getFromLocationName(final String locationName, final String countryCodes,
            final int maxResults, final boolean detailResults)
            throws GeocoderException {

        if (locationName == null) {
            throw new IllegalArgumentException("locationName == null");
        }

        if (isLimitExceeded()) {
            throw GeocoderException.forQueryOverLimit();
        }

        final Uri.Builder builder = buildBaseRequestUri(false)
                .appendQueryParameter("q", locationName);
        if (countryCodes != null && !countryCodes.isEmpty()) {
            builder.appendQueryParameter("countrycodes", countryCodes);
        }

        final String uri = builder.toString();

        final byte[] json;
        try {
            json = download(uri);
        } catch (IOException e) {
            throw new GeocoderException(e);
        }

        // When the server reports the query limit, wait 2 s and repeat the same request once. If
        // the retry also hits the limit, block this geocoder for a day.
        try {
            return LocationIQParser.parseJson(json, maxResults, detailResults, false);
        } catch (GeocoderException e) {

            if (e.getStatus() == Status.OVER_QUERY_LIMIT) {
                try {
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException ignored) {
                    // When the wait is interrupted, the interrupt status is restored, the
                    // original error is thrown and no retry is made.
                    Thread.currentThread().interrupt();
                    throw e;
                }

                final byte[] jsonRetry;

                try {
                    jsonRetry = download(uri);
                } catch (IOException e1) {
                    throw new GeocoderException(e1);
                }

                try {
                    return LocationIQParser.parseJson(jsonRetry, maxResults, detailResults, false);
                } catch (GeocoderException e1) {
                    if (e1.getStatus() == Status.OVER_QUERY_LIMIT) {
                        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an
                        // int.
                        setAllowedDate(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
                    }

                    throw e1;
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * Reads the whole response body into memory in 4096-byte chunks. Errors while closing are
     * swallowed so they cannot replace the returned bytes or the original exception.
     */
    private static byte[] download(final String url) throws IOException {
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            final URL urlConn = new URL(url);
            final URLConnection httpConn = urlConn.openConnection();
            httpConn.connect();
            inputStream = httpConn.getInputStream();
            outputStream = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            return outputStream.toByteArray();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private boolean isLimitExceeded() {
        // Inclusive, so a request at exactly the stored millisecond is still refused.
        return System.currentTimeMillis() <= getAllowedDate();
    }

    private void setAllowedDate(final long value) {
        mAllowedDate = value;
        if (mSharedPreferences == null) {
            mSharedPreferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        }

        // The field is updated before the write. apply() persists asynchronously, so the block
        // takes effect in memory at once and survives a restart.
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(KEY_ALLOW, mAllowedDate);
        editor.apply();
    }

    private long getAllowedDate() {
        if (mSharedPreferences == null) {
            mSharedPreferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            mAllowedDate = mSharedPreferences.getLong(KEY_ALLOW, 0L);
        }
        return mAllowedDate;
    }

    /**
     * Both URLs end in "?"; buildUpon then appends the query parameters after it.
     */
    private static final String LOCATIONIQ_REVERSE_URL = "https://us1.locationiq.com/v1/reverse.php?";
    private static final String LOCATIONIQ_SEARCH_URL = "https://us1.locationiq.com/v1/search.php?";

    private static final String PREFERENCES = "com.valtefen.geocoder.preferences";
    private static final String KEY_ALLOW = PREFERENCES + ".keys.allow";
}
