/*
 * Turns NFC foreground dispatch on or off for an activity. Each method returns silently below API
 * 14, when the device has no NFC adapter, or on 6.0 and later when the NFC permission is not
 * granted. Any exception is swallowed, so callers get no error signal.
 */
package com.epson.mobilephone.common.wifidirect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;

public class NfcDispatchUtils {
    @SuppressLint({"NewApi", "MissingPermission"})
    public static void disableForegroundDispatch(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }

        try {
            final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
            if (nfcAdapter == null) {
                return;
            }
            // Android 6.0以上の場合、NFC のパーミッションがあるか確認する
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                activity.checkSelfPermission(Manifest.permission.NFC) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            nfcAdapter.disableForegroundDispatch(activity);
        } catch (Exception e) {
            // do nothing
        }
    }

    @SuppressLint({"NewApi", "MissingPermission"})
    public static void enableForegroundDispatch(Activity activity, IntentFilter[] filters, String[][] techList) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }

        try {
            final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
            if (nfcAdapter == null) {
                return;
            }

            // The PendingIntent relaunches the calling activity's own class with
            // FLAG_ACTIVITY_SINGLE_TOP. A scanned tag then reaches the activity already on top,
            // rather than creating a new instance.
            final Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            final PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
            // Android 6.0以上の場合、NFC のパーミッションがあるか確認する
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                activity.checkSelfPermission(Manifest.permission.NFC) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // filters and techList pass straight through. The adapter treats null values for both
            // as matching all tags.
            nfcAdapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
        } catch (Exception e) {
            // do nothing
        }
    }
}
