/*
 * Copies photos from the printer to the phone, or saves phone photos to the printer and optionally
 * adds them to an album, one photo at a time on the calling thread. A volatile state field lets
 * pause, resume and cancel, called from another thread, steer the loop between photos. Each
 * outcome is posted to the ExportListener on the main thread: start first, then progress after
 * every photo, then exactly one of complete, error or cancel. Any per-photo failure stops the run
 * at that photo.
 */
package jp.calvanor.photolibrary.controller.export;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.command.AppPreferences;
import jp.calvanor.photolibrary.controller.command.ApiException;
import jp.calvanor.photolibrary.controller.command.PhotoController;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.controller.export.PhotoManager.PhotoManagerFactory;
import jp.calvanor.photolibrary.controller.printer.PrinterException;
import jp.calvanor.photolibrary.controller.printer.PrinterManager;
import jp.calvanor.photolibrary.etc.CommonUtil;
import jp.calvanor.photolibrary.etc.DriveType;
import jp.calvanor.photolibrary.etc.UiThreadRunner;
import jp.calvanor.photolibrary.model.PhotoItem;
import jp.calvanor.photolibrary.model.album.Album;
import jp.calvanor.photolibrary.model.album.PhotoCollection;

public class ExportTask {
    Context context;
    PhotoController photoStore;
    PrinterManager printerController;
    ExportListener listener;
    // 0: idle, 1: running, 2: paused, 3: cancelled
    private volatile int state = 0;

    public ExportTask(Context context) {
        this.context = context;
        this.photoStore = new PhotoController(context);
        printerController = PrinterManager.getInstance(context);
    }

    /**
     * Once cancelled, the cancel is reported instead of the completion, so the listener never gets
     * both onCancel and onComplete.
     */
    private void notifyComplete(final int countExported, final int total) {
        if (state == 3) {
            notifyCancel();
            return;
        }
        state = 0;
        UiThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(countExported, total);
                }
            }
        });
    }

    /**
     * Maps a nonzero result code to an AppError: 2 is an already-deleted photo, 3 an update
     * failure, 5 the date limit and 6 no storage. Any other code uses the reason stored in
     * AppPreferences for the current drive type. setSource then re-runs the reason mapping, which
     * keeps the explicit ids of codes 2, 3 and 5 because their reason is "unknown".
     */
    private void notifyErrorCode(final int countExported, final int total, final int errorCode) {

        AppError error;
        switch (errorCode) {
            case 2:
                error = new AppError(R.string.dialog_title_fail_copy, R.string.dialog_message_error_already_deleted_photo);
                break;
            case 3: {
                error = new AppError(R.string.dialog_title_error_update, R.string.dialog_message_error_update);
                break;
            }
            case 5:
                error = new AppError(R.string.dialog_title_date_limit_number, R.string.dialog_message_date_limit_number);
                break;
            case 6:
                error = new AppError("no_storage");
                break;
            default: {
                int driveType = DriveType.getDriveType(context);
                String error_reason = new AppPreferences(context).checkErrorReason(driveType);
                error = new AppError(error_reason);
            }
        }
        error.setSource(getClass());

        notifyError(countExported, total, error);
    }

    private void notifyError(final int countExported, final int total, final AppError error) {
        // A cancel requested while the last step ran is reported as a cancel rather than as an
        // error.
        if (state == 3) {
            notifyCancel();
            return;
        }
        state = 0;
        UiThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(countExported, total, error);
                }
            }
        });
    }

    private void notifyProgress(final int countSuccess, final int total, final int progress) {
        // Progress is dropped once cancel has been requested, while the loop finishes the current
        // photo.
        if (state == 3) {
            return;
        }
        UiThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProgress(countSuccess, total, progress);
                }
            }
        });
    }

    /**
     * Polls every 500 ms on the calling thread until resume or cancel changes the state; an
     * interrupt is only logged, and polling continues.
     */
    private void waitWhilePaused() {
        while (state == 2) {
            try {
                // sleep 500msec
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    private AppError connectionError() {
        AppError error = new AppError("connection_error");
        error.setSource(getClass());
        return error;
    }

    private void notifyStart() {
        // Setting state to 1 here also clears any pause or cancel requested before the export
        // started.
        state = 1;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStart();
                }
            }
        });
    }

    private void notifyCancel() {
        state = 0;
        UiThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    public void pause() {
        state = 2;
    }

    /**
     * Blocks until every photo is processed or the run stops. Cancel is checked before each photo,
     * so a copy already under way always finishes. Example with 3 photos: progress reads 33, 66,
     * 100. An empty collection reports complete with 0 of 0, and no division happens.
     */
    public void copyPhotos(PhotoCollection photos, String destDir, ExportListener listener) {
        this.listener = listener;
        notifyStart();
        List<PhotoItem> photoList = photos.getPhotos();
        List<PhotoItem> success = new ArrayList<>();
        int total = photoList.size();
        for (int i = 0; i < photoList.size(); i++) {
            waitWhilePaused();
            if (state == 3) {
                notifyCancel();
                return;
            }
            PhotoItem photo = photoList.get(i);
            int errorCode;
            try {
                // A PrinterException is reported as a connection error, and a nonzero code goes
                // through notifyErrorCode. In both cases the counts passed cover only the photos
                // finished before this one.
                errorCode = printerController.copyToSmartphone(photo, destDir);
            } catch (PrinterException ex) {
                notifyError(success.size(), total, connectionError());
                return;
            }

            if (errorCode != 0) {
                notifyErrorCode(success.size(), total, errorCode);
                return;
            }

            success.add(photo);

            // Each copied file is handed to scanMediaFile right after it succeeds, before its
            // progress is sent.
            CommonUtil.scanMediaFile(context, photo);
            int progress = (i + 1) * 100 / total;

            notifyProgress(success.size(), total, progress);
        }

        notifyComplete(success.size(), total);
    }

    /**
     * Runs the same loop as copyPhotos but saves to the printer. The album is updated only after
     * every photo succeeded, and it gets exactly the saved photos.
     */
    public void savePhotos(PhotoCollection photos, Album album, ExportListener listener) {
        this.listener = listener;
        notifyStart();

        List<PhotoItem> photoList = photos.getPhotos();
        int total = photoList.size();

        List<PhotoItem> successList = new ArrayList<>();

        for (int i = 0; i < photoList.size(); i++) {
            waitWhilePaused();
            if (state == 3) {
                notifyCancel();
                return;
            }
            PhotoItem photo = photoList.get(i);
            int errorCode;

            try {
                errorCode = printerController.saveToPrinter(photo);
            } catch (PrinterException ex) {
                notifyError(successList.size(), total, connectionError());
                return;
            }

            if (errorCode != 0) {
                notifyErrorCode(successList.size(), total, errorCode);
                return;
            }

            successList.add(photo);
            int progress = (i + 1) * 100 / total;
            notifyProgress(successList.size(), total, progress);
        }

        // With a null album the photos are only saved. An ApiException's message becomes the
        // AppError reason, so known reasons get dialog texts and others are shown as raw text.
        if (album != null) {
            try {
                PhotoManagerFactory.create(context).updateAlbum(successList, album, true);
            } catch (ApiException ex) {
                notifyError(successList.size(), total, new AppError(ex.getMessage()));
                return;
            }
        }

        notifyComplete(successList.size(), total);
    }

    public void resume() {
        state = 1;
    }

    /**
     * Takes effect at the next photo boundary, or when notifyComplete or notifyError runs. A
     * paused loop also wakes up, since the state leaves 2.
     */
    public void cancel() {
        state = 3;
    }

    public interface ExportListener {
        void onStart();

        void onComplete(int countSuccess, int total);

        void onError(int countSuccess, int total, AppError error);

        void onProgress(int countSuccess, int total, int progress);

        void onCancel();
    }
}
