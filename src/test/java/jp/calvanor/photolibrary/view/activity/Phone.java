package jp.calvanor.photolibrary.view.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.epson.isv.eprinterdriver.Ctrl.EPrintManager;
import com.epson.mobilephone.common.wifidirect.ManageDefaultNetwork;
import com.epson.mobilephone.common.wifidirect.SearchWiFiDirectPrinterTask;
import com.epson.mobilephone.common.wifidirect.WiFiControl;
import com.epson.mobilephone.common.wifidirect.WiFiUtils;
import com.epson.mobilephone.common.wifidirect.WifiP2pUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.calvanor.photolibrary.PrinterStandIn;
import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.analytics.Analytics;
import jp.calvanor.photolibrary.controller.printer.PrinterSearcher;

/** A phone with the app, Wi-Fi on and no access point in reach, next to the printer stand-in. */
class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    final PrinterStandIn printer;

    Phone() throws IOException {
        // The printer search and the Wi-Fi Direct package keep singletons, made from the
        // application and screens of the test that came first.
        newPrinterSearch();
        ReflectionHelpers.setStaticField(WiFiUtils.class, "instance", null);
        ReflectionHelpers.setStaticField(WifiP2pUtils.class, "instance", null);
        ReflectionHelpers.setStaticField(WiFiControl.class, "instance", null);
        ReflectionHelpers.setStaticField(ManageDefaultNetwork.class, "manageDefaultNetwork", null);
        ReflectionHelpers.setStaticField(SearchWiFiDirectPrinterTask.class, "searchWiFiDirectPrinterTask", null);
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
        printer = new PrinterStandIn();
    }

    /**
     * The printer search of this test's screens, with its timers, is left behind, and Analytics,
     * which Home starts with its application, is left to be started again.
     */
    void close() throws IOException {
        PrinterSearcher.getInstance().stopMonitoring();
        printer.close();
        newPrinterSearch();
        ReflectionHelpers.setField(Analytics.getInstance(), "context", null);
    }

    private static void newPrinterSearch() {
        ReflectionHelpers.setStaticField(PrinterSearcher.class, "INSTANCE", ReflectionHelpers.callConstructor(PrinterSearcher.class));
        ReflectionHelpers.<List<?>>getField(EPrintManager.instance(), "listeners").clear();
        System.clearProperty("stub.printers");
    }

    /** Home as the launcher starts it. */
    ActivityController<HomeActivity> home() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, HomeActivity.class);
        return Robolectric.buildActivity(HomeActivity.class, launcher);
    }

    /** Home on a phone where the user has been through the first start. */
    ActivityController<HomeActivity> launch() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return home().setup();
    }

    /** The printer row, then the stand-in printer in the list; Home comes back to the front. */
    void choosePrinter(ActivityController<HomeActivity> home) {
        home.get().findViewById(R.id.printerRelativeLayout).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        ActivityController<PrinterSelectionActivity> selection = Robolectric.buildActivity(PrinterSelectionActivity.class, intent).setup();
        ListView list = selection.get().findViewById(R.id.printerListView);
        PrinterStandIn.await(() -> list.getCount() > 0);
        list.performItemClick(null, 0, 0);
        assertTrue(selection.get().isFinishing());
        selection.pause().stop().destroy();
        home.pause().resume();
    }

    /** The phone has joined the Wi-Fi network ssid (saved under networkId) and announced it. */
    Network joins(String ssid, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo state = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Network network = ShadowNetwork.newInstance(networkId + 100);
        shadowOf(cm).addNetwork(network, state);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, state));
        return network;
    }

    /** A Wi-Fi profile saved on the phone. */
    int saved(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        return wifi.addNetwork(config);
    }

    /** The screen that host started, created. */
    static <T extends Activity> T started(Activity host, Class<T> screen) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertTrue(intent + " is not " + screen, screen.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
