package jp.calvanor.photolibrary.view.dialog;

/**
 * アプリで使用するダイアログのコールバック<br>
 */
public interface DialogCallback {

	/**
	 * ダイアログの肯定コールバック<br>
	 * 
	 * @param tag
	 *            ダイアログを識別するタグ
	 */
	void onConfirm(String tag);

	/**
	 * ダイアログの否定コールバック<br>
	 * 
	 * @param tag
	 *            ダイアログを識別するタグ
	 */
	void onCancel(String tag);

	/**
	 * ダイアログ内の操作のコールバック<br>
	 * 
	 * @param tag
	 *            操作を識別するタグ
	 */
    void onAction(String tag);
}
