package com.caldanix.fieldservice.download;

import static com.caldanix.fieldservice.download.TerritoryHelperCommunicator.getStatusTypes;
import static com.caldanix.fieldservice.download.TerritoryHelperCommunicator.getUrlTerritoryHelper;
import static com.caldanix.fieldservice.download.TerritoryHelperCommunicator.getVisitType;
import static com.caldanix.fieldservice.download.TerritoryHelperCommunicator.loginToTerritoryHelper;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.LatLngEx;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.StorageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Downloads territories from the web: the list of territories assigned to the user on Territory
 * Helper, and single territories given by a territoryhelper.com or territoryassistant.com link.
 * A territory arrives as JSON and is turned into an unmanaged Territory with its streets,
 * addresses, border and card image; storing it is up to the caller. Downloads run in the
 * background and the listeners are called on the UI thread.
 */
public class UrlDownloader {

    private final static int TIMEOUT_MS = 30000;

    /**
     * One entry of the downloadable territory list. url is what downloadUrl takes to fetch the
     * territory itself; notes, label and assignmentDate may be null.
     */
    public static class UrlTerritory {
        public String url;
        public String name;
        public String notes;
        public String label;
        public Date assignmentDate;

        @Override
        public String toString() {
            return name;
        }
    }

    public interface UrlDownloaderListener {
        /**
         * territory is null unless success is true.
         */
        void onUrlDownloaded(boolean success, Territory territory);
    }

    public interface TerritoryListDownloaderListener {
        /**
         * territories is empty, never null, when success is false.
         */
        void onListDownloaded(boolean success, List<UrlTerritory> territories);
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it. Line breaks become "\n". On a read
     * error the text read so far is returned.
     */
    public static String convertStreamToString(InputStream is) {
        StringBuilder sb = new StringBuilder();
        if (is == null)
            return sb.toString();

        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        try {
            String line;
            boolean first = true;
            while ((line = reader.readLine()) != null) {
                if (!first)
                    sb.append("\n");
                sb.append(line);
                first = false;
            }
        } catch (IOException e) {
            LogToSD.write("convertStreamToString", e.getMessage());
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
        return sb.toString();
    }

    /**
     * Downloads the territories assigned to the signed-in Territory Helper user. Signing in may
     * show the Territory Helper login page, so an activity is needed.
     */
    public static void downloadTerritoryList(final Activity activity, final TerritoryListDownloaderListener listener) {
        new AsyncTask<Void, Void, List<UrlTerritory>>() {
            @Override
            protected List<UrlTerritory> doInBackground(Void... params) {
                try {
                    String accessToken = loginToTerritoryHelper(activity);
                    if (accessToken == null)
                        return null;

                    String result = httpGet(getUrlTerritoryHelper() + String.format("publishers/me/territories?access_token=%s", Uri.encode(accessToken)));
                    if (result == null)
                        return null;

                    List<UrlTerritory> territories = new ArrayList<>();
                    JSONArray jsonTerritories = new JSONArray(result);
                    for (int i = 0; i < jsonTerritories.length(); i++) {
                        JSONObject jsonTerritory = jsonTerritories.getJSONObject(i);
                        UrlTerritory t = new UrlTerritory();
                        long id = jsonTerritory.getLong("Id");
                        t.url = getUrlTerritoryHelper() + "territories/" + id;
                        t.name = getTerritoryName(jsonTerritory);
                        t.notes = optText(jsonTerritory, "Notes");
                        t.label = optText(jsonTerritory, "Label", "TerritoryTypeName", "Type");
                        t.assignmentDate = parseDate(optText(jsonTerritory, "DateAssigned", "AssignmentDate", "Date"));
                        territories.add(t);
                    }
                    return territories;
                } catch (Exception e) {
                    LogToSD.write("downloadTerritoryList", HelpFunctions.getStackTrace(e));
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<UrlTerritory> territories) {
                if (listener == null)
                    return;
                if (territories == null)
                    listener.onListDownloaded(false, new ArrayList<UrlTerritory>());
                else
                    listener.onListDownloaded(true, territories);
            }
        }.execute();
    }

    /**
     * Downloads the territory behind url. Territory Helper links are read through its API, with
     * the territory id taken from the text after the last '/' (as HelpFunctions.getTerritoryId
     * does); this needs a sign-in and so an activity as context. Other links must return the
     * territory as JSON. The territory keeps url as its URL.
     */
    public static void downloadUrl(final String url, final Context context, final UrlDownloaderListener listener) {
        new AsyncTask<Void, Void, Territory>() {
            @Override
            protected Territory doInBackground(Void... params) {
                try {
                    String json;
                    Map<Long, String> statusTypes = null;
                    if (url.toLowerCase(Locale.US).contains("territoryhelper")) {
                        String id = url.substring(url.lastIndexOf('/') + 1);
                        // Drop a query or fragment, e.g. ".../territories/42?x=1" gives "42".
                        id = id.split("[?#]")[0];
                        if (!HelpFunctions.isInteger(id) || !(context instanceof Activity))
                            return null;

                        String accessToken = loginToTerritoryHelper((Activity) context);
                        if (accessToken == null)
                            return null;

                        json = httpGet(getUrlTerritoryHelper() + String.format("compositeterritories/%s?access_token=%s", id, Uri.encode(accessToken)));
                        statusTypes = getStatusTypes(accessToken);
                    } else {
                        json = httpGet(url);
                    }

                    if (json == null)
                        return null;

                    Territory territory = parseTerritory(context, new JSONObject(json), statusTypes);
                    territory.setURL(url);
                    return territory;
                } catch (Exception e) {
                    LogToSD.write("downloadUrl " + url, HelpFunctions.getStackTrace(e));
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Territory territory) {
                if (listener != null)
                    listener.onUrlDownloaded(territory != null, territory);
            }
        }.execute();
    }

    /**
     * GETs the address and returns the body, or null on an HTTP error status (4xx/5xx), whose
     * body is logged.
     */
    private static String httpGet(String address) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        try {
            c.setRequestMethod("GET");
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setRequestProperty("Accept", "application/json");

            int responseCode = c.getResponseCode();
            if (responseCode >= 400) {
                LogToSD.write("UrlDownloader " + responseCode, convertStreamToString(c.getErrorStream()));
                return null;
            }
            return convertStreamToString(new BufferedInputStream(c.getInputStream()));
        } finally {
            c.disconnect();
        }
    }

    /**
     * Saves the image behind address into the temp folder and returns the file path, or null.
     * The caller copies it into the territory's own card file and deletes this copy.
     */
    private static String downloadImage(Context context, String address) {
        HttpURLConnection c = null;
        File file = null;
        try {
            c = (HttpURLConnection) new URL(address).openConnection();
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            if (c.getResponseCode() >= 400)
                return null;

            file = File.createTempFile("TerritoryCard", ".jpg", new File(StorageUtils.getTempFileDirectory(context)));
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
            } finally {
                out.close();
                in.close();
            }
            return file.getPath();
        } catch (Exception e) {
            LogToSD.write("downloadImage", HelpFunctions.getStackTrace(e));
            if (file != null)
                file.delete();
            return null;
        } finally {
            if (c != null)
                c.disconnect();
        }
    }

    /**
     * Builds an unmanaged territory from its JSON. The territory may be the object itself or sit
     * under "Territory"; its locations come from "CompositeLocations" (Territory Helper, each
     * with a "Location") or "Locations". Locations with the same street name form one street,
     * and each location becomes an address with its number and position. With statusTypes (the
     * server's location statuses), a location's "StatusId" sets its visit type. Each visit stores
     * its location hash, so the return wizard lists only the locations changed after the download.
     */
    private static Territory parseTerritory(Context context, JSONObject json, Map<Long, String> statusTypes) throws JSONException {
        JSONObject jsonTerritory = json.optJSONObject("Territory");
        if (jsonTerritory == null)
            jsonTerritory = json;

        Territory territory = new Territory();
        territory.setName(getTerritoryName(jsonTerritory));

        String city = optText(jsonTerritory, "City");
        if (city != null)
            territory.setCity(city);
        String region = optText(jsonTerritory, "Region", "Neighborhood", "Neighbourhood", "TerritoryTypeName");
        if (region != null)
            territory.setRegion(region);
        String notes = optText(jsonTerritory, "Notes", "Note");
        if (notes != null)
            territory.setNote(notes);

        List<LatLngEx> border = parseBorder(jsonTerritory);
        if (border != null && !border.isEmpty())
            territory.setTerritoryBorder(border);

        String imageUrl = optText(jsonTerritory, "ImageUrl", "CardUrl", "MapUrl");
        if (imageUrl != null) {
            String cardPath = downloadImage(context, imageUrl);
            if (cardPath != null)
                territory.setTerritoryCardPath(cardPath);
        }

        JSONArray locations = json.optJSONArray("CompositeLocations");
        if (locations == null)
            locations = json.optJSONArray("Locations");
        if (locations != null) {
            Map<String, Street> streets = new LinkedHashMap<>();
            for (int i = 0; i < locations.length(); i++) {
                JSONObject entry = locations.getJSONObject(i);
                JSONObject location = entry.optJSONObject("Location");
                if (location == null)
                    location = entry;

                String streetName = optText(location, "StreetName", "Street");
                String number = optText(location, "Number");
                if (streetName == null && number == null)
                    continue;
                if (streetName == null)
                    streetName = "";
                if (number == null)
                    number = "";

                Street street = streets.get(streetName.toLowerCase(Locale.getDefault()));
                if (street == null) {
                    street = new Street();
                    street.setStreetName(streetName);
                    streets.put(streetName.toLowerCase(Locale.getDefault()), street);
                }

                Address address = new Address(number, 0);
                if (!address.getVisitsList().isEmpty()) {
                    Visit visit = address.getVisitsList().get(0);
                    long locationId = location.optLong("Id", 0);
                    if (locationId != 0)
                        visit.setLocationIdFromTerritoryHelper(locationId);
                    LatLngEx position = parseLatLng(location.opt("LatLng"));
                    if (position != null)
                        visit.setPosition(new com.google.android.gms.maps.model.LatLng(position.latitude, position.longitude));
                    if (statusTypes != null)
                        visit.setTypeNoHistory(getVisitType(location.optLong("StatusId", 0), statusTypes, visit.getVisitType()));
                    visit.updateLocationIdHash(street.getName());
                }
                street.addAddress(address);
            }

            for (Street street : streets.values())
                territory.getStreets().add(street);
        }

        return territory;
    }

    /**
     * "Number" and "Name" joined by a space when both are given, e.g. "12 Old Town".
     */
    private static String getTerritoryName(JSONObject json) {
        String number = optText(json, "Number");
        String name = optText(json, "Name", "Title");
        if (number != null && name != null && !name.equals(number))
            return number + " " + name;
        if (number != null)
            return number;
        return name != null ? name : "";
    }

    /**
     * The border as a list of points, from "Border", "Boundary" or "Boundaries": an array of
     * {lat,lng} objects or [lng,lat] pairs, or a text holding such an array.
     */
    private static List<LatLngEx> parseBorder(JSONObject json) {
        Object raw = json.opt("Border");
        if (raw == null)
            raw = json.opt("Boundary");
        if (raw == null)
            raw = json.opt("Boundaries");
        if (raw == null || raw == JSONObject.NULL)
            return null;

        try {
            JSONArray points = raw instanceof JSONArray ? (JSONArray) raw : new JSONArray(raw.toString());
            List<LatLngEx> border = new ArrayList<>();
            for (int i = 0; i < points.length(); i++) {
                LatLngEx point = parseLatLng(points.get(i));
                if (point != null)
                    border.add(point);
            }
            return border;
        } catch (JSONException e) {
            LogToSD.write("parseBorder", e.getMessage());
            return null;
        }
    }

    /**
     * A point from an object with lat/lng (any case, also latitude/longitude), from a [lng,lat]
     * pair as GeoJSON writes it, or from a text holding either, as Territory Helper stores
     * "LatLng".
     */
    private static LatLngEx parseLatLng(Object raw) {
        try {
            if (raw == null || raw == JSONObject.NULL)
                return null;
            if (raw instanceof String) {
                String text = ((String) raw).trim();
                if (text.startsWith("{"))
                    raw = new JSONObject(text);
                else if (text.startsWith("["))
                    raw = new JSONArray(text);
                else
                    return null;
            }
            if (raw instanceof JSONArray) {
                JSONArray pair = (JSONArray) raw;
                if (pair.length() < 2)
                    return null;
                return new LatLngEx(pair.getDouble(1), pair.getDouble(0));
            }
            if (raw instanceof JSONObject) {
                JSONObject point = (JSONObject) raw;
                Double lat = optDouble(point, "lat", "Lat", "latitude", "Latitude");
                Double lng = optDouble(point, "lng", "Lng", "lon", "longitude", "Longitude");
                if (lat == null || lng == null)
                    return null;
                return new LatLngEx(lat, lng);
            }
        } catch (JSONException e) {
            LogToSD.write("parseLatLng", e.getMessage());
        }
        return null;
    }

    private static Double optDouble(JSONObject json, String... keys) {
        for (String key : keys) {
            if (json.has(key) && !json.isNull(key)) {
                double value = json.optDouble(key);
                if (!Double.isNaN(value))
                    return value;
            }
        }
        return null;
    }

    /**
     * The first of the keys that holds a non-empty value, as text; null when none does.
     */
    private static String optText(JSONObject json, String... keys) {
        for (String key : keys) {
            if (json.has(key) && !json.isNull(key)) {
                String value = json.optString(key, "").trim();
                if (!value.isEmpty())
                    return value;
            }
        }
        return null;
    }

    /**
     * Reads ISO 8601 dates such as "2024-03-01T10:15:00Z" or "2024-03-01T10:15:00.123", taken
     * as UTC when no zone is given, or a plain "2024-03-01". Returns null otherwise.
     */
    private static Date parseDate(String text) {
        if (text == null)
            return null;

        String[] patterns = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" };
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }
}
