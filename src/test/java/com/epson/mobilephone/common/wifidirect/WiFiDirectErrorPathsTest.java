/*
 * Drives the Wi-Fi Direct connect screen, the access-point connect screen and the
 * location-permission screen under Robolectric down the paths that end without a printer. Peers,
 * joined networks and the printer's answer come from the shared Phone fixture and the
 * ShadowWifiP2pDiscovery shadow. Each test starts a screen, acts on its dialog or on the result of
 * the screen it opened, and then checks that the screen finishes and with which result code. Most
 * also check the detail result that ActivityConnectBase keeps statically.
 */
package com.epson.mobilephone.common.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The ways a connect or a permission request ends without the printer, and what they report. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pDiscovery.class)
public class WiFiDirectErrorPathsTest {
    /**
     * A new fixture for each test, since JUnit makes a new instance per test method; tearDown
     * closes it so nothing carries into the next test.
     */
    private final Phone phone = new Phone();

    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    @Test
    public void cancelWhileWaitingForTheWiFiDirectPrinterIsAUserCancel() throws Exception {
        ActivityConnectP2P screen = Phone.connectsOverWiFiDirect();

        // Pressing the progress dialog's positive button before any peer is seen must end the
        // screen as a user cancel, not an error.
        Phone.click(ShadowDialog.getLatestDialog(), ProgressDialog.BUTTON_POSITIVE);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(ActivityConnectBase.RESULT_USERCANCEL, ActivityConnectBase.getLastDetailResult());
    }

    @Test
    public void cancelDuringABusyRetryConnectsNoMore() throws Exception {
        ActivityConnectP2P screen = Phone.connectsOverWiFiDirect();
        // The next P2P action fails with BUSY, so the connect attempt made once the printer peer
        // appears has to be retried; the cancel below lands while that retry is pending.
        shadowOf(screen.mWiFiP2PManager).setNextActionFailure(WifiP2pManager.BUSY);
        phone.seesPeers(Phone.printerPeer());

        Phone.click(ShadowDialog.getLatestDialog(), ProgressDialog.BUTTON_POSITIVE);
        // Two seconds of looper time let any delayed retry run; the detail result must still be a
        // user cancel afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(screen.isFinishing());
        assertEquals(ActivityConnectBase.RESULT_USERCANCEL, ActivityConnectBase.getLastDetailResult());
    }

    @Test
    public void anotherPrinterOnTheAccessPointIsNotTaken() throws Exception {
        // The printer on the access point answers as a different printer from the one this connect
        // asks for.
        phone.printerAnswers("A4EE57000001");
        int printerAp = phone.saved(Phone.AP_SSID);
        Activity host = Phone.host();
        WiFiDirectManager.connect(host, Phone.AP_SSID, 9);
        ActivityConnectSimpleAP screen = Phone.started(host, ActivityConnectSimpleAP.class, 9);
        shadowOf(Looper.getMainLooper()).idle();
        Phone.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        // The phone is on the printer's network by the time the settings screen returns, so the
        // screen's outcome comes from checking the printer there, not from the cancelled settings
        // result.
        phone.joins(Phone.AP_SSID, Phone.AP_BSSID, printerAp);

        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Phone.until(screen::isFinishing);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(ActivityConnectBase.RESULT_ERROR, ActivityConnectBase.getLastDetailResult());
    }

    @Test
    public void aRefusedLocationPermissionCancels() {
        Activity host = Phone.host();
        ActivityRequestLocationPermission.requestLocationPermission(host, 8);
        ActivityRequestLocationPermission screen = Phone.started(host, ActivityRequestLocationPermission.class, 8);
        Phone.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;

        // A denied permission ends the screen with RESULT_CANCELED.
        screen.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
