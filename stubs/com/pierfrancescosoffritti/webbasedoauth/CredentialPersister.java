// Stand-in for the webbasedoauth library's credential store: where an Authenticator keeps the
// tokens of the signed-in account.
package com.pierfrancescosoffritti.webbasedoauth;

public interface CredentialPersister {
    /** The stored access token, or null when no account is signed in. */
    String getAccessToken();

    /** Expiry of the stored access token in epoch milliseconds, 0 when unknown. */
    long getExpiresAt();

    /** Stores the signed-in account's access token and its expiry (epoch milliseconds, 0 when unknown). */
    void setCredentials(String accessToken, long expiresAt);

    /** Forgets the stored tokens. */
    void clear();
}
