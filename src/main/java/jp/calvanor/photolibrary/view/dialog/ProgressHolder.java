package jp.calvanor.photolibrary.view.dialog;

import android.app.Activity;
import android.app.Dialog;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The one progress dialog of an activity, so that whoever shows it and whoever hides it share it.
 */
public class ProgressHolder {
	private static final Map<Activity, ProgressHolder> holders = new WeakHashMap<Activity, ProgressHolder>();

	private final Activity activity;
	private Dialog dialog;

	private ProgressHolder(Activity activity) {
		this.activity = activity;
	}

	public static synchronized ProgressHolder forActivity(Activity activity) {
		ProgressHolder holder = holders.get(activity);
		if (holder == null) {
			holder = new ProgressHolder(activity);
			holders.put(activity, holder);
		}
		return holder;
	}

	public void show() {
		showWithoutText();
	}

	/**
	 * Shows the progress without text; back does not close it.
	 */
	public void showWithoutText() {
		showMessage(null);
	}

	/**
	 * Shows the progress with a text; a progress already on screen is replaced.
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
		}
	}
}
