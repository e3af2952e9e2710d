/*
 * Stand-in for the Play services availability check (com.google.android.gms.common.GoogleApiAvailability),
 * with the members the app calls. It reports that the services are present
 * (ConnectionResult.SUCCESS). It talks to no server and shows no dialog.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Availability check: the stand-in services are always present. */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Whether an availability error can be fixed by the user: never, since none occurs. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** Error dialog: there is no error to show, so nothing is shown and false is returned. */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode,
                                           DialogInterface.OnCancelListener cancelListener) {
        return false;
    }
}
