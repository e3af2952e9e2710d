/*
 * Stand-in for the Play services location request (com.google.android.gms.location.LocationRequest),
 * with the member the app calls to set the priority (setPriority(int)). It only holds the
 * value. Talks to no server.
 */
package com.google.android.gms.location;

public class LocationRequest {

    private int priority;

    /** Sets the priority (the app passes 102) and returns this request. */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    @Override
    public String toString() {
        return "LocationRequest(priority=" + priority + ")";
    }
}
