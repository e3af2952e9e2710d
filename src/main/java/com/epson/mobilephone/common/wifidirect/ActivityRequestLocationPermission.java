/*
 * Gets the runtime location permission and the device location mode that access to Wi-Fi data
 * needs, and finishes with RESULT_OK or RESULT_CANCELED to the Activity or Fragment that started
 * it. The static request methods start it for a result; the "Force" variant skips the stored
 * rejection check. onCreate first checks that stored rejection. On M or later, with an app that
 * targets M or later, it explains the permission and then either makes the runtime request or
 * opens the app details screen. Once the permission is held, it posts a handler message that
 * checks the location mode. When the mode has to change, checkLocationPreference asks through the
 * Play services settings API, or opens the OS location settings when Play services is not
 * available. Results come back through onRequestPermissionsResult, onActivityResult or
 * onConnectionFailed. Private preferences store a "do not ask again" flag and a rejection flag for
 * each caller. canAccessWiFiInfo gives the same answer without any UI.
 */
package com.epson.mobilephone.common.wifidirect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.lang.ref.WeakReference;

/**
 * AndoridM 仕様の場所情報許可と場所情報の有効化を行う
 * 使い方
 *    Activityの場合
 *       Activityのメソッドを呼び出す。結果もActivityで受け取る。
 *          ActivityRequestLocationPermission.requestLocationPermission(this, REQ_LOCATION_PERMISSION);
 *    Fragmentの場合
 *       Fragmentメソッドを呼び出す。結果もFragmentへ通知する。
 *          ActivityRequestLocationPermission.requestLocationPermission(this, REQ_LOCATION_PERMISSION);
 */
public class ActivityRequestLocationPermission extends Activity implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks , com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "ActivityRequestLocationPermission";

    /**
     * ID_ENABLED_LOCATION_SETTINGS is used only as a Handler message code; ID_CHECK, ID_RECHECK
     * and ID_RESULT_APPSETTINGS are activity request codes matched in onActivityResult.
     */
    private static final int ID_CHECK_LOCATION_SETTINGS = 1;
    private static final int ID_ENABLED_LOCATION_SETTINGS = 1;
    private static final int ID_RECHECK_LOCATION_SETTINGS = 2;
    private static final int ID_RESULT_APPSETTINGS = 3;

    /**
     * Request code for requestPermissions, matched in onRequestPermissionsResult.
     */
    private static final int ID_ENABLED_PERMISSION = 1;

    // should show dialog 未使用対応
    private static final String DONOTASKAGAIN = "DONOTASKAGAIN";

    // Key prefix for callers whose request was rejected; they are not asked again unless forced.
    private static final String REJECTED_REQUEST = "REJECTED_REQUEST";
    /**
     * Set in onCreate just before the explanation dialog; onRequestPermissionsResult compares the
     * returned names against it.
     */
    private String requestPermission;

    /**
     * Posting this message defers the location-mode check until onCreate has returned.
     */
    private Handler mHandler = new innerHandler(this);


    /**
     * Static and weakly referenced, so a queued message does not hold a finished activity in
     * memory.
     */
    private static class innerHandler extends Handler {
        private final WeakReference<ActivityRequestLocationPermission> mActivity;
        innerHandler(ActivityRequestLocationPermission activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case ID_ENABLED_LOCATION_SETTINGS:
                    // When the activity is gone, the message is dropped and no result is set.
                    ActivityRequestLocationPermission activity = mActivity.get();
                    if( activity != null) {
                        // A location mode that needs changing gets an explanation dialog;
                        // otherwise the activity finishes with OK at once.
                        if (isNeedChangeLocationSettings(activity)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCustomTitle(getTitleLayout(activity, R.string.str_need_location_setting_title)).setMessage(R.string.str_need_location_setting).setPositiveButton(R.string.str_next, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.checkLocationPreference();
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel records a rejection for this caller, so later plain
                                    // requests from it fail without asking.
                                    activity.setRejectRequestPermission();
                                    dialog.dismiss();
                                    activity.onError();
                                }
                            }).setCancelable(false);
                            builder.create().show();
                        }
                        else {
                            activity.onSuccess();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * 場所情報を有効化する必要のある機能用
     * @param callingActivity 使用者
     * @param request 結果として返すコード
     */
    public static void requestLocationPermission(Activity callingActivity, int request){
        Intent requestIntent = new Intent(callingActivity, ActivityRequestLocationPermission.class);
        callingActivity.startActivityForResult(requestIntent, request);
    }

    /**
     * The result goes to the fragment's onActivityResult; the fragment must be attached so that
     * getActivity supplies the context.
     */
    public static void requestLocationPermission(android.support.v4.app.Fragment fragment, int request){
        Activity callingActivity = fragment.getActivity();
        Intent requestIntent = new Intent(callingActivity, ActivityRequestLocationPermission.class);
        fragment.startActivityForResult(requestIntent, request);
    }

    private static final String INTENT_FORCE_REQUEST = "INTENT_FORCE_REQUEST";
    /**
     * The extra makes onCreate ignore a stored rejection for the caller.
     */
    public static void requestLocationPermissionForce(Activity callingActivity, int request){
        Intent requestIntent = new Intent(callingActivity, ActivityRequestLocationPermission.class);
        requestIntent.putExtra(INTENT_FORCE_REQUEST, true);
        callingActivity.startActivityForResult(requestIntent, request);
    }

    /**
     * Check target Android M
     */
    private static boolean isNeedLocationPermission(Context context) {
        // Runtime permissions do not exist below M, so nothing needs to be requested.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        else {
            // Stays 0 when the package lookup fails, which makes the result false.
            int targetSdk = 0;
            PackageManager pm = context.getPackageManager();
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
                if (appInfo != null) {
                    targetSdk = appInfo.targetSdkVersion;
                }
            }
            catch (Exception e) {
            }

            return (targetSdk >= Build.VERSION_CODES.M);
        }
    }

    private static boolean hasLocationPermission(Context context){
        boolean hasAllPermission = true;
        // Below M this is always true; from M on, only the single permission from
        // getNeededPermissionString is checked.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            String neededPermison = getNeededPermissionString(context);
            int checkPermisionCount = context.checkSelfPermission(neededPermison);
            if (checkPermisionCount != PackageManager.PERMISSION_GRANTED) {
                hasAllPermission = false;
            }
        }
        return hasAllPermission;
    }

    private static String getNeededPermissionString(Context context){
        String neededPermison;
        // Above P (API 29 and later) fine location is required; from M to P coarse location is
        // enough.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
            neededPermison = Manifest.permission.ACCESS_FINE_LOCATION;
        }
        else {
            neededPermison = Manifest.permission.ACCESS_COARSE_LOCATION;
        }
        return neededPermison;
    }

    /**
     * Check wether need to control location preference.
     * @return true: must send action intent LOCATION_SOURCE_SETTINGS
     */
    private static boolean isNeedChangeLocationSettings(Context context){
        boolean rc = false;
        int current;

        // Below M the location mode is never treated as blocking.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return rc;
        }
        // Quickly to check a required settings.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  // API_19以降
            try {
                current = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                // Off or device-only (GPS) mode gives true; battery-saving and high-accuracy modes
                // pass. A missing setting leaves false.
                if (current == Settings.Secure.LOCATION_MODE_OFF
                        || current == Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
                    rc = true;
                    EPLog.i(TAG, "isNeedChangeLocationSettings() return true;");
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }

        return rc;
    }

    /**
     * The custom title uses a TextView of 17 sp with pixel margins of 40 and 25, wrapping to at
     * most five lines.
     */
    private static LinearLayout getTitleLayout(Context context, int stringID){
        LinearLayout titleLayout = new LinearLayout(context);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(40, 25, 40, 25);
        TextView tvTitle = new TextView(context);
        tvTitle.setText(context.getResources().getText(stringID));
        tvTitle.setTextSize(17);
        tvTitle.setMaxLines(5);
        tvTitle.setLayoutParams(params);

        titleLayout.addView(tvTitle);
        return titleLayout;
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean forceRequest = false;
        Intent intent = getIntent();
        if( intent != null){
            forceRequest = intent.getBooleanExtra(INTENT_FORCE_REQUEST, false);
        }
        // The rejection key depends on the calling activity, so a start without a result (no
        // caller) is never treated as rejected.
        if(isRejectedRequestPermission() && !forceRequest){
            onError();
            return;
        }
        // Requested before any dialog or content is attached to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (isNeedLocationPermission(this)) {
            if (!hasLocationPermission(this)) {
                requestPermission = getNeededPermissionString(this);
                SharedPreferences preferences = getPreferences(MODE_PRIVATE);
                // getPreferences is this activity's private preference file, shared with
                // isRejectedRequestPermission and setRejectRequestPermission.
                final boolean bDonotAskAgain = preferences.getBoolean(DONOTASKAGAIN, false);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setCustomTitle(getTitleLayout(this, R.string.str_need_location_permission_title))
                        .setMessage(R.string.str_need_location_permission)
                        .setPositiveButton(R.string.str_next, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After a denial with no rationale, a new runtime request would
                                // not show the prompt, so the user is sent to app details instead;
                                // that result comes back as ID_RESULT_APPSETTINGS.
                                if (!bDonotAskAgain) {
                                    requestPermissions(new String[]{requestPermission}, ID_ENABLED_PERMISSION);
                                } else {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.parse("package:" + getPackageName());
                                    intent.setData(uri);
                                    startActivityForResult(intent, ID_RESULT_APPSETTINGS);
                                }

                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only this Cancel button and the one in the location dialog store
                                // a rejection; a denial in the system prompt does not.
                                setRejectRequestPermission();
                                dialog.dismiss();
                                onError();
                            }
                        }).setCancelable(false).create();
                dialog.show();
            }
            else {
                // have a permision.
                // Next, check location settings
                mHandler.sendEmptyMessage(ID_ENABLED_LOCATION_SETTINGS);
            }
        }
        else {
            // No require a permission.
            if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                onSuccess();
                return;
            } else {
                // Check location settings
                mHandler.sendEmptyMessage(ID_ENABLED_LOCATION_SETTINGS);
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case ID_ENABLED_PERMISSION:
                // A granted permission moves on to the location-mode check; empty arrays, as after
                // an interrupted request, fall through to the denial path.
                for (int ix = 0; ix < permissions.length; ix++) {
                    if( requestPermission.equals(permissions[ix])) {
                        if (grantResults[ix] == PackageManager.PERMISSION_GRANTED) {
                            EPLog.d(TAG, "PERMISSION_GRANTED " + requestPermission);
                            mHandler.sendEmptyMessage(ID_ENABLED_LOCATION_SETTINGS);
                            return;
                        }
                    }
                }
                // A denial with no rationale to show is taken as "do not ask again" and stored, so
                // the next attempt opens the settings screen.
                if(!shouldShowRequestPermissionRationale(requestPermission)){
                    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean(DONOTASKAGAIN, true);
                    edit.apply();
                }
                // Any denial finishes as canceled.
                onError();
                return;
            default:
                break;
        }
    }

    /**
     * Force show setting location dialog.
     */
    private void checkLocationPreference() {
        // Uses the Play services settings check when available; otherwise it falls back to the OS
        // location settings screen.
        int google_check = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if( google_check == ConnectionResult.SUCCESS) {
            com.google.android.gms.common.api.GoogleApiClient googleApi = new com.google.android.gms.common.api.GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
            try {
                // The settings check below is issued right after connect; its answer arrives in
                // the callback, and a failed connection reports to onConnectionFailed.
                googleApi.connect();

                LocationRequest locationRequest = new LocationRequest().setPriority(102);
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().setAlwaysShow(true).addLocationRequest(locationRequest);
                PendingResult<LocationSettingsResult> dialogResult = LocationServices.SettingsApi.checkLocationSettings(googleApi, builder.build());
                dialogResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(LocationSettingsResult locationSettingsResult) {
                        // The client is needed only for this check, whatever its answer.
                        googleApi.disconnect();
                        Status status = locationSettingsResult.getStatus();

                        // SUCCESS finishes with OK; RESOLUTION_REQUIRED starts the system
                        // resolution dialog, whose answer returns as ID_CHECK_LOCATION_SETTINGS;
                        // every other code, and a failed launch, falls to onError.
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                // No doing
                                onSuccess();
                                return; // success exit
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                // exit with error
                                EPLog.e(TAG, "Receive LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;");
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                // Location SettingsActivtiyとして起動すればいけるでしょ
                                try {
                                    status.startResolutionForResult(ActivityRequestLocationPermission.this, ID_CHECK_LOCATION_SETTINGS);
                                    return;
                                } catch (IntentSender.SendIntentException e) {
                                    e.printStackTrace();
                                }
                                break;
                            default:
                                // Other status codes, such as a timeout or an internal error,
                                // exit with error too.
                                break;
                        }
                        onError();
                    }
                });
                // The result now comes only through the callback; an exception while setting up
                // falls through to onError below.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Google API not available.
            Intent intent = new Intent();
            // On return, onActivityResult handles this as ID_RECHECK_LOCATION_SETTINGS.
            intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
            try {
                startActivityForResult(intent, ID_RECHECK_LOCATION_SETTINGS);
                return;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        onError();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request codes this activity starts are handled; any other code returns without
        // setting a result.
        switch(requestCode) {
            case ID_RESULT_APPSETTINGS:
                // After the app details screen, the permission is checked again, because the
                // screen itself reports nothing useful.
                if( hasLocationPermission(this)){
                    mHandler.sendEmptyMessage(ID_ENABLED_LOCATION_SETTINGS);
                }
                else {
                    onError();
                }
                return;
            case ID_CHECK_LOCATION_SETTINGS:
                // RESULT_OK from the resolution dialog falls through to onSuccess below.
                if( resultCode == Activity.RESULT_OK){
                }
                else {
                    onError();
                    return;
                }
                break;
            case ID_RECHECK_LOCATION_SETTINGS:
                // OK repeats the full mode check through the handler; a non-OK return still counts
                // as success when the mode no longer needs changing.
                if(resultCode == Activity.RESULT_OK){
                    mHandler.sendEmptyMessage(ID_ENABLED_LOCATION_SETTINGS);
                    return;
                }
                else if(!isNeedChangeLocationSettings(this)){
                }
                else {
                    onError();
                    return;
                }
                break;
            default:
                return;
        }
        onSuccess();
    }

    private boolean isRejectedRequestPermission(){
        ComponentName callingActivity = getCallingActivity();
        if( callingActivity != null) {
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            // The key is the prefix, "_" and the caller's class name, so each calling activity
            // keeps its own flag.
            return preferences.getBoolean(REJECTED_REQUEST + "_" + callingActivity.getClassName(), false);
        }
        return false;
    }

    private void setRejectRequestPermission(){
        ComponentName callingActivity = getCallingActivity();
        if( callingActivity != null) {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(REJECTED_REQUEST + "_" + callingActivity.getClassName(), true);
            edit.apply();
        }
    }

    void onSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    void onError() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Left empty: the outcome comes from the settings callback or from onConnectionFailed.
     */
    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        EPLog.e(TAG, "onConnectionFailed() connectionResult=" + connectionResult.toString());
        // A resolvable failure starts the resolution, and its result returns through
        // onActivityResult as ID_RECHECK_LOCATION_SETTINGS.
        if(connectionResult.hasResolution()){
            // has Resolotion, Have a try
            EPLog.e(TAG, "connectionResult has resolution. Try resolution.");
            try {
                connectionResult.startResolutionForResult(this, ID_RECHECK_LOCATION_SETTINGS);
                return;
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
        else{
            EPLog.e(TAG, "connectionResult do'nt has resolution");
            com.google.android.gms.common.GoogleApiAvailability apiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
            String error_string = null;
            if( apiAvailability != null) {
                int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
                if( resultCode == ConnectionResult.SUCCESS) {
                    error_string = "resultCode is SUCCESS. No resolution";
                }
                else {
                    if (apiAvailability.isUserResolvableError(resultCode)) {
                        // A user-resolvable Play services error shows the library's error dialog;
                        // canceling it ends with onError, and otherwise its result returns as
                        // ID_RECHECK_LOCATION_SETTINGS.
                        apiAvailability.showErrorDialogFragment(this, resultCode, ID_RECHECK_LOCATION_SETTINGS, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                onError();
                            }
                        });
                        return;
                    } else {
                        error_string = "No userResolvableError.";
                    }
                }
            }
            else {
                error_string = "GoogleApiAvailability.getInstance() failed.";
            }
            EPLog.e(TAG, error_string);
        }
        onError();
    }

    /**
     * Answers without UI. Above P, any flag in filter triggers the checks: the permission only for
     * apps targeting M or later, the location mode always. Up to P, ACCESS_WIFIP2P alone skips
     * both checks, and both checks apply only to apps targeting M or later. Example: filter 0x10
     * on API 28 gives true; on API 29 with location off it gives false.
     */
    public static boolean canAccessWiFiInfo(Context context, int filter){
        boolean granted = true;

        if( android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
            if( (filter & (ACCESS_WIFI | ACCESS_SIMPLEPAP | ACCESS_BLE | ACCESS_WIFIP2P)) != 0) {
                if(isNeedLocationPermission(context)){  // M上の時だけ
                    if(!hasLocationPermission(context)){
                        granted = false;
                    }
                }
                if (isNeedChangeLocationSettings(context)) {
                    granted = false;
                }
            }
        } else {
            if (( filter & (ACCESS_WIFI | ACCESS_SIMPLEPAP | ACCESS_BLE)) != 0) {
                if(isNeedLocationPermission(context)){  // M上の時だけ
                    if(!hasLocationPermission(context)){
                        granted = false;
                    }
                    if (isNeedChangeLocationSettings(context)) {
                        granted = false;
                    }
                }
            }
        }
        return granted;
    }
    /**
     * Bit flags OR-ed into the filter of canAccessWiFiInfo; ACCESS_BLE is 0x04 and ACCESS_WIFIP2P
     * is 0x10.
     */
    public static final int ACCESS_WIFI = 0x01;
    public static final int ACCESS_SIMPLEPAP = 0x01;
    public static final int ACCESS_BLE = 0x01 << 2;
    public static final int ACCESS_WIFIP2P = 0x10;

}
