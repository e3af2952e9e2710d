/*
 * Turns an AppError into a dialog: loadLastError rebuilds an error from the reason saved in
 * AppPreferences, and showError resolves its title and message, then picks either a plain dialog
 * or an app-finishing one.
 */
package jp.calvanor.photolibrary.controller.etc;

import android.app.Activity;
import android.content.Context;

import jp.calvanor.photolibrary.controller.command.AppPreferences;
import jp.calvanor.photolibrary.view.dialog.Dialogs;

public class ErrorDialogHelper {

    public static AppError loadLastError(Context context) {
        String lastError = new AppPreferences(context).getErrorReason();
        return new AppError(lastError);
    }

    public static void showError(Activity activity, AppError error) {
        showError(activity, error, false);
    }

    public static void showError(Activity activity, AppError error, boolean finishApp) {
        // Empty errors ("unknown") produce no dialog at all.
        if (error.isUnknown()) {
            return;
        }
        String title = error.getTitle(activity);
        String message = error.getMessage(activity);

        // Missing albums or photos always use the finishing dialog, even when finishApp is false.
        if (finishApp || error.isNoAlbumsOrPhotos()) {
            Dialogs.showFinishMessage(activity, title, message);
        } else {
            Dialogs.showMessageWithTitle(activity, title, message);
        }
    }
}
