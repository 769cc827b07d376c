// Stand-in for the Facebook SDK's class of the same name: sign-in is not rebuilt here.
package com.facebook;

import java.util.Date;

/** The token that the login screen handed back; the current one is kept until logout. */
public class AccessToken {
    private static AccessToken currentAccessToken;

    private final String userId;
    private final String token;
    private final Date expires;

    public AccessToken(String userId, String token, Date expires) {
        this.userId = userId;
        this.token = token;
        this.expires = expires;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public Date getExpires() {
        return expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Only stores the token in a static field, while the SDK also caches it and notifies token
     * trackers.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
