/*
 * Receives phone-call broadcasts and forwards off-hook and ringing states to a single
 * CallStateListener. Outgoing-call broadcasts only record the dialled number; all other broadcasts
 * read the state extra and notify the listener.
 */
package jp.calvanor.photolibrary.controller.etc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class PhoneCallReceiver extends BroadcastReceiver {

    /**
     * Static, so calling setListener on any instance replaces the listener for every receiver
     * instance, and it stays set until replaced.
     */
    private static CallStateListener listener;
    private String phoneNumber;

    private void notifyOffHook() {
        if (listener != null) {
            listener.onOffHook();
        }

    }

    private void notifyRinging(String phoneNumber) {
        if (listener != null) {
            listener.onRinging(phoneNumber);
        }
    }

    public void setListener(CallStateListener listener) {
        PhoneCallReceiver.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            phoneNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
            // Returns before the state check, so an outgoing call triggers no listener call here.
            return;
        }

        phoneNumber = intent.getExtras().getString("incoming_number");

        String state = intent.getExtras().getString("state");
        // Any other state, such as idle, is ignored.
        if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            notifyOffHook();
        } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            notifyRinging(phoneNumber);
        }
    }

    public interface CallStateListener {
        void onOffHook();

        void onRinging(String phoneNumber);

    }
}
