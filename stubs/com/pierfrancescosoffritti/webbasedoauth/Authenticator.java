// Stand-in for the webbasedoauth library's Authenticator (web-based OAuth 2 sign-in). It never
// opens a sign-in page by itself: getAccessToken returns the token its persister holds while it
// has not expired, and null (not authorised) otherwise; logout forgets the stored tokens.
package com.pierfrancescosoffritti.webbasedoauth;

import android.app.Activity;
import android.util.Log;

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

    /** The stored, unexpired access token, or null when no account is signed in. */
    public String getAccessToken() {
        String token = persister.getAccessToken();
        long expiresAt = persister.getExpiresAt();
        if (token == null || token.isEmpty()) {
            Log.i(TAG, "No account signed in at " + authorizationUrl + " for " + describe());
            return null;
        }
        if (expiresAt != 0 && expiresAt <= System.currentTimeMillis()) {
            Log.i(TAG, "Stored access token expired; sign-in needed at " + authorizationUrl);
            return null;
        }
        return token;
    }

    public void logout() {
        persister.clear();
        Log.i(TAG, "Signed out of " + describe());
    }

    private String describe() {
        String activityName = activity != null ? activity.getClass().getSimpleName() : "no activity";
        return "client " + clientId + " (" + responseType + ", " + accessType + ", "
                + scopes.length + " scope(s), redirect " + redirectUrl + ", token " + tokenUrl
                + (clientSecret != null && !clientSecret.isEmpty() ? ", with secret" : "")
                + ", from " + activityName + ")";
    }
}
