/*
 * Connects the device to a printer's SimpleAP Wi-Fi network and, if asked, finds the printer on
 * it, then reports the outcome through setResult and setLastDetailResult. onCreate reads the
 * target SSID and options from the intent extras and posts ID_CHECK_WIIFISTATE. From there the
 * user is either sent to the OS Wi-Fi settings, or onEnabledWifi adds a network profile itself or
 * scans for the network before enabling it. Progress arrives as messages on mHandler, which
 * dispatches first on the shared status field and then on msg.what, so a message is acted on only
 * in the phase that expects it. A broadcast receiver, registered by setupObserver and removed by
 * interruptConnecting, watches the connection; onConnectedWiFi then makes the SimpleAP the default
 * network and runs FindPrinterTask, while onError undoes the connection attempt and finishes.
 */
package com.epson.mobilephone.common.wifidirect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class ActivityConnectSimpleAP extends ActivityConnectBase {

    private static final String TAG = "ActivityConnectSimpleAP";

    /**
     * Message codes posted by the scan task (ID_RESULT) and by FindPrinterTask (ID_FOUND,
     * ID_NOT_FOUND). mHandler reads them only while status is WIFI_SCANNING or PRINTER_FINDING
     * respectively.
     */
    private final static int ID_RESULT = 0;
    private final static int ID_FOUND = 1;
    private final static int ID_NOT_FOUND = 2;

    /**
     * Posted once the device is on targetSsid. It is handled in the WIFI_CONNECTING and
     * WIFI_SCANNING branches, which move status to WIFI_CONNECTED before calling onConnectedWiFi.
     */
    private final static int ID_CONNECTED_WIFI = 10;
    /**
     * Milliseconds the receiver waits before posting ID_CONNECTED_WIFI after it sees a connected
     * network on targetSsid.
     */
    private static final int DELAY_CONNECTED_WIFI = 1000;

    /**
     * Posted once from onCreate and handled only in the IDLE branch of mHandler, which chooses
     * between the OS settings dialog, turning Wi-Fi on and onEnabledWifi.
     */
    private final static int ID_CHECK_WIIFISTATE = 11;

    /**
     * Ids for managed dialogs passed to showDialog and built in onCreateDialog; any other id falls
     * back to the base class's dialog.
     */
    final int IDD_WIFI_WATING = 0;
    final int IDD_WIFI_ERROR = 1;
    final int IDD_WIFI_SIMPLEAP = 2;
    final int IDD_WIFI_PROFILE_FAILED = 3;

    /**
     * Non-null only between setupObserver and interruptConnecting, so interruptConnecting can tell
     * whether there is anything to unregister.
     */
    NetworkStateChangeReciever networkStateChangeReciever = null;

    class NetworkStateChangeReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                EPLog.d(TAG, String.format("WiFi State Change : wifiState = %d", wifiState));
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                EPLog.d(TAG, "Network State Changed:" + networkInfo.toString());
                // Only a connection to the target SSID counts; being connected to another network
                // is ignored. Each matching broadcast posts its own delayed message. After the
                // first one is handled, status is WIFI_CONNECTED, which mHandler has no branch
                // for, so the rest are dropped.
                if (networkInfo.isConnected() && targetSsid.equals(WiFiUtils.getInstance(ActivityConnectSimpleAP.this).getCurSSID())) {
                     EPLog.i(TAG, "Wi-Fi connected.");
                     mHandler.sendEmptyMessageDelayed(ID_CONNECTED_WIFI, DELAY_CONNECTED_WIFI);
                }
            } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                SupplicantState supState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                EPLog.d(TAG, "Supplicant State Changed: State = " + supState.toString());
                // A supplicant error is fatal only while status is WIFI_CONNECTING; in other
                // phases it is only logged.
                if (intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)) {
                    EPLog.d(TAG,
                            "Supplicant State Changed: ErrorCode = "
                                    + intent.getIntExtra(
                                    WifiManager.EXTRA_SUPPLICANT_ERROR, 0));
                    if(status == Status.WIFI_CONNECTING) {
                        EPLog.d(TAG, "EXTRA_SUPPLICANT_ERROR");
                        onError();
                        return;
                    }
                }
                if (supState == SupplicantState.ASSOCIATING) {
					// to avoid Connecting Retry loop
                    if(status == Status.WIFI_CONNECTING) {
                        // Each ASSOCIATING event while connecting counts as one attempt. With
                        // MAX_RETRY_CONNECTING at 5, the sixth event raises the count to 6 and
                        // triggers onError.
                        retryConnecting++;
                        if(retryConnecting > MAX_RETRY_CONNECTING) {
                            EPLog.d(TAG, "Connecting Retry timeout");
                            onError();
                        }
                    }
				}
            }
        }
    }

    private static final int MAX_RETRY_CONNECTING = 5;

    /**
     * Password for the profile created when createSimpleAP is true. The empty initial value
     * remains only when the intent has no extras; otherwise the field takes whatever getString
     * returns.
     */
    String targetPass = "";
    /**
     * Chooses the path in onEnabledWifi: true adds a new profile from targetSsid and targetPass,
     * while false scans for the network after the location permission request. It also decides
     * whether onError removes the network.
     */
    boolean createSimpleAP = false;
    private int retryConnecting = 0;

    /**
     * Connection ID of SimpleAP
     */
    private int connectingNetworkId = WiFiUtils.INVALID_NETWORKID;


    @Override
    void closeWaitingDialog() {
        EPLog.d(TAG, "Called closeWaitingDialog()");
        // dismissDialog throws IllegalArgumentException when the dialog was never shown through
        // showDialog. Catching it lets onError and onConnectedWiFi call this in any order and more
        // than once.
        try {
            dismissDialog(IDD_WIFI_WATING);
        } catch (IllegalArgumentException e) {
            EPLog.d(TAG, "IDD_WIFI_WATING already closed");
        }
    }

    @Override
    protected void interruptConnecting() {
        super.interruptConnecting();
        // One unregisterReceiver call removes all three filters that setupObserver registered for
        // this receiver. Setting the field to null turns a second call into a no-op.
        if(networkStateChangeReciever != null) {
            try {
                unregisterReceiver(networkStateChangeReciever);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            networkStateChangeReciever = null;
        }
    }

    /**
     * Handles returns from the OS Wi-Fi settings screen and from the location permission request;
     * other request codes are left to the super call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ID_SHOWWIFISETTINGS: {
                // Success is judged only by the current SSID after the user returns; the settings
                // screen's resultCode is not consulted.
                if (targetSsid.equals(WiFiUtils.getInstance(this).getCurSSID())) {
                    // Connected from other UI.
                    onConnectedWiFi();
                } else {
                    setResult(RESULT_CANCELED);
                    setLastDetailResult(RESULT_ERROR);
                    finish();
                }
                break;
            }
            // After the user visits settings, the whole onEnabledWifi sequence runs again,
            // starting with the already-connected check.
            case ID_SHOWWIFISETTINGS_PROFILEFAILED:
                onEnabledWifi();
                break;
            // Return from the location permission request; scanning for SimpleAP printers starts
            // only when it was granted.
            case ID_ENABLED_LOCATIONSETTINGS:
                if (resultCode == RESULT_OK) {
                    // start returns false when the scan cannot begin. Its results come back to
                    // mHandler as ID_RESULT messages, with timeout passed on to the scan.
                    if (!searchWiFiDirectPrinter.start(SearchWiFiDirectPrinterTask.PRINTER_SIMPLEAP, mHandler, ID_RESULT, timeout)) {
                        onError();
                        return;
                    }
                    // Only in this state does mHandler's WIFI_SCANNING branch accept the ID_RESULT
                    // messages.
                    status = Status.WIFI_SCANNING;
                } else {
                    closeWaitingDialog();
                    setResult(RESULT_CANCELED);
                    setLastDetailResult(RESULT_USERCANCEL);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs once the device is on the SimpleAP. It first drops the receiver so later broadcasts
     * cannot trigger onError, then waits for the connection in the background. Back on the UI
     * thread it either finishes with RESULT_OK (needInfo false) or starts looking for the printer.
     */
    void onConnectedWiFi() {
        EPLog.d(TAG, "onConnect()");
        interruptConnecting();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // waitConnected runs in doInBackground, which keeps whatever waiting it does off
                // the UI thread.
                WiFiUtils.getInstance(ActivityConnectSimpleAP.this).waitConnected();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs before both the finish branch and the printer search branch, so either
                // outcome leaves the SimpleAP set as the default network.
                ManageDefaultNetwork.getInstance(ActivityConnectSimpleAP.this).setDefaultNetworkSimpleAp();

                if (showConnectedTip) {
                    Toast.makeText(ActivityConnectSimpleAP.this, getString(R.string.str_notice_wifi_connected), Toast.LENGTH_SHORT).show();
                }

                if (!needInfo) {
                    closeWaitingDialog();
                    status = ActivityConnectBase.Status.IDLE;
                    setResult(RESULT_OK);
                    setLastDetailResult(RESULT_OK);
                    finish();
                    return;
                }

                if (taskFindPrinter != null) {
                    EPLog.w(TAG, "Already called onConnect()");
                }
                String p2pAddr = WiFiUtils.getInstance(ActivityConnectSimpleAP.this).getCurP2PMacAdder();
                // The expected printer MAC is derived from the current P2P MAC address. ID_FOUND
                // results are matched against it, so a different printer on the same network is
                // ignored.
                expectedPrtMacAddr = WiFiControl.p2pAddr2PtrAddrP2P(p2pAddr, null);
                // Status changes before the task starts so that its ID_FOUND and ID_NOT_FOUND
                // messages reach the PRINTER_FINDING branch.
                status = ActivityConnectBase.Status.PRINTER_FINDING;
                taskFindPrinter = new FindPrinterTask(mHandler, timeout, ID_FOUND, ID_NOT_FOUND);
                taskFindPrinter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The non-cancelable waiting dialog stays up until closeWaitingDialog. The real work
        // starts from the posted ID_CHECK_WIIFISTATE message, after onCreate returns.
        showDialog(IDD_WIFI_WATING);

        Bundle bundle = getIntent().getExtras();
        // Missing keys fall back to the given defaults: no error dialog, connected toast on, no
        // profile creation, no printer lookup, and CONNECTING_TIMEOUT.
        if (bundle != null) {
            targetSsid = bundle.getString("com.epson.iprint.wifidirect.apname");
            targetPass = bundle.getString("com.epson.iprint.wifidirect.appass");
            showErrorDlg = bundle.getBoolean("com.epson.iprint.wifidirect.showerror", false);
            showConnectedTip = bundle.getBoolean("com.epson.iprint.wifidirect.showconnecttip", true);
            createSimpleAP = bundle.getBoolean("com.epson.iprint.wifidirect.create", false);
            needInfo = bundle.getBoolean("com.epson.iprint.wifidirect.needinfo", false);
            // The same timeout is passed both to the SimpleAP scan and to FindPrinterTask.
            timeout = bundle.getInt("com.epson.iprint.wifidirect.timeout", CONNECTING_TIMEOUT);
        }
        EPLog.i(TAG, "Starting connect :" + targetSsid + " timeout = " + timeout);

        mHandler.sendEmptyMessage(ID_CHECK_WIIFISTATE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The base class's dialog is built first and returned only for ids this method does not
        // handle.
        Dialog dialog = super.onCreateDialog(id);
        AlertDialog.Builder builder;
        String dialogMessage;
        switch (id) {
            case IDD_WIFI_WATING: {
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getResources().getString(R.string.str_connecting_printer));
                pdialog.setCancelable(false);
                return pdialog;
            }
            case IDD_WIFI_ERROR: {
                builder = new AlertDialog.Builder(this)
                        .setPositiveButton(
                                getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    // After onError shows this dialog, OK is the only way out, and
                                    // it reports RESULT_ERROR.
                                    public void onClick(DialogInterface dialog, int which) {
                                        EPLog.d(TAG, "finish():RESULT_CANCELED");
                                        setResult(RESULT_CANCELED);
                                        setLastDetailResult(RESULT_ERROR);
                                        finish();
                                    }
                                });
                dialogMessage = getString(R.string.str_error_connecting_printer);
                break;
            }
            case IDD_WIFI_SIMPLEAP: {
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.str_error_wifi_connecting_simpleAP)
                        .setPositiveButton(
                                getString(R.string.str_goto_wifi_setting),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        EPLog.d(TAG, "finish():GOTO_WIFI_SETTINGS");
                                        // The result returns to onActivityResult as
                                        // ID_SHOWWIFISETTINGS, where the current SSID decides
                                        // success.
                                        WiFiUtils.showOsWifiSettings(ActivityConnectSimpleAP.this,
                                                ID_SHOWWIFISETTINGS);
                                    } // onClick
                                }) // setPositiveButton
                        .setNegativeButton(getString(R.string.str_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        EPLog.d(TAG, "finish():RESULT_CANCELED");
                                        setResult(RESULT_CANCELED);
                                        setLastDetailResult(RESULT_USERCANCEL);
                                        finish();
                                    }
                                });
                // The SSID is appended so the user knows which network to pick by hand in
                // settings.
                dialogMessage = getString(R.string.str_notice_connecting_simpleAP) + "\n\n" + "SSID: " + targetSsid;
                break;
            }
            case IDD_WIFI_PROFILE_FAILED: {
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.str_error_wifi_connecting_failed)
                        .setPositiveButton(
                                getString(R.string.str_goto_wifi_setting),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        EPLog.d(TAG, "finish():GOTO_WIFI_SETTINGS");
                                        // This comes back as ID_SHOWWIFISETTINGS_PROFILEFAILED,
                                        // which retries onEnabledWifi.
                                        WiFiUtils.showOsWifiSettings(ActivityConnectSimpleAP.this,
                                                ID_SHOWWIFISETTINGS_PROFILEFAILED);
                                    }
                                })
                        .setNegativeButton(getString(R.string.str_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        EPLog.d(TAG, "finish():RESULT_CANCELED");
                                        // onError() sets detail result RESULT_ERROR before
                                        // finishing; the following call overrides it with
                                        // RESULT_USERCANCEL.
                                        onError();
                                        setLastDetailResult(RESULT_USERCANCEL);
                                    }
                                });
                dialogMessage = getString(R.string.str_notice_duplicated_simpleAP) + "\n\n" + "SSID: " + targetSsid;
                break;
            }
            default:
                return dialog;
        }
        // All three alert dialogs share this message and non-cancelable setup, so only their
        // buttons can end the flow.
        return builder.setMessage(dialogMessage)
                .setCancelable(false)
                .create();
    }

    @Override
    protected void onEnabledWifi() {

        // Does the connection to SimpleAP system succeed already?
        if(targetSsid.equals(WiFiUtils.getInstance(this).getCurSSID())) {
            // Joining is skipped. Status becomes WIFI_CONNECTING so that the handler's connecting
            // branch accepts the immediate ID_CONNECTED_WIFI; connectingNetworkId stays invalid.
            EPLog.d(TAG, "Already Connected!!");
            status = Status.WIFI_CONNECTING;
            mHandler.sendEmptyMessage(ID_CONNECTED_WIFI);
            return;
        }

        // An active Wi-Fi Direct connection is dropped before the SimpleAP is joined.
        if (WifiP2pUtils.getInstance(this).isConnectedWiFiP2P()) {
            WifiP2pUtils.getInstance(this).disconnect();
        }

        if (createSimpleAP) {
            connectingNetworkId = WiFiUtils.getInstance(this).createSimpleAP(targetSsid, targetPass);
            // INVALID_NETWORKID means the profile could not be added; the user is sent to the OS
            // settings dialog instead.
            if (connectingNetworkId == WiFiUtils.INVALID_NETWORKID) {
                showDialog(IDD_WIFI_PROFILE_FAILED);
                return;
            }
            status = Status.WIFI_CONNECTING;
            // From here the receiver's broadcasts decide the outcome: ID_CONNECTED_WIFI on
            // success, onError on a supplicant error or too many retries.
            setupObserver();
        }else{
            // Scanning starts only after the permission result returns to onActivityResult as
            // ID_ENABLED_LOCATIONSETTINGS.
            ActivityRequestLocationPermission.requestLocationPermissionForce(this, ID_ENABLED_LOCATIONSETTINGS);
        }
    }

    @Override
    void onError() {
        closeWaitingDialog();
        Toast.makeText(this, getString(R.string.str_error_connecting_printer_short), Toast.LENGTH_LONG).show();
        if (searchWiFiDirectPrinter != null) {
            searchWiFiDirectPrinter.interrupt();
            searchWiFiDirectPrinter = null;
        }

        // In other phases, or after joining an already connected network (connectingNetworkId
        // still invalid), nothing is undone and the activity finishes directly.
        if (status == Status.WIFI_CONNECTING && connectingNetworkId != WiFiUtils.INVALID_NETWORKID) {
            // Interrupt connection to SimpleAP
            interruptConnecting();
            if (createSimpleAP) {
                WiFiUtils.getInstance(this).removeNetwork(connectingNetworkId);
            }
            // The id is reset so that a later onError call does not remove the same network again.
            connectingNetworkId = WiFiUtils.INVALID_NETWORKID;
            WiFiUtils.getInstance(this).reConnectNetwork();

            // With showErrorDlg set, the activity stays open until the dialog's OK finishes it;
            // otherwise execution falls through and the activity finishes now.
            if (showErrorDlg) {
                showDialog(IDD_WIFI_ERROR);
                return;
            }
        }

        EPLog.d(TAG, "finish():RESULT_CANCELED");
        setResult(RESULT_CANCELED);
        setLastDetailResult(RESULT_ERROR);
        finish();

    }

    @Override
    void setupObserver() {
        super.setupObserver();
        networkStateChangeReciever = new NetworkStateChangeReciever();
        registerReceiver(networkStateChangeReciever, new IntentFilter(
                WifiManager.NETWORK_STATE_CHANGED_ACTION));
        registerReceiver(networkStateChangeReciever, new IntentFilter(
                WifiManager.WIFI_STATE_CHANGED_ACTION));
        registerReceiver(networkStateChangeReciever, new IntentFilter(
                WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
    }

    /**
     * Dispatches on status first and msg.what second, so a message that does not match the current
     * phase is dropped. WIFI_CONNECTED has no branch, so nothing is handled in that state until
     * onConnectedWiFi moves status on.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (status) {
                case WIFI_CONNECTING:
                    switch (msg.what) {
                        case ID_CONNECTED_WIFI:
                            // Status changes before onConnectedWiFi so that any further queued
                            // ID_CONNECTED_WIFI messages find no matching branch.
                            status = Status.WIFI_CONNECTED; {
                                onConnectedWiFi();
                            }
                            break;
                    }
                    break;
                case WIFI_SCANNING:
                    switch (msg.what) {
                        case ID_RESULT:
                            Bundle bundle = msg.getData();

                            // A missing or empty result bundle is treated as failure. Status goes
                            // to IDLE first, so onError skips the connection cleanup and just
                            // finishes.
                            if (bundle == null || bundle.isEmpty()) {
                                EPLog.e(TAG, "Not Found Network");
                                status = Status.IDLE;
                                onError();
                                return;
                            }
                            String scanned = bundle.getString("ssid");
                            // The scanned SSID passes through removeSSIDPrefix before the exact
                            // comparison. Any other network is ignored and scanning continues.
                            String ssid = WiFiControl.removeSSIDPrefix(scanned);
                            if (!targetSsid.equals(ssid)) {
                                return;
                            }

                            if (searchWiFiDirectPrinter != null) {
                                searchWiFiDirectPrinter.interrupt(); // Stop scanning.
                                searchWiFiDirectPrinter = null;
                            }

                            // The bundle's network id becomes connectingNetworkId so that onError
                            // can undo the attempt. Because createSimpleAP is false on this path,
                            // onError does not remove that network.
                            connectingNetworkId = bundle.getInt("id");
                            boolean success = WiFiUtils.getInstance(ActivityConnectSimpleAP.this).enableSimpleAP(connectingNetworkId, ssid);
                            if (success) {
                                status = Status.WIFI_CONNECTING;
                                setupObserver();
                            } else {
                                onError();
                            }
                            break;
                        // An ID_CONNECTED_WIFI that arrives during scanning is handled the same
                        // way as in WIFI_CONNECTING.
                        case ID_CONNECTED_WIFI:
                            status = Status.WIFI_CONNECTED;
                            onConnectedWiFi();
                            break;
                    }
                    break;
                case PRINTER_FINDING:
                    switch (msg.what) {
                        case ID_FOUND:
                            Bundle bundle = msg.getData();
                            if (bundle != null) {
                                String name = bundle.getString("name");
                                String ip = bundle.getString("ip");
                                String id = bundle.getString("id");

                                // Results missing name, ip or id are dropped without ending the
                                // search.
                                if (name != null && ip != null && id != null) {
                                    EPLog.i(TAG, "epsWrapperFindPrinter Success");
                                    String macAddr = MacAddrUtils.getMacAddressFromPrinterId(id);
                                    // Compares the MAC taken from the printer id with
                                    // expectedPrtMacAddr. A mismatch only logs and keeps waiting
                                    // for further results.
                                    if (!expectedPrtMacAddr.equals(macAddr)) {
                                        EPLog.i(TAG, "This Printer is not expected " + name);
                                    } else {
                                        interruptFindingPrinter();
                                        Intent retData = new Intent();
                                        retData.putExtras(bundle);
                                        // The printer's whole result bundle is passed to
                                        // onConnectedPrinter as intent extras.
                                        onConnectedPrinter(retData);
                                    }
                                }
                            }
                            break;
                        case ID_NOT_FOUND:
                            // Not finding the printer ends in onError. Status is PRINTER_FINDING
                            // there, so no network cleanup runs.
                            onError();
                            break;
                    }
                    break;
                case IDLE:
                    switch (msg.what) {
                        case ID_CHECK_WIIFISTATE:
                            // On API levels above N_MR1, when no profile is to be created, the
                            // user joins the network manually through the OS settings dialog.
                            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 && !createSimpleAP){
                                showDialog(IDD_WIFI_SIMPLEAP);
                            }else {
                                // If Wi-Fi is off, ActivityControlWiFi is started first; otherwise
                                // the flow goes straight to onEnabledWifi.
                                if (!mWifiManager.isWifiEnabled()) {
                                    Intent intent = new Intent(ActivityConnectSimpleAP.this, ActivityControlWiFi.class);
                                    // ActivityControlWiFi turns Wi-Fi on; its result with request
                                    // code ID_ENABLED_WIFI goes to the base class's handling.
                                    startActivityForResult(intent, ID_ENABLED_WIFI);
                                } else {
                                    onEnabledWifi();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                default:
                    break;
            }
        }
    };
}
