// Stand-in for the webbasedoauth library's Authenticator (web-based OAuth 2 sign-in). The library
// shows the service's sign-in page in a WebView; this stand-in shows none: when no unexpired token
// is stored, it signs in with the authorization-code flow over plain HTTP (GET the authorization
// address, take the code from the redirect, POST it to the token address) and stores the token.
// Only an authorization address on this machine (the local Territory Helper replacement, README)
// is asked; for any other, getAccessToken returns null (not signed in). logout forgets the tokens.
package com.pierfrancescosoffritti.webbasedoauth;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Authenticator {
    static final String TAG = "Authenticator";

    private final Activity activity;
    private final CredentialPersister persister;
    private final String authorizationUrl;
    private final String[] scopes;
    private final String redirectUrl;
    private final String responseType;
    private final String clientId;
    private final String accessType;
    private final String tokenUrl;
    private final String clientSecret;

    public Authenticator(Activity activity, CredentialPersister persister, String authorizationUrl,
                         String[] scopes, String redirectUrl, String responseType, String clientId,
                         String accessType, String tokenUrl, String clientSecret) {
        if (persister == null) {
            throw new IllegalArgumentException("persister == null");
        }
        this.activity = activity;
        this.persister = persister;
        this.authorizationUrl = authorizationUrl;
        this.scopes = scopes != null ? scopes.clone() : new String[0];
        this.redirectUrl = redirectUrl;
        this.responseType = responseType;
        this.clientId = clientId;
        this.accessType = accessType;
        this.tokenUrl = tokenUrl;
        this.clientSecret = clientSecret;
    }

    /** The stored, unexpired access token; otherwise signs in and returns the new token, or null. */
    public String getAccessToken() {
        String token = persister.getAccessToken();
        long expiresAt = persister.getExpiresAt();
        // An expired token leads straight to a new sign-in, because this stub keeps no refresh
        // token, whereas the library stores one and uses it to renew the access token.
        if (token != null && !token.isEmpty() && (expiresAt == 0 || expiresAt > System.currentTimeMillis())) {
            return token;
        }
        return signIn();
    }

    public void logout() {
        persister.clear();
        Log.i(TAG, "Signed out of " + describe());
    }

    private String signIn() {
        String host = authorizationUrl == null ? null : Uri.parse(authorizationUrl).getHost();
        if (!"127.0.0.1".equals(host) && !"localhost".equals(host)) {
            Log.i(TAG, "No sign-in page here for " + authorizationUrl + " (" + describe() + ")");
            return null;
        }
        try {
            String query = "response_type=" + Uri.encode(responseType) + "&client_id=" + Uri.encode(clientId)
                    + "&redirect_uri=" + Uri.encode(redirectUrl) + "&scope=" + Uri.encode(String.join(" ", scopes))
                    + "&access_type=" + Uri.encode(accessType);
            HttpURLConnection auth = (HttpURLConnection) new URL(authorizationUrl + (authorizationUrl.contains("?") ? "&" : "?") + query).openConnection();
            auth.setInstanceFollowRedirects(false);
            int status = auth.getResponseCode();
            String location = auth.getHeaderField("Location");
            auth.disconnect();
            String code = location == null ? null : Uri.parse(location).getQueryParameter("code");
            if (code == null) {
                Log.i(TAG, "Sign-in refused at " + authorizationUrl + ": " + status);
                return null;
            }

            HttpURLConnection tokenRequest = (HttpURLConnection) new URL(tokenUrl).openConnection();
            tokenRequest.setDoOutput(true);
            tokenRequest.setRequestMethod("POST");
            tokenRequest.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String form = "grant_type=authorization_code&code=" + Uri.encode(code) + "&redirect_uri=" + Uri.encode(redirectUrl)
                    + "&client_id=" + Uri.encode(clientId) + "&client_secret=" + Uri.encode(clientSecret);
            try (OutputStream out = tokenRequest.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            boolean failed = tokenRequest.getResponseCode() >= 400;
            String body = read(failed ? tokenRequest.getErrorStream() : tokenRequest.getInputStream());
            tokenRequest.disconnect();
            if (failed) {
                Log.i(TAG, "Token refused at " + tokenUrl + ": " + body);
                return null;
            }
            JSONObject answer = new JSONObject(body);
            String token = answer.getString("access_token");
            long expiresIn = answer.optLong("expires_in", 0);
            persister.setCredentials(token, expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000 : 0);
            Log.i(TAG, "Signed in at " + authorizationUrl);
            return token;
        } catch (Exception e) {
            Log.w(TAG, "Sign-in failed at " + authorizationUrl, e);
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String describe() {
        String activityName = activity != null ? activity.getClass().getSimpleName() : "no activity";
        return "client " + clientId + " (" + responseType + ", " + accessType + ", "
                + scopes.length + " scope(s), redirect " + redirectUrl + ", token " + tokenUrl
                + (clientSecret != null && !clientSecret.isEmpty() ? ", with secret" : "")
                + ", from " + activityName + ")";
    }
}
