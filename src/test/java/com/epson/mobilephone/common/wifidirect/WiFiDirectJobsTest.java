/*
 * Runs the Wi-Fi Direct module's success paths under Robolectric: connecting to a printer over
 * Wi-Fi Direct and through its access point, turning Wi-Fi on, asking for location permission and
 * the location setting, and searching for printers through a Handler. Each test calls a
 * WiFiDirectManager or screen entry point from a host activity and then plays the system's part
 * through the Phone fixture and the Robolectric shadows. The outcome is read from the screen's
 * activity result or from the Handler's messages. The reconnect test also relies on what
 * setConnectInfo saves, which isNeedConnect and reconnect read back.
 */
package com.epson.mobilephone.common.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Network;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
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
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses the same discovery shadow as the error-path tests, so peers appear only when a test hands
 * them to Phone.seesPeers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pDiscovery.class)
public class WiFiDirectJobsTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    @Test
    public void connectJoinsThePrinterOverWiFiDirect() throws Exception {
        // The id asserted in the result ends with this answered identifier.
        phone.printerAnswers("A6EE575A7B2C");

        ActivityConnectP2P screen = Phone.connectsOverWiFiDirect();
        phone.seesPeers(Phone.printerPeer());
        // Sent after the peer is seen, as the system does once the group has formed. The screen's
        // result then carries the printer's name, IP and id.
        phone.app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, phone.groupOfPrinter()));
        Phone.until(screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Bundle printer = shadowOf(screen).getResultIntent().getExtras();
        assertEquals("EP-879AR", printer.getString("name"));
        assertEquals(phone.printerIp(), printer.getString("ip"));
        assertEquals("X5KVA6EE575A7B2C", printer.getString("id"));
        assertEquals(Activity.RESULT_OK, ActivityConnectBase.getLastDetailResult());
    }

    @Test
    public void enableWiFiTurnsWiFiOn() throws Exception {
        // Wi-Fi starts off so that the screen has something to turn on.
        phone.wifi.setWifiEnabled(false);
        Activity host = Phone.host();

        WiFiDirectManager.enableWiFi(host, 7);
        ActivityControlWiFi screen = Phone.started(host, ActivityControlWiFi.class, 7);
        // Accepting the dialog turns Wi-Fi on at once, but the screen is checked only after a
        // network has been joined and the looper has run.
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
        // Location is off, so once the permission is granted the screen goes on to ask for the
        // location setting as a second dialog.
        shadowOf(location).setLocationEnabled(false);
        Activity host = Phone.host();

        ActivityRequestLocationPermission.requestLocationPermission(host, 8);
        ActivityRequestLocationPermission screen = Phone.started(host, ActivityRequestLocationPermission.class, 8);
        AlertDialog permission = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(phone.app.getString(R.string.str_need_location_permission_title), titleOf(permission));
        Phone.click(permission, AlertDialog.BUTTON_POSITIVE);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // Granting the permission in the shadow as well as passing GRANTED keeps any later
        // permission check in line with the callback.
        shadowOf(phone.app).grantPermissions(asked);
        screen.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        Phone.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        shadowOf(location).setLocationEnabled(true);
        // Location is turned on before the settings screen returns, so the screen finds it on and
        // finishes with RESULT_OK.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void searchReportsThePrintersItSees() throws Exception {
        int printerAp = phone.saved(Phone.AP_SSID);
        // Of these two scan results, only the printer's access point is saved, and only it shows
        // up among the messages.
        shadowOf(phone.wifi).setScanResults(List.of(
                ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "", -50, 2412),
                ShadowScanResult.newInstance(Phone.AP_SSID, Phone.AP_BSSID, "", -40, 2437)));
        WifiP2pDevice tv = new WifiP2pDevice();
        tv.deviceName = "Living room TV";
        tv.deviceAddress = "12:34:56:78:9a:bc";
        // A peer that must not be reported: the three messages checked are the access point, the
        // printer peer and an empty closing bundle.
        tv.primaryDeviceType = "7-0050F204-1";
        List<Bundle> seen = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), message -> seen.add(message.getData()));

        // Each result arrives as a Message whose data Bundle is collected; an empty Bundle ends
        // the search, which is what the wait below looks for.
        WiFiDirectManager.searchWiFiDirectPrinter(phone.app, handler, 5, 3);
        shadowOf(Looper.getMainLooper()).idle();
        phone.seesPeers(tv, Phone.printerPeer());
        Phone.until(() -> !seen.isEmpty() && seen.get(seen.size() - 1).isEmpty());

        assertEquals(3, seen.size());
        // Access-point printers carry the "#S " prefix and Wi-Fi Direct printers "#P ". The
        // access-point entry also carries its saved network id.
        assertEquals("#S " + Phone.AP_SSID, seen.get(0).getString("ssid"));
        assertEquals(printerAp, seen.get(0).getInt("id"));
        assertEquals("#P " + Phone.P2P_NAME, seen.get(1).getString("ssid"));
        assertEquals(Phone.P2P_ADDR, seen.get(1).getString("addr_p2p"));
    }

    @Test
    public void aSearchStoppedBeforeDiscoveryAnswersSearchesAgain() throws Exception {
        // With no scan results, the only thing that can be reported is the Wi-Fi Direct peer.
        shadowOf(phone.wifi).setScanResults(List.of());
        List<Bundle> seen = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), message -> seen.add(message.getData()));
        SearchWiFiDirectPrinterTask search = WiFiDirectManager.searchWiFiDirectPrinter(phone.app, handler, 5, 3);
        // The first search is interrupted after a single looper task, before discovery has
        // answered; the second search must still work.
        shadowOf(Looper.getMainLooper()).runOneTask();
        search.interrupt();
        shadowOf(Looper.getMainLooper()).idle();

        WiFiDirectManager.searchWiFiDirectPrinter(phone.app, handler, 5, 3);
        shadowOf(Looper.getMainLooper()).idle();
        phone.seesPeers(Phone.printerPeer());
        // This interrupts the first task again. The single expected message is the peer found by
        // the second search, and no closing bundle has come yet.
        search.interrupt();

        assertEquals(1, seen.size());
        assertEquals("#P " + Phone.P2P_NAME, seen.get(0).getString("ssid"));
    }

    @Test
    public void reconnectBringsBackTheSavedPrinterNetworkAndDisconnectGivesItUp() throws Exception {
        int printerAp = phone.saved(Phone.AP_SSID);
        phone.joins("Home", "00:11:22:33:44:55", phone.saved("Home"));
        // Saves the printer's name and its "#S " access point as the last connection. While the
        // phone is on Home, this makes isNeedConnect true.
        WiFiDirectManager.setConnectInfo(phone.app, "EP-879AR", "#S " + Phone.AP_SSID);
        assertTrue(WiFiDirectManager.isNeedConnect(phone.app, WiFiDirectManager.DEVICE_TYPE_PRINTER));
        Activity host = Phone.host();

        // reconnect returns true and opens ActivityConnectSimpleAP for the saved access point.
        assertTrue(WiFiDirectManager.reconnect(host, WiFiDirectManager.DEVICE_TYPE_PRINTER, 10));
        ActivityConnectSimpleAP screen = Phone.started(host, ActivityConnectSimpleAP.class, 10);
        shadowOf(Looper.getMainLooper()).idle();
        Phone.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        Network printerNetwork = phone.joins(Phone.AP_SSID, Phone.AP_BSSID, printerAp);
        // The settings screen comes back cancelled, but the phone has already joined the printer
        // network. The connect therefore ends with RESULT_OK, and isNeedConnect turns false.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Phone.until(screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(WiFiDirectManager.isNeedConnect(phone.app, WiFiDirectManager.DEVICE_TYPE_PRINTER));
        // Reporting the printer network as available to every registered callback binds the
        // process to it; disconnect must then unbind it.
        shadowOf(phone.cm).getNetworkCallbacks().forEach(callback -> callback.onAvailable(printerNetwork));
        assertEquals(printerNetwork, phone.cm.getBoundNetworkForProcess());
        assertTrue(WiFiDirectManager.disconnect(phone.app, WiFiDirectManager.DEVICE_TYPE_PRINTER, null));
        assertNull(phone.cm.getBoundNetworkForProcess());
    }

    /**
     * The title is read from the first child of the dialog's custom title view, where the title
     * text sits.
     */
    private static String titleOf(AlertDialog dialog) {
        android.view.ViewGroup title = (android.view.ViewGroup) shadowOf(dialog).getCustomTitleView();
        return ((TextView) title.getChildAt(0)).getText().toString();
    }
}
