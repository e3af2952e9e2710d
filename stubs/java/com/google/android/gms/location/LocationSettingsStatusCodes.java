/*
 * Stand-in for the Play services location settings status codes
 * (com.google.android.gms.location.LocationSettingsStatusCodes): the three codes the app switches on.
 * Talks to no server.
 */
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {

    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8045;

    private LocationSettingsStatusCodes() {
    }
}
