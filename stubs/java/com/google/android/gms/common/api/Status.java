/*
 * Stand-in for the Play services status (com.google.android.gms.common.api.Status), with the status
 * code (getStatusCode()). For a RESOLUTION_REQUIRED status, startResolutionForResult opens the
 * system location settings screen (Settings.ACTION_LOCATION_SOURCE_SETTINGS) for a result; other
 * statuses have no resolution. Talks to no server.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

import com.google.android.gms.location.LocationSettingsStatusCodes;

public final class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    /** The status code. */
    public int getStatusCode() {
        return statusCode;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (statusCode != LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
            throw new IntentSender.SendIntentException("status " + statusCode + " has no resolution");
        }
        try {
            activity.startActivityForResult(
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
        } catch (ActivityNotFoundException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }

    @Override
    public String toString() {
        return "Status(" + statusCode + ")";
    }
}
