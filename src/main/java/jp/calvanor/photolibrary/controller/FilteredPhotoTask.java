/*
 * Background task that looks up the latest photo among a calendar month's entries and reports it
 * to a FetchListener. loadPhoto runs off the UI thread and turns an ApiException into an AppError
 * kept in the error field. postResult then runs on the UI thread, marks the handle finished
 * through the base class, and calls onFound or onError.
 */
package jp.calvanor.photolibrary.controller;

import jp.calvanor.photolibrary.controller.command.ApiException;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.etc.DriveType;
import jp.calvanor.photolibrary.model.PhotoItem;
import jp.calvanor.photolibrary.model.calendar.MonthEntry;

class FilteredPhotoTask extends PhotoController.FetchHandle {
    AppError error;
    private final PhotoController outer;
    private final MonthEntry month;
    private final PhotoController.FetchListener listener;

    FilteredPhotoTask(PhotoController outer, MonthEntry month, PhotoController.FetchListener listener) {
        // FetchHandle is an inner class of PhotoController, so its constructor needs the enclosing
        // instance passed this way.
        outer.super();
        this.outer = outer;
        this.month = month;
        this.listener = listener;
    }

    @Override
    protected PhotoItem loadPhoto(Void... params) {
        PhotoItem photo;
        try {
            photo = outer.collectionCreator.findLatestPhoto(
                    outer.context,
                    DriveType.getDriveType(outer.context),
                    month.getEntries());
        } catch (ApiException e) {
            error = new AppError(e.getMessage());
            photo = null;
        }
        return photo;
    }

    @Override
    protected void postResult(PhotoItem photoItem) {
        super.postResult(photoItem);
        if (photoItem != null) {
            listener.onFound(photoItem);
        } else {
            if (error == null) {
                error = new AppError("no_photos");
            }
            listener.onError(error);
        }
    }

}
