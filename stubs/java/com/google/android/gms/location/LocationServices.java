/*
 * Stand-in for the Play services location entry point (com.google.android.gms.location.LocationServices).
 * SettingsApi.checkLocationSettings answers from the phone's own location state, read when the check
 * is made (LocationManager.isLocationEnabled on API 28+, else Settings.Secure.LOCATION_MODE, else
 * the GPS/network providers): SUCCESS when location is on, RESOLUTION_REQUIRED when it is off,
 * SETTINGS_CHANGE_UNAVAILABLE when the phone has no LocationManager. The result is delivered to the
 * callback on the main looper. Sends nothing and talks to no server.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final LocationSettingsApi SettingsApi = new LocationSettingsApi();

    private LocationServices() {
    }

    /** Type of SettingsApi. */
    public static final class LocationSettingsApi {

        private LocationSettingsApi() {
        }

        public PendingResult<LocationSettingsResult> checkLocationSettings(
                GoogleApiClient client, LocationSettingsRequest request) {
            final LocationSettingsResult result =
                    new LocationSettingsResult(new Status(currentStatusCode(client.getContext())));
            return new PendingResult<LocationSettingsResult>() {
                @Override
                public void setResultCallback(
                        final ResultCallback<? super LocationSettingsResult> callback) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            };
        }
    }

    private static int currentStatusCode(Context context) {
        LocationManager manager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;
        }
        return isLocationOn(context, manager)
                ? LocationSettingsStatusCodes.SUCCESS
                : LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
    }

    @SuppressWarnings("deprecation")
    private static boolean isLocationOn(Context context, LocationManager manager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return manager.isLocationEnabled();
        }
        try {
            int mode = android.provider.Settings.Secure.getInt(context.getContentResolver(),
                    android.provider.Settings.Secure.LOCATION_MODE);
            return mode != android.provider.Settings.Secure.LOCATION_MODE_OFF;
        } catch (android.provider.Settings.SettingNotFoundException e) {
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
    }
}
