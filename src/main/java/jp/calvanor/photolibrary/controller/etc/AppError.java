/*
 * Holds one user-facing error as a reason string plus optional string-resource ids for a dialog
 * title and message. The reason-only constructor and setSource both run setDescription, which maps
 * known reasons to resource ids, while unmapped reasons leave the ids as they were. getTitle and
 * getMessage resolve those ids against a Context. When an id is -1 they fall back to null for the
 * title and to the raw reason for the message. The is... predicates classify the error by exact
 * string match on the reason.
 */
package jp.calvanor.photolibrary.controller.etc;

import android.content.Context;
import android.util.Log;

import jp.calvanor.photolibrary.R;

public class AppError {

    /**
     * The literal "unknown" marks an empty error: isUnknown checks for it, and ErrorDialogHelper
     * shows nothing for it.
     */
    private String reason = "unknown";

    private Class source = Class.class;
    private String option1 = null;
    private String option2 = null;

    private int flag = 0;
    /**
     * -1 means no resource was chosen; getTitle and getMessage test for this value.
     */
    private int titleRes = -1;
    private int messageRes = -1;

    public AppError(int title, int message) {
        this.titleRes = title;
        this.messageRes = message;
    }

    public AppError(int title, int message, String reason) {
        this.titleRes = title;
        this.messageRes = message;
        this.reason = reason;
    }

    /**
     * Mapping is skipped for "unknown", so an empty error keeps both ids at -1 and logs nothing.
     */
    public AppError(String reason) {
        this.reason = reason;
        if (!this.reason.equals("unknown")) {
            setDescription(this.reason);
        }
    }

    /**
     * Assigns titleRes and messageRes for recognised reasons. Several reasons set only the
     * message, so titleRes keeps its earlier value. For example, "no_albums" built through
     * AppError(String) has no title, and getTitle returns null. Unrecognised reasons are only
     * logged, which leaves any ids given to a constructor in place.
     */
    private void setDescription(String reason) {
        if (reason == null) {
            reason = "error_reason_nothing";
        }

        int msgId;
        if (reason.equals("no_albums")) {
            msgId = R.string.dialog_message_no_album;
        } else if (reason.equals("no_photos")) {
            msgId = R.string.dialog_message_no_photo;
        } else if (reason.equals("connection_error")) {
            titleRes = R.string.dialog_title_error_network;
            msgId = R.string.dialog_message_error_network;
        } else if (reason.equals("sa-busy")) {
            titleRes = R.string.dialog_title_error_busy_printer;
            msgId = R.string.dialog_message_error_busy_printer;
        } else if (reason.equals("usb_priority")) {
            titleRes = R.string.dialog_title_storage_network_priority;
            msgId = R.string.dialog_message_storage_network_priority;
        } else if (reason.equals("error_cache_full")) {
            // The capacity cases set messageRes directly and return, which gives the same result
            // as the shared assignment at the end.
            titleRes = R.string.dialog_title_error_capacity;
            messageRes = R.string.dialog_message_error_capacity_storage;
            return;
        } else if (reason.equals("error_write_protect") || reason.equals("storage_write_protect")) {
            titleRes = R.string.dialog_title_error_change;
            msgId = R.string.dialog_message_error_writing;
        } else if (reason.equals("error_no_media") | reason.equals("no_storage")) {
            titleRes = R.string.dialog_title_storage_not_connected;
            msgId = R.string.dialog_message_storage_not_connected;
        } else if (reason.equals("error_media_full")) {
            titleRes = R.string.dialog_title_error_capacity;
            messageRes = R.string.dialog_message_error_capacity_storage;
            return;

        } else if (reason.equals("error_no_file")) {
            msgId = R.string.dialog_message_error_already_deleted_photo;

        } else if (reason.equals("error_no_eplib")) {
            titleRes = R.string.dialog_title_no_photo_folder;
            msgId = R.string.dialog_message_no_folder;

        } else {
            Log.i("AppError", "setDescription: not common error reason ::" + reason);
            return;
        }

        messageRes = msgId;
    }


    public String getReason() {
        return reason;
    }

    public String getTitle(Context context) {
        String title = null;
        if (titleRes != -1) {

            title = context.getString(titleRes);
        }
        return title;
    }


    /**
     * Re-runs the reason mapping, so a mapped reason overrides ids passed to a constructor. For
     * "unknown" those ids stay, because that reason falls into the logging branch.
     */
    public void setSource(Class source) {
        this.source = source;
        setDescription(this.reason);
    }


    public void setOption1(String option) {
        this.option1 = option;
    }

    /**
     * Example: new AppError("disk_gone") has messageRes -1, so the message is the string
     * "disk_gone" itself. For the two unsupported-media reasons, the option text is appended only
     * when both options were set.
     */
    public String getMessage(Context context) {
        String message;
        if (messageRes != -1) {
            if (reason.equals("unsupported_media_on_layout") || reason.equals("unsupported_media")) {
                message = context.getString(messageRes);
                if (option1 != null && option2 != null) {
                    message += context.getString(R.string.error_message_unsupported_media_option, option1, option2);
                }
            } else {
                message = context.getString(messageRes);
            }
        } else {
            message = reason;
        }

        return message;
    }

    public void setOption2(String option2) {
        this.option2 = option2;
    }

    public boolean isNoPhotos() {
        return reason.equals("no_photos");
    }

    /**
     * Two different reason strings count as the same attribute-limit condition.
     */
    public boolean isOverAttribLimit() {
        return reason.equals("error_over_attrib_max") || reason.equals("limit_over");
    }

    public boolean isAlbumNotFound() {
        return reason.equals("error_album_not_found");
    }

    public boolean isRenameFail() {
        return reason.equals("error_rename_fail");
    }

    public boolean isPhotoDeleted() {
        return reason.equals("photo_deleted");
    }

    public boolean isConnectionError() {
        return reason.equals("connection_error");
    }

    public boolean isUnknown() {
        return this.reason.equals("unknown");
    }

    public boolean isNoAlbumsOrPhotos() {
        return this.reason.equals("no_albums") || this.reason.equals("no_photos");
    }

    public boolean isBusyLoadingFiles() {
        return this.reason.equals("busy_loading_files");
    }

    public boolean isUnknownToken() {
        return this.reason.equals("unknown_token");
    }
}
