package com.epson.mobilephone.common.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pDiscovery.class)
public class WiFiDirectJobsTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    @Test
    public void enableWiFiTurnsWiFiOn() throws Exception {
        phone.wifi.setWifiEnabled(false);
        Activity host = Phone.host();

        WiFiDirectManager.enableWiFi(host, 7);
        ActivityControlWiFi screen = Phone.started(host, ActivityControlWiFi.class, 7);
        Phone.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(phone.wifi.isWifiEnabled());
        phone.joins("Home", "00:11:22:33:44:55", phone.saved("Home"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void locationPermissionAndSettingAreAskedFor() throws Exception {
        LocationManager location = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);
        Activity host = Phone.host();

        ActivityRequestLocationPermission.requestLocationPermission(host, 8);
        ActivityRequestLocationPermission screen = Phone.started(host, ActivityRequestLocationPermission.class, 8);
        AlertDialog permission = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(phone.app.getString(R.string.str_need_location_permission_title), titleOf(permission));
        Phone.click(permission, AlertDialog.BUTTON_POSITIVE);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        shadowOf(phone.app).grantPermissions(asked);
        screen.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        Phone.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        shadowOf(location).setLocationEnabled(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    private static String titleOf(AlertDialog dialog) {
        android.view.ViewGroup title = (android.view.ViewGroup) shadowOf(dialog).getCustomTitleView();
        return ((TextView) title.getChildAt(0)).getText().toString();
    }
}
