/*
 * Base activity for Wi-Fi Direct printer connection screens. Subclasses drive the connection and
 * implement onEnabledWifi, closeWaitingDialog and onError. It holds the printer-search task, the
 * find-printer task and a timeout observer, and interrupt stops all three from onBackPressed and
 * onDestroy. Outcomes are reported through setResult and through a static detail result shared by
 * every instance. While the activity is resumed, NFC foreground dispatch is enabled and the screen
 * is kept on.
 */
package com.epson.mobilephone.common.wifidirect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public abstract class ActivityConnectBase extends Activity {
    private static final String TAG = "ActivityConnectBase";

    // input
    /**
     * Flag Expectation Printer Name
     */
    public final static String APNAME = "com.epson.iprint.wifidirect.apname";
    /**
     * Password Flag
     */
    public final static String APPASS = "com.epson.iprint.wifidirect.appass";
    /**
     * Create a UI to connect to Wi-Fi
     */
    public final static String CREATE = "com.epson.iprint.wifidirect.create";
    /**
     * Flag that information is necessary
     */
    public final static String NEEDINFO = "com.epson.iprint.wifidirect.needinfo";
    /**
     * Flag to display an error dialog at the end
     */
    public final static String SHOWERROR = "com.epson.iprint.wifidirect.showerror";
    /**
     * Flag to display the connection is complete dialog at the end
     */
    public final static String SHOWTIP = "com.epson.iprint.wifidirect.showconnecttip";
    /**
     * Intent extra key for the connection timeout. The timeout is in seconds, and setupObserver
     * multiplies it by 1000.
     */
    public final static String TIMEOUT =  "com.epson.iprint.wifidirect.timeout";
    public final static int CONNECTING_TIMEOUT = 30;

    // Result
    protected final static int ID_ENABLED_WIFI = 1;
    protected final static int ID_ENABLED_LOCATIONSETTINGS = 2;

    /**
     * Detail codes for getLastDetailResult, based on RESULT_FIRST_USER so they cannot clash with
     * RESULT_OK (-1) or RESULT_CANCELED (0).
     */
    public final static int RESULT_USERCANCEL = RESULT_FIRST_USER;
    public final static int RESULT_ERROR = RESULT_FIRST_USER + 1;

    public final static int ID_SHOWWIFISETTINGS = 4;
    public final static int ID_SHOWWIFISETTINGS_PROFILEFAILED = 5;


    /**
     * Static, so it outlives the activity and is shared by all instances. It is -1 until a result
     * is set. This class sets it to RESULT_OK on connection and to RESULT_USERCANCEL when Wi-Fi
     * enabling is not confirmed.
     */
    private static int sLastDetailResult = -1;

    public static int getLastDetailResult() {
        return sLastDetailResult;
    }

    public static void setLastDetailResult(int lastDetailResult) {
        ActivityConnectBase.sLastDetailResult = lastDetailResult;
    }

    WifiManager mWifiManager = null;

    // ConnectingObserver
    ConnectingObserver connectingObserver = new ConnectingObserver();

    // SearchWiFiDirectPrinterTask
    SearchWiFiDirectPrinterTask searchWiFiDirectPrinter = null;
    FindPrinterTask taskFindPrinter = null;

    // 接続先SSID
    String targetSsid = "";
    // If error is displayed
    boolean showErrorDlg = false;
    boolean needInfo = false;
    // Display connection completion dialog
	  boolean showConnectedTip = true;
    int timeout = CONNECTING_TIMEOUT;

    // プリンター情報
    String expectedPrtMacAddr = "";

    enum Status {
        IDLE,
        WIFI_SCANNING,
        WIFI_CONNECTING,
        WIFI_CONNECTED,
        PRINTER_FINDING
    }

    /**
     * interrupt returns this to IDLE.
     */
    protected Status status = Status.IDLE;

    /**
     * Can be called more than once, as it is from both onBackPressed and onDestroy. Each task
     * reference is cleared after being stopped, and the observer only cancels a task that is still
     * running.
     */
    void interrupt() {
        this.status = Status.IDLE;

        if (searchWiFiDirectPrinter != null) {
            searchWiFiDirectPrinter.interrupt();
            searchWiFiDirectPrinter = null;
        }

        interruptConnecting();
        interruptFindingPrinter();
    }

    protected void interruptConnecting() {
        connectingObserver.interrupt();
    }

    void interruptFindingPrinter() {
        if (taskFindPrinter != null) {
            taskFindPrinter.cancel();
            taskFindPrinter = null;
        }
    }

    @Override
    public void onBackPressed() {
        EPLog.d(TAG, "onBackPressed()");

        // super.onBackPressed finishes the activity. The background work is then stopped here, and
        // again later in onDestroy.
        super.onBackPressed();

        interrupt();
    }

    @Override
    protected void onDestroy() {
        EPLog.d(TAG, "onDestroy()");

        super.onDestroy();

        interrupt();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ID_ENABLED_WIFI:
                // Any result other than RESULT_OK, including a user cancel, closes the waiting
                // dialog and finishes the activity as cancelled.
                switch (resultCode) {
                    case RESULT_OK:
                        onEnabledWifi();
                        break;

                    case RESULT_CANCELED:
                    default:
                        closeWaitingDialog();
                        setResult(RESULT_CANCELED);
                        setLastDetailResult(RESULT_USERCANCEL);
                        finish();
                        break;
                }
                break;
        }
    }

    /**
     * Forwards the subclass's intent as the RESULT_OK data and records RESULT_OK as the detail
     * result.
     */
    void onConnectedPrinter(Intent intent) {

        EPLog.d(TAG, "finish():RESULT_OK");

        closeWaitingDialog();

        setResult(RESULT_OK, intent);
        setLastDetailResult(RESULT_OK);
        finish();
    }

    protected abstract void onEnabledWifi();

    abstract void closeWaitingDialog();

    abstract void onError();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get an instance of the Wi-Fi management service
        mWifiManager = (WifiManager) getApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // This must run before any content view is set, so subclasses have to set their layout
        // after calling super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        searchWiFiDirectPrinter = SearchWiFiDirectPrinterTask.getInstance(this);
    }

    /**
     * Times the connection. If the wait runs to its end without being cancelled, onError is called
     * on the UI thread.
     */
    class ConnectingObserver {
        AsyncTask<Void, Void, Void> observerTask = null;

        void interrupt() {
            if (observerTask != null) {
                // Only a RUNNING task that is not already cancelled is cancelled. cancel(false)
                // does not interrupt the sleeping thread, so the loop stops at its next 100 ms
                // check.
                if (observerTask.getStatus() == AsyncTask.Status.RUNNING) {
                    if (!observerTask.isCancelled()) {
                        EPLog.d(TAG, "Stop ConnectingObserver");
                        observerTask.cancel(false);
                    }
                }
            }
        }

        /**
         * The timeout is in milliseconds. Any earlier observer is stopped first so that only one
         * is counting.
         */
        void start(final int timeout) {
            interrupt();

            EPLog.d(TAG, "Start ConnectingObserver");
            observerTask =
            (new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    try {
                        int time = 0;
                        // Sleeps in 100 ms steps. For example, 30000 ms gives 300 steps, and a
                        // cancel takes effect within 100 ms.
                        while (time < timeout) {
                            Thread.sleep(100);
                            time += 100;

                            if (isCancelled()) {
                                break;
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                // AsyncTask does not call onPostExecute after a cancel, so onError runs only on a
                // real timeout. An InterruptedException also ends the wait and reaches this point.
                @Override
                protected void onPostExecute(Void data) {
                    // connection timeout
                    EPLog.i(TAG, "Timeout ConnectingObserver");

                    onError();
                }

            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    void setupObserver() {
        // Converts the timeout from seconds to milliseconds. The default of 30 becomes 30000 ms.
        connectingObserver.start(timeout * 1000);
    };


    @Override
    protected void onPause() {
        EPLog.d(TAG, "onPause()");

        super.onPause();

        // Foreground NFC dispatch and the keep-screen-on flag are active only between onResume and
        // onPause.
        NfcDispatchUtils.disableForegroundDispatch(this);
        EPLog.e(TAG,"clearFlags : FLAG_KEEP_SCREEN_ON ");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    protected void onResume() {
        EPLog.d(TAG, "onResume()");

        super.onResume();

        NfcDispatchUtils.enableForegroundDispatch(this, null, null);

        EPLog.d(TAG,"addFlags : FLAG_KEEP_SCREEN_ON ");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        EPLog.d(TAG, "onStop()");

        super.onStop();
    }
}
