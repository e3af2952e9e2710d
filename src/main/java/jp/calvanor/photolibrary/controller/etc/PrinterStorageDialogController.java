/*
 * Drives the storage-selection and photo-folder checks for a WiFiDirectActivity through
 * PrinterManager. It shows a progress indicator while an async call runs and a dialog for each
 * outcome. setCallback starts the sequence with checkDriveAsync, and onResult and onStatus receive
 * the PrinterManager results. Dialog buttons come back through onConfirm, onCancel and onAction,
 * which turn dialog tags into StorageDialogCallback choice codes or further connect calls. The
 * dismissed flag, set by cancel, makes all later results be ignored.
 */
package jp.calvanor.photolibrary.controller.etc;

import android.app.Dialog;
import android.util.Log;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.printer.PrinterManager;
import jp.calvanor.photolibrary.view.activity.WiFiDirectActivity;
import jp.calvanor.photolibrary.view.dialog.DialogCallback;
import jp.calvanor.photolibrary.view.dialog.Dialogs;
import jp.calvanor.photolibrary.view.dialog.PhotoDialogFragment;
import jp.calvanor.photolibrary.view.dialog.ProgressHolder;

public class PrinterStorageDialogController implements PrinterManager.StatusListener, PrinterManager.ResultListener, DialogCallback {
    private WiFiDirectActivity activity;
    private PrinterManager printerController;
    /**
     * Decides what happens when the folder is missing (result code 2): 0 shows a no-folder notice,
     * 1 asks whether to create the folder, and 2 reports choice 3 straight away.
     */
    private int storageMode = -1;

    /**
     * Set only by cancel and never cleared, so once set this controller stops reacting for good.
     */
    private boolean dismissed;
    /**
     * Assumed non-null by onResult and onConfirm, so it must be given through setCallback before
     * any result or confirmation arrives.
     */
    private StorageDialogCallback callback;

    public PrinterStorageDialogController(WiFiDirectActivity activity, int storageMode) {
        this.activity = activity;
        printerController = PrinterManager.getInstance(activity);
        this.storageMode = storageMode;
    }

    private void startStorageConnect() {
        connectStorage(-1);
    }

    private void showProgress() {
        ProgressHolder.forActivity(activity).showWithoutText();
    }

    /**
     * -1 asks PrinterManager for the single-storage connect; any other value is passed to
     * connectAsync as a drive mode, just as onAction passes 0 for USB and 1 for a memory card.
     */
    private void connectStorage(int mode) {
        showProgress();
        if (mode == -1) {
            printerController.connectSingleStorage(this);
        } else {
            printerController.connectAsync(mode, this);
        }
    }

    /**
     * Skipped after cancel, because cancel already dismissed the progress.
     */
    private void hideProgress() {
        if (dismissed) {
            return;
        }
        ProgressHolder.forActivity(activity).dismiss();
    }

    /**
     * The progress is hidden before dismissed is set, because hideProgress does nothing once
     * dismissed is true.
     */
    public void cancel() {
        hideProgress();

        dismissed = true;
    }


    @Override
    public void onStatus(int status) {
        if (dismissed) {
            return;
        }
        hideProgress();
        Dialog dialog = null;
        PhotoDialogFragment.DialogFactory factory;
        // Status 0 goes straight to a single-storage connect and returns, so it skips
        // disconnectIfNeeded; every other status, including unknown ones, ends with that call.
        switch (status) {
            case 0:
                startStorageConnect();
                return;
            case 1:
                factory = new PhotoDialogFragment.DialogFactory(activity);
                // Confirming this dialog reaches onConfirm under its tag, which reports choice 1.
                dialog = factory.createStorageDialog(activity, "DIALOG_STORAGE_MULTIPLE_CONNECTION", this);
                dialog.show();
                break;
            case 2:
                factory = new PhotoDialogFragment.DialogFactory(activity);
                dialog = factory.createMessageDialog(activity,
                        activity.getString(R.string.dialog_title_storage_not_connected),
                        activity.getString(R.string.dialog_message_storage_not_connected),
                        activity.getString(R.string.ok),
                        "DIALOG_STORAGE_NO_CONNECTION",
                        this);
                dialog.show();
                break;
            case 3:
                factory = new PhotoDialogFragment.DialogFactory(activity);
                dialog = factory.createMessageDialog(activity,
                        activity.getString(R.string.dialog_title_storage_network_priority),
                        activity.getString(R.string.dialog_message_storage_network_priority),
                        activity.getString(R.string.ok),
                        "DIALOG_STORAGE_INVALID_SETTING",
                        this);
                dialog.show();
                break;
            case 4:
                Dialogs.showFinishMessage(activity,
                        activity.getString(R.string.dialog_title_error_network),
                        activity.getString(R.string.dialog_message_error_network)
                );
                break;
            default:
                Log.e("PrinterStorageManager", "onStorageConnect: invalid state:" + status);
        }
        activity.disconnectIfNeeded();
    }

    @Override
    public void onConfirm(String action) {
        // Maps each confirmed dialog tag to a choice code: no connection 0, multiple connections
        // 1, invalid setting 2, no folder 3, failed folder creation 4. Tags not listed do nothing.
        switch (action) {
            case "DIALOG_STORAGE_NO_CONNECTION":
                callback.onChoice(0);
                break;
            case "DIALOG_STORAGE_MULTIPLE_CONNECTION":
                callback.onChoice(1);
                break;
            case "DIALOG_STORAGE_INVALID_SETTING":
                callback.onChoice(2);
                break;
            case "DIALOG_STORAGE_NO_FOLDER":
                callback.onChoice(3);
                break;
            case "DIALOG_CONFIRM_CREATE_FOLDER":
                // After the user agrees to create the folder, the root directory is checked again.
                // If it is present the flow finishes; otherwise a failure dialog is shown, whose
                // OK comes back here as choice 4.
                if (printerController.isRootDirectoryPresent()) {
                    callback.onFinish();
                } else {
                    new PhotoDialogFragment.DialogFactory(activity).createMessageDialog(
                            activity,
                            activity.getString(R.string.dialog_title_error_create_photo_library),
                            activity.getString(R.string.dialog_message_error_create_photo_library),
                            activity.getString(R.string.ok),
                            "CONNECT_ERROR_CREATE_PHOTO_LIBRARY_FAILED",
                            this
                    ).show();
                }
                break;

            case "CONNECT_ERROR_CREATE_PHOTO_LIBRARY_FAILED":
                callback.onChoice(4);
                break;
        }
    }


    /**
     * Entry point: storing the callback also shows the progress and starts the drive check, whose
     * answer arrives in onResult.
     */
    public void setCallback(StorageDialogCallback callback) {
        this.callback = callback;
        showProgress();
        printerController.checkDriveAsync(this);
    }

    @Override
    public void onResult(int code) {
        if (dismissed) {
            return;
        }
        hideProgress();
        // Code 0 finishes without calling disconnectIfNeeded.
        if (code == 0) {
            callback.onFinish();
            return;
        } else if (code == 2) {
            Dialog dialog;
            // A storageMode not listed here, such as the default -1, shows nothing and falls
            // through to disconnectIfNeeded.
            switch (storageMode) {
                case 0:
                    dialog = new PhotoDialogFragment.DialogFactory(activity).createMessageDialog(
                            activity,
                            activity.getString(R.string.dialog_title_no_photo_folder),
                            activity.getString(R.string.dialog_message_no_folder),
                            activity.getString(R.string.ok),
                            "DIALOG_STORAGE_NO_FOLDER",
                            this
                    );
                    dialog.show();
                    break;
                case 1:
                    dialog = new PhotoDialogFragment.DialogFactory(activity).createCallbackDialog(
                            activity,
                            activity.getString(R.string.dialog_title_confirm_create_folder),
                            activity.getString(R.string.dialog_message_confirm_create_folder),
                            activity.getString(R.string.ok),
                            activity.getString(R.string.cancel),
                            "DIALOG_CONFIRM_CREATE_FOLDER",
                            this
                    );
                    dialog.show();
                    break;
                case 2:
                    callback.onChoice(3);
                    break;
            }
        } else if (code == 1) {
            Dialogs.showFinishMessage(activity,
                    activity.getString(R.string.dialog_title_error_change),
                    activity.getString(R.string.dialog_message_error_writing)
            );
        } else if (code == 3) {
            Dialogs.showFinishMessage(activity,
                    activity.getString(R.string.dialog_title_error_network),
                    activity.getString(R.string.dialog_message_error_network)
            );
        } else if (code == 4) {
            // Code 4 returns after its dialog and so skips disconnectIfNeeded, unlike codes 1 and
            // 3 and unknown codes.
            Dialogs.showFinishMessage(activity,
                    activity.getString(R.string.dialog_title_storage_not_connected),
                    activity.getString(R.string.dialog_message_storage_not_connected)
            );
            return;
        } else {
            Log.e("PrinterStorageManager", "onStorageConnect: invalid code:" + code);
        }
        activity.disconnectIfNeeded();
    }

    /**
     * Only cancelling the create-folder confirmation closes the activity; all other cancels are
     * ignored.
     */
    @Override
    public void onCancel(String action) {
        switch (action) {
            case "DIALOG_CONFIRM_CREATE_FOLDER":
                activity.finish();
                break;
        }
    }

    /**
     * Tags from the storage-selection choice start an async connect to the chosen drive with this
     * controller as listener, without the progress display that connectStorage shows.
     */
    @Override
    public void onAction(String action) {
        switch (action) {
            case "TAG_SELECT_USB":
                // USB storage selected
                printerController.connectAsync(0, this);
                break;
            case "TAG_SELECT_MEMORY_CARD":
                // memory card selected
                printerController.connectAsync(1, this);
                break;
        }
    }

    public interface StorageDialogCallback {
        void onChoice(int code);
        void onFinish();
    }
}
