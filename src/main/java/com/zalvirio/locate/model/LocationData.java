/*
 * An immutable record of who sent a location, when, its text and its address. WebSocketClient
 * converts it with Gson by field name, so renaming a field changes the wire format.
 */
package com.zalvirio.locate.model;

/**
 * One location as it travels over the WebSocket, as Gson JSON.
 */
public class LocationData {
    private final String googleId;
    private final String timestamp;
    private final String locationInfo;
    private final String address;

    public LocationData(String googleId, String timestamp, String locationInfo, String address) {
        this.googleId = googleId;
        this.timestamp = timestamp;
        this.locationInfo = locationInfo;
        this.address = address;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getLocationInfo() {
        return locationInfo;
    }
}
