// Stand-in for the geocoder library's Geocoder: reverse geocoding over HTTP
// (HttpURLConnection) against a Google-style geocoding web service (JSON answer with "status",
// "results", "address_components", "geometry"). The service URL is the system property
// "geocoder.baseUrl" (default https://maps.googleapis.com/maps/api/geocode/json), so a local
// replacement can answer instead. Like the in-tree LocationIQGeocoder, a query limit reported
// twice in a row blocks this geocoder for a day (kept in the app's preferences).
package com.valtefen.geocoder;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * getFromLocation checks the coordinates, downloads the service's answer for the point and parses
 * at most maxResults results (fewer when the service returns fewer, none when maxResults is 0 or
 * less), reading address components only when detailResults is set; after a first OVER_QUERY_LIMIT
 * it waits 2 s and tries once more before the day-long block is stored.
 */
public final class Geocoder {

    private static final String BASE_URL_PROPERTY = "geocoder.baseUrl";
    static final String DEFAULT_BASE_URL = "https://maps.googleapis.com/maps/api/geocode/json";

    private static final String PREFERENCES = "com.valtefen.geocoder.preferences";
    private static final String KEY_ALLOW = PREFERENCES + ".keys.allow.geocoder";
    private static final int TIMEOUT_MS = 15 * 1000;

    private final Context mContext;
    private final Locale mLocale;
    private final String mApiKey;

    public Geocoder(final Context context, final Locale locale, final String apiKey) {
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
     * @return nonnull list with at most maxResults Addresses for the point
     * @throws GeocoderException if the request or the parsing fails, or the query limit is exceeded
     */
    public List<Address> getFromLocation(final double latitude, final double longitude,
            final int maxResults, final boolean detailResults) throws GeocoderException {
        if (latitude < -90.0 || latitude > 90.0) {
            throw new IllegalArgumentException("latitude == " + latitude);
        }
        if (longitude < -180.0 || longitude > 180.0) {
            throw new IllegalArgumentException("longitude == " + longitude);
        }
        if (isLimitExceeded()) {
            throw GeocoderException.forQueryOverLimit();
        }
        final String url = buildUrl(String.format(Locale.US, "%f,%f", latitude, longitude));
        try {
            return parse(download(url), maxResults, detailResults);
        } catch (GeocoderException e) {
            if (e.getStatus() != Status.OVER_QUERY_LIMIT) {
                throw e;
            }
            try {
                Thread.sleep(2 * 1000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                throw e;
            }
            try {
                return parse(download(url), maxResults, detailResults);
            } catch (GeocoderException e1) {
                if (e1.getStatus() == Status.OVER_QUERY_LIMIT) {
                    setAllowedDate(System.currentTimeMillis() + 24L * 60 * 60 * 1000);
                }
                throw e1;
            }
        }
    }

    private String buildUrl(final String latlng) throws GeocoderException {
        final String baseUrl = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        final StringBuilder url = new StringBuilder(baseUrl);
        url.append(baseUrl.indexOf('?') >= 0 ? '&' : '?');
        try {
            url.append("latlng=").append(URLEncoder.encode(latlng, "UTF-8"));
            url.append("&language=").append(URLEncoder.encode(mLocale.getLanguage(), "UTF-8"));
            if (mApiKey != null && !mApiKey.isEmpty()) {
                url.append("&key=").append(URLEncoder.encode(mApiKey, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new GeocoderException(new IOException(e));
        }
        return url.toString();
    }

    private static byte[] download(final String url) throws GeocoderException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            final int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new GeocoderException(new IOException("HTTP " + code + " from " + connection.getURL().getHost()));
            }
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                final byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } catch (IOException e) {
            throw new GeocoderException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static List<Address> parse(final byte[] json, final int maxResults,
            final boolean detailResults) throws GeocoderException {
        try {
            final JSONObject root = new JSONObject(new String(json, StandardCharsets.UTF_8));
            final Status status = Status.fromServiceText(root.optString("status", null));
            if (status == Status.ZERO_RESULTS) {
                return new ArrayList<>();
            }
            if (status == Status.OVER_QUERY_LIMIT) {
                throw GeocoderException.forQueryOverLimit();
            }
            if (status != Status.OK) {
                throw new GeocoderException(status, root.optString("error_message", null));
            }
            final JSONArray results = root.getJSONArray("results");
            final int count = Math.min(results.length(), Math.max(maxResults, 0));
            final List<Address> addresses = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                final JSONObject result = results.getJSONObject(i);
                final Address address = new Address();
                if (result.has("formatted_address")) {
                    address.setFormattedAddress(result.getString("formatted_address"));
                }
                final JSONObject geometry = result.optJSONObject("geometry");
                final JSONObject location = geometry != null ? geometry.optJSONObject("location") : null;
                if (location != null && location.has("lat") && location.has("lng")) {
                    address.setLocation(new Address.Location(location.getDouble("lat"), location.getDouble("lng")));
                }
                if (detailResults && result.has("address_components")) {
                    parseComponents(result.getJSONArray("address_components"), address);
                }
                addresses.add(address);
            }
            return addresses;
        } catch (JSONException e) {
            throw new GeocoderException(e);
        }
    }

    private static void parseComponents(final JSONArray components, final Address address)
            throws JSONException {
        for (int i = 0; i < components.length(); i++) {
            final JSONObject component = components.getJSONObject(i);
            final String longName = component.optString("long_name", null);
            final JSONArray types = component.optJSONArray("types");
            if (longName == null || types == null || types.length() == 0) {
                continue;
            }
            // The first type names the component; "political" alone marks a political entity.
            switch (types.getString(0)) {
                case "street_number":
                    address.setStreetNumber(longName);
                    break;
                case "route":
                    address.setRoute(longName);
                    break;
                case "intersection":
                    address.setIntersection(longName);
                    break;
                case "political":
                    address.setPolitical(longName);
                    break;
                case "country":
                    address.setCountry(longName);
                    address.setCountryCode(component.optString("short_name", null));
                    break;
                case "administrative_area_level_1":
                    address.setAdministrativeAreaLevel1(longName);
                    break;
                case "administrative_area_level_2":
                    address.setAdministrativeAreaLevel2(longName);
                    break;
                case "administrative_area_level_3":
                    address.setAdministrativeAreaLevel3(longName);
                    break;
                case "administrative_area_level_4":
                    address.setAdministrativeAreaLevel4(longName);
                    break;
                case "administrative_area_level_5":
                    address.setAdministrativeAreaLevel5(longName);
                    break;
                case "locality":
                    address.setLocality(longName);
                    break;
                case "postal_town":
                    address.setPostTown(longName);
                    break;
                case "ward":
                    address.setWard(longName);
                    break;
                case "neighborhood":
                    address.setNeighborhood(longName);
                    break;
                case "premise":
                    address.setPremise(longName);
                    break;
                case "postal_code":
                    address.setPostalCode(longName);
                    break;
                default:
                    break;
            }
        }
    }

    private boolean isLimitExceeded() {
        return System.currentTimeMillis() <= preferences().getLong(KEY_ALLOW, 0L);
    }

    private void setAllowedDate(final long value) {
        preferences().edit().putLong(KEY_ALLOW, value).apply();
    }

    private SharedPreferences preferences() {
        return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
