package jp.calvanor.photolibrary.view.dialog;

import android.app.Activity;
import android.app.Dialog;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.etc.AppError;

/**
 * ダイアログの生成を簡略化するサポートクラス<br>
 * ダイアログの表示に関するインターフェースを提供する<br>
 * また、簡略化を際のモーダルダイアログについては、Callbackは所有元のActivity<br>
 * がコールバックを実装していなければならない<br>
 */
public class Dialogs {

	/**
	 * タイトル付きでメッセージを表示する<br>
	 * 
	 * @param activity
	 *            所有元のActivity
	 * @param titleID
	 *            タイトルの文字列ID
	 * @param messageID
	 *            メッセージの文字列ID
	 */
	public static void showResourceMessage(Activity activity, int titleID, int messageID) {
		// No tag is given, so OK reports "DIALOG_OK" to the activity, which must implement
		// DialogCallback.
		String title = activity.getString(titleID);
		String message = activity.getString(messageID);
		showMessageWithAction(activity, title, message, null);
	}

	/**
	 * メッセージのみダイアログで表示する<br>
	 * 
	 * @param activity
	 *            所有元のActivity
	 * @param message
	 *            メッセージ
	 */
	public static void showMessage(Activity activity, String message) {
		showMessageWithAction(activity, null, message, null);
	}

	/**
	 * タイトル付きでメッセージを表示する<br>
	 * 
	 * @param activity
	 * @param title
	 * @param message
	 */
	public static void showMessageWithTitle(Activity activity, String title, String message) {
		PhotoDialogFragment.DialogFactory myDialogFactory = new PhotoDialogFragment.DialogFactory(activity);
		// A no-op callback is passed, so the activity does not need to implement DialogCallback
		// here, and OK just closes the dialog.
		Dialog dialog = myDialogFactory.createMessageDialog(activity, title, message, activity.getString(R.string.ok), null, new DialogCallback() {

			@Override
			public void onConfirm(String tag) {

			}

			@Override
			public void onCancel(String tag) {

			}

			@Override
			public void onAction(String tag) {

			}
		});
		dialog.show();
	}

	/**
	 * ダイアログメッセージを表示する<br>
	 * 肯定時のコールバックにタグが返される<br>
	 * 
	 * @param activity
	 *            親Activity
	 * @param title
	 *            タイトルバーに表示するテキスト
	 * @param message
	 *            メッセージに表示するテキスト
	 * @param tag
	 *            肯定ボタン押下時にコールバックに返されるタグ。nullの場合は既定のタグを返す
	 */
	public static void showMessageWithAction(Activity activity, String title, String message, String tag) {
		PhotoDialogFragment.DialogFactory myDialogFactory = new PhotoDialogFragment.DialogFactory(activity);
		Dialog dialog = myDialogFactory.createMessageDialog(activity, title, message, activity.getString(R.string.ok), tag, null);
		dialog.show();
	}

	/**
	 * ダイアログを表示する<br>
	 * 対応可能な{@link AppError}の場合
	 * 
	 * @param activity
	 * @param error
	 *            対応可能なAppError
	 */
	public static void showDialogMessage(Activity activity, AppError error) {
		showDialogMessageWithAction(activity, error, null);
	}

	/**
	 * ダイアログを表示する<br>
	 * 対応可能な{@link AppError}の場合
	 * 
	 * @param activity
	 * @param error
	 * @param tag
	 */
	public static void showDialogMessageWithAction(Activity activity, AppError error, String tag) {
		// A null error shows nothing.
		if (error != null) {
			String title = error.getTitle(activity);
			String message = error.getMessage(activity);
			showMessageWithAction(activity, title, message, tag);
		}
	}

	/**
	 * メッセージダイアログを表示する。必ずOKを選択しなければならない<br>
	 * 
	 * @param activity
	 * @param title
	 * @param message
	 */
	public static void showFinishMessage(Activity activity, String title, String message) {
		PhotoDialogFragment.DialogFactory myDialogFactory = new PhotoDialogFragment.DialogFactory(activity);
		// OK or any key-up reports "DIALOG_FINISH" to the activity. Touches outside are ignored.
		Dialog dialog = myDialogFactory.createMessageDialog(activity, title, message, activity.getString(R.string.ok), "DIALOG_FINISH", null);
		dialog.show();
	}
}
