/*
 * Searches for nearby printers over two channels at once: Wi-Fi scan results for SimpleAP access
 * points, and Wi-Fi Direct peer discovery for P2P printers. start registers a broadcast receiver
 * for each requested channel, sets that channel's bit in serarchingStatus and starts a timeout
 * observer. Each printer found is sent once to the caller's Handler as an idResult message
 * carrying a Bundle. A channel that gives up clears its bit. When no bit is left, or the timeout
 * expires, an empty idResult message marks the end and interrupt tears everything down.
 */
package com.epson.mobilephone.common.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SearchWiFiDirectPrinterTask {
    /**
     * Delay in milliseconds before discoverPeers is tried again, after a BUSY failure that
     * disconnected an existing P2P link.
     */
    private static final int DELEY_SEARCH = 1000;

    /**
     * Bundle keys. MACADDR_INFRA holds the infrastructure address that WiFiControl.p2pAddr2PtrAddr
     * derives; MACADDR_P2P holds the raw BSSID or P2P device address as reported.
     */
    public static final String MACADDR_INFRA = "addr_infra";
    public static final String MACADDR_P2P = "addr_p2p";
    /**
     * The pass counter starts at 0 and startScan is requested again while it is below 5, so each
     * search handles scan results five times before the SimpleAP channel stops.
     */
    private static final int MAX_RETRY_SCANNING = 5;
    /**
     * On API 17 and later, only passes 0, 1 and 2 drop entries whose timestamp is 30 s old or
     * more; later passes accept results of any age.
     */
    private static final int MAX_RETRY_SCANNING_CHECKINGTIME = 3; // ScanningTimeをチェックする回数
    private static final int MAX_RETRY_SCANNING_P2P = 30;
    // タイムアウトにするScanResultの時間: 30秒
    private static final int MAX_SCANRESULT_TIME = 30 * 1000;
    /**
     * Bundle key for the saved Wi-Fi network id; P2P results carry WiFiUtils.INVALID_NETWORKID
     * here.
     */
    public static final String NETWORK_ID = "id";
    public static final String PRINTER_NAME = "name";


    /**
     * Bit flags for start's searchMode; passing PRINTER_SIMPLEAP | PRINTER_P2P (value 3) searches
     * both channels.
     */
    public static final int PRINTER_P2P = 2; // WiFi Direct(P2P)のプリンタをサーチする
    public static final int PRINTER_SIMPLEAP = 1; // simpleAPのプリンタをサーチする

    /**
     * Bundle key for the SSID, including the prefix that WiFiControl.addSSIDPrefix adds for the
     * connect type.
     */
    public static final String PRINTER_SSID = "ssid";

    // searchHandler.sendEmptyMessageDelayedのUniqueNo
    private final int DISCOVER_PEERS = 0;

    public static final String TAG = "SearchWiFiDirectPrinterTask";

    /**
     * The shared instance that getInstance creates on its first call.
     */
    private static SearchWiFiDirectPrinterTask searchWiFiDirectPrinterTask;
    /**
     * Elapsed-realtime in ms of the last scan pass, where 0 means none has run yet. It is static,
     * so it carries over between searches; below API 17 it decides whether cached results are
     * fresh enough to use.
     */
    protected static long lastScan;

    /**
     * The application context, on which both receivers are registered and unregistered.
     */
    Context context = null;

    WifiManager mWifiManager = null;
    WifiP2pManager mWiFiP2PManager = null;
    /**
     * Stays null when the device has no P2P service, and start then skips the P2P channel.
     */
    WifiP2pManager.Channel p2pChannnel = null;

    /**
     * The Message.what value used both for each printer result (which has a Bundle) and for the
     * final empty message that ends the search.
     */
    int idResult;

    /**
     * The application context is stored, but the system services and the P2P channel are obtained
     * from the context that was passed in.
     */
    private SearchWiFiDirectPrinterTask(Context context) {
        this.context = context.getApplicationContext();
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mWiFiP2PManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        if(mWiFiP2PManager != null) {
            // The main looper makes the discoverPeers ActionListener callbacks run on the main
            // thread.
            p2pChannnel = mWiFiP2PManager.initialize(context, context.getMainLooper(), null);
        }
    }

    /**
     * Forwards each SCAN_RESULTS_AVAILABLE broadcast to onScanResultAvailable, which runs one scan
     * pass for it.
     */
    class NetworkStateChangeReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                EPLog.d(TAG, "Scan Results Available");
                onScanResultAvailable();
            }
        }
    }

    // WiFi Directのブロードキャスト
    class WiFiDirectBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)) {
                // The peer list comes from the broadcast extra, so no requestPeers call is needed.
                WifiP2pDeviceList wifiP2pDeviceList = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);

                if (wifiP2pDeviceList != null) {

                    Collection<WifiP2pDevice> peers = wifiP2pDeviceList.getDeviceList();
                    // An empty list only logs; peer discovery keeps running and the next broadcast
                    // is handled the same way.
                    if (peers.size() == 0) {
                        EPLog.d(TAG, "No devices found");
                        return;
                    }
                    for (WifiP2pDevice network : peers) {
                        // Peers with a blank name are skipped, because the name is both the
                        // reported SSID and an input to the address conversion.
                        if (network.deviceName == null || network.deviceName.trim().isEmpty()) {
                            EPLog.w(TAG, "deviceName is empty" + network.deviceAddress);
                            continue;
                        }
                        if (!WifiP2pUtils.PrimaryDeviceType.isPrinter(network.primaryDeviceType)) {
                            EPLog.i(TAG, "Category Not Printer " + network.deviceName);
                        } else {
                            boolean isExclude;

                            String infraAddr = WiFiControl.p2pAddr2PtrAddr(network.deviceAddress, network.deviceName);
                            // The exclusion filter is checked on the derived infrastructure
                            // address, not on the P2P address.
                            isExclude = MacAddrFilter.getInstance(context).isExcludedMacAddress(infraAddr);
                            if (!isExclude) {
                                // P2P peers have no saved network, so they are reported with
                                // INVALID_NETWORKID and their P2P device address.
                                onFindPrinterResult(WiFiControl.addSSIDPrefix(network.deviceName, WiFiControl.ConnectType.WiFiP2P), WiFiUtils.INVALID_NETWORKID, network.deviceAddress);
                            } else {
                                EPLog.i(TAG, "Excluded Printer " + network.deviceName);
                            }
                        }
                    }
                    EPLog.i(TAG, "Continue discover Peers()");
                }
            }
        }
    }

    WiFiDirectBroadcastReceiver p2pStateChangeReciever;
    NetworkStateChangeReciever networkStateChangeReciever;

    public static final int SCANNING_TIMEOUT = 15;


    // 多重接続を避けるため
    public static SearchWiFiDirectPrinterTask getInstance(Context context){

        // The first caller's context is kept; later calls return the same object and ignore the
        // context they pass.
        if (searchWiFiDirectPrinterTask != null) {
            return searchWiFiDirectPrinterTask;
        }

        searchWiFiDirectPrinterTask = new SearchWiFiDirectPrinterTask(context);
        return searchWiFiDirectPrinterTask;
    }

    Handler mHandler = null;
    /**
     * Default in seconds; start replaces it with its timeoutSecond argument.
     */
    int timeout = SCANNING_TIMEOUT;
    int retryScaning = 0;
    int retryScaningP2P = 0;
    /**
     * Bitmask of the channels still searching. start refuses to begin again while any bit is set,
     * and interrupt resets it to 0.
     */
    volatile int serarchingStatus = 0;
    static final int SIMPLEAP_SEARCHING = 0x00000001;
    static final int P2P_SEARCHING = 0x00000002;
    /**
     * Prefixed SSIDs already reported in the current search; start clears it, and
     * onFindPrinterResult uses it to drop repeats.
     */
    ArrayList<String> listFoundSSID = new ArrayList<String>();


    /**
     * Handles one scan pass. It reports saved SimpleAP printers from the cached results, then
     * either requests another scan or ends the SimpleAP channel after the fifth pass.
     */
    private void onScanResultAvailable() {
        boolean useResult = true;
        long currentTime = SystemClock.elapsedRealtime();

        // Before API 17 results have no usable timestamp, so the whole list is judged by the time
        // since the previous pass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (lastScan != 0
                    && currentTime - lastScan < MAX_SCANRESULT_TIME) {
                // 最後のScanResultsから時間内は利用
                EPLog.i(TAG, "onScanResultAvailable, use this Result");
            } else {
                // A counter above 0 means this broadcast follows a startScan from this search. On
                // the first pass, a list older than 30 s (or a lastScan of 0) is skipped.
                if (retryScaning <= 0) {
                    EPLog.w(TAG, "onScanResultAvailable, ignore this Result");
                    useResult = false;
                } else {
                    EPLog.i(TAG, "onScanResultAvailable, use this Retry Result");
                }
            }
        } else {
            useResult = true;
        }

        if (useResult) {
            // If getScanResults throws SecurityException, this empty list stays and the pass
            // reports nothing, though it still counts toward the retries.
            List<ScanResult> listScanResults = new ArrayList<ScanResult>();
            try {
                listScanResults = mWifiManager.getScanResults();

            }
            catch (SecurityException e) {
                e.printStackTrace();
            }
            if (listScanResults.size() != 0) {
                for (ScanResult result : listScanResults) {
                    if( MAX_RETRY_SCANNING_CHECKINGTIME > retryScaning && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                        // 取得時刻を取得(usec)
                        long scanTime = result.timestamp;
                        // 経過時間を計算(msec)
                        long diffTime = (currentTime - (scanTime/1000));
                        // timestamp is in microseconds since boot. Example: currentTime 100000 ms
                        // and timestamp 65000000 µs give 100000 − 65000 = 35000 ms, which is at
                        // least 30000, so the entry is skipped.
                        if ( diffTime >= MAX_SCANRESULT_TIME ) {
                            EPLog.w(TAG, "onScanResultAvailable, Ignore for timeout : SSID ="+ result.SSID + " past " + diffTime +" msec");
                            continue;
                        }
                    }
                    String ssid = WiFiUtils.removeQuotationsInSSID(result.SSID);
                    if (WiFiControl.isSimpleAP(ssid)) {

                        int netId = WiFiUtils.getInstance(context).getNetworkId(ssid);
                        // Only access points with a saved network are reported. From API 23 an
                        // unsaved SSID is dropped; earlier versions fall back to a saved but
                        // disabled SimpleAP entry.
                        if((netId == WiFiUtils.INVALID_NETWORKID)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                continue;
                            } else {
                                netId = WiFiUtils.getInstance(context).getExistSimpleApDisabled(ssid);
                                if(netId == WiFiUtils.INVALID_NETWORKID ) {
                                    continue;
                                }
                            }
                        }
                        onFindPrinterResult(WiFiControl.addSSIDPrefix(ssid, WiFiControl.ConnectType.SimpleAP), netId, result.BSSID);
                    }
                }
            }
        }

        // Updated even when the results were ignored, so the next pre-17 pass counts from this
        // moment.
        lastScan = currentTime;
        retryScaning++;
        //　wifiマネージャーのscan結果は古い可能性があるから
        //何回かRetryする
        if (retryScaning < MAX_RETRY_SCANNING) {
            EPLog.i(TAG, "Retry startScan()");
            // The next SCAN_RESULTS_AVAILABLE broadcast comes back to this method as the following
            // pass.
            mWifiManager.startScan();
        } else {
            // 最大回数リトライしてみつからなければもう止めます
            EPLog.i(TAG, "MAX_RETRY_SCANING");
            // The receiver is removed before the bit is cleared, so no later broadcast can start a
            // sixth pass.
            unRegisterReceiverSimpleAp();
            // simpleAPサーチ中フラグを落とす
            serarchingStatus = serarchingStatus & ~SIMPLEAP_SEARCHING ;
            // If P2P is still searching, its own failure path or the timeout sends the end message
            // instead.
            if(serarchingStatus == 0) {
                //見つからないためNoResultより返す
                mHandler.sendEmptyMessage(idResult);
                interrupt();
            }
        }
    }

    private void unRegisterReceiverP2P()
    {
        if (p2pStateChangeReciever != null) {
            try {
                context.unregisterReceiver(p2pStateChangeReciever);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            p2pStateChangeReciever = null;
        }
    }

    private void unRegisterReceiverSimpleAp()
    {
        if (networkStateChangeReciever != null) {
            try {
                context.unregisterReceiver(networkStateChangeReciever);
            }
            catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
            networkStateChangeReciever = null;
        }
    }

    /**
     * Limits the BUSY disconnect-and-retry to one attempt per search. It is also set up front when
     * the current P2P link is to an excluded printer, and in that case BUSY does not disconnect
     * it.
     */
    boolean bDisConnectP2P = false;


    /**
     * Created without a looper argument, so it runs on the looper of the thread that first calls
     * getInstance. It handles only DISCOVER_PEERS, which start sends and the BUSY path resends
     * after a delay.
     */
    Handler searchHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            if( msg.what != DISCOVER_PEERS ) {
                return true;
            }

            // getConnectionInfo returns null when there is no current P2P connection, and the
            // exclusion check is then skipped.
            WifiP2pUtils.ConnectionInfo connInfo = WifiP2pUtils.getInstance(context).getConnectionInfo();
            if(connInfo != null) {
                String infraAddr = WiFiControl.p2pAddr2PtrAddr(connInfo.p2PMacAdder, connInfo.printerName);
                if(MacAddrFilter.getInstance(context).isExcludedMacAddress(infraAddr)) {
                    bDisConnectP2P = true;
                }
            }

            // Success only means discovery began; peers arrive later through
            // WIFI_P2P_PEERS_CHANGED broadcasts.
            mWiFiP2PManager.discoverPeers(p2pChannnel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    EPLog.d(TAG, "discoverPeers Start");
                }

                @Override
                public void onFailure(int reasonCode) {

                    String errorString;
                    switch (reasonCode) {
                        case WifiP2pManager.ERROR:
                            errorString = "P2P_Operation ERROR";
                            EPLog.w(TAG, errorString);
                            break;

                        case WifiP2pManager.P2P_UNSUPPORTED:
                            errorString = "P2P_Operation P2P_UNSUPPORTED";
                            EPLog.w(TAG, errorString);
                            break;

                        case WifiP2pManager.BUSY:
                            errorString = "P2P_Operation BUSY";
                            EPLog.w(TAG, errorString);
                            // The retry returns before the P2P bit is cleared, so the channel
                            // counts as still searching while the delayed message is pending.
                            if (bDisConnectP2P == false) {
                                // P2P接続中なら一度切断して再試行する
                                if (WifiP2pUtils.getInstance(context).isConnectedWiFiP2P()) {
                                    EPLog.w(TAG, "Disconnect P2P and And Retry");
                                    WifiP2pUtils.getInstance(context).disconnect();
                                    bDisConnectP2P = true;
                                    // interrupt removes this pending message if the search is
                                    // stopped during the one-second delay.
                                    searchHandler.sendEmptyMessageDelayed(DISCOVER_PEERS, DELEY_SEARCH);
                                    return;
                                }
                            }
                            break;

                        default:
                            errorString = "P2P_Operation Fail";
                            EPLog.w(TAG, errorString);
                            break;
                    }

                    // A failure while SimpleAP is idle ends the search at once with the idResult
                    // message.
                    serarchingStatus = serarchingStatus & ~P2P_SEARCHING;
                    if(serarchingStatus == 0) {
                        mHandler.sendEmptyMessage(idResult);
                        interrupt();
                    }
                }
            });

            return true;
        }
    });


    /**
     * Reports one printer to the caller. Names saved in SimpleAPInfoDB are used when present;
     * otherwise the printer name comes from WiFiControl.
     */
    void onFindPrinterResult(String ssid, int netId, String macAddr) {
        // Scan passes and peer broadcasts can report the same printer many times, and only the
        // first report goes through.
        if (listFoundSSID.contains(ssid)) {
            return;
        }
        // 2回以上callされるため
        listFoundSSID.add(ssid);
        // The lookup uses the prefixed SSID. With no saved entry, a temporary info object is
        // filled in and is not stored.
        SimpleAPInfoDB.SimpleAPInfo simpleAPInfo = SimpleAPInfoDB.getSimpleAPInfoDB(context, ssid);

        if(null == simpleAPInfo) {
            simpleAPInfo = new SimpleAPInfoDB.SimpleAPInfo();
            simpleAPInfo.ssid = ssid;
            simpleAPInfo.printerName = WiFiControl.getInstance(context).getPrinterNetworkName(ssid); //printName
        }

        Message msg = Message.obtain();
        msg.what = idResult;
        Bundle data = new Bundle();
        data.putString(SearchWiFiDirectPrinterTask.PRINTER_SSID, simpleAPInfo.ssid);
        data.putString(SearchWiFiDirectPrinterTask.PRINTER_NAME, simpleAPInfo.printerName);
        // discoverPeersはIDがないデータを返してくる
        data.putInt(SearchWiFiDirectPrinterTask.NETWORK_ID, netId);

        data.putString(MACADDR_P2P, macAddr);
        // netIdが-1のとき(P2P)はSSIDを渡す
        data.putString(MACADDR_INFRA, WiFiControl.p2pAddr2PtrAddr(macAddr,
                (WiFiUtils.INVALID_NETWORKID != netId) ? null :simpleAPInfo.ssid) );

        EPLog.d(TAG, "onFindPrinterResult() data = " +data.getString(SearchWiFiDirectPrinterTask.PRINTER_SSID)
                + "/" + data.getString(SearchWiFiDirectPrinterTask.PRINTER_NAME)
                + "/" + data.getString(SearchWiFiDirectPrinterTask.MACADDR_INFRA)
                + "/" + data.getString(SearchWiFiDirectPrinterTask.MACADDR_P2P)
        );
        msg.setData(data);
        // The result goes to the caller's Handler, with the same what value that the end-of-search
        // message uses.
        mHandler.sendMessage(msg);
    }

    /**
     * Returns false only when Wi-Fi is off. A second call during a search returns true and keeps
     * the first caller's handler, id and timeout.
     */
    boolean start(int searchMode, Handler handler, int callbackId, int timeoutSecond) {
        if(serarchingStatus != 0)
        {
            EPLog.d(TAG, "Already started");
            return true;
        }

        EPLog.d(TAG, "start()");

        // These fields are set before the Wi-Fi check, so a false return still replaces them, but
        // nothing else is started.
        this.mHandler = handler;
        this.idResult = callbackId;
        this.timeout  = timeoutSecond;

        if( !mWifiManager.isWifiEnabled()) {
            return false;
        }

        // Counters and found list are reset here, not in interrupt, so each search reports every
        // printer afresh.
        listFoundSSID.clear();
        retryScaning = 0;
        retryScaningP2P = 0;

        // Example: timeoutSecond 15 gives 15000 ms, which is 150 sleeps of 100 ms. The observer
        // runs even when neither channel starts, and then only its timeout ends the search.
        scannigObserver.start(timeoutSecond * 1000);


        if((searchMode & PRINTER_SIMPLEAP )!= 0) {
            networkStateChangeReciever = new NetworkStateChangeReciever();
            context.registerReceiver(networkStateChangeReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

            // The bit must be set before the direct call below, because that call can clear it.
            // The call also uses already cached results right away instead of waiting for a
            // broadcast.
            serarchingStatus |= SIMPLEAP_SEARCHING;
            onScanResultAvailable();
        }

        // The P2P bit is set here, not in the asynchronous discoverPeers onSuccess, so an
        // interrupt() before that answer leaves the status idle.
        if(((searchMode & PRINTER_P2P) != 0) && mWiFiP2PManager != null && p2pChannnel != null) {
            p2pStateChangeReciever = new WiFiDirectBroadcastReceiver();
            context.registerReceiver(p2pStateChangeReciever, new IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));

            serarchingStatus |= P2P_SEARCHING;
            // Reset so that each search may try the BUSY disconnect once.
            bDisConnectP2P = false;
            searchHandler.sendEmptyMessage(DISCOVER_PEERS);
        }

        return true;
    }


    /**
     * Ends the whole search after the timeout, unless interrupt cancels it first.
     */
    class ScanningObserver {
        AsyncTask<Void, Void, Void> observerTask = null;

        void interrunpt() {
            // Cancels with mayInterruptIfRunning false, so the worker notices within one 100 ms
            // sleep. A cancelled AsyncTask skips onPostExecute, so no timeout message is sent.
            if (observerTask != null && observerTask.getStatus() == AsyncTask.Status.RUNNING && observerTask.isCancelled() == false) {
                EPLog.d(TAG, "Stop ScanningObserver");
                observerTask.cancel(false);
            }
        }

        /**
         * Any earlier observer is cancelled first, so at most one timeout can be pending.
         */
        void start(final int timeout) {
            final int SLEEP = 100;
            interrunpt();
            EPLog.d(TAG, "Start ScanningObserver");

            observerTask = new AsyncTask<Void, Void, Void>() {


                @Override
                protected Void doInBackground(Void... params) {

                    int tout = 0;
                    try {
                        // Counts time only by the sleeps taken, so the wait can run a little
                        // longer than timeout.
                        while (timeout > tout) {
                            Thread.sleep(SLEEP);
                            tout += SLEEP;


                            if (isCancelled()) {
                                break;
                            }
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    return null;

                }

                @Override
                protected void onPostExecute(Void result) {
                    EPLog.i(TAG, "Timeout ScanningObserver");

                    mHandler.sendEmptyMessage(idResult);
                    interrupt();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    ScanningObserver scannigObserver = new ScanningObserver();



    /**
     * Can be called more than once: receivers are nulled after removal, and a repeated
     * unregister's IllegalArgumentException is caught.
     */
    public void interrupt() {
        EPLog.d(TAG, "interrupt()");

        if (searchHandler != null) {
            // Drops a delayed BUSY retry, which would otherwise restart discovery after the stop.
            searchHandler.removeMessages(DISCOVER_PEERS);
        }

        scannigObserver.interrunpt();

        if (mWiFiP2PManager != null && p2pChannnel != null) {

            EPLog.d(TAG, "stopPeerDiscovery");
            // Called whenever a channel exists, even if P2P was not requested, with no listener
            // for the result.
            mWiFiP2PManager.stopPeerDiscovery(p2pChannnel, null);
        }

        // 多重登録を避けるため
        unRegisterReceiverSimpleAp();
        unRegisterReceiverP2P();

        // Clearing every bit lets the next start proceed instead of returning "Already started".
        serarchingStatus = 0;
    }
}
