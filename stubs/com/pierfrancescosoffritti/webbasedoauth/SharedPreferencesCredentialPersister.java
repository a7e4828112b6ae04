// Stand-in for the webbasedoauth library's SharedPreferencesCredentialPersister: keeps the
// tokens in the private preferences file SHARED_PREFERENCES_AUTHENTICATED_USER_PERSISTER (the
// file the app's settings clear to forget the Territory Helper login).
package com.pierfrancescosoffritti.webbasedoauth;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesCredentialPersister implements CredentialPersister {
    static final String PREFERENCES_NAME = "SHARED_PREFERENCES_AUTHENTICATED_USER_PERSISTER";
    static final String KEY_ACCESS_TOKEN = "ACCESS_TOKEN";
    static final String KEY_EXPIRES_AT = "EXPIRES_AT";

    private final SharedPreferences preferences;

    public SharedPreferencesCredentialPersister(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public String getAccessToken() {
        return preferences.getString(KEY_ACCESS_TOKEN, null);
    }

    @Override
    public long getExpiresAt() {
        return preferences.getLong(KEY_EXPIRES_AT, 0L);
    }

    @Override
    public void setCredentials(String accessToken, long expiresAt) {
        preferences.edit().putString(KEY_ACCESS_TOKEN, accessToken).putLong(KEY_EXPIRES_AT, expiresAt).commit();
    }

    @Override
    public void clear() {
        preferences.edit().clear().commit();
    }
}
