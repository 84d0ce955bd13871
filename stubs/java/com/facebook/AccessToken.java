/*
 * Stand-in for the Facebook SDK's sign-in and share service (not served here). It signs nobody
 * in by itself: only LoginButton.setNextAccount, called by a test or a run, gives the account that
 * the next click on a LoginButton signs in.
 */
package com.facebook;

public class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /** Sets the signed-in token (null signs out) and tells the trackers. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = currentAccessToken;
        currentAccessToken = accessToken;
        AccessTokenTracker.notifyAll(old, accessToken);
    }
}
