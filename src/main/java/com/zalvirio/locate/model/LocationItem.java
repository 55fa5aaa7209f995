/*
 * One immutable entry of the saved list, written and read by Gson under its field names. Gson
 * leaves any field missing from the stored JSON as null.
 */
package com.zalvirio.locate.model;

/**
 * One accepted location in the saved list ("locations" preferences, key location_list).
 */
public class LocationItem {
    /**
     * type holds one of these two strings; LocationListActivity shows any value other than pickup
     * as a destination.
     */
    public static final String TYPE_PICKUP = "pickup";
    public static final String TYPE_DESTINATION = "destination";

    private final String address;
    private final String timestamp;
    private final String type;

    public LocationItem(String address, String timestamp, String type) {
        this.address = address;
        this.timestamp = timestamp;
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }
}
