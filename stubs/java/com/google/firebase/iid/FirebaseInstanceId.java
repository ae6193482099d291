package com.google.firebase.iid;

/**
 * Stand-in for the push service's instance id. No push service is reachable here, so there is no
 * token unless a test's own call gives it one with setToken.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token = null;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
