/*
 * Ties a Wi-Fi Direct printer link to the screen lifecycle: on resume it tries one reconnect when
 * WiFiDirectManager reports one is needed, and on pause it may disconnect. Every startActivity,
 * startActivityForResult, startActivityFromFragment and finish runs updateDisconnectState, which
 * uses suppressDisconnect to decide whether the next pause drops the link and clears
 * skipDisconnect. A reconnect starts under request code 9999, and its result clears the connected
 * flag and asks the printer manager to check media.
 */
package jp.calvanor.photolibrary.view.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import jp.calvanor.photolibrary.controller.printer.PrinterManager;

public class WiFiDirectActivity extends AppCompatActivity {

    /**
     * Once disableAutoReconnect sets it false, onResume never connects.
     */
    private boolean autoReconnect = true;
    private boolean reconnectPending = true;
    /**
     * Limits each need to one reconnect attempt; cleared when the manager reports that no
     * connection is needed.
     */
    private boolean connectAttempted = false;
    private boolean suppressDisconnect = false;
    private boolean resumed = false;
    private boolean skipDisconnect = false;
    /**
     * True from a started reconnect until the 9999 result arrives.
     */
    private boolean printerConnected = false;

    // 画面遷移時に切断フラグを更新する
    private void updateDisconnectState() {
        // With suppressDisconnect set, the next pause disconnects; otherwise a screen change keeps
        // the link.
        if (this.suppressDisconnect) {
            this.reconnectPending = true;
        } else {
            this.reconnectPending = false;
        }
        this.skipDisconnect = false;
    }

    @Override
    public void finish() {
        super.finish();
        updateDisconnectState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case 9999:
                PrinterManager.getInstance(this).checkMediaReady();
                this.printerConnected = false;
                break;
        }
    }

    @Override
    protected void onPause() {
        // A set skipDisconnect leaves the disconnect to disconnectIfNeeded instead.
        if (this.reconnectPending) {
            if (!this.skipDisconnect) {
                disconnectPrinter();
            }
        }
        this.resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read by disconnectIfNeeded to tell whether this screen is in the foreground.
        this.resumed = true;
        if (this.isPrinterConnected()) {
            return;
        }
        if (this.autoReconnect) {
            connectPrinter();
            // Reset so a pause without a screen change disconnects. Starting or finishing a screen
            // keeps the link unless markSuppressDisconnect was called first, as Home does before it
            // closes or opens the printer selection or the web guide.
            this.reconnectPending = true;
            this.suppressDisconnect = false;
        }
    }

    /**
     * Subclasses use it to hide content while the reconnect screen runs.
     */
    public boolean isPrinterConnected() {
        return printerConnected;
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        updateDisconnectState();
    }

    @Override
    public void startActivity(Intent intent, Bundle bundle) {
        super.startActivity(intent, bundle);
        updateDisconnectState();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        updateDisconnectState();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        updateDisconnectState();
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        super.startActivityFromFragment(fragment, intent, requestCode);
        updateDisconnectState();
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        super.startActivityFromFragment(fragment, intent, requestCode, options);
        updateDisconnectState();
    }

    public void disableAutoReconnect() {
        this.autoReconnect = false;
    }

    public void markSkipDisconnect() {
        this.skipDisconnect = true;
    }

    public void markSuppressDisconnect() {
        this.suppressDisconnect = true;
    }

    protected boolean connectPrinter() {
        if (WiFiDirectManager.isNeedConnect(this, "printer")) {
            if (!this.connectAttempted) {
                this.connectAttempted = true;
                // A true return means the reconnect started, with its result expected under
                // request code 9999.
                if (WiFiDirectManager.reconnect(this, "printer", 9999)) {
                    this.printerConnected = true;
                    return true;
                }
            }
            return false;
        } else {
            this.connectAttempted = false;
            return false;
        }
    }

    public void disconnectIfNeeded() {
        // Disconnects only for a skip set while this screen is not resumed; the skip flag is
        // cleared either way.
        if (this.skipDisconnect) {
            if (!this.resumed) {
                disconnectPrinter();
            }
        }
        this.skipDisconnect = false;
    }

    protected void disconnectPrinter() {
        WiFiDirectManager.disconnect(this, "printer", null);
    }
}
