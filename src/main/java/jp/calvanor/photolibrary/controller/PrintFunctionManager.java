/*
 * Drives a printer's remote-operation API from background AsyncTasks through one shared instance.
 * Most public calls start a task whose doInBackground sends a blocking PrintApi request, passes
 * the JSON through parseResponse and stores results in this object's fields; onPostExecute then
 * reports to the registered PrintFunctionCallback on the main thread. Listing files or uploading
 * photos yields a session token that the file count, the print job and the session clear send
 * back, so one of those must come first. startPrint also relies on printSettings from an earlier
 * settings load.
 */
package jp.calvanor.photolibrary.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.command.ApiException;
import jp.calvanor.photolibrary.controller.command.TokenManager;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.controller.printapi.PrintApi;
import jp.calvanor.photolibrary.controller.printapi.PrintApi.Request;
import jp.calvanor.photolibrary.controller.printapi.PrintConstants;
import jp.calvanor.photolibrary.etc.AppPreferences;
import jp.calvanor.photolibrary.etc.DriveType;
import jp.calvanor.photolibrary.etc.UiThreadRunner;
import jp.calvanor.photolibrary.model.PhotoItem;
import jp.calvanor.photolibrary.model.album.SelectedPhotoCollection;
import jp.calvanor.photolibrary.model.print.PrintApiResponse;
import jp.calvanor.photolibrary.model.print.PrintSettings;
import jp.calvanor.photolibrary.model.etc.ConnectionError;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintFunctionManager {

    /**
     * The one instance every caller shares, so state left by one screen's calls is seen by the
     * next.
     */
    private static PrintFunctionManager INSTANCE = new PrintFunctionManager();
    /**
     * Weak so the manager does not keep a Context alive. getInstance replaces it on every call, so
     * running tasks use whichever context was passed last, and getContext returns null once that
     * context has been collected.
     */
    private WeakReference<Context> contextRef;
    private PrintFunctionCallback callback;
    /**
     * Set when a GetFunctionVersionTask finishes, whether or not it succeeded, so
     * fetchFunctionVersion does nothing more until reset() clears it.
     */
    private boolean functionVersionFetched;
    /**
     * 0 means not known: it is zeroed before each fetch and by reset(), and stays 0 when the
     * version request throws.
     */
    private int functionVersion;
    /**
     * Session token from the last listing or upload response. It is cleared before a new listing
     * or upload and sent by FilesCountTask, sendPrintJob and ClearSessionTask.
     */
    private String token;
    /**
     * Non-null while a FilesCountTask is held; startFunctionTask checks it so a second count is
     * not started meanwhile.
     */
    private FilesCountTask functionTask;
    private PrintTask printTask;
    private PrintSettings printSettings;
    /**
     * Set by setThumbnailMode and read by LoadSettingsTask when it builds PrintSettings.
     */
    private boolean thumbnailMode;
    /**
     * Written by PrintTask from startPrint's arguments and read by sendPrintJob to add list-type
     * and album-id.
     */
    private String listType;
    private String albumId;
    /**
     * Count from the last successful print response, 0 when the response lacked the key; used for
     * the success message.
     */
    private int unsupportedFileCount;

    private PrintFunctionManager() {
    }

    /**
     * Re-points the shared instance at the given context before returning it, so call it with a
     * live context before each use.
     */
    public static PrintFunctionManager getInstance(Context context) {
        INSTANCE.contextRef = new WeakReference<>(context);
        return INSTANCE;
    }

    private Context getContext() {
        return contextRef.get();
    }

    public PrintFunctionManager setCallback(PrintFunctionCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * A missing key counts as 0, so a response of {"success":true} yields 0 and no
     * unsupported-files message.
     */
    private int getUnsupportedFileCount(JSONObject json) throws JSONException {
        if (json.has("unsupported-file-num")) {
            return json.getInt("unsupported-file-num");
        } else {
            return 0;
        }
    }

    /**
     * Toasts must be made on the main thread, and this is called from doInBackground, so the work
     * is posted there; the context is looked up when the Runnable runs.
     */
    private void showToast(final String message) {
        UiThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Turns a response into a TaskResult. A missing success key throws JSONException. On failure
     * the reason string is mapped to an AppError, and for the two unsupported-media reasons the
     * printer's supported sizes and types are set on that error as display names; for example,
     * sizes "a,b" become the names of a and b joined by ", ".
     */
    private TaskResult parseResponse(JSONObject json) throws JSONException {
        final TaskResult result = new TaskResult();
        result.success = json.getBoolean("success");
        if (!result.success) {
            if (json.has("reason")) {
                String reason = json.getString("reason");
                if (reason.equals("already_finished")) { //印刷完了とする
                    result.success = true;
                }
                // The error is built for already_finished too, so a successful result can still
                // carry an error.
                result.error = PrintApiResponse.createError(reason);
                if (reason.equals("unsupported_media_on_layout") || reason.equals("unsupported_media")) {
                    String option1 = "";
                    // isNull is also true when the key is absent, so a missing list clears the
                    // option just as an explicit null does.
                    if (!json.isNull("supported-print-media-sizes")) {
                        String array[] = json.getString("supported-print-media-sizes").split(",");
                        for (String param : array) {
                            option1 += PrintConstants.getDisplayName(getContext(), PrintConstants.TYPE_PAPER_SIZE, param) + ", ";
                        }
                        // Drops the trailing separator. Each loop pass appends ", ", so the string
                        // holds at least two characters here, even when the list value is empty.
                        option1 = option1.substring(0, option1.length() - ", ".length());
                        result.error.setOption1(option1);
                    } else {
                        result.error.setOption1(null);
                    }
                    String option2 = "";
                    if (!json.isNull("supported-print-media-types")) {
                        String array[] = json.getString("supported-print-media-types").split(",");
                        for (String param : array) {
                            option2 += PrintConstants.getDisplayName(getContext(), PrintConstants.TYPE_PAPER_TYPE, param) + ", ";
                        }
                        option2 = option2.substring(0, option2.length() - ", ".length());
                        result.error.setOption2(option2);
                    } else {
                        result.error.setOption2(null);
                    }
                }
            } else {
                // A failure with no reason still gets a generic error, so every failed result
                // carries an error.
                showToast("Printer returned failure, But no reason.");
                Log.w("PrintFunctionManager", "Printer returned failure, But no reason.");
                result.error = PrintApiResponse.createError("no reason");
            }
        }
        return result;
    }

    /**
     * Returns null when the drive prefix cannot be read; list tasks then report a connection
     * error and print requests send a null drive.
     */
    private String getDeviceInfo() {
        try {
            return DriveType.getDriveMountPrefix(getContext());
        } catch (ApiException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The fetched flag is set only when a fetch finishes, so calls made while one is still running
     * start another.
     */
    public void fetchFunctionVersion() {
        if (!functionVersionFetched) {
            new GetFunctionVersionTask().execute(new Void[0]);
        }
    }

    /**
     * Clears the old token first, so it is replaced by the token this listing returns, or left
     * null if the response has none.
     */
    public void listDrive(String listType) {
        token = null;
        String deviceInfo = getDeviceInfo();
        new ListFilesTask().execute(deviceInfo, listType);
    }

    /**
     * The dates are sent only when listType is "date" and both are non-empty; otherwise this lists
     * like listDrive.
     */
    public void listDirectory(String listType, String date1, String date2) {
        token = null;
        String deviceInfo = getDeviceInfo();
        new ListFilesTask().execute(deviceInfo, listType, date1, date2);
    }

    /**
     * Thumbnail mode ignores the saved media source and asks for the "thumbnaillist" layout.
     * Otherwise the saved print-media-sources value is used; it is null when none is saved, and
     * the parameter is then left out.
     */
    public void loadMediaSources(boolean thumbnailMode) {
        SharedPreferences prefs = AppPreferences.getPrinterSettings(getContext());
        String mediaSources = null;
        String layout = null;
        if (!thumbnailMode) {
            mediaSources = prefs.getString("print-media-sources", null);
        } else {
            layout = "thumbnaillist";
        }
        setThumbnailMode(mediaSources, layout, thumbnailMode);
    }

    public void setThumbnailMode(String source, String layout, boolean enabled) {
        thumbnailMode = enabled;
        loadPrintSettings(source, layout);
    }

    /**
     * Nulls become empty strings because LoadSettingsTask treats an empty value as leaving that
     * parameter out.
     */
    public void loadPrintSettings(String mediaSources, String layout) {
        new LoadSettingsTask().execute(mediaSources == null ? "" : mediaSources, layout == null ? "" : layout, thumbnailMode);
    }

    /**
     * With photos, the upload starts a new token. With null photos the upload is skipped and the
     * job is sent with the current token, such as one from a listing.
     */
    public void startPrint(SelectedPhotoCollection photos, String listType, String id) {
        String deviceInfo = getDeviceInfo();
        printTask = new PrintTask();
        printTask.execute(deviceInfo, photos, listType, id);
    }

    /**
     * True once a fetch has stored a non-zero version; false before that, after reset() and after
     * a failed fetch.
     */
    public boolean hasFunctionVersion() {
        return functionVersion != 0;
    }

    public boolean isFunctionVersionTwo() {
        return functionVersion == 2;
    }

    public void startFunctionTask() {
        if (functionTask == null) {
            functionTask = new FilesCountTask();
            functionTask.execute(new Void[0]);
        }
    }

    /**
     * cancel(false) does not interrupt the worker; the polling loop sees the flag after its next
     * wait. AsyncTask then calls the empty onCancelled in place of onPostExecute, so a cancelled
     * count reports nothing to the callback. The field is cleared here so a new count can start at
     * once.
     */
    public void cancelFunctionTask() {
        if (functionTask != null) {
            functionTask.cancel(false);
            functionTask = null;
        }
    }

    /**
     * True from when the print worker starts until its result is handled on the main thread.
     */
    public boolean isPrinting() {
        return printTask != null && printTask.printing;
    }

    /**
     * Sends the cancel request with the current token; the token field itself is left as it is.
     */
    public void clearSession() {
        new ClearSessionTask().execute();
    }

    /**
     * Forgets the version, settings, token and task references so the next fetchFunctionVersion
     * runs again. The callback and context are kept, and tasks already running are not cancelled.
     */
    public void reset() {
        functionVersion = 0;
        printSettings = null;
        token = null;
        printTask = null;
        functionTask = null;
        functionVersionFetched = false;
    }

    /**
     * Each method is called from a task's onPostExecute, so on the main thread, and onError
     * receives the AppError that task recorded.
     */
    public interface PrintFunctionCallback {
        void onFileListLoaded();

        void onFilesCount(int filesNum, boolean isOverLimit);

        void onSettingsLoaded(PrintSettings settings);

        void onPrintSucceeded(String unsupportedFilesMessage);

        void onSessionCleared();

        void onError(AppError error);
    }

    /**
     * Raw AsyncTask: doInBackground and onPostExecute only cast and forward to runInBackground and
     * handleResult, as in the tasks below.
     */
    private class GetFunctionVersionTask extends AsyncTask {

        private AppError error;

        /**
         * Fetches a token through TokenManager first and carries on if that fails. A failure
         * response returns false with an error. An ApiException on the version request is logged
         * and still returns true with version 0. Only a JSONException reaches the outer catch.
         */
        protected Boolean runInBackground(Void... params) {
            try {
                try {
                    new TokenManager(getContext()).fetchToken();

                } catch (ApiException e) {
                    e.printStackTrace();
                }
                try {
                    // Zeroed before the request, so a failed fetch leaves 0 rather than an earlier
                    // version.
                    functionVersion = 0;
                    JSONObject jsonObj = PrintApi.getFunctionVersion(getContext()).getJson();
                    TaskResult result = parseResponse(jsonObj);
                    if (!result.success) {
                        error = result.error;
                        return false;
                    } else {
                        functionVersion = jsonObj.getInt("version");
                    }
                } catch (ApiException apiError) {
                    Log.i("PrintFunctionManager", "getFunctionVersionTask: " + apiError.getMessage());
                }
                return true;
            } catch (JSONException jsonError) {
                showToast(jsonError.getMessage());
                Log.e("PrintFunctionManager", "getFunctionVersionTask: " + jsonError.getMessage());
            }
            return false;
        }

        /**
         * Only marks the fetch as done. The outcome and error are not passed to the callback, so a
         * failed fetch is not retried until reset().
         */
        protected void handleResult(Boolean success) {
            functionVersionFetched = true;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because fetchFunctionVersion passes a Void[] as the whole varargs
            // array, which keeps its runtime type.
            return runInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Boolean) result);
        }
    }

    /**
     * success can be true with error set, for a response whose reason is already_finished.
     */
    private class TaskResult {
        private boolean success;
        private AppError error;
    }

    private class ListFilesTask extends AsyncTask {

        private AppError error;

        /**
         * params are the drive prefix, the list type and, from listDirectory, two dates. A null
         * drive means the prefix could not be read and fails as a connection error; an empty one
         * sends neither drive nor list-type.
         */
        protected Boolean runInBackground(Object... params) {
            try {
                String device = (String) params[0];
                if (device == null) {
                    error = new ConnectionError();
                    return false;
                }
                Request request = new Request(getContext());
                if (device.length() > 0) {
                    request.params.put("drive", device);
                }
                String listType = (String) params[1];
                if (device.length() > 0) {
                    request.params.put("list-type", listType);
                }
                // The dates come from listDirectory, which passes them as the third and fourth
                // params.
                if (listType.equals("date")) {
                    String date1 = (String) params[2];
                    String date2 = (String) params[3];
                    if (date1.length() > 0 && date2.length() > 0) {
                        request.params.put("date1", date1);
                        request.params.put("date2", date2);
                    }
                }
                JSONObject jsonObj = PrintApi.loadAndSetFiles(getContext(), request).getJson();
                TaskResult result = parseResponse(jsonObj);
                if (!result.success) {
                    error = result.error;
                    return false;
                }
                // The token is stored only when the response has one; listDrive and listDirectory
                // cleared it beforehand.
                if (jsonObj.has("token")) {
                    token = jsonObj.getString("token");
                }
                return true;
            } catch (ApiException e) {
                error = new ConnectionError();
            } catch (JSONException e) {
                error = new AppError(e.getMessage());
                showToast(e.getMessage());
                Log.w("PrintFunctionManager", "doInBackground: " + e.getMessage());
            }
            return false;
        }

        protected void handleResult(Boolean success) {
            if (success) {
                callback.onFileListLoaded();
            } else {
                callback.onError(error);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Boolean) result);
        }
    }

    private class LoadSettingsTask extends AsyncTask {

        private AppError error;

        /**
         * params are the media source and the layout; each is left out of the request when empty.
         */
        protected Boolean runInBackground(Object... params) {
            try {
                String printMediaSources = (String) params[0];
                String layout = (String) params[1];
                Request request = new Request(getContext());
                if (printMediaSources.length() > 0) {
                    request.params.put("print-media-source", printMediaSources);
                }
                if (layout.length() > 0) {
                    request.params.put("layout", layout);
                }
                JSONObject jsonObj = PrintApi.getSetting(getContext(), request).getJson();
                TaskResult result = parseResponse(jsonObj);
                if (!result.success) {
                    error = result.error;
                    return false;
                }
                // Kept in the shared field so that sendPrintJob can read the selected values
                // later.
                printSettings = new PrintSettings(getContext(), jsonObj, thumbnailMode);
                return true;
            } catch (ApiException e) {
                error = new ConnectionError();
            } catch (JSONException e) {
                error = new AppError(e.getMessage());
                showToast(e.getMessage());
                Log.w("PrintFunctionManager", "doInBackground: " + e.getMessage());
            }
            return false;
        }

        protected void handleResult(Boolean success) {
            if (success) {
                callback.onSettingsLoaded(printSettings);
            } else {
                callback.onError(error);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Boolean) result);
        }
    }

    private class PrintTask extends AsyncTask {

        private AppError error;

        private boolean printing;

        /**
         * printing turns true as soon as the worker starts, so isPrinting reports it. listType and
         * albumId are saved for sendPrintJob. With photos, the token is cleared so the first
         * upload batch starts a new session, and a failed upload stops before the job is sent.
         */
        protected Boolean runInBackground(Object... params) {
            printing = true;
            String device = (String) params[0];
            SelectedPhotoCollection photos = (SelectedPhotoCollection) params[1];
            listType = (String) params[2];
            albumId = (String) params[3];
            try {
                if (photos != null) {
                    token = null;
                    if (!uploadPhotos(device, null, photos.getPhotos())) {
                        return false;
                    }
                }
                if (!sendPrintJob()) {
                    return false;
                }
                return true;
            } catch (ApiException e) {
                error = new ConnectionError();
            } catch (JSONException e) {
                error = new AppError(e.getMessage());
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Sends photos in batches of at most 10 as path1 to path10, each later batch carrying the
         * token the previous one returned. For 23 photos it sends 10 without a token, then 10 and
         * 3 with the latest token, recursing on the remaining sublist.
         */
        private boolean uploadPhotos(String device, String baseToken, List<PhotoItem> photos) throws ApiException, JSONException {
            List<PhotoItem> currentList;
            List<PhotoItem> nextList = null;
            if (photos.size() > 10) {
                currentList = photos.subList(0, 10);
                nextList = photos.subList(10, photos.size());
            } else {
                currentList = photos;
            }
            Request request = new Request(getContext());
            request.params.put("drive", device);
            if (baseToken != null) {
                request.params.put("token", baseToken);
            }
            for (int i = 0; i < currentList.size(); i++) {
                String key = "path" + (i + 1);
                // The batch is the head of this call's list, so the same index reaches it.
                PhotoItem photo = photos.get(i);

                String relativePath = photo.getPath();
                request.params.put(key, relativePath);
            }
            JSONObject jsonObj = PrintApi.setFile(getContext(), request).getJson();
            TaskResult result = parseResponse(jsonObj);
            if (!result.success) {
                error = result.error;
                return false;
            }
            // If a response has no token, the previous one stays and is passed to the next batch.
            if (jsonObj.has("token")) {
                token = jsonObj.getString("token");
            }
            if (nextList != null) {
                // A later batch's failure stops the print as the first batch's does.
                return uploadPhotos(device, token, nextList);
            }
            return true;
        }

        /**
         * Builds the job from the loaded printSettings and the current token. list-type is sent
         * only for the thumbnaillist layout, and album-id only for the album list type. Request
         * and JSON errors are caught here and recorded in error.
         */
        private boolean sendPrintJob() {
            Request request = new Request(getContext());
            String copyNum = String.valueOf(printSettings.copyCount);

            request.params.put("token", token);
            request.params.put("copy-num", copyNum);
            request.params.put("tray", printSettings.mediaSources.getSelected());
            request.params.put("layout", printSettings.layout.getSelected());
            request.params.put("print-quality", printSettings.printQuality.getSelected());
            request.params.put("image-enhance", printSettings.imageEnhance.getSelected());
            if (printSettings.layout.getSelected().equals("thumbnaillist")) {
                request.params.put("list-type", listType);
            }
            if ("album".equals(listType)) {
                request.params.put("album-id", albumId);
            }
            try {
                PrintApiResponse response = PrintApi.startPrint(getContext(), request);
                TaskResult result = parseResponse(response.getJson());
                if (!result.success) {
                    error = result.error;
                    return false;
                }
                // Read only after success, so the success message can state how many files the
                // printer counted as unsupported.
                unsupportedFileCount = getUnsupportedFileCount(response.getJson());
                return true;
            } catch (ApiException apiError) {
                error = new ConnectionError();
                apiError.printStackTrace();
            } catch (JSONException jsonError) {
                error = new AppError(jsonError.getMessage());
                showToast(jsonError.getMessage());
                jsonError.printStackTrace();
            }
            return false;
        }

        /**
         * printing is cleared before the callback, so isPrinting is already false inside it, and
         * printTask is dropped afterwards. The message is empty when no files were unsupported;
         * with 3, it is the error_message_unsupported_files string formatted with 3.
         */
        protected void handleResult(Boolean success) {
            printing = false;
            if (success) {
                String msg = "";
                if (unsupportedFileCount > 0) {
                    msg = String.format(getContext().getString(R.string.error_message_unsupported_files), unsupportedFileCount);
                }
                callback.onPrintSucceeded(msg);
            } else {
                callback.onError(error);
            }
            printTask = null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Boolean) result);
        }
    }

    private class FilesCountTask extends AsyncTask {

        private int filesNum = 0;
        private boolean overFilesNumLimit = false;
        private AppError error;

        /**
         * Polls the file count with one reused request, waiting 500 ms after each
         * busy-loading-files reply; any other failure ends with its error. A cancelled task
         * returns null, which onPostExecute never sees because AsyncTask skips it after a cancel.
         * An interrupt ends the wait and reports success with the defaults 0 and false.
         */
        protected Boolean runInBackground(Void... params) {
            boolean result = false;
            try {
                Request request = new Request(getContext());
                request.params.put("token", token);
                JSONObject jsonObj;
                while (true) {
                    jsonObj = PrintApi.getFilesNum(getContext(), request).getJson();
                    TaskResult taskResult = parseResponse(jsonObj);
                    if (taskResult.success) {
                        break;
                    } else if (taskResult.error.isBusyLoadingFiles()) {
                        Thread.sleep(500);
                    } else {
                        error = taskResult.error;
                        return false;
                    }
                    // Checked only after a busy wait, so a cancel takes effect after at most one
                    // more wait and request.
                    if (isCancelled()) {
                        return null;
                    }
                }
                filesNum = jsonObj.getInt("files-num");
                overFilesNumLimit = jsonObj.getBoolean("over-files-num-limit");
                result = true;
            } catch (ApiException e) {
                error = new ConnectionError();
            } catch (JSONException e) {
                error = new AppError(e.getMessage());
                showToast(e.getMessage());
                Log.w("PrintFunctionManager", "doInBackground: " + e.getMessage());
            } catch (InterruptedException e) {
                e.printStackTrace();
                result = true;
            }
            return result;
        }

        /**
         * Left empty: a cancelled count reports nothing, and cancelFunctionTask has already
         * cleared functionTask.
         */
        @Override
        protected void onCancelled() {
        }

        /**
         * Clears functionTask after reporting so that startFunctionTask can start a new count.
         */
        protected void handleResult(Boolean success) {
            if (success && !isCancelled()) {
                callback.onFilesCount(filesNum, overFilesNumLimit);
            } else {
                callback.onError(error);
            }
            functionTask = null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Works because startFunctionTask passes a Void[] as the whole varargs array.
            return runInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Boolean) result);
        }
    }

    private class ClearSessionTask extends AsyncTask {

        private AppError error;

        /**
         * Sends the cancel request with the token as it stands. A failure response or exception is
         * reported through onError, and the token field is left unchanged.
         */
        protected Boolean runInBackground(Object... params) {
            Request request = new Request(getContext());
            request.params.put("token", token);
            try {
                JSONObject jsonObj = PrintApi.cancelPrint(getContext(), request).getJson();
                TaskResult result = parseResponse(jsonObj);
                if (!result.success) {
                    error = result.error;
                    return false;
                }
            } catch (ApiException e) {
                error = new ConnectionError();
                return false;
            } catch (JSONException e) {
                error = new AppError(e.getMessage());
                e.printStackTrace();
                return false;
            }
            return true;
        }

        protected void handleResult(Boolean success) {
            if (success) {
                callback.onSessionCleared();
            } else {
                callback.onError(error);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Boolean) result);
        }
    }
}
