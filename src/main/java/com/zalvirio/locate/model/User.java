package com.zalvirio.locate.model;

import java.io.Serializable;

/**
 * The signed-in Google user, handed to LocationSyncService as an intent extra.
 */
public class User implements Serializable {
    private final String googleId;
    private final String email;

    public User(String googleId, String email) {
        this.googleId = googleId;
        this.email = email;
    }

    public String getGoogleId() {
        return googleId;
    }

    public String getEmail() {
        return email;
    }
}
