/*
 * Background task that looks up one photo by name and hands it to a FetchListener, with the same
 * flow as the month-based task. loadPhoto runs off the UI thread and stores any ApiException as an
 * AppError, and postResult on the UI thread marks the handle finished before calling the listener.
 */
package jp.calvanor.photolibrary.controller;

import jp.calvanor.photolibrary.controller.command.ApiException;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.etc.DriveType;
import jp.calvanor.photolibrary.model.PhotoItem;

class NamedPhotoTask extends PhotoController.FetchHandle {
    AppError error;
    private final PhotoController outer;
    private final String name;
    private final PhotoController.FetchListener listener;

    NamedPhotoTask(PhotoController outer, String name, PhotoController.FetchListener listener) {
        outer.super();
        this.outer = outer;
        this.name = name;
        this.listener = listener;
    }

    @Override
    protected PhotoItem loadPhoto(Void... params) {
        PhotoItem photo;
        try {
            photo = outer.collectionCreator.findDatePhoto(outer.context, DriveType.getDriveType(outer.context), name);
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
            // A null photo with no caught exception is reported as the "no_photos" error, so
            // onError never receives null from this task.
            if (error == null) {
                error = new AppError("no_photos");
            }
            listener.onError(error);
        }
    }
}
