/*
 * Queues the runnable on the main looper, so it runs later on the UI thread, even when posted from
 * that thread.
 */
package jp.calvanor.photolibrary.etc;

import android.os.Handler;
import android.os.Looper;

public class UiThreadRunner {
	public static void runOnMainThread(Runnable runnable) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(runnable);
	}
}
