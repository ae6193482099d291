package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for the push service's instance id, and for the push server behind it: none is
 * reachable here, so it gives this install a token of its own, made once from a random UUID. A
 * test's own call may set another with setToken.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Never null here; Firebase's may return null.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
