/*
 * Turns the raw bytes of a LocationIQ JSON response into a list of Address objects. parseJson
 * decodes the bytes and picks a path by the reverseLookup flag: reverse lookups expect one
 * top-level JSON object and give a one-element list, while name searches expect a JSON array and
 * give up to maxResults entries. Each entry gets its display name and coordinates, plus the
 * address components when detailResults is true. Any JSON structure error comes back to the caller
 * as a GeocoderException.
 */
package com.valtefen.geocoder;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response json parser to construct a list of Address objects
 */
final class LocationIQParser {

    static List<Address> parseJson(byte[] json, int maxResults, boolean detailResults, boolean reverseLookup) throws GeocoderException {
        try {
            // Bytes are decoded as UTF-8. The String constructor replaces malformed sequences
            // rather than failing, so bad encoding shows up later as a JSON error or as odd text.
            final String jsonString = new String(json, Charset.forName("UTF-8"));
            return reverseLookup ?
                    parseResultsLatLng(maxResults, detailResults, jsonString) :
                    parseResults(maxResults, detailResults, jsonString);
        } catch (JSONException e) {
            // Only JSONException is wrapped here; a missing key is never an error, because every
            // lookup below is guarded by has().
            throw new GeocoderException(e);
        }
    }

    private static List<Address> parseResults(final int maxResults, final boolean detailResults,
                                              final String jsonString)
            throws JSONException {

        final JSONArray array = new JSONArray(jsonString);
        // The list is capped at the smaller of the array size and maxResults. For example, 5
        // results with maxResults 3 gives 3 entries, and maxResults 0 gives an empty list.
        final int listSize = array.length() < maxResults ? array.length() : maxResults;
        final List<Address> results = new ArrayList<>(listSize);

        for (int i = 0; i < listSize; i++) {
            final Address bean = new Address();
            // Throws JSONException if the element is not an object. That ends the whole parse, so
            // no partial list is returned.
            final JSONObject jResult = array.getJSONObject(i);
            if (jResult.has("display_name")) {
                bean.setFormattedAddress(jResult.getString("display_name"));
            }

            parseGeometry(jResult, bean);
            if (detailResults) {
                parseAddressComponents(jResult, bean);
            }

            results.add(bean);
        }

        return results;
    }

    /**
     * Always returns exactly one Address, even when the object holds none of the expected keys. A
     * response that is a JSON array instead of an object makes the JSONObject constructor throw.
     */
    private static List<Address> parseResultsLatLng(final int maxResults, final boolean detailResults,
                                              final String jsonString)
            throws JSONException {

        final JSONObject object = new JSONObject(jsonString);
        final List<Address> results = new ArrayList<>(1);

            final Address bean = new Address();
            if (object.has("display_name")) {
                bean.setFormattedAddress(object.getString("display_name"));
            }

            parseGeometry(object, bean);
            if (detailResults) {
                parseAddressComponents(object, bean);
            }

            results.add(bean);

        return results;
    }

    private static void parseGeometry(final JSONObject result, final Address addr)
            throws JSONException {

        // The location is set only when both keys are present. getDouble also accepts numeric
        // strings, so "48.85" parses the same as 48.85.
        if (result.has("lat") && result.has("lon")) {
            addr.setLocation(new Address.Location(result.getDouble("lat"), result.getDouble("lon")));
        }
    }

    private static void parseAddressComponents(final JSONObject result, final Address addr)
            throws JSONException {
        if (result.has("address")) {

            final JSONObject addressComponents = result.getJSONObject("address");

            // this value is to check if Geocode really returned country data
            String country = null;
            // "country" is preferred, with "country_code" as a fallback. This value only gates the
            // parsing below; the country fields themselves are set separately further down.
            if (addressComponents.has("country")) {
                country = addressComponents.getString("country");
            } else if (addressComponents.has("country_code")) {
                country = addressComponents.getString("country_code");
            }

            // components are only parsed when a country was received
            if (country != null && !country.isEmpty()) {
                if (addressComponents.has("route")) {
                    addr.setRoute(addressComponents.getString("route"));
                }
                // Checked after "route", so "road" wins when both keys exist.
                if (addressComponents.has("road")) {
                    addr.setRoute(addressComponents.getString("road"));
                }
                if (addressComponents.has("intersection")) {
                    addr.setIntersection(addressComponents.getString("intersection"));
                }
                if (addressComponents.has("political")) {
                    addr.setPolitical(addressComponents.getString("political"));
                }
                if (addressComponents.has("country")) {
                    addr.setCountry(addressComponents.getString("country"));
                }
                if (addressComponents.has("country_code")) {
                    addr.setCountryCode(addressComponents.getString("country_code"));
                }
                // LocationIQ names map onto numbered levels: state to 1, county to 2, region to 3.
                if (addressComponents.has("state")) {
                    addr.setAdministrativeAreaLevel1(addressComponents.getString("state"));
                }
                if (addressComponents.has("county")) {
                    addr.setAdministrativeAreaLevel2(addressComponents.getString("county"));
                }
                if (addressComponents.has("region")) {
                    addr.setAdministrativeAreaLevel3(addressComponents.getString("region"));
                }
                if (addressComponents.has("administrative_area_level_4")) {
                    addr.setAdministrativeAreaLevel4(addressComponents.getString("administrative_area_level_4"));
                }
                if (addressComponents.has("administrative_area_level_5")) {
                    addr.setAdministrativeAreaLevel5(addressComponents.getString("administrative_area_level_5"));
                }
                // Locality is written up to four times in the order hamlet, village, town, city,
                // so the last key present wins. For example, an object with village and town ends
                // with the town.
                if (addressComponents.has("hamlet")) {
                    addr.setLocality(addressComponents.getString("hamlet"));
                }
                if (addressComponents.has("suburb")) {
                    addr.setNeighborhood(addressComponents.getString("suburb"));
                }
                if (addressComponents.has("village")) {
                    addr.setLocality(addressComponents.getString("village"));
                }
                if (addressComponents.has("town")) {
                    addr.setLocality(addressComponents.getString("town"));
                }
                if (addressComponents.has("city")) {
                    addr.setLocality(addressComponents.getString("city"));
                }
                if (addressComponents.has("ward")) {
                    addr.setWard(addressComponents.getString("ward"));
                }
                // Overrides any value taken from "suburb" earlier, since both keys write the
                // neighborhood.
                if (addressComponents.has("neighborhood")) {
                    addr.setNeighborhood(addressComponents.getString("neighborhood"));
                }
                if (addressComponents.has("premise")) {
                    addr.setPremise(addressComponents.getString("premise"));
                }
                if (addressComponents.has("postcode")) {
                    addr.setPostalCode(addressComponents.getString("postcode"));
                }
                if (addressComponents.has("house_number")) {
                    addr.setStreetNumber(addressComponents.getString("house_number"));
                }
            }
        }
    }
}
