/*
 * Stand-in for the Facebook SDK's sign-in, which can't be had here: no network, no Facebook.
 * signIn() signs in the user that the system properties fb.id, fb.name and fb.token name
 * (defaults below) and makes that session the active one.
 */
package com.facebook;

import com.facebook.model.GraphUser;

public class Session {
    private static Session activeSession;

    private final String accessToken;

    private Session(String accessToken) {
        this.accessToken = accessToken;
    }

    public static GraphUser signIn() {
        GraphUser user = new GraphUser(System.getProperty("fb.id", "100001"),
                System.getProperty("fb.name", "Alex Carter"));
        activeSession = new Session(System.getProperty("fb.token", "token-" + user.getId()));
        return user;
    }

    /**
     * @return the session of the last signIn(), or null before any
     */
    public static Session getActiveSession() {
        return activeSession;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
