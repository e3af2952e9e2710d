/*
 * Stand-in for the Play services connection result (com.google.android.gms.common.ConnectionResult),
 * with the members the app calls. The stand-in client never fails to connect,
 * so a result carries no resolution; startResolutionForResult opens the system location settings
 * screen for a result. Talks to no server.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    /** Whether a resolution exists: the stand-in has none. */
    public boolean hasResolution() {
        return false;
    }

    /** Starts Settings.ACTION_LOCATION_SOURCE_SETTINGS for a result with requestCode. */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        try {
            activity.startActivityForResult(
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
        } catch (ActivityNotFoundException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }

    @Override
    public String toString() {
        return "ConnectionResult(stand-in)";
    }
}
