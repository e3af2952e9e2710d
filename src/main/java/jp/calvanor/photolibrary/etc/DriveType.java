/*
 * Stores and reads the selected drive as an integer preference, using a separate key while
 * PhotoController reports app-sharing mode. It maps the value to a name or to a mount prefix, with
 * 0 for USB storage and 1 for the memory card, going by the names returned.
 */
package jp.calvanor.photolibrary.etc;

import android.content.Context;

import jp.calvanor.photolibrary.controller.PhotoController;
import jp.calvanor.photolibrary.controller.command.ApiException;

public class DriveType {
	/** Drive type setting obtains. */
	public static int getDriveType(Context context) {
		int driveType;
		if (PhotoController.getInstance(context).isAppSharingMode()) {
			driveType = AppPreferences.getInstance(context).getInt2("key_drive_app_sharing");
		} else {
			driveType = AppPreferences.getInstance(context).getInt2("key_drive");
		}
		return driveType;
	}

	/** Drive type setting write. */
	public static void setDriveType(Context context, int driveType) {
		if (PhotoController.getInstance(context).isAppSharingMode()) {
			AppPreferences.getInstance(context).putInt2("key_drive_app_sharing", driveType);
		} else {
			AppPreferences.getInstance(context).putInt2("key_drive", driveType);
		}
	}

	/** Drive type setting returns strings. */
	public static String getDriveTypeName(Context context) {
		int driveType = getDriveType(context);
		// Any value other than 0 and 1, including -1, gives NONE.
		if(driveType == 0) {
			return "USBSTORAGE";
		} else if(driveType == 1) {
			return "MEMORYCARD";
		} else {
			return "NONE";
		}
	}

	/** ドライブ識別文字列を取得します。
	 * @throws ApiException ドライブが選択されていない場合はエラー。
	 */
	public static String getDriveMountPrefix(Context context) throws ApiException {
		int driveType = getDriveType(context);
		if (driveType == -1)
			throw new ApiException("driveType undefined");
		// Only -1 is rejected; any value other than 0, for example 2, yields "card".
		return driveType == 0 ? "usbh" : "card";
	}
}
