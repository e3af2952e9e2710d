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

	/**
	 * Shows the progress without text; back does not close it.
	 */
	public void show2() {
		if (dialog == null) {
			dialog = new PhotoDialogFragment.DialogFactory(activity).createProgressDialog(activity, null, null, false);
		}
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
