// Stand-in for Google Play services' sign-in token service (GoogleAuthUtil, a sign-in service):
// GoogleAccountCredential asks it for an OAuth token of the account picked in the app's chooser.
// Play services cannot run here, so a Google account that is on the device gets a token of its
// own, kept until clearToken; a name that is empty or not a Google account on the device gets
// the errors Play services gives. The token names its account for the local Drive replacement
// (stubs/localdrive/DriveServer); it is no Google token. The AAR's own class is left out of
// target/classes (pom.xml).
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class GoogleAuthUtil {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private static final SecureRandom RANDOM = new SecureRandom();
    /** Issued tokens by account and scope. */
    private static final Map<String, String> TOKENS = new HashMap<>();

    private GoogleAuthUtil() {
    }

    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        // throws IllegalArgumentException for a null or empty name, as Play services' call does
        Account account = new Account(accountName, GOOGLE_ACCOUNT_TYPE);
        if (scope == null || scope.isEmpty()) {
            throw new IllegalArgumentException("Scope cannot be empty or null.");
        }
        if (!Arrays.asList(AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)).contains(account)) {
            throw new GoogleAuthException("BadUsername");
        }
        String key = accountName + " " + scope;
        String token = TOKENS.get(key);
        if (token == null) {
            byte[] nonce = new byte[16];
            RANDOM.nextBytes(nonce);
            Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            token = base64.encodeToString(accountName.getBytes(StandardCharsets.UTF_8)) + "." + base64.encodeToString(nonce);
            TOKENS.put(key, token);
        }
        return token;
    }

    public static synchronized void clearToken(Context context, String token) {
        TOKENS.values().remove(token);
    }
}
