package jp.calvanor.photolibrary.view.dialog;

import android.app.Activity;
import android.app.Dialog;

import java.util.WeakHashMap;

/**
 * The progress dialog of one activity: every caller on the same activity gets the same holder, so
 * whoever shows it can be followed by whoever dismisses it.
 */
public class ProgressHolder {

	private static final WeakHashMap<Activity, ProgressHolder> holders = new WeakHashMap<Activity, ProgressHolder>();

	private final Activity activity;
	private Dialog dialog;

	private ProgressHolder(Activity activity) {
		this.activity = activity;
	}

	public static ProgressHolder forActivity(Activity activity) {
		ProgressHolder holder = holders.get(activity);
		if (holder == null) {
			holder = new ProgressHolder(activity);
			holders.put(activity, holder);
		}
		return holder;
	}

	public void show() {
		showMessage(null);
	}

	public void show2() {
		show();
	}

	/**
	 * A dialog already on screen is replaced, so there is never more than one per activity.
	 */
	public void showMessage(String message) {
		dismiss();
		dialog = new PhotoDialogFragment.DialogFactory(activity).createProgressDialog(activity, message, null, false);
		dialog.show();
	}

	public void hide() {
		if (dialog != null) {
			dialog.hide();
		}
	}

	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
