/*
 * Wraps a print API reply body as a JSONObject and turns a reason string from the printer into an
 * AppError. createError picks string resource ids for the title and message, with -1 meaning none.
 * From that result it chooses which AppError constructor to call.
 */
package jp.calvanor.photolibrary.model.print;

import android.util.Log;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.command.ApiException;
import jp.calvanor.photolibrary.controller.etc.AppError;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintApiResponse {
    public JSONObject json;

    /**
     * A parse failure is rethrown as ApiException carrying the JSON parser's message.
     */
    public PrintApiResponse(String body) throws ApiException {
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            throw new ApiException(e.getMessage());
        }
    }

    public JSONObject getJson() {
        return json;
    }

    public static AppError createError(String reason) {
        // The generic print title is the default, and a case replaces it only when it has a
        // specific title; "illegal_combination", for example, keeps it.
        int title = R.string.error_title_print;
        int message = -1;

        switch (reason) {
            case "already_finished":
                title = R.string.error_title_print_failure;
                message = R.string.error_message_print_failure;
                break;
            case "illegal_combination":
                message = R.string.error_message_illegal_combination;
                break;
            case "all_unsupported_files":
                message = R.string.error_message_all_unsupported_files;
                break;

            case "unsupported_media":
            case "unsupported_media_on_layout":
                message = "unsupported_media_on_layout".equals(reason)
                        ? R.string.error_message_unsupported_media_on_layout
                        : R.string.error_message_unsupported_media;
                break;

            case "busy":
                title = R.string.dialog_title_error_busy_printer;
                message = R.string.dialog_message_error_busy_printer;
                break;

            case "unknown_token":
                message = R.string.error_message_unknown_token;
                break;

            case "storage_access_error":
                title = R.string.error_title_storage_access;
                message = R.string.error_message_storage_access;
                break;

            // Unknown reasons set both ids to -1, so the reason string alone becomes the error.
            default:
                Log.e(PrintApiResponse.class.getSimpleName(), "createError: unknown reason=" + reason);
                title = -1;
                message = -1;
        }

        if (title == -1 && message == -1) {
            return new AppError(reason);
        } else {
            // These three reasons also pass the reason string to the error. Others, such as
            // "busy", pass only the title and message ids.
            if ("unsupported_media_on_layout".equals(reason) || "unsupported_media".equals(reason) || "unknown_token".equals(reason)) {
                return new AppError(title, message, reason);
            } else {
                return new AppError(title, message);
            }
        }
    }
}
