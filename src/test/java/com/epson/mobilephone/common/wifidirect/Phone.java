package com.epson.mobilephone.common.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A phone near a printer, on Robolectric's Wi-Fi and connectivity shadows. */
public class Phone {
    /** The printer: its access point, its Wi-Fi Direct name and addresses. */
    public static final String AP_SSID = "DIRECT-A1-EPSON-5A7B2C";
    public static final String AP_BSSID = "a4:ee:57:5a:7b:2c";
    static final String P2P_NAME = "DIRECT-B2-EPSON-5A7B2C";
    static final String P2P_ADDR = "a6:ee:57:5a:7b:2c";
    static final String PRINTER_TYPE = "3-0050F204-1";

    public final Application app = RuntimeEnvironment.getApplication();
    public final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    public final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private ServerSocket printer;

    public Phone() {
        // The package keeps its managers in singletons, made from the application of the test
        // that came first.
        ReflectionHelpers.setStaticField(WiFiUtils.class, "instance", null);
        ReflectionHelpers.setStaticField(WifiP2pUtils.class, "instance", null);
        ReflectionHelpers.setStaticField(WiFiControl.class, "instance", null);
        ReflectionHelpers.setStaticField(ManageDefaultNetwork.class, "manageDefaultNetwork", null);
        ReflectionHelpers.setStaticField(MacAddrFilter.class, "instance", null);
        ReflectionHelpers.setStaticField(SearchWiFiDirectPrinterTask.class, "searchWiFiDirectPrinterTask", null);
        System.clearProperty("stub.printers");
    }

    /** The printer listens on a loopback port and answers the search with an ID ending in mac. */
    void printerAnswers(String mac) throws IOException {
        printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("stub.printers", "127.0.0.1:" + printer.getLocalPort() + "|EP-879AR|" + mac + "|X5KV" + mac);
    }

    String printerIp() {
        return "127.0.0.1:" + printer.getLocalPort();
    }

    public void close() throws IOException {
        System.clearProperty("stub.printers");
        if (printer != null) {
            printer.close();
        }
    }

    /** A Wi-Fi profile saved on the phone. */
    public int saved(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        return wifi.addNetwork(config);
    }

    /** The phone has joined ssid: connection info, the Wi-Fi network and its broadcast. */
    public Network joins(String ssid, String bssid, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Network joined = ShadowNetwork.newInstance(networkId + 100);
        shadowOf(cm).addNetwork(joined, network);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        return joined;
    }

    static WifiP2pDevice printerPeer() {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = P2P_NAME;
        device.deviceAddress = P2P_ADDR;
        device.primaryDeviceType = PRINTER_TYPE;
        return device;
    }

    /** Wi-Fi Direct discovery sees these peers. */
    void seesPeers(WifiP2pDevice... peers) {
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION).putExtra(
                WifiP2pManager.EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(new ArrayList<>(List.of(peers)))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The printer has taken the phone into its Wi-Fi Direct group, as its owner. */
    WifiP2pGroup groupOfPrinter() {
        WifiP2pGroup group = new WifiP2pGroup();
        group.setOwner(printerPeer());
        WifiP2pUtils p2p = WifiP2pUtils.getInstance(app);
        WifiP2pManager manager = ReflectionHelpers.getField(p2p, "mWiFiP2PManager");
        shadowOf(manager).setGroupInfo(ReflectionHelpers.getField(p2p, "p2pChannnel"), group);
        return group;
    }

    /** The screen that host started for a result, created. */
    static <T extends Activity> T started(Activity host, Class<T> screen, int requestCode) {
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        assertEquals(screen.getName(), request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, request.intent).setup().get();
    }

    /** Taps a dialog button; the dialog hands the tap on through the main looper. */
    static void click(android.app.Dialog dialog, int button) {
        ((android.app.AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A host asks to connect to the printer's Wi-Fi Direct name: the connect screen, created. */
    static ActivityConnectP2P connectsOverWiFiDirect() {
        Activity host = host();
        WiFiDirectManager.connect(host, "#P " + P2P_NAME, 9);
        ActivityConnectP2P screen = started(host, ActivityConnectP2P.class, 9);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs the main looper until done, while the package's background tasks go on (10 s at most). */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
