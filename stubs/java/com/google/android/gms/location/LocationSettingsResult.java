/*
 * Stand-in for the Play services location settings result
 * (com.google.android.gms.location.LocationSettingsResult), with the member the app calls to get
 * the status (getStatus()). Talks to no server.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult {

    private final Status status;

    public LocationSettingsResult(Status status) {
        this.status = status;
    }

    /** The status of the settings check. */
    public Status getStatus() {
        return status;
    }
}
