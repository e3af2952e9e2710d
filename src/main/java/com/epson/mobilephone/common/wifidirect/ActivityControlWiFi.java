/*
 * Makes sure the Wi-Fi radio is on, and when it has to turn the radio on, waits for a connection
 * before finishing with RESULT_OK or RESULT_CANCELED. onCreate reads the two extras and then takes
 * one of three paths: it opens the OS Wi-Fi settings screen, shows a confirmation dialog when the
 * radio is off, or finishes at once when it is already on. Turning Wi-Fi on, either from the
 * dialog or on return from settings, registers one broadcast receiver. That receiver follows
 * network and supplicant states until a connection or a terminal state ends the activity.
 * ScanningObserver is a 10-second timer, restarted and stopped by those broadcasts, that finishes
 * with OK when nothing else does first.
 */
package com.epson.mobilephone.common.wifidirect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

// Wifiの状態を見て、必要なら有効化する。
// 有効化したときは、接続が完了してから抜ける。
//  Intent
//     SHOWWIFISETTINGS : 画面をだしっぱなしで、Wifi設定画面を出す
//     SHOWPROGRESS : プログレスを表示して接続完了を待つ
//
//  抜けるときは、以下の値のどれかを返す
//    Activity.RESULT_OK:成功
//    Activity.RESULT_CANCELED:Cancelした
//

public class ActivityControlWiFi extends Activity {

    public static final String TAG = "ActivityControlWiFi";

    /**
     * Extra: open the OS Wi-Fi settings screen.
     */
    public static final String SHOWWIFISETTINGS = "com.epson.iprint.wifidirect.wifisettings";

    /**
     * Extra: show a progress screen while waiting for the Wi-Fi connection.
     */
    public static final String SHOWPROGRESS = "com.epson.iprint.wifidirect.progress";

    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    final int IDD_NO_WIFI = 0;
    /**
     * Timeout in milliseconds; the observer loop ticks every 100 ms, so a full wait is 100 ticks.
     */
    public static final int SCANNING_TIMEOUT = 10*1000;

    /**
     * Supplicant SCANNING broadcasts are counted, and the sixth one (count 6 > 5) ends the
     * activity with OK.
     */
    final int MAX_RETRY_SCANNING = 5;

    /**
     * Request code for the OS Wi-Fi settings screen; onActivityResult checks the radio state when
     * this code comes back.
     */
    final int ID_SHOWWIFISETTINGS = 0;

    WifiManager mWifiManager = null;

    /**
     * One shared timer: the receiver restarts it on SCANNING or DISCONNECTED and stops it on
     * CONNECTING, CONNECTED or ASSOCIATING.
     */
    ScanningObserver scannigObserver = new ScanningObserver();
    // スキャン完了のタイムアウト時に使用す
    class ScanningObserver {
        AsyncTask<Void, Void, Void> observerTask = null;
        /**
         * Stops any running timer first, so each restart gives a full new 10-second window rather
         * than a second timer.
         */
        void start() {
            interrunpt();
            EPLog.d(TAG, "Start ScanningObserver");
            observerTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Checking isCancelled every 100 ms means a cancel ends the background loop
                    // within one tick.
                    for (int i = 0; i < SCANNING_TIMEOUT; i += 100) {
                        try {
                            Thread.sleep(100);
                            if (isCancelled()) {
                                break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // An interrupt ends the wait early, and because the task was not
                            // cancelled, onPostExecute still runs and finishes with OK.
                            break;
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // タイムアウトしたら強制的に接続完了する。
                    EPLog.i(TAG, "Timeout ScanningObserver");
                    // AsyncTask runs onPostExecute on the UI thread and only for a task that was
                    // not cancelled, so a stopped timer never reaches onOK.
                    onOK();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        void interrunpt() {
            if( (observerTask != null)
                    && (observerTask.getStatus() == AsyncTask.Status.RUNNING)
                    && !observerTask.isCancelled()) {
                EPLog.d(TAG, "Stop ScanningObserver");
                // cancel(false) does not interrupt the sleeping thread; the loop sees the flag at
                // its next tick, and onPostExecute is skipped.
                observerTask.cancel(false);
            }
        }
    }


    /**
     * Stays null until registerReciever runs, so it also tells onDestroy whether there is anything
     * to unregister.
     */
    NetworkStateChangeReciever networkStateChangeReciever = null;
    /**
     * Counted for the whole life of the activity and never reset.
     */
    int scancount = 0;
    boolean showWifiSettings = false;
    boolean showProgress = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        EPLog.d(TAG, "onActivityResult()");

        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case ID_SHOWWIFISETTINGS:
                // On return from the OS settings screen, an enabling or enabled radio starts
                // waiting for a connection, and any other state cancels.
                switch (mWifiManager.getWifiState() ) {
                    case WifiManager.WIFI_STATE_ENABLING:
                    case WifiManager.WIFI_STATE_ENABLED:
                        // The receiver is registered before the scan starts, so the broadcasts the
                        // scan causes are not missed.
                        registerReciever();
                        mWifiManager.startScan();
                        break;
                    default:
                        onCancel();
                        break;
                }
                break;
            default:
                break;
        }
    }

    void onCancel() {
        EPLog.d(TAG, "finish():RESULT_CANCELED");
        setResult(RESULT_CANCELED);
        finish();
    }

    void onOK() {
        EPLog.d(TAG, "finish():RESULT_OK");
        setResult(RESULT_OK);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EPLog.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // WifiManager is taken from the application context rather than from the activity.
        mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Must come before setContentView below; Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras both flags stay false, and the plain "check and enable" path below runs.
        if (extras != null) {
            showProgress = extras.getBoolean(SHOWPROGRESS, false);
            showWifiSettings = extras.getBoolean(SHOWWIFISETTINGS, false);
        }
        if (showProgress){
            setContentView(R.layout.progress);
        }

        // In this path the radio state is not checked here; onActivityResult decides once the
        // settings screen returns.
        if( showWifiSettings) {
            WiFiUtils.showOsWifiSettings(this, ID_SHOWWIFISETTINGS);
        }
        else {
            if ( !mWifiManager.isWifiEnabled()) {
                showDialog(IDD_NO_WIFI);
            }
            else {
                EPLog.d(TAG, "Already WiFi Enabled");
                onOK();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // For ids not handled below, the default result from Activity is returned unchanged.
        Dialog dialog = super.onCreateDialog(id);

        switch(id) {
            case IDD_NO_WIFI:
                dialog = new AlertDialog.Builder(this).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Registered before enabling, so the state broadcasts caused by turning
                        // the radio on are received.
                        registerReciever();
                        boolean rc = mWifiManager.setWifiEnabled(true);
                        EPLog.d(TAG, "setWifiEnabled return "+rc);
                        // When the app cannot switch Wi-Fi itself, the user is sent to the OS
                        // settings, and onActivityResult takes over from there.
                        if(!rc) {
                            // 設定オフ
                            WiFiUtils.showOsWifiSettings(ActivityControlWiFi.this, ID_SHOWWIFISETTINGS);
                        }
                    }
                }).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancel();
                    }
                }).setMessage(getString(R.string.str_no_wifi)).setCancelable(false).create();
                break;
        }

        return dialog;
    }


    void registerReciever() {
        // Only the first call registers; one receiver instance serves all three actions, and a
        // single unregisterReceiver removes it.
        if (networkStateChangeReciever == null) {
            EPLog.d(TAG, "registerReceiver()");
            networkStateChangeReciever = new NetworkStateChangeReciever();
            registerReceiver(networkStateChangeReciever, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            registerReceiver(networkStateChangeReciever, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            registerReceiver(networkStateChangeReciever, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        }
    }
    @Override
    protected void onDestroy() {
        EPLog.d(TAG, "onDestroy()");
        super.onDestroy();
        if (networkStateChangeReciever != null) {
            EPLog.d(TAG, "unregisterReceiver()");
            // Unregistering before the timer stops means no later broadcast can restart the timer
            // after destruction.
            unregisterReceiver(networkStateChangeReciever);
            networkStateChangeReciever = null;
        }
        scannigObserver.interrunpt();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // NFC foreground dispatch is kept on only while the activity is resumed; onResume switches
        // it back on.
        NfcDispatchUtils.disableForegroundDispatch(this);
    }

    @Override
    protected void onResume() {
        EPLog.d(TAG, "onResume()");
        super.onResume();
        NfcDispatchUtils.enableForegroundDispatch(this, null, null);
    }

    class NetworkStateChangeReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) ) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                // Wi-Fi state changes are only logged; the decisions come from the network and
                // supplicant states.
                EPLog.d(TAG, String.format("WiFi State Change : wifiState = %d", wifiState));
            }
            else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                EPLog.d(TAG, "Network State Changed:" + networkInfo.toString());
                // Network events that arrive while the radio is off are ignored.
                if( !mWifiManager.isWifiEnabled() ){
                    return;
                }

                // Only CONNECTING and CONNECTED act; any other network state leaves the timer as
                // it is.
                switch(networkInfo.getState()) {
                    case CONNECTING:
                        // 接続中なので、Observerは止める
                        scannigObserver.interrunpt();
                        break;
                    case CONNECTED:
                        scannigObserver.interrunpt();
                        onOK();
                        break;
                }
            }
            else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) ) {
                SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                EPLog.d(TAG, "Supplicant State Changed: State = " + supplicantState.toString());
                switch (supplicantState){
                    case SCANNING:
                        // Each SCANNING state restarts the timer until the count passes the limit,
                        // which ends the wait even while scans keep repeating.
                        scancount++;
                        if( scancount > MAX_RETRY_SCANNING) {
                            // ジャストしたときに停止するために、カウントする
                            onOK();
                        }
                        else {
                            scannigObserver.start();
                        }
                        break;
                    case ASSOCIATING:
                        scannigObserver.interrunpt();
                        break;
                    case DISCONNECTED:
                        scannigObserver.start();
                        break;
                    // INACTIVE or DORMANT means no connection attempt is under way, so the wait
                    // ends with OK at once.
                    case INACTIVE:
                    case DORMANT:
                        onOK();
                        break;
                    default:
                        break;
                }
            }
        }

    }
}
