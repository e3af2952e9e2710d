/*
 * Connects the phone to a named printer over Wi-Fi Direct and, when asked, then locates that
 * printer on the new link before finishing with a result. onCreate shows a waiting dialog, reads
 * the target name and options from the intent extras and posts a check message to mHandler.
 * mHandler is a state machine keyed on the inherited status field, and it drops any message not
 * expected in the current state. The path runs from the Wi-Fi check through onEnabledWifi and a
 * peer search to a WifiP2pManager.connect call, whose outcome arrives through
 * WiFiDirectBroadcastReceiver, and then to onConnectedWiFi, which may start FindPrinterTask. Every
 * failure goes through onError, which undoes the step matching the current status and then either
 * finishes or shows an error dialog.
 */
package com.epson.mobilephone.common.wifidirect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class ActivityConnectP2P extends ActivityConnectBase {

    private static final String TAG = "ActivityConnectP2P";

    /**
     * Message codes posted to mHandler by the peer search (ID_RESULT) and by FindPrinterTask
     * (ID_FOUND, ID_NOT_FOUND); they differ from the internal codes 10 to 12, so the WIFI_SCANNING
     * fall-through into the WIFI_CONNECTING switch never handles an ID_RESULT a second time.
     */
    private static final int ID_RESULT = 0;					//< 結果を返す
    private static final int ID_FOUND = 1;					//< プリンターが見つかった
    private static final int ID_NOT_FOUND = 2;				//< プリンターが見つからなかった

    // Dialog
    final int IDD_WIFI_WATING = 0;		//< 接続待ちダイログ
    /**
     * IDD_WIFI_ERROR is shown by onError only when showErrorDlg is set, and its OK button then
     * sets the final result.
     */
    final int IDD_WIFI_ERROR = 1;		//< 接続失敗ダイログ

    /**
     * Both are set in onCreate, and if either is null the activity fails at once, so the connect
     * step in mHandler calls them without a null check.
     */
    WifiP2pManager mWiFiP2PManager = null;								//< WIFI DIRECT マネージャ
    WifiP2pManager.Channel p2pChannnel =null;							//< WIFI DIRECT チャンネル

    WiFiDirectBroadcastReceiver p2pStateChangeReciever = null;	//< WIFI-P2P状態遷移受信クラス
    /**
     * Built from the matching search result; its deviceAddress is what the receiver compares the
     * connected printer against, and onError's cancel path runs only while it is non-null.
     */
    private WifiP2pConfig p2pConnectConfig = null;						//< WIFI-P2P接続Config

    /**
     * Internal codes: ID_CHECK_WIIFISTATE starts the flow from IDLE, ID_CONNECT_P2P issues or
     * reissues the connect call, and ID_CONNECTED_WIFI reports an established link.
     */
    private static final int ID_CONNECTED_WIFI = 10;						//< 指定したWIFI接続が完了
    private static final int ID_CHECK_WIIFISTATE = 11;						//< WiFiの状態をチェックする
    private static final int ID_CONNECT_P2P = 12;							//< P2P接続を行う
    /**
     * BUSY failures are retried every DELAY_P2P_CONNECT ms without touching p2pRetryCount; only
     * ERROR failures count toward MAX_P2P_CONNECT restarts of the search.
     */
    private static final int DELAY_P2P_CONNECT = 1000;						//< １秒間隔でP2P接続を行う。
    private static final int MAX_P2P_CONNECT = 5;							//< 5回リトライ

    /**
     * Only ever incremented, so the limit covers the whole life of the activity: while the value
     * is 0 to 4 the search restarts, giving five restarts, and the sixth ERROR calls onError.
     */
    private int p2pRetryCount = 0;
    /* (non-Javadoc)
     *
     * @see com.epson.mobilephone.common.wifidirect.ActivityConnectBase#closeWaitingDialog() */
    @Override
    void closeWaitingDialog() {

        EPLog.d(TAG, "Called closeWaitingDialog()");

        // Activity.dismissDialog throws IllegalArgumentException for an id never shown with
        // showDialog, so the catch lets onError and the other callers close the dialog without
        // tracking whether it is showing.
        try {
            dismissDialog(IDD_WIFI_WATING);
        } catch (IllegalArgumentException e) {
            //すでに閉じられていた場合は無視する。
            EPLog.d(TAG, "IDD_WIFI_WATING already closed");
        }
    }

    /* (non-Javadoc)
     *
     * @see com.epson.mobilephone.common.wifidirect.ActivityConnectBase#interruptConnecting() */
    @Override
    protected void interruptConnecting() {
        // Base cleanup runs first, then the P2P connection-change receiver is removed.
        super.interruptConnecting();

        //状態遷移受信を解除する。
        if (p2pStateChangeReciever != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; the exception is only printed and the field is still cleared, so a
                // second call does nothing.
                unregisterReceiver(p2pStateChangeReciever);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            p2pStateChangeReciever = null;
        }
    }

    /* (non-Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent) */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ID_ENABLED_LOCATIONSETTINGS also arrives through direct calls with RESULT_OK from
        // onEnabledWifi and from the ERROR retry in mHandler, not only from a launched activity;
        // other request codes get only the base class handling.
        switch (requestCode) {
            case ID_SHOWWIFISETTINGS_PROFILEFAILED: // Wi-Fi設定画面から戻ったので再び確認する。
                // Returning from the OS Wi-Fi settings repeats the SimpleAP check, so the user is
                // asked again if that network still cannot be removed.
                onEnabledWifi();
                break;

            case ID_ENABLED_LOCATIONSETTINGS: // プリンター探索
                if (resultCode == Activity.RESULT_OK) {
                    // プリンター探索開始
                    if (!searchWiFiDirectPrinter.start(
                            SearchWiFiDirectPrinterTask.PRINTER_P2P,
                            mHandler,
                            ID_RESULT,
                            timeout)) {
                        // A false return from start reaches onError with status unchanged, so
                        // after an ERROR retry the pending connect is cancelled there.
                        onError();
                        break;
                    }
                    status = Status.WIFI_SCANNING;
                } else {//何か異常なのでやめる
                    // Any result other than OK ends the activity with detail result
                    // RESULT_USERCANCEL.
                    closeWaitingDialog();
                    setResult(Activity.RESULT_CANCELED);
                    setLastDetailResult(RESULT_USERCANCEL);
                    finish();
                }
                break;
        }
    }

    /**
     * WIFI DIRECT(P2P)経由の接続完了通知を受け取る。
     */
    void onConnectedWiFi() {

        EPLog.d(TAG, "onConnect()");

        // Stops watching P2P connection changes first, so later broadcasts cannot post another
        // ID_CONNECTED_WIFI.
        interruptConnecting();

        // WiFiデフォルトルートを設定
        // バージョンとSoCにより、異なる制御を強いられる可能性があるのでマネージャーに委譲。
        ManageDefaultNetwork.getInstance(this).resetDefaultNetwork();

        // showConnectedTip comes from the intent extras and defaults to true.
        if (showConnectedTip) {
            // WiFi接続完了のトーストを表示。
            Toast.makeText(
                    this,
                    getString(R.string.str_notice_wifi_connected),
                    Toast.LENGTH_SHORT).show();
        }

        // Without needInfo the caller wants only the link, so the activity finishes with RESULT_OK
        // and no printer lookup.
        if (!needInfo) {
            closeWaitingDialog();
            status = Status.IDLE;
            setResult(Activity.RESULT_OK);
            setLastDetailResult(RESULT_OK);

            this.finish();
            return;
        }

        // A second arrival only logs a warning; the older task reference is then replaced by a new
        // one without being cancelled.
        if (taskFindPrinter != null) {
            EPLog.w(TAG, "Already called onConnect()");
        }

        WifiP2pUtils.ConnectionInfo connectionInfo =
                WifiP2pUtils.getInstance(this).getConnectionInfo();

        String macAddr;
        // The expected printer MAC is derived from the connection's P2P address and the target
        // name, with a different conversion depending on whether this phone is the group owner; it
        // is compared later against the MAC taken from the found printer's id.
        if (connectionInfo.isGroupOwnerThisDevice) {
            macAddr = WiFiControl.p2pAddr2PtrAddr(
                    connectionInfo.p2PMacAdder,
                    targetSsid);
        } else {
            macAddr = WiFiControl.p2pAddr2PtrAddrP2P( // GO以外は、Groupのbit=1とする
                    connectionInfo.p2PMacAdder,
                    targetSsid);
        }

        expectedPrtMacAddr = macAddr;//業務中の一番最新情報
        status = Status.PRINTER_FINDING;
        // FindPrinterTask reports to mHandler as ID_FOUND or ID_NOT_FOUND, handled in the
        // PRINTER_FINDING state, and runs on the thread pool executor rather than AsyncTask's
        // default serial one.
        taskFindPrinter = new FindPrinterTask(mHandler, timeout, ID_FOUND, ID_NOT_FOUND);
        taskFindPrinter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /* (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle) */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 接続中ダイアログを表示する
        showDialog(IDD_WIFI_WATING);

        // Wifi Direct Manager and channnel by System Service
        mWiFiP2PManager = (WifiP2pManager)getSystemService(Context.WIFI_P2P_SERVICE);
        // The waiting dialog is already up, so onError has it to close; without a P2P manager or
        // channel the activity fails at once.
        if (mWiFiP2PManager != null) {
            // The channel is bound to the main looper and given no channel listener, so loss of
            // the framework connection is not reported here.
            p2pChannnel = mWiFiP2PManager.initialize(this, getMainLooper(), null);
        }

        if (mWiFiP2PManager == null || p2pChannnel == null) {
            onError();
            return;
        }

        Bundle b = this.getIntent().getExtras();
        // Each option falls back to the given default when its key is missing: no error dialog, a
        // connected toast, no printer lookup and CONNECTING_TIMEOUT.
        if (b != null) {
            targetSsid = b.getString("com.epson.iprint.wifidirect.apname");
            showErrorDlg = b.getBoolean("com.epson.iprint.wifidirect.showerror", false);
            showConnectedTip = b.getBoolean("com.epson.iprint.wifidirect.showconnecttip", true);
            needInfo = b.getBoolean("com.epson.iprint.wifidirect.needinfo", false);//プリンター情報を取得しない
            timeout = b.getInt("com.epson.iprint.wifidirect.timeout", CONNECTING_TIMEOUT);
        }

        EPLog.i(TAG, "Starting connect :" + targetSsid + " timeout = " + timeout);

        // The check is posted rather than run directly, so it runs after onCreate returns, and
        // mHandler acts on it only while status is IDLE.
        mHandler.sendEmptyMessage(ID_CHECK_WIIFISTATE);
    }

    /* (non-Javadoc)
     *
     * @see android.app.Activity#onCreateDialog(int) */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The base dialog is kept for any id this class does not build.
        Dialog dialog = super.onCreateDialog(id);

        switch (id) {
            case IDD_WIFI_WATING: {
                ProgressDialog waitingDialog = new ProgressDialog(this);

                waitingDialog.setMessage(getResources().getString(R.string.str_connecting_printer_p2p));
                // The cancel action sits on the positive button; with setCancelable(false) the
                // back key cannot dismiss the dialog, so this button is how the user stops the
                // connection.
                waitingDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.str_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel turns off the error dialog, so a user cancel finishes the
                                // activity at once rather than showing an error; onError() sets
                                // detail result RESULT_ERROR, which the following call overrides
                                // with RESULT_USERCANCEL.
                                showErrorDlg = false;
                                onError();
                                setLastDetailResult(RESULT_USERCANCEL);
                            }
                        });
                waitingDialog.setCancelable(false);
                return waitingDialog;
            }
            case IDD_WIFI_ERROR: {
                // OK finishes with RESULT_CANCELED and detail RESULT_ERROR, the same result
                // onError sets when no dialog is wanted; the dialog cannot be dismissed in any
                // other way.
                return (new AlertDialog.Builder(this))
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EPLog.d(TAG, "finish():RESULT_CANCELED");
                                setResult(Activity.RESULT_CANCELED);
                                ActivityConnectBase.setLastDetailResult(RESULT_ERROR);
                                finish();
                            }
                        }).setMessage(getString(R.string.str_error_connecting_printer_p2p))
                        .setCancelable(false)
                        .create();
            }
            default:
                break;
        }

        return dialog;
    }

    /* (non-Javadoc)
     *
     * @see com.epson.mobilephone.common.wifidirect.ActivityConnectBase#onEnabledWifi() */
    @Override
    protected void onEnabledWifi() {

        WiFiUtils wifiUtils = WiFiUtils.getInstance(this);

        // When removing a connected SimpleAP network fails, the user either goes to the OS Wi-Fi
        // settings, whose return re-runs this method through onActivityResult, or cancels.
        String current = wifiUtils.getCurSSID();
        // 現在、SimpleAP接続となっている場合は無効にする
        if (WiFiControl.isSimpleAP(current)
                && !wifiUtils.invalidateSimpleAP(this, wifiUtils.getCurNetworkId())) {
            // 現在の接続SimpleAPを無効にできなかった場合
            new AlertDialog.Builder(this)
                    .setTitle(R.string.str_error_wifi_connecting_failed)
                    .setPositiveButton(getString(R.string.str_goto_wifi_setting),	//Wifi設定へ
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EPLog.d(TAG, "finish():GOTO_WIFI_SETTINGS");
                                    WiFiUtils.showOsWifiSettings(ActivityConnectP2P.this, ID_SHOWWIFISETTINGS_PROFILEFAILED);
                                }
                            })
                    .setNegativeButton(getString(R.string.str_cancel),// キャンセルボタン
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EPLog.d(TAG, "finish():RESULT_CANCELED");
                                    // onError finishes or shows the error dialog depending on
                                    // showErrorDlg, and the next call then overrides its detail
                                    // result with RESULT_USERCANCEL.
                                    onError();
                                    setLastDetailResult(RESULT_USERCANCEL);
                                }
                            })
                    .setMessage(getString(R.string.str_notice_delete_simpleAP) +
                            "\n\n" + "SSID: " + current)
                    .setCancelable(false)
                    .show();
            // The flow waits on the dialog here; nothing is searched until the user chooses.
            return;
        }

        //P2P接続になっている可能性があるので調べてみる。
        WifiP2pUtils.ConnectionInfo connectionInfo;
        connectionInfo = WifiP2pUtils.getInstance(this).getConnectionInfo();
        if (connectionInfo != null) {
            if (targetSsid.equals(connectionInfo.printerName)) {
                EPLog.d(TAG, "Already Connected!!");
                // WIFI_CONNECTING is needed because mHandler acts on ID_CONNECTED_WIFI only in the
                // WIFI_SCANNING or WIFI_CONNECTING state, and this path skips both the search and
                // the connect call.
                status = Status.WIFI_CONNECTING; // 状態を接続に変更
                mHandler.sendEmptyMessage(ID_CONNECTED_WIFI); // 接続完了に飛ばす
                return;
            } else {
                // ＊＊＊＊＊＊＊＊
                //Wifi Direct接続の場合は切断。
                //connectionInfo==nullの場合には切断する必要なし
                // ＊＊＊＊＊＊＊＊
                WifiP2pUtils.getInstance(this).disconnect();
            }
        }
        // プリンター探索に飛ばす。
        onActivityResult(ID_ENABLED_LOCATIONSETTINGS, Activity.RESULT_OK, null);
        return;
    }

    /* (non-Javadoc)
     *
     * @see com.epson.mobilephone.common.wifidirect.ActivityConnectBase#onError() */
    @Override
    void onError() {
        // The waiting dialog, the toast and the stopping of the search happen in every state.
        closeWaitingDialog();

        Toast.makeText(
                this,
                getString(R.string.str_error_connecting_printer_short),
                Toast.LENGTH_LONG).show();
        // 各種キャンセル処理。キャンセルする。
        if (searchWiFiDirectPrinter != null) {
            searchWiFiDirectPrinter.interrupt();
            searchWiFiDirectPrinter = null;
        }

        // Further cleanup is chosen by status: a pending connect is cancelled and its receiver
        // removed, or a running printer lookup is cancelled; other states need nothing more.
        switch (status) {
            case WIFI_CONNECTING://接続予定であったら、、Config情報が入っている。
                if (p2pConnectConfig != null) {
                    // 状態遷移監視を止める
                    interruptConnecting();
                    if (mWiFiP2PManager != null) {
                        EPLog.d(TAG, "cancelConnect() " + targetSsid);
                        // cancelConnect is given no listener, so its outcome is not checked.
                        mWiFiP2PManager.cancelConnect(p2pChannnel, null);
                        p2pConnectConfig = null;
                        // A BUSY retry still queued, or answered later, then finds the idle state.
                        status = Status.IDLE;
                    }
                }
                break;
            case PRINTER_FINDING:
                if (taskFindPrinter != null) {
                    taskFindPrinter.cancel();
                    taskFindPrinter = null;
                }
                break;
        }

        // With showErrorDlg the result is set by the dialog's OK button; otherwise the activity
        // finishes at once with detail result RESULT_ERROR.
        if (showErrorDlg) {
            showDialog(IDD_WIFI_ERROR);
        } else {
            EPLog.d(TAG, "finish():RESULT_CANCELED");
            setResult(Activity.RESULT_CANCELED);
            setLastDetailResult(RESULT_ERROR);
            this.finish();
        }
    }

    // Handler
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Dispatch is by status first, then by message code; a code not expected in the
            // current state, including anything while WIFI_CONNECTED, is dropped.
            switch (status) {
                case IDLE: {
                    switch (msg.what) {
                        case ID_CHECK_WIIFISTATE:
                            // When Wi-Fi is off, ActivityControlWiFi is started with request code
                            // ID_ENABLED_WIFI, which onActivityResult does not handle here.
                            if (!mWifiManager.isWifiEnabled()) {//WiFiネットワークが切れている場合はどうする？？
                                Intent intent = new Intent(ActivityConnectP2P.this, ActivityControlWiFi.class);
                                startActivityForResult(intent, ID_ENABLED_WIFI);
                            } else {
                                onEnabledWifi();
                            }
                            break;
                    }
                }
                break;
                case WIFI_SCANNING://
                    switch (msg.what) {
                        case ID_RESULT:
                            // SSIDが存在するかチェック
                            Bundle b = msg.getData();
                            // A non-empty bundle is one search result, and a name that does not
                            // match targetSsid is ignored while the search keeps reporting; an
                            // empty or missing bundle is treated as the target not being found.
                            if (b != null && !b.isEmpty()) {
                                String key = b.getString("ssid");
                                if (targetSsid.equals(WiFiControl.removeSSIDPrefix(key))) {
                                    // Config生成
                                    p2pConnectConfig = new WifiP2pConfig();
                                    p2pConnectConfig.deviceAddress = b.getString("addr_p2p");
                                    // A groupOwnerIntent of -1 leaves the group owner choice to
                                    // the framework, and WPS push button setup needs no PIN.
                                    p2pConnectConfig.groupOwnerIntent = -1;
                                    p2pConnectConfig.wps.setup = WpsInfo.PBC;
                                    status = Status.WIFI_CONNECTING;
                                    // The receiver is registered before the connect message is
                                    // posted, so a connection-change broadcast caused by connect
                                    // cannot be missed.
                                    setupObserver();
                                    mHandler.sendEmptyMessage(ID_CONNECT_P2P);
                                }
                            } else {
                                // 存在しなかった
                                EPLog.e(TAG, "Not Found Network");
                                status = Status.IDLE;
                                onError();
                            }
                            break;
                    }
                    // fall through: 接続完了・P2P接続のメッセージも処理する
                case WIFI_CONNECTING:
                    // Reached directly in WIFI_CONNECTING or by fall-through from WIFI_SCANNING;
                    // an ID_RESULT reaching this switch matches no case.
                    switch (msg.what) {
                        case ID_CONNECTED_WIFI://接続が確認できた。
                            status = Status.WIFI_CONNECTED;
                            onConnectedWiFi();
                            break;
                        case ID_CONNECT_P2P: {
                            EPLog.d(TAG, "connect() " + targetSsid);

                            // The listener runs on the channel's main looper, so onFailure can
                            // post to mHandler and change state on the same thread as the handler.
                            mWiFiP2PManager.connect(p2pChannnel, p2pConnectConfig, new WifiP2pManager.ActionListener() {
                                @Override
                                public void onSuccess() {
                                    EPLog.d(TAG, "P2PConnect_Operation Success");
                                    // その後の処理は、状態遷移のレシーバーに委ねる。
                                }

                                @Override
                                public void onFailure(int errCode) {
                                    if (errCode == WifiP2pManager.BUSY) {
                                        // セットアップ中。次の値を取ってみる。
                                        EPLog.w(TAG, "P2PConnect_Operation BUSY");
                                        // The reposted message is acted on only while status is
                                        // still WIFI_SCANNING or WIFI_CONNECTING.
                                        mHandler.sendEmptyMessageDelayed(ID_CONNECT_P2P, DELAY_P2P_CONNECT);
                                    } else if (errCode == WifiP2pManager.ERROR) {
                                        EPLog.w(TAG, "P2PConnect_Operation Error " + errCode);
                                        // ERROR restarts the whole search while a search object is
                                        // still held and fewer than MAX_P2P_CONNECT restarts have
                                        // run; the receiver is dropped first and registered again
                                        // when the next matching result builds a new config. With
                                        // the object gone, for example after the receiver has seen
                                        // the link, the failure goes to onError.
                                        if (searchWiFiDirectPrinter != null && p2pRetryCount < MAX_P2P_CONNECT) {
                                            searchWiFiDirectPrinter.interrupt();
                                            interruptConnecting();
                                            // やり直しをする。失敗したら一応onError呼びたい。
                                            onActivityResult(ID_ENABLED_LOCATIONSETTINGS, Activity.RESULT_OK, null);
                                            p2pRetryCount++;
                                            return;
                                        }
                                        onError();
                                    } else {
                                        // Any other failure code ends the attempt through onError.
                                        EPLog.w(TAG, "P2PConnect_Operation Fail " + errCode);
                                        onError();
                                    }
                                }
                            });
                        }
                        break;
                    }
                    break;
                case PRINTER_FINDING:
                    switch (msg.what) {
                        case ID_NOT_FOUND:
                            onError();
                            break;
                        case ID_FOUND: {
                            Bundle b = msg.getData();
                            if (b == null) {
                                break;
                            }
                            String printerName = b.getString("name");
                            String ip = b.getString("ip");
                            String id = b.getString("id");
                            // A result missing name, ip or id is skipped, as is a printer whose id
                            // yields a MAC other than expectedPrtMacAddr; the lookup is not
                            // stopped, so a later ID_FOUND or ID_NOT_FOUND can still decide.
                            if (printerName == null || ip == null || id == null) {
                                break;
                            }
                            // UDPで取得した Printer IDより Mac Address を抽出する
                            EPLog.i(TAG, "epsWrapperFindPrinter Success" + printerName);

                            String foundMacAddr = MacAddrUtils.getMacAddressFromPrinterId(id);

                            // 接続要求時に期待したプリンターのMacと比較する
                            if (!expectedPrtMacAddr.equals(foundMacAddr)) {
                                EPLog.i(TAG, "This Printer is not expected " + printerName);
                                break;
                            }
                            // The lookup is stopped before the data is handed on, and the whole
                            // bundle, with name, ip and id, becomes the extras passed to
                            // onConnectedPrinter.
                            interruptFindingPrinter();

                            //発見した
                            Intent printerInfo = new Intent();
                            printerInfo.putExtras(b);
                            onConnectedPrinter(printerInfo);
                        }
                        break;
                    }
                    break;
            }
        }
    };

    @Override
    void setupObserver() {
        super.setupObserver();

        // Only WIFI_P2P_CONNECTION_CHANGED_ACTION is listened for; interruptConnecting unregisters
        // the receiver.
        p2pStateChangeReciever = new WiFiDirectBroadcastReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        registerReceiver(p2pStateChangeReciever, intentFilter);
    }

    /**
     * Watches P2P connection changes and posts ID_CONNECTED_WIFI once the device taken from the
     * connected group has the address of the printer being connected to.
     */
    class WiFiDirectBroadcastReceiver extends BroadcastReceiver {

        /* (non-Javadoc)
         *
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent) */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            EPLog.d(TAG, "WiFiDirectBroadcastReceiver:onReceive() action = " + action);

            if (action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
                //ConnectionAction.
                WifiP2pGroup p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
                WifiP2pDevice conDevice = WifiP2pUtils.getInstance(context)
                        .getP2PPrinterInfo(p2pInfo);
                EPLog.d(TAG, "EXTRA_WIFI_P2P_GROUP = " + p2pInfo);
                // Matching on the config's device address ties the event to the chosen printer
                // rather than to any other group change.
                if (conDevice != null && p2pConnectConfig.deviceAddress.equals(conDevice.deviceAddress)) {
                    EPLog.d(TAG, "P2P Established " + conDevice.deviceName);
                    // The search is stopped and released here, so a later ERROR from connect goes
                    // straight to onError instead of restarting it.
                    if (searchWiFiDirectPrinter != null) {
                        searchWiFiDirectPrinter.interrupt();
                        searchWiFiDirectPrinter = null;
                    }
                    //P2Pが設定されたのでConnectedに送る。
                    mHandler.sendEmptyMessage(ID_CONNECTED_WIFI);
                }
            }
        }
    }
}
