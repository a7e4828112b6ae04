// Stand-in for the Territory Helper web API (https://territoryhelper.com/api/) with its OAuth
// sign-in addresses (auth, token): a small server on 127.0.0.1 that keeps the publishers,
// territories, locations and their units, assignments, campaign territories and location
// statuses of a JSON data file (README, "Territory Helper replacement"), answers the requests of
// download/TerritoryHelperCommunicator and download/UrlDownloader, and changes its data on their
// writes (in memory, for the life of the process). The API lies under /territoryhelper/api/, as
// the app tells a Territory Helper link by "territoryhelper" in its address.
//   java -cp ORG_JSON_JAR stubs/com/territoryhelper/api/TerritoryHelperServer.java DATA.json [PORT]
package com.territoryhelper.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Routes each request by method and path, with each all-digit path segment turned into # (so PUT
 * locations/12/units/3 becomes the route PUT locations/#/units/#, with 12 as id and 3 as subId);
 * handle is synchronized, so only one request at a time reads or changes the JSON arrays loaded in
 * the constructor.
 */
public class TerritoryHelperServer {
    static final String PATH = "/territoryhelper/api/";

    private final HttpServer server;
    /** The publisher the sign-in signs in as. */
    private final long signInPublisherId;
    private final JSONArray publishers, statuses, territories, locations, units, assignments, campaignTerritories;
    /** Authorization codes and access tokens handed out, each to its publisher's Id. */
    private final Map<String, Long> codes = new HashMap<>(), tokens = new HashMap<>();

    /** An answer: status, JSON body, and the Location of a redirect. */
    private static class Answer {
        final int status;
        final String body;
        String location;

        Answer(int status, Object body) {
            this.status = status;
            this.body = body == null ? null : body.toString();
        }
    }

    /** Loads the data (the README's form) and listens on 127.0.0.1:port (0 takes a free port). */
    public TerritoryHelperServer(String dataJson, int port) throws IOException, JSONException {
        JSONObject data = new JSONObject(dataJson);
        signInPublisherId = data.getLong("SignInPublisherId");
        publishers = list(data, "Publishers");
        statuses = list(data, "LocationStatuses");
        territories = list(data, "Territories");
        locations = list(data, "Locations");
        units = list(data, "LocationUnits");
        assignments = list(data, "Assignments");
        campaignTerritories = list(data, "CampaignTerritories");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The address the app takes as its API base (system property territoryhelper.baseUrl). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: TerritoryHelperServer DATA.json [PORT]");
            System.exit(2);
        }
        String data = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        TerritoryHelperServer server = new TerritoryHelperServer(data, args.length > 1 ? Integer.parseInt(args[1]) : 8091);
        System.out.println("Territory Helper replacement: -Dterritoryhelper.baseUrl=" + server.getBaseUrl());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String rest = exchange.getRequestURI().getPath().substring(PATH.length());
            answer = answer(exchange.getRequestMethod(), rest.split("/"), params(exchange.getRequestURI().getRawQuery()),
                    read(exchange.getRequestBody()));
        } catch (JSONException | RuntimeException e) {
            answer = error(400, "invalid_request");
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + answer.status);
        if (answer.location != null) {
            exchange.getResponseHeaders().add("Location", answer.location);
        }
        byte[] body = answer.body == null ? new byte[0] : answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Answer answer(String method, String[] path, Map<String, String> query, String body) throws JSONException {
        String route = method + " " + String.join("/", path).replaceAll("(^|/)\\d+(?=/|$)", "$1#");

        // sign-in: the authorization page redirects at once with a code, which the token address trades for a token
        if (route.equals("GET auth")) {
            String redirect = query.get("redirect_uri");
            // Only redirect_uri and response_type are read, and client_id, scope and state are
            // ignored; an OAuth 2.0 authorization server instead identifies the client and signs
            // in the user before it issues a code.
            if (redirect == null || !"code".equals(query.get("response_type"))) {
                return error(400, "invalid_request");
            }
            String code = UUID.randomUUID().toString();
            codes.put(code, signInPublisherId);
            Answer answer = new Answer(302, null);
            // The redirect carries only the code, whereas OAuth 2.0 requires the request's state
            // value to be sent back as well, so a client that checks state finds none here.
            answer.location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code;
            return answer;
        }
        if (route.equals("POST token")) {
            Map<String, String> form = params(body);
            if (!"authorization_code".equals(form.get("grant_type"))) {
                return error(400, "unsupported_grant_type");
            }
            // Only grant_type and the code are checked here, while OAuth 2.0 also requires the
            // client to authenticate and redirect_uri to match the one given to the authorization
            // request.
            Long publisher = codes.remove(form.get("code"));
            if (publisher == null) {
                return error(400, "invalid_grant");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, publisher);
            return new Answer(200, new JSONObject().put("access_token", token).put("token_type", "bearer"));
        }

        // The token is read only from the access_token query parameter, so a bearer token sent in
        // the Authorization header gets 401 here, unlike RFC 6750, under which resource servers
        // must accept that header.
        Long me = tokens.get(query.get("access_token"));
        if (me == null) {
            return error(401, "invalid_token");
        }
        long id = path.length > 1 && path[1].matches("\\d+") ? Long.parseLong(path[1]) : 0;
        long subId = path.length > 3 && path[3].matches("\\d+") ? Long.parseLong(path[3]) : 0;
        JSONObject item;
        JSONArray result;
        switch (route) {
            case "GET publishers/me":
                item = find(publishers, "Id", me, null, 0);
                return item == null ? error(404, "publisher_not_found") : new Answer(200, item);

            case "GET publishers/me/territories":
                // the territories whose current assignment is this publisher's, with the assignment's date
                result = new JSONArray();
                for (int i = 0; i < assignments.length(); i++) {
                    JSONObject assignment = assignments.getJSONObject(i);
                    JSONObject territory = find(territories, "Id", assignment.optLong("TerritoryId"), null, 0);
                    if (assignment.optLong("PublisherId") == me && assignment.isNull("DateReturned") && territory != null) {
                        result.put(new JSONObject(territory.toString()).put("DateAssigned", assignment.opt("DateAssigned")));
                    }
                }
                return new Answer(200, result);

            case "GET publishers/me/campaignterritories":
                result = new JSONArray();
                for (int i = 0; i < campaignTerritories.length(); i++) {
                    JSONObject campaignTerritory = campaignTerritories.getJSONObject(i);
                    if (campaignTerritory.optLong("PublisherId") == me && campaignTerritory.isNull("DateCompleted")) {
                        result.put(campaignTerritory);
                    }
                }
                return new Answer(200, result);

            case "GET campaigns/#/campaignterritories/#":
            case "PUT campaigns/#/campaignterritories/#":
            case "DELETE campaigns/#/campaignterritories/#":
                item = find(campaignTerritories, "CampaignId", id, "TerritoryId", subId);
                return item == null ? error(404, "territory_not_found") : write(method, campaignTerritories, item, body);

            case "GET compositeterritories/#":
                item = find(territories, "Id", id, null, 0);
                if (item == null) {
                    return error(404, "territory_not_found");
                }
                JSONObject composite = new JSONObject(item.toString());
                JSONArray compositeLocations = new JSONArray();
                for (int i = 0; i < locations.length(); i++) {
                    JSONObject location = locations.getJSONObject(i);
                    if (location.optLong("TerritoryId") == id) {
                        JSONArray locationUnits = new JSONArray();
                        for (int j = 0; j < units.length(); j++) {
                            if (units.getJSONObject(j).optLong("LocationId") == location.optLong("Id")) {
                                locationUnits.put(new JSONObject().put("LocationUnit", units.getJSONObject(j)));
                            }
                        }
                        compositeLocations.put(new JSONObject().put("Location", location).put("Units", locationUnits));
                    }
                }
                return new Answer(200, composite.put("CompositeLocations", compositeLocations));

            case "GET locationstatuses":
                return new Answer(200, statuses);

            case "GET territories/#/assignments/current":
                if (find(territories, "Id", id, null, 0) == null) {
                    return error(404, "territory_not_found");
                }
                for (int i = 0; i < assignments.length(); i++) {
                    JSONObject assignment = assignments.getJSONObject(i);
                    if (assignment.optLong("TerritoryId") == id && assignment.isNull("DateReturned")) {
                        return new Answer(200, assignment);
                    }
                }
                return error(404, "assignment_not_found");

            case "PUT territories/#/assignments/#":
            case "DELETE territories/#/assignments/#":
                item = find(assignments, "TerritoryId", id, "Id", subId);
                return item == null ? error(404, "assignment_not_found") : write(method, assignments, item, body);

            case "PUT locations/#":
                item = find(locations, "Id", id, null, 0);
                return item == null ? error(404, "location_not_found") : write(method, locations, item, body);

            case "POST locations":
                JSONObject location = new JSONObject(body);
                if (find(territories, "Id", location.optLong("TerritoryId"), null, 0) == null) {
                    return error(404, "territory_not_found");
                }
                location.put("Id", nextId(locations));
                locations.put(location);
                return new Answer(201, location);

            case "PUT locations/#/units/#":
                item = find(units, "LocationId", id, "Id", subId);
                return item == null ? error(404, "unit_not_found") : write(method, units, item, body);

            case "POST locations/#/units":
                if (find(locations, "Id", id, null, 0) == null) {
                    return error(404, "location_not_found");
                }
                JSONObject unit = new JSONObject(body).put("LocationId", id);
                unit.put("Id", nextId(units));
                units.put(unit);
                return new Answer(201, unit);

            default:
                return error(404, "not_found");
        }
    }

    /** GET answers the item, PUT takes the body's fields into it (its Id stays), DELETE removes it. */
    private static Answer write(String method, JSONArray list, JSONObject item, String body) throws JSONException {
        if (method.equals("PUT")) {
            JSONObject changes = new JSONObject(body);
            for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("Id")) {
                    item.put(key, changes.get(key));
                }
            }
        } else if (method.equals("DELETE")) {
            for (int i = 0; i < list.length(); i++) {
                if (list.opt(i) == item) {
                    list.remove(i);
                    break;
                }
            }
        }
        return new Answer(200, item);
    }

    /** The first item whose key holds value (and key2 value2, when key2 is given), or null. */
    private static JSONObject find(JSONArray list, String key, long value, String key2, long value2) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            if (item.optLong(key) == value && (key2 == null || item.optLong(key2) == value2)) {
                return item;
            }
        }
        return null;
    }

    private static long nextId(JSONArray list) throws JSONException {
        long max = 0;
        for (int i = 0; i < list.length(); i++) {
            max = Math.max(max, list.getJSONObject(i).optLong("Id"));
        }
        return max + 1;
    }

    private static Answer error(int status, String error) {
        try {
            return new Answer(status, new JSONObject().put("error", error));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray list(JSONObject data, String name) {
        JSONArray list = data.optJSONArray(name);
        return list != null ? list : new JSONArray();
    }

    /** The fields of a query or form text ("a=1&b=2"). */
    private static Map<String, String> params(String text) {
        Map<String, String> params = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
