/*
 * Talks to the Territory Helper web API through blocking HttpURLConnection calls, with the OAuth
 * access token sent as a query parameter. It signs in, downloads a territory's composite data,
 * sends new or changed locations and units built from visits, and returns assigned territories.
 * updateExistingLocations, addNewLocations and returnTerritory each sign in first, then fetch the
 * lookups they need (status types, congregation or publisher id, assignments) before sending JSON
 * bodies by POST, PUT or DELETE. The static unitMap and locationMap are shared state:
 * updateExistingLocations fills them from a downloaded composite territory, and addNewLocations
 * later reads unitMap when it has been filled. Most failures are logged and handed back as a
 * message string, null or an OutputResult error, while getAssignedTerritories lets exceptions
 * propagate.
 */
package com.caldanix.fieldservice.download;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.map.GeoCoderWrapper;
import com.pierfrancescosoffritti.webbasedoauth.Authenticator;
import com.pierfrancescosoffritti.webbasedoauth.SharedPreferencesCredentialPersister;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TerritoryHelperCommunicator {

    /**
     * OAuth client credentials passed to the Authenticator in loginToTerritoryHelper, together
     * with the auth and token addresses built from getUrlTerritoryHelper.
     */
    private final static String OAUTH_CLIENTID = "YOUR_CLIENT_ID";
    private final static String OAUTH_CLIENTSECRET = "YOUR_CLIENT_SECRET";
    final static String URL_TERRITORYHELPER = "https://territoryhelper.com/api/";

    /**
     * The API's base address, under which the sign-in's "auth" and "token" addresses also lie:
     * the system property "territoryhelper.baseUrl" when set (a local replacement, see the
     * README), else URL_TERRITORYHELPER.
     */
    static String getUrlTerritoryHelper() {
        return System.getProperty("territoryhelper.baseUrl", URL_TERRITORYHELPER);
    }

    /**
     * Unit Id to the unit's JSON text, as found under each composite location's Units array; null
     * until extractLocationsAndUnits first runs, and replaced as a whole on each run, so entries
     * from an earlier territory are dropped.
     */
    private static Map<Long, String> unitMap = null;
    /**
     * Location Id to the location's JSON text from the composite territory;
     * updateExistingLocations writes edited JSON back here, so the map can run ahead of what was
     * uploaded.
     */
    private static Map<Long, String> locationMap = null;

    /**
     * One assignment of the signed-in publisher to a territory; campaignId stays at its default 0
     * for a regular territory, and returnTerritory uses that 0 to choose the regular-assignment
     * path over the campaign path.
     */
    private static class Assignment {
        public long territoryId;
        public long campaignId;
    }

    /**
     * Outcome of one API call: a non-null error (an error response body or exception message)
     * marks failure, and value stays 0 in that case or when the call yields no id.
     */
    private static class OutputResult {
        public long value;
        public String error;
    }

    /**
     * Returns an access token from the Authenticator, or null when anything throws, so callers
     * test for null instead of catching.
     */
    static String loginToTerritoryHelper(Activity activity) {
        try {
            String bugFix[] = {};

            try {
                // Looper.prepare throws if this thread already has a Looper, so a second sign-in
                // on the same thread ends up in the catch below and is only logged.
                Looper.prepare();
            } catch (Exception ex) {
                LogToSD.write("Prepare looper", ex.getMessage());
            }

            // Both the "auth" and "token" addresses lie under the same base address, so setting
            // the base-address property redirects the sign-in as well as the data calls.
            Authenticator authenticator = new Authenticator(activity, new SharedPreferencesCredentialPersister(activity), getUrlTerritoryHelper() + "auth", bugFix, "http://localhost", "code", OAUTH_CLIENTID, "offline", getUrlTerritoryHelper() + "token", OAUTH_CLIENTSECRET);
            return authenticator.getAccessToken();
        } catch (Exception e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            return null;
        }
    }

    /**
     * getResponseCode sends the request if it has not gone out yet and blocks until the status
     * line arrives; any 4xx or 5xx code counts as an error, and I/O failures are thrown to the
     * caller.
     */
    private static boolean isError(HttpURLConnection c) throws Exception {
        int responseCode = c.getResponseCode();
        if (responseCode >= 400 && responseCode <= 599) {
            return true;
        }
        return false;
    }

    /**
     * Text downloaded by downloadCompositeTerritory or getCurrentAssignment can hold an error
     * body, so failure is detected by null or by one of three error markers in the text; any other
     * content, even an unrelated error body, is treated as success.
     */
    private static boolean isError(String result) {
        if (result == null) {
            return true;
        } else if (result.contains("assignment_not_found")) {
            return true;
        } else if (result.contains("territory_not_found")) {
            return true;
        } else if (result.contains("invalid_token")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Throws JSONException on malformed input and otherwise always returns true. A unit or
     * location Id that appears twice keeps the last JSON seen.
     */
    private static boolean extractLocationsAndUnits(String jsonCompositeTerritory) throws JSONException {
        unitMap = new HashMap<>();
        locationMap = new HashMap<>();
        JSONObject jsonObj = new JSONObject(jsonCompositeTerritory);
        if (!jsonObj.isNull("CompositeLocations")) {
            final JSONArray j_compositeLocations = jsonObj.getJSONArray("CompositeLocations");
            final int j_compositeLocationsCount = j_compositeLocations.length();
            for (int i = 0; i < j_compositeLocationsCount; i++) {
                JSONObject j_compositeLocation = j_compositeLocations.getJSONObject(i);
                if (!j_compositeLocation.isNull("Units")) {
                    JSONArray j_units = j_compositeLocation.getJSONArray("Units");
                    int j_unitCount = j_units.length();
                    for (int j_index_units = 0; j_index_units < j_unitCount; j_index_units++) {
                        JSONObject j_locationUnit = j_units.getJSONObject(j_index_units);
                        // Each entry of Units wraps the actual unit in a LocationUnit object, and
                        // that inner object is what gets stored.
                        JSONObject j_unit = j_locationUnit.getJSONObject("LocationUnit");
                        long unitId = j_unit.getLong("Id");
                        unitMap.put(unitId, j_unit.toString());
                    }
                }

                if (!j_compositeLocation.isNull("Location")) {
                    JSONObject j_location = j_compositeLocation.getJSONObject("Location");
                    long locationId = j_location.getLong("Id");
                    locationMap.put(locationId, j_location.toString());
                }
            }
        }

        return true;
    }

    /**
     * Returns the response body whether the status is success or error, so callers must pass the
     * result through isError(String); null means an exception was thrown and logged.
     */
    public static String downloadCompositeTerritory(String accessToken, long territoryId) {
        try {
            String apiUrl = getUrlTerritoryHelper() + String.format("compositeterritories/%d?access_token=%s", territoryId, accessToken);
            URL url = new URL(apiUrl);

            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            InputStream in = isError(c) ? new BufferedInputStream(c.getErrorStream()) : new BufferedInputStream(c.getInputStream());
            return UrlDownloader.convertStreamToString(in);

        } catch (Exception e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            return null;
        }
    }

    /**
     * Reads CongregationId from the publishers/me response. On an HTTP error, error holds the
     * response body; on an exception, it holds the exception message.
     */
    public static OutputResult getCongregationId(String accessToken) {
        OutputResult result = new OutputResult();
        try {
            String apiUrl = getUrlTerritoryHelper() + String.format("publishers/me?access_token=%s", accessToken);
            URL url = new URL(apiUrl);

            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            if (isError(c)) {
                InputStream in = new BufferedInputStream(c.getErrorStream());
                result.error = UrlDownloader.convertStreamToString(in);
            } else {
                InputStream in = new BufferedInputStream(c.getInputStream());
                String downloadResult = UrlDownloader.convertStreamToString(in);
                JSONObject jsonObj = new JSONObject(downloadResult);
                result.value = jsonObj.getLong("CongregationId");
            }

        } catch (Exception e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            result.error = e.getMessage();
        }
        return result;
    }

    /**
     * Calls the same publishers/me endpoint as getCongregationId but reads the publisher's own Id
     * instead.
     */
    public static OutputResult getPublisherId(String accessToken) {
        OutputResult result = new OutputResult();
        try {
            String apiUrl = getUrlTerritoryHelper() + String.format("publishers/me?access_token=%s", accessToken);
            URL url = new URL(apiUrl);

            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            if (isError(c)) {
                InputStream in = new BufferedInputStream(c.getErrorStream());
                result.error = UrlDownloader.convertStreamToString(in);
            } else {
                InputStream in = new BufferedInputStream(c.getInputStream());
                String downloadResult = UrlDownloader.convertStreamToString(in);
                JSONObject jsonObj = new JSONObject(downloadResult);
                result.value = jsonObj.getLong("Id");
            }

        } catch (Exception e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            result.error = e.getMessage();
        }
        return result;
    }


    /***
     * update unit
     *
     */

    private static String updateUnit(String unitJsonObj, Visit visit, Map<Long, String> statusTypes) {
        try {
            JSONObject jsonObj = new JSONObject(unitJsonObj);
            jsonObj.put("Floor", visit.getFloor());
            jsonObj.put("Number", visit.getName());
            jsonObj.put("StatusId", getStatusId(visit, statusTypes));
            return jsonObj.toString();

        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A locationUnitId of 0 means a new unit, sent by POST to the location's unit list; any other
     * id updates that unit by PUT. Only errors are recorded, because the new unit's id is not read
     * back.
     */
    private static OutputResult uploadUnit(String accessToken, long locationUnitId, String unitObj, long locationId) {
        OutputResult result = new OutputResult();
        try {
            // update or add
            String apiUrl;
            if (locationUnitId != 0) {
                apiUrl = getUrlTerritoryHelper() + String.format("locations/%s/units/%s?access_token=%s", String.valueOf(locationId), String.valueOf(locationUnitId), accessToken);
            } else {
                apiUrl = getUrlTerritoryHelper() + String.format("locations/%s/units?access_token=%s", String.valueOf(locationId), accessToken);
            }
            URL url = new URL(apiUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod(locationUnitId == 0 ? "POST" : "PUT");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);

            // The body is encoded with the platform default charset through getBytes().
            BufferedOutputStream os = new BufferedOutputStream(conn.getOutputStream());
            os.write(unitObj.getBytes());
            os.flush();
            os.close();
            // The response code is read only after the body has been written and the stream
            // closed, since isError is what completes the request.
            if (isError(conn)) {
                InputStream in = new BufferedInputStream(conn.getErrorStream());
                result.error = UrlDownloader.convertStreamToString(in);
            }
        } catch (Exception ex) {
            LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
            result.error = ex.getMessage();
        }

        return result;
    }


    /***
     * update location
     *
     */

    private static String updateLocation(String locationJsonObj, Visit visit, String streetName, String city, Map<Long, String> statusTypes) {
        try {
            JSONObject jsonObj = new JSONObject(locationJsonObj);
            Address address = visit.getParent();
            jsonObj.put("Number", address.getName());
            jsonObj.put("StreetName", streetName);
            jsonObj.put("City", city);
            jsonObj.put("StatusId", getStatusId(visit, statusTypes));
            // Address reads "street number" plus ", city" when city is non-null, e.g. "Main St",
            // "12", "Springfield" gives "Main St 12, Springfield". An empty city still adds the
            // comma here, unlike createLocation.
            StringBuilder addressStr = new StringBuilder();
            addressStr.append(streetName);
            addressStr.append(" ");
            addressStr.append(address.getName());
            if (city != null) {
                addressStr.append(", ");
                addressStr.append(city);
            }
            jsonObj.put("Address", addressStr.toString());

            LatLng point = visit.getPosition();
            if (point != null) {
                // LatLng is stored as a string holding JSON text, not as a nested object. When the
                // visit has no position, the downloaded LatLng is kept.
                String latLong = String.format("{\"lat\":%s,\"lng\":%s}", Double.toString(point.latitude), Double.toString(point.longitude));
                jsonObj.put("LatLng", latLong);
            }

            return jsonObj.toString();

        } catch (JSONException e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            return null;
        }
    }

    /**
     * A locationId of 0 POSTs a new location and reads its Id from the response into value; a
     * non-zero id PUTs the update, and only an error body is recorded.
     */
    private static OutputResult uploadLocation(String accessToken, long locationId, String locationObj) {
        OutputResult result = new OutputResult();
        try {
            // update or add
            String apiUrl;
            if (locationId != 0) {
                apiUrl = getUrlTerritoryHelper() + String.format("locations/%s?access_token=%s", String.valueOf(locationId), accessToken);
            } else {
                apiUrl = getUrlTerritoryHelper() + String.format("locations?access_token=%s", accessToken);
            }
            URL url = new URL(apiUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod(locationId == 0 ? "POST" : "PUT");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);

            BufferedOutputStream os = new BufferedOutputStream(conn.getOutputStream());
            os.write(locationObj.getBytes());
            os.flush();
            os.close();
            if (locationId == 0) {
                if (isError(conn)) {
                    InputStream in = new BufferedInputStream(conn.getErrorStream());
                    result.error = UrlDownloader.convertStreamToString(in);
                } else {
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    String downloadResult = UrlDownloader.convertStreamToString(in);
                    JSONObject jsonObj = new JSONObject(downloadResult);
                    result.value = jsonObj.getLong("Id");
                }
            } else {
                if (isError(conn)) {
                    InputStream in = new BufferedInputStream(conn.getErrorStream());
                    result.error = UrlDownloader.convertStreamToString(in);
                }
            }
        } catch (Exception e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            result.error = e.getMessage();
        }

        return result;
    }

    /**
     * Returns null on success, when visits is empty or when sign-in fails, and a message string
     * otherwise. streetNames must run parallel to visits, since the street for each visit is taken
     * at the same index. sTerritoryId is parsed before the try, so a non-numeric id throws
     * NumberFormatException to the caller.
     */
    public static String updateExistingLocations(Activity activity, List<Visit> visits, List<String> streetNames, String city, String sTerritoryId) {
        long territoryId = Long.parseLong(sTerritoryId);
        try {
            if (visits.isEmpty()) return null;

            final String accessToken = loginToTerritoryHelper(activity);
            if (accessToken == null) return null;

            String compositTerritory = downloadCompositeTerritory(accessToken, territoryId);
            // A failed download gives back a string from the activity's resources for that id, the
            // same one used for a failed status lookup and for JSON errors below.
            if (isError(compositTerritory)) return activity.getString(2131820767);
            // This call must come before the loop, which looks up every visit in the freshly
            // filled unitMap and locationMap.
            extractLocationsAndUnits(compositTerritory);

            Map<Long, String> statusTypes = getStatusTypes(accessToken);
            // getStatusTypes returns null only on an exception; after an HTTP error it returns an
            // empty map, and then getStatusId sends 0 for every visit.
            if (statusTypes == null) return activity.getString(2131820767);

            int id = 0;
            for (Visit visit : visits) {
                String streetName = streetNames.get(id++);

                // For a unit visit this id is a unit Id looked up in unitMap; otherwise it is a
                // location Id looked up in locationMap. Visits the composite territory lacks are
                // skipped by the continue statements.
                Long locationId = visit.getRealLocationIdFromTerritoryHelper();
                if (visit.isTHLocationUnit()) {
                    if (!unitMap.containsKey(locationId)) continue;
                    String unitJsonObj = updateUnit(unitMap.get(locationId), visit, statusTypes);
                    // The unit's own LocationId field leads to its parent location, which is
                    // rebuilt with this visit's street and city.
                    JSONObject unitJsonObjOld = new JSONObject(unitMap.get(locationId));
                    long locationIdOfUnit = unitJsonObjOld.getLong("LocationId");
                    String locationJsonObj = updateLocation(locationMap.get(locationIdOfUnit), visit, streetName, city, statusTypes);

                    unitMap.put(locationId, unitJsonObj);
                    locationMap.put(locationIdOfUnit, locationJsonObj);

                    // Only the unit is sent here; the edited parent location is stored in
                    // locationMap but not uploaded in this branch. Upload results are not read, so
                    // the loop goes on after a failed request.
                    uploadUnit(accessToken, locationId, unitJsonObj, locationIdOfUnit);

                } else {
                    if (!locationMap.containsKey(locationId)) continue;

                    String locationJsonObj = updateLocation(locationMap.get(locationId), visit, streetName, city, statusTypes);
                    locationMap.put(locationId, locationJsonObj);

                    uploadLocation(accessToken, locationId, locationJsonObj);
                }
            }
            return null;

        } catch (JSONException e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            return activity.getString(2131820767);
        }
    }

    /**
     * Builds the JSON for a new location in territoryId and congregationId. The point parameter is
     * used only as a fallback when the visit has no usable position and geocoding finds nothing.
     */
    private static String createLocation(Context context, Visit visit, String streetName, String city, String country, long territoryId, long congregationId, LatLng point, Map<Long, String> statusTypes) throws JSONException {

        Address address = visit.getParent();

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("CongregationId", congregationId);
        jsonObj.put("TerritoryId", territoryId);

        jsonObj.put("StreetName", streetName);
        jsonObj.put("Number", visit.getParent().getName());
        jsonObj.put("City", city);
        jsonObj.put("StatusId", getStatusId(visit, statusTypes));

        StringBuilder addressStr = new StringBuilder();
        addressStr.append(streetName);
        addressStr.append(" ");
        addressStr.append(address.getName());
        // Unlike updateLocation, an empty city is treated as missing here, so "Main St 12" gets no
        // trailing comma.
        if (city != null && !city.isEmpty()) {
            addressStr.append(", ");
            addressStr.append(city);
        }
        jsonObj.put("Address", addressStr.toString());

        LatLng currentPoint = visit.getPosition();
        // A latitude or longitude of exactly 0 counts as no position, and the full address text is
        // geocoded instead, restricted by country and limited to one result.
        if (currentPoint != null && currentPoint.latitude != 0 && currentPoint.longitude != 0) {
            point = currentPoint;
        } else {
            try {
                final List<GeoCoderWrapper.GeocoderAddress> fromLocationAddrList = GeoCoderWrapper.getInstance().getFromLocationName(context, addressStr.toString(), 1, country);
                if (fromLocationAddrList != null && !fromLocationAddrList.isEmpty()) {
                    point = new LatLng(fromLocationAddrList.get(0).latitude, fromLocationAddrList.get(0).longitude);
                }
            } catch (Exception ex) {
                LogToSD.write(ex.getMessage(), HelpFunctions.getStackTrace(ex));
            }
        }

        String latLong = String.format("{\"lat\":%s,\"lng\":%s}", Double.toString(point.latitude), Double.toString(point.longitude));
        jsonObj.put("LatLng", latLong);

        return jsonObj.toString();
    }

    /**
     * New unit JSON attached to locationId. With org.json, putting a null value removes the key,
     * so the body carries no Notes field.
     */
    private static String createUnit(Visit visit, long locationId, Map<Long, String> statusTypes) throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("LocationId", locationId);
        jsonObj.put("StatusId", getStatusId(visit, statusTypes));
        jsonObj.put("Number", visit.getName());
        jsonObj.put("Floor", visit.getFloor());
        jsonObj.put("Notes", null);

        return jsonObj.toString();
    }


    /**
     * Reverse lookup: returns the key of the first entry whose value equals type, or -1 when none
     * does. With duplicate names, HashMap iteration order decides which id wins.
     */
    private static long getStatusType(Map<Long, String> statusTypes, String type) {
        for (Map.Entry<Long, String> pair : statusTypes.entrySet()) {
            if (pair.getValue().equals(type)) {
                return pair.getKey();
            }
        }

        return -1;
    }

    /**
     * Only these visit types have a matching server status, named by its InternalName. It serves
     * both directions: getStatusId sends a visit's type, getVisitType reads a downloaded status.
     */
    private static final Map<Integer, String> STATUS_NAMES = new HashMap<>();

    static {
        STATUS_NAMES.put(Visit.VISIT_TYPE_EMPTY_HOUSE, "Vacant");
        STATUS_NAMES.put(Visit.VISIT_TYPE_LOCKED, "Locked");
        STATUS_NAMES.put(Visit.VISIT_TYPE_PER_PHONE, "PhoneOnly");
        STATUS_NAMES.put(Visit.VISIT_TYPE_LETTER, "LettersOnly");
        STATUS_NAMES.put(Visit.VISIT_TYPE_DO_NOT_CALL, "DoNotCall");
        STATUS_NAMES.put(Visit.VISIT_TYPE_TRESPASSING, "NoTrespassing");
        STATUS_NAMES.put(Visit.VISIT_TYPE_IS_JW, "Witness");
    }

    /**
     * Example: a locked visit maps to "Locked"; if the server lists that status under Id 7, the
     * result is 7. A visit type absent from STATUS_NAMES, or a status name the server lacks, gives
     * -1 and so 0.
     */
    private static long getStatusId(Visit visit, Map<Long, String> statusTypes) {
        String name = STATUS_NAMES.get(visit.getVisitType());
        long result = name == null ? -1 : getStatusType(statusTypes, name);

        // unknown status is sent as 0
        if (result == -1) {
            result = 0;
        }

        return result;
    }

    /**
     * The visit type whose server status has the Id statusId, or defaultType when that status is
     * unknown or has no matching visit type.
     */
    static int getVisitType(long statusId, Map<Long, String> statusTypes, int defaultType) {
        // An Id missing from statusTypes gives a null name, which equals no value in STATUS_NAMES,
        // so defaultType comes back. The names are distinct, so at most one entry can match.
        String name = statusTypes.get(statusId);
        for (Map.Entry<Integer, String> pair : STATUS_NAMES.entrySet()) {
            if (pair.getValue().equals(name)) {
                return pair.getKey();
            }
        }

        return defaultType;
    }

    /**
     * Returns the visit's own type for the listed types, while any type not listed gives
     * VISIT_TYPE_UNKNOWN.
     */
    public static int convertStatusId(Visit visit) {
        int result;
        switch (visit.getVisitType()) {
            case Visit.VISIT_TYPE_EMPTY_HOUSE:
                result = Visit.VISIT_TYPE_EMPTY_HOUSE;
                break;
            case Visit.VISIT_TYPE_LOCKED:
                result = Visit.VISIT_TYPE_LOCKED;
                break;
            case Visit.VISIT_TYPE_PER_PHONE:
                result = Visit.VISIT_TYPE_IS_JW;
                break;
            case Visit.VISIT_TYPE_LETTER:
                result = Visit.VISIT_TYPE_LETTER;
                break;
            case Visit.VISIT_TYPE_DO_NOT_CALL:
                result = Visit.VISIT_TYPE_DO_NOT_CALL;
                break;
            case Visit.VISIT_TYPE_TRESPASSING:
                result = Visit.VISIT_TYPE_TRESPASSING;
                break;
            case Visit.VISIT_TYPE_IS_JW:
                result = Visit.VISIT_TYPE_IS_JW;
                break;
            default:
                result = Visit.VISIT_TYPE_UNKNOWN;
                break;
        }
        return result;
    }

    /**
     * Returns null on success, for an empty list or when sign-in fails; otherwise it returns the
     * first error body or message and stops, so visits after that one are not sent. streetNames
     * runs parallel to visits by index.
     */
    public static String addNewLocations(Activity activity, List<Visit> visits, List<String> streetNames, String city, String country, String sTerritoryId, LatLng point) {
        long territoryId = Long.parseLong(sTerritoryId);
        try {
            if (visits.isEmpty()) return null;

            final String accessToken = loginToTerritoryHelper(activity);
            if (accessToken == null) return null;

            OutputResult congregationInfo = getCongregationId(accessToken);
            if (congregationInfo.error != null) return congregationInfo.error;
            long congregationId = congregationInfo.value;

            // Parent address id to the location created for it during this call, so later sibling
            // visits attach their units to the same new location instead of creating another.
            Map<Long, Long> locationIds = new HashMap<>();
            Map<Long, String> statusTypes = getStatusTypes(accessToken);
            if (statusTypes == null) return activity.getString(2131820767);

            int id = 0;
            for (Visit visit : visits) {
                String streetName = streetNames.get(id++);
                // A visit whose parent address is a building or holds more than one visit becomes
                // a unit under a shared location; a lone visit becomes a location of its own.
                if (visit.getParent().isBuilding() || visit.getParent().getVisits().size() > 1) {

                    Long activeLocationId = null;
                    if (locationIds.containsKey(visit.getParent().getId())) {
                        activeLocationId = locationIds.get(visit.getParent().getId());
                    } else {
                        // Looks for a sibling that already exists on the server as a unit in
                        // unitMap and reuses that unit's LocationId; when several match, the last
                        // one wins. unitMap is filled only by an earlier updateExistingLocations
                        // and may belong to another territory.
                        for (Visit tmp : visit.getParent().getVisits()) {
                            if (tmp.hasLocationId()) {
                                if (unitMap != null && unitMap.containsKey(tmp.getRealLocationIdFromTerritoryHelper())) {
                                    JSONObject unitJsonObjOld = new JSONObject(unitMap.get(tmp.getRealLocationIdFromTerritoryHelper()));
                                    activeLocationId = unitJsonObjOld.getLong("LocationId");
                                }
                            }
                        }

                        // A location found through a sibling is not added to locationIds, so the
                        // sibling scan runs again for each visit of that address; only a newly
                        // created location is cached.
                        if (activeLocationId == null) {
                            OutputResult locationUploadInformation = uploadLocation(accessToken, 0, createLocation(activity, visit, streetName, city, country, territoryId, congregationId, point, statusTypes));

                            if (locationUploadInformation.error != null) return locationUploadInformation.error;
                            activeLocationId = locationUploadInformation.value;
                            locationIds.put(visit.getParent().getId(), activeLocationId);
                        }
                    }

                    // The unit is POSTed because its id is 0, and its result is not read, so a
                    // failed unit upload does not stop the loop.
                    uploadUnit(accessToken, 0, createUnit(visit, activeLocationId, statusTypes), activeLocationId);

                } else {
                    OutputResult locationUploadInformation = uploadLocation(accessToken, 0, createLocation(activity, visit, streetName, city, country, territoryId, congregationId, point, statusTypes));
                    if (locationUploadInformation.error != null) return locationUploadInformation.error;
                }
            }
            return null;
        } catch (JSONException e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            return e.getMessage();
        }
    }

    /**
     * Territory type Id to Name. Returns an empty map after an HTTP error (logged) and null after
     * an exception, so callers cannot tell "no types" from a failed request by emptiness alone.
     */
    public static Map<Long, String> getTerritoryTypes(String accessToken) {
        Map<Long, String> statusLocationTypes = new HashMap<>();
        try {
            String apiUrl = getUrlTerritoryHelper() + String.format("territorytypes?access_token=%s", accessToken);
            URL url = new URL(apiUrl);

            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            if (isError(c)) {
                InputStream in = c.getErrorStream();
                LogToSD.write("Failed to get territories", UrlDownloader.convertStreamToString(new BufferedInputStream(in)));
                return statusLocationTypes;
            } else {
                InputStream in = c.getInputStream();
                String downloadResult = UrlDownloader.convertStreamToString(new BufferedInputStream(in));
                JSONArray jsonAssignments = new JSONArray(downloadResult);

                for (int i = 0; i < jsonAssignments.length(); i++) {
                    JSONObject jsonObj = jsonAssignments.getJSONObject(i);
                    long id = jsonObj.getLong("Id");
                    String name = jsonObj.getString("Name");
                    statusLocationTypes.put(id, name);
                }

                return statusLocationTypes;
            }
        } catch (Exception e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            return null;
        }
    }

    /**
     * Location status Id to InternalName, which is the name STATUS_NAMES matches against. Returns
     * an empty map on an HTTP error and null on an exception.
     */
    public static Map<Long, String> getStatusTypes(String accessToken) {
        Map<Long, String> statusLocationTypes = new HashMap<>();
        try {
            String apiUrl = getUrlTerritoryHelper() + String.format("locationstatuses?access_token=%s", accessToken);
            URL url = new URL(apiUrl);

            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            if (isError(c)) {
                InputStream in = c.getErrorStream();
                LogToSD.write("Failed to get territories", UrlDownloader.convertStreamToString(new BufferedInputStream(in)));
                return statusLocationTypes;
            } else {
                InputStream in = c.getInputStream();
                String downloadResult = UrlDownloader.convertStreamToString(new BufferedInputStream(in));
                JSONArray jsonAssignments = new JSONArray(downloadResult);

                for (int i = 0; i < jsonAssignments.length(); i++) {
                    JSONObject jsonObj = jsonAssignments.getJSONObject(i);
                    long id = jsonObj.getLong("Id");
                    String internalName = jsonObj.getString("InternalName");
                    statusLocationTypes.put(id, internalName);
                }

                return statusLocationTypes;
            }
        } catch (Exception e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            return null;
        }
    }

    /**
     * Like downloadCompositeTerritory, this returns the error body as well as a success body, and
     * null only on an exception.
     */
    private static String getCurrentAssignment(String accessToken, long territoryId) {
        try {
            String apiUrl = getUrlTerritoryHelper() + String.format("territories/%d/assignments/current?access_token=%s", territoryId, accessToken);
            URL url = new URL(apiUrl);

            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            InputStream in = isError(c) ? new BufferedInputStream(c.getErrorStream()) : new BufferedInputStream(c.getInputStream());
            return UrlDownloader.convertStreamToString(in);

        } catch (Exception e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            return null;
        }
    }

    /**
     * Collects the signed-in publisher's regular and campaign assignments for one territory, in
     * two requests. It returns an empty list when sign-in fails and keeps the regular matches if
     * the campaign request fails; I/O and JSON exceptions propagate to the caller.
     */
    public static List<Assignment> getAssignedTerritories(Activity activity, long territoryId) throws Exception {
        List<Assignment> result = new ArrayList<>();

        String accessToken = loginToTerritoryHelper(activity);
        if (accessToken == null) return result;

        String apiUrlTerritories = getUrlTerritoryHelper() + String.format("publishers/me/territories?access_token=%s", accessToken);
        URL url = new URL(apiUrlTerritories);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("GET");
        if (isError(c)) {
            InputStream in = c.getErrorStream();
            LogToSD.write("Failed to get territories", UrlDownloader.convertStreamToString(new BufferedInputStream(in)));
            return result;
        } else {
            InputStream in = c.getInputStream();
            String downloadResult = UrlDownloader.convertStreamToString(new BufferedInputStream(in));
            JSONArray jsonAssignments = new JSONArray(downloadResult);

            for (int i = 0; i < jsonAssignments.length(); i++) {
                Assignment a = new Assignment();
                JSONObject jsonObj = jsonAssignments.getJSONObject(i);
                a.territoryId = jsonObj.getLong("Id");
                // Regular territories are listed by their own Id and leave campaignId at 0.
                if (a.territoryId == territoryId) {
                    result.add(a);
                }
            }
        }

        String apiUrl = getUrlTerritoryHelper() + String.format("publishers/me/campaignterritories?access_token=%s", accessToken);
        url = new URL(apiUrl);
        c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("GET");
        if (isError(c)) {
            InputStream in = c.getErrorStream();
            LogToSD.write("Failed to get territories", UrlDownloader.convertStreamToString(new BufferedInputStream(in)));
            return result;
        } else {
            InputStream in = c.getInputStream();
            String downloadResult = UrlDownloader.convertStreamToString(new BufferedInputStream(in));
            JSONArray jsonAssignments = new JSONArray(downloadResult);

            for (int i = 0; i < jsonAssignments.length(); i++) {
                Assignment a = new Assignment();
                JSONObject jsonObj = jsonAssignments.getJSONObject(i);
                // Campaign entries name the territory through TerritoryId and carry a non-zero
                // CampaignId, which sends them down returnTerritory's campaign path.
                a.territoryId = jsonObj.getLong("TerritoryId");
                a.campaignId = jsonObj.getLong("CampaignId");
                if (a.territoryId == territoryId) {
                    result.add(a);
                }
            }
        }

        return result;
    }

    /**
     * For each assignment of this territory, updates it by PUT when update is true, or DELETEs it
     * when false; in both cases the request carries a JSON body. Returns null when all assignments
     * succeed, or when there are none, and a resource string or error body otherwise. A
     * non-numeric sTerritoryId throws before the try.
     */
    public static String returnTerritory(Activity activity, String sTerritoryId, boolean update, String notes) {
        long territoryId = Long.parseLong(sTerritoryId);
        try {
            String accessToken = loginToTerritoryHelper(activity);
            // A failed sign-in is turned into an exception so that it reaches the common catch and
            // its message below.
            if (accessToken == null) throw new Exception();

            String body = null;

            List<Assignment> assignedTerritories = getAssignedTerritories(activity, territoryId);

            for (Assignment a : assignedTerritories) {
                URL url;
                if (a.campaignId == 0) {
                    // A regular assignment is handled by fetching the territory's current
                    // assignment and editing it. Its error markers are checked before parsing,
                    // because the text may be an error body.
                    String result = getCurrentAssignment(accessToken, territoryId);
                    if (isError(result)) {
                        LogToSD.write("return territory", result);
                        return activity.getString(2131820769);
                    }

                    OutputResult publisherIdRes = getPublisherId(accessToken);
                    if (publisherIdRes.error != null) return publisherIdRes.error;
                    long publisherId = publisherIdRes.value;

                    JSONObject jsonObj = new JSONObject(result);

                    long assignmentId = jsonObj.getLong("Id");

                    // add assignment notes
                    jsonObj.put("Notes", notes);

                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    // The current time is formatted in UTC, as the quoted Z in the pattern
                    // requires.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
                    df.setTimeZone(tz);
                    jsonObj.put("DateReturned", df.format(new Date()));

                    body = jsonObj.toString();

                    long publisherIdTerritory = jsonObj.getLong("PublisherId");

                    // check if this is my territory
                    if (publisherId != publisherIdTerritory) {
                        return activity.getString(2131820770);
                    }

                    url = new URL(getUrlTerritoryHelper() + String.format("territories/%s/assignments/%s?access_token=%s", territoryId, String.valueOf(assignmentId), accessToken));
                } else {
                    // For a campaign assignment, the campaign territory is fetched from this
                    // address, marked completed, and then written back to the same address.
                    url = new URL(getUrlTerritoryHelper() + String.format("campaigns/%d/campaignterritories/%d?access_token=%s", a.campaignId, a.territoryId, accessToken));

                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    c.setRequestMethod("GET");
                    if (isError(c)) {
                        InputStream in = c.getErrorStream();
                        LogToSD.write("Failed to return campaing territory", UrlDownloader.convertStreamToString(new BufferedInputStream(in)));
                        return activity.getString(2131820766);
                    } else {
                        InputStream in = c.getInputStream();
                        String downloadResult = UrlDownloader.convertStreamToString(new BufferedInputStream(in));

                        JSONObject jsonObj = new JSONObject(downloadResult);

                        // close assignment
                        TimeZone tz = TimeZone.getTimeZone("UTC");
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
                        df.setTimeZone(tz);
                        jsonObj.put("DateCompleted", df.format(new Date()));

                        // add assignment notes (if available)
                        if (notes != null) {
                            jsonObj.put("Notes", notes);
                        }

                        body = jsonObj.toString();
                    }
                }

                // Shared send step for both paths: body holds the JSON prepared by whichever
                // branch ran for this assignment.
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setDoOutput(true);
                c.setRequestMethod(update ? "PUT" : "DELETE");
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("charset", "utf-8");
                c.setUseCaches(false);

                BufferedOutputStream os = new BufferedOutputStream(c.getOutputStream());
                os.write(body.getBytes());
                os.flush();
                os.close();

                // The error body is read and discarded, and the first failing assignment ends the
                // loop with a message string.
                if (isError(c)) {
                    InputStream in = new BufferedInputStream(c.getErrorStream());
                    UrlDownloader.convertStreamToString(in);
                    return activity.getString(2131820766);
                }
            }
            return null; // success

        } catch (Exception e) {
            LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
            return activity.getString(2131820766);
        }
    }
}
