/*
 * Holds one shared controller that starts Android AsyncTasks to load photo collections, albums and
 * the calendar, change records and albums, export photos and fetch thumbnails. Each task does its
 * work through CollectionCreator, PhotoManager, PrinterManager or ExportTask in doInBackground and
 * reports on the UI thread in onPostExecute, turning a caught exception into an AppError.
 * Collection loads report to the single listener set by setCollectionListener, so it must be set
 * before their results arrive. Printer albums and the calendar are cached in a ViewSwitcher, and
 * pending month and collection values are handed over once through the take methods.
 */
package jp.calvanor.photolibrary.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.Date;
import java.util.List;

import jp.calvanor.photolibrary.controller.command.ApiException;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.controller.etc.PhotoEventDispatcher;
import jp.calvanor.photolibrary.controller.etc.StorageManager;
import jp.calvanor.photolibrary.controller.export.BitmapFetcher;
import jp.calvanor.photolibrary.controller.export.CollectionCreator;
import jp.calvanor.photolibrary.controller.export.ExifUtils;
import jp.calvanor.photolibrary.controller.export.ExportTask;
import jp.calvanor.photolibrary.controller.export.PhotoManager;
import jp.calvanor.photolibrary.controller.printer.FileAccessException;
import jp.calvanor.photolibrary.controller.printer.PrinterException;
import jp.calvanor.photolibrary.controller.printer.PrinterManager;
import jp.calvanor.photolibrary.etc.DriveType;
import jp.calvanor.photolibrary.etc.PathUtils;
import jp.calvanor.photolibrary.model.PhotoItem;
import jp.calvanor.photolibrary.model.album.Album;
import jp.calvanor.photolibrary.model.album.AlbumSet;
import jp.calvanor.photolibrary.model.album.CalendarCollection;
import jp.calvanor.photolibrary.model.album.PhotoCollection;
import jp.calvanor.photolibrary.model.album.SelectedPhotoCollection;
import jp.calvanor.photolibrary.model.album.ViewSwitcher;
import jp.calvanor.photolibrary.model.calendar.MonthEntry;
import jp.calvanor.photolibrary.model.etc.FileListResult;

/**
 * Singleton entry point for loading, caching and exporting photos in background tasks.
 */
public class PhotoController {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static PhotoController instance = new PhotoController();

    /**
     * Shared by fetchThumbnail, fetchThumbnailAsync and cancelFetch.
     */
    private BitmapFetcher bitmapFetcher = new BitmapFetcher();
    /**
     * Fan-out list for notifyPhoto; listeners join and leave through addListener and
     * removeListener.
     */
    private PhotoEventDispatcher dispatcher = new PhotoEventDispatcher();
    /**
     * Receives results of loadPhotosOfType, loadDatePhotos, loadAlbumPhotos, loadPrinterFiles and
     * publishCollection; cancelLoad clears it.
     */
    private ThumbnailListener collectionListener;
    private MonthEntry pendingMonth;
    private boolean ready;
    /**
     * Written on a background thread by copyPhotos and savePhotos, and read by pauseExport,
     * cancelExport and resumeExport on the caller's thread; volatile makes the newest reference
     * visible there. Until the background step has assigned it, those calls act on the previous
     * export or do nothing.
     */
    private volatile ExportTask exportTask;
    private boolean busy;
    private boolean appSharingMode;
    /**
     * Package-private so the fetch tasks in this package can call it.
     */
    CollectionCreator collectionCreator = new CollectionCreator();
    private PhotoCollection pendingCollection;
    /**
     * Holds only the latest load; starting another overwrites the reference without cancelling the
     * earlier one, so cancelLoad reaches only the newest.
     */
    private AsyncTask task;
    /**
     * Cache for the album set and calendar returned by getAlbums and getCalendar.
     */
    private ViewSwitcher viewSwitcher = new ViewSwitcher();
    /**
     * Replaced by each getInstance call that passes a non-null context; package-private so the
     * fetch tasks can read it.
     */
    Context context;

    private PhotoController() {

    }

    /**
     * A null context returns the instance unchanged, keeping whatever context an earlier call
     * stored; a non-null one replaces the shared context and attaches the storage cache path again
     * on every call.
     */
    public static PhotoController getInstance(Context context) {
        if (context != null) {
            instance.setContext(context);
            StorageManager.attachCachePath(context);
        }
        return instance;
    }

    private void cacheAlbums(AlbumSet albums) {
        viewSwitcher.setAlbums(albums);
    }

    private void cacheCalendar(CalendarCollection collection) {
        viewSwitcher.setCalendar(collection);
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Shared by loadTrash, loadRegistered and loadFavorite, which pass the type strings "trash",
     * "registered" and "favorite".
     */
    private void loadPhotosOfType(final String type) {
        task = new AsyncTask<Void, Void, PhotoCollection>() {

            // Set only when the load throws; written in the background and read later in
            // onPostExecute on the UI thread.
            private AppError error;

            @Override
            protected PhotoCollection doInBackground(Void... params) {
                PhotoCollection collection;
                try {
                    // The drive type is looked up from the context at each load rather than
                    // stored.
                    collection = collectionCreator.loadPhotosByType(context, DriveType.getDriveType(context), type);
                } catch (ApiException e) {
                    error = new AppError(e.getMessage());
                    collection = null;
                }
                return collection;
            }

            @Override
            protected void onPostExecute(PhotoCollection collection) {
                deliver(collection);
            }

            // Without a listener, e.g. one dropped by cancelLoad, the result is not delivered.
            private void deliver(PhotoCollection collection) {
                if (collectionListener == null) {
                    return;
                }
                if (collection != null) {
                    collectionListener.onLoaded(collection);
                } else {
                    collectionListener.onError(error);
                }
            }

        }.execute();
    }

    /**
     * Loads a single photo by name in the background. <br />
     * The returned handle tells whether the task is still running.
     */
    public FetchHandle fetchNamedPhoto(String name, FetchListener listener) {
        // The caller keeps the handle to poll isRunning; the photo itself goes only to the
        // listener.
        FetchHandle handle = new NamedPhotoTask(this, name, listener);
        handle.execute();
        return handle;
    }

    /** Loads a single photo for the given month entry in the background.
     *
     * @param listener {@link FetchListener}
     * */
    public FetchHandle fetchFilteredPhoto(MonthEntry month, FetchListener listener) {
        FetchHandle handle = new FilteredPhotoTask(this, month, listener);
        handle.execute();
        return handle;
    }

    /** Cancels the running load task, if any, and drops the collection listener */
    public void cancelLoad() {
        // cancel(false) lets a running background step finish, but AsyncTask then skips
        // onPostExecute, so no listener call follows. If no task is stored, the collection
        // listener is kept.
        if (task != null && !task.isCancelled()) {
            task.cancel(false);
            task = null;
            collectionListener = null;
        }
    }

    /** Cancels a pending bitmap fetch */
    public void cancelFetch(long requestId) {
        bitmapFetcher.cancel(requestId);
    }

    public void removeRecord(final long recordId, final ActionCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            private AppError error;

            @Override
            protected Boolean doInBackground(Void... params) {
                // A new manager is made for each call through the factory from the shared context.
                PhotoManager manager = PhotoManager.PhotoManagerFactory.create(context);
                try {
                    manager.removeRecord(recordId);
                    return true;
                } catch (ApiException e) {
                    error = new AppError(e.getMessage());
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    callback.onSuccess();
                } else {
                    callback.onError(error);
                }
            }
        }.execute();
    }

    public void emptyTrash(final PhotoCollection collection, final ActionCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            private AppError error;

            @Override
            protected Boolean doInBackground(Void... params) {
                PhotoManager manager = PhotoManager.PhotoManagerFactory.create(context);
                try {
                    manager.deleteGroup(collection);
                    return true;
                } catch (ApiException e) {
                    error = new AppError(e.getMessage());
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    callback.onSuccess();
                } else {
                    callback.onError(error);
                }
            }
        }.execute();
    }

    /** Loads the photos of the given directory. <br />
     *  Requires a collection listener. */
    public void loadDatePhotos(final String dir) {
        task = new AsyncTask<Void, Void, PhotoCollection>() {

            // Starts as "no_photos" so a null collection without an exception still reports an
            // error.
            private AppError error = new AppError("no_photos");

            @Override
            protected PhotoCollection doInBackground(Void... params) {
                PhotoCollection collection;
                try {
                    collection = collectionCreator.loadDatePhotos(context, DriveType.getDriveType(context), dir);
                } catch (ApiException e) {
                    e.printStackTrace();
                    error = new AppError(e.getMessage());
                    collection = null;
                }
                return collection;
            }

            @Override
            protected void onPostExecute(PhotoCollection collection) {
                deliver(collection);
            }

            private void deliver(PhotoCollection collection) {
                if (collection != null) {
                    collectionListener.onLoaded(collection);
                } else {
                    collectionListener.onError(error);
                }
            }

        }.execute();
    }

    /** Writes a date to calendar */
    public void recordDate(Date date) {
        recordDates(null, date);
    }

    /** Writes dates to calendar */
    public void recordDates(Date removeDate, Date addDate) {
        // Acts on the calendar held by the view switcher, which in this class only loadCalendar
        // stores, and runs on the caller's thread.
        getCalendar().recordDates(removeDate, addDate);
    }

    /** Prepares a photo collection from a list of photo items in the background.
     * */
    public void loadPhotoCollection(final List<PhotoItem> photoList, final ThumbnailListener listener) {
        // Not stored in task, so cancelLoad and reset do not stop it, and it reports to the given
        // listener instead of the collection listener.
        new AsyncTask<Void, Void, PhotoCollection>() {
            @Override
            protected PhotoCollection doInBackground(Void... params) {
                return ExifUtils.loadPhotoCollection(photoList);
            }

            @Override
            protected void onPostExecute(PhotoCollection collection) {
                deliver(collection);
            }

            private void deliver(PhotoCollection collection) {
                if (collection != null) {
                    listener.onLoaded(collection);
                } else {
                    listener.onError(new AppError("no_collection"));
                }
            }

        }.execute();
    }

    /** Loads and returns albums in device directory. */
    public void loadDeviceAlbums(final AlbumSetCallback callback) {
        // Clears the cached album set first, so getAlbums stops returning the earlier list.
        cacheAlbums(null);
        task = new AsyncTask<Void, Void, AlbumSet>() {
            @Override
            protected AlbumSet doInBackground(Void... params) {
                return collectionCreator.loadDeviceAlbums(PhotoController.this.context);
            }

            @Override
            protected void onPostExecute(AlbumSet collection) {
                deliver(collection);
            }

            // Unlike loadPrinterAlbums, a successful result here is not cached in the view switcher.
            private void deliver(AlbumSet collection) {
                if (collection != null) {
                    callback.onLoaded(collection);
                } else {
                    // A null album set from CollectionCreator becomes the "no_albums" error.
                    callback.onError(new AppError("no_albums"));
                }
            }

        }.execute();
    }

    /** Loads and returns calendar. <br />
     */
    public void loadCalendar(final CalendarDataListener callback) {
        // Stored as the current load, so cancelLoad can stop it; the result goes to the given
        // callback, not the collection listener.
        task = new AsyncTask<Void, Void, CalendarCollection>() {

            private AppError error;

            @Override
            protected CalendarCollection doInBackground(Void... params) {
                CalendarCollection collection;
                try {
                    collection = collectionCreator.loadDateFolders(context, DriveType.getDriveType(context));
                } catch (ApiException e) {
                    e.printStackTrace();
                    error = new AppError(e.getMessage());
                    collection = null;
                }
                return collection;
            }

            @Override
            protected void onPostExecute(CalendarCollection collection) {
                deliver(collection);
            }

            private void deliver(CalendarCollection collection) {
                if (collection != null) {
                    // Cached before the callback runs, so getCalendar and recordDates already see
                    // the new calendar inside onLoaded.
                    cacheCalendar(collection);
                    callback.onLoaded(collection);
                } else {
                    callback.onError(error);
                }
            }

        }.execute();
    }

    public void setCollectionListener(ThumbnailListener listener) {
        // Only one listener is kept; a new call replaces the previous one.
        collectionListener = listener;
    }

    public void addListener(PhotoEventDispatcher.PhotoListener listener) {
        dispatcher.addListener(listener);
    }

    /**
     * Held until takePendingMonth hands it over once.
     */
    public void setPendingMonth(MonthEntry month) {
        pendingMonth = month;
    }

    public void notifyPhoto(PhotoItem photoItem) {
        dispatcher.notifyListeners(photoItem);
    }

    public void fetchThumbnail(final PhotoItem photoItem, final PhotoCallback listener) {
        // Wraps the fetcher callback so the caller also gets the photo the bitmap or error belongs
        // to.
        bitmapFetcher.fetch(context, photoItem, new BitmapFetcher.Callback() {
            @Override
            public void onBitmap(Bitmap bmp) {
                listener.onBitmap(photoItem, bmp);
            }

            @Override
            public void onError(AppError error) {
                listener.onError(photoItem, error);
            }
        });
    }

    /** Loads photos in an album */
    public void loadAlbumPhotos(final Album album) {
        task = new AsyncTask<Void, Void, PhotoCollection>() {

            private AppError error;

            @Override
            protected PhotoCollection doInBackground(Void... params) {
                PhotoCollection collection;
                try {
                    collection = collectionCreator.loadAlbumPhotos(context, DriveType.getDriveType(context), album);
                } catch (ApiException e) {
                    error = new AppError(e.getMessage());
                    collection = null;
                }
                return collection;
            }

            @Override
            protected void onPostExecute(PhotoCollection collection) {
                deliver(collection);
            }

            private void deliver(PhotoCollection collection) {
                if (collection != null) {
                    collectionListener.onLoaded(collection);
                } else {
                    collectionListener.onError(error);
                }
            }

        }.execute();

    }

    /** Deletes an album on the printer */
    public void deleteAlbum(Album album, ActionCallback callback) {
        // An album is deleted as a record, keyed by its id.
        removeRecord(album.getId(), callback);
    }

    /**
     * Delivers a collection already in hand straight to the collection listener, on the caller's
     * thread and without a background task.
     */
    public void publishCollection(PhotoCollection collection) {
        if (collectionListener == null) {
            // Fails fast instead of dropping the collection when no listener is set.
            throw new RuntimeException("onCollectionListener required.");
        }
        collectionListener.onLoaded(collection);
    }

    /** Exports the collection to the given directory */
    public void copyPhotos(final PhotoCollection collection, final String tempDir, final ExportTask.ExportListener listener) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The export runs inside this background step, and exportTask is assigned here
                // rather than when copyPhotos is called. This task defines no onPostExecute; the
                // ExportListener is handed to ExportTask instead.
                exportTask = new ExportTask(context);
                exportTask.copyPhotos(collection, tempDir, listener);
                return null;
            }
        }.execute();
    }

    /** Exports the collection to the default directory. <br />
     *  Requires {@link ExportTask.ExportListener}. <br /> */
    public void copyPhotos(PhotoCollection collection, ExportTask.ExportListener listener) {
        copyPhotos(collection, PathUtils.getExternalRoot(), listener);
    }

    public void savePhotos(final PhotoCollection collection, final Album album, final ExportTask.ExportListener listener) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Same pattern as copyPhotos, so pause, cancel and resume then act on this save.
                exportTask = new ExportTask(context);
                exportTask.savePhotos(collection, album, listener);
                return null;
            }
        }.execute();

    }

    /** Applies the flag to the collection in the background, then reports success */
    public void setFlag(final PhotoCollection collection, final boolean flag, final ActionCallback callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // There is no error path: onSuccess follows once setAllSelected returns.
                collection.setAllSelected(flag);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                callback.onSuccess();
            }
        }.execute();
    }

    /** Registers files to calendar */
    public void addToDate(final PhotoCollection collection, final Date date, final LoadCallback callback) {
        new AsyncTask<Void, Void, FileListResult>() {
            @Override
            protected FileListResult doInBackground(Void... params) {
                // Failures come back inside the FileListResult rather than as an exception, and
                // both callbacks receive that same result object.
                return PhotoManager.PhotoManagerFactory.create(context).addToDate(collection.getPhotos(), date);
            }

            @Override
            protected void onPostExecute(FileListResult fileListResult) {
                if (fileListResult.hasError()) {
                    callback.onError(fileListResult);
                } else {
                    callback.onSuccess(fileListResult);
                }
            }
        }.execute();
    }

    public void loadPrinterAlbums(final AlbumSetCallback callback) {
        // Cleared first so a failed load leaves no earlier album set cached.
        cacheAlbums(null);
        task = new AsyncTask<Void, Void, AlbumSet>() {

            private AppError error;

            @Override
            protected AlbumSet doInBackground(Void... params) {
                AlbumSet albums;
                try {
                    albums = collectionCreator.loadAlbumList(PhotoController.this.context, DriveType.getDriveType(context));
                } catch (ApiException e) {
                    error = new AppError(e.getMessage());
                    albums = null;
                }
                return albums;
            }

            @Override
            protected void onPostExecute(AlbumSet collection) {
                deliver(collection);
            }

            private void deliver(AlbumSet collection) {
                if (collection != null) {
                    // Cached before the callback, so getAlbums returns this set inside onLoaded.
                    cacheAlbums(collection);
                    callback.onLoaded(collection);
                } else {
                    callback.onError(error);
                }
            }

        }.execute();
    }

    public void removeListener(PhotoEventDispatcher.PhotoListener listener) {
        dispatcher.removeListener(listener);
    }

    /** Writes the album's name and date to the printer */
    public void renameAlbum(final Album album, final ActionCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            private AppError error;

            @Override
            protected Boolean doInBackground(Void... params) {
                PhotoManager manager = PhotoManager.PhotoManagerFactory.create(context);
                try {
                    manager.renameAlbum(album);
                    return true;
                } catch (ApiException e) {
                    error = new AppError(e.getMessage());
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    callback.onSuccess();
                } else {
                    callback.onError(error);
                }
            }
        }.execute();
    }

    public void loadPrinterFiles(final PhotoCollection entries) {
        // Stored as the current load like the collection loads, and reports to the shared
        // collection listener.
        task = new AsyncTask<Void, Void, Boolean>() {

            private AppError error;

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // The boolean from loadFileInfo is the result; a PrinterException keeps its
                    // message, while a FileAccessException is reported as "no_storage".
                    return PrinterManager.getInstance(context).loadFileInfo(entries.getPhotos());
                } catch (PrinterException e) {
                    error = new AppError(e.getMessage());
                } catch (FileAccessException e) {
                    error = new AppError("no_storage");
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                deliver(success);
            }

            private void deliver(Boolean success) {
                if (success) {
                    // Delivers the same collection object that was passed in.
                    collectionListener.onLoaded(entries);
                } else {
                    collectionListener.onError(error);
                }
            }

        }.execute();
    }

    public void updateTrash(final SelectedPhotoCollection collection, final boolean trashed, final ActionCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            private AppError error;

            @Override
            protected Boolean doInBackground(Void... voids) {
                PhotoManager manager = PhotoManager.PhotoManagerFactory.create(context);
                try {
                    manager.updateTrashInBatches(collection.getPhotos(), trashed);
                    return true;
                } catch (ApiException e) {
                    error = new AppError(e.getMessage());
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    callback.onSuccess();
                } else {
                    callback.onError(error);
                }
            }
        }.execute();
    }

    public void setFavorite(final SelectedPhotoCollection collection, final boolean favorite, final ActionCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            private AppError error;

            @Override
            protected Boolean doInBackground(Void... params) {
                PhotoManager manager = PhotoManager.PhotoManagerFactory.create(context);
                try {
                    // Unlike the other actions here, the manager's boolean decides success, so a
                    // false return also goes to onError.
                    return manager.setFavorite(collection.getPhotos(), favorite);
                } catch (ApiException e) {
                    error = new AppError(e.getMessage());
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    callback.onSuccess();
                } else {
                    callback.onError(error);
                }
            }
        }.execute();
    }

    /**
     * Plain flags: this class stores and returns busy, ready and the sharing mode but never reads
     * them itself.
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void updateAlbum(final SelectedPhotoCollection collection, final Album album, final boolean add, final ActionCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            private AppError error;

            @Override
            protected Boolean doInBackground(Void... voids) {
                PhotoManager manager = PhotoManager.PhotoManagerFactory.create(context);
                try {
                    manager.updateAlbum(collection.getPhotos(), album, add);
                    return true;
                } catch (ApiException e) {
                    error = new AppError(e.getMessage());
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    callback.onSuccess();
                } else {
                    callback.onError(error);
                }
            }
        }.execute();
    }

    public long fetchThumbnailAsync(final PhotoItem photoItem, final PhotoCallback callback) {
        // Returns the long from fetchAsync, the value type cancelFetch takes, so a caller can
        // cancel this fetch later.
        return bitmapFetcher.fetchAsync(context, photoItem, new BitmapFetcher.Callback() {
            @Override
            public void onBitmap(Bitmap bmp) {
                callback.onBitmap(photoItem, bmp);
            }

            @Override
            public void onError(AppError error) {
                callback.onError(photoItem, error);
            }
        });
    }


    /**
     * Cancels the latest load and drops the collection listener if a load is stored, then clears
     * the cached albums; the cached calendar and pending values stay.
     */
    public void reset() {
        cancelLoad();
        cacheAlbums(null);
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public CalendarCollection getCalendar() {
        return viewSwitcher.getCalendar();
    }

    public void setPendingCollection(PhotoCollection collection) {
        pendingCollection = collection;
    }

    public AlbumSet getAlbums() {
        return viewSwitcher.getAlbums();
    }

    public void loadTrash() {
        loadPhotosOfType("trash");
    }

    public void loadRegistered() {
        loadPhotosOfType("registered");
    }

    public void loadFavorite() {
        loadPhotosOfType("favorite");
    }

    public void pauseExport() {
        if (exportTask != null) {
            exportTask.pause();
        }
    }

    public void cancelExport() {
        if (exportTask != null) {
            exportTask.cancel();
        }
    }

    public void resumeExport() {
        if (exportTask != null) {
            exportTask.resume();
        }
    }

    /**
     * One-shot handoff: a second call returns null until setPendingCollection is called again.
     */
    public PhotoCollection takePendingCollection() {
        PhotoCollection col = pendingCollection;
        pendingCollection = null;
        return col;
    }


    /**
     * Same one-shot handoff as takePendingCollection, for the pending month.
     */
    public MonthEntry takePendingMonth() {
        MonthEntry month = this.pendingMonth;
        pendingMonth = null;
        return month;
    }

    public void setSharingMode(boolean appSharingMode) {
        this.appSharingMode = appSharingMode;
    }

    public boolean isAppSharingMode() {
        return appSharingMode;
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Callback for loadCalendar, called on the UI thread.
     */
    public interface CalendarDataListener {
        void onLoaded(CalendarCollection collection);

        void onError(AppError error);
    }

    /**
     * Callback for loadDeviceAlbums and loadPrinterAlbums.
     */
    public interface AlbumSetCallback {

        void onLoaded(AlbumSet albums);

        void onError(AppError error);
    }

    /**
     * Shape of the shared collection listener and of the listener given to loadPhotoCollection.
     */
    public interface ThumbnailListener {

        void onLoaded(PhotoCollection loaded);

        void onError(AppError error);
    }

    /**
     * Callback for the single-photo fetch tasks; those tasks always pass a non-null error to
     * onError.
     */
    public interface FetchListener {
        void onFound(PhotoItem photoItem);

        void onError(AppError error);
    }

    /**
     * Callback for record, album, trash, favorite and flag actions; setFlag only ever calls
     * onSuccess.
     */
    public interface ActionCallback {
        void onSuccess();
        void onError(AppError error);
    }

    /**
     * Thumbnail callback; both methods carry the photo the result belongs to.
     */
    public interface PhotoCallback {
        void onBitmap(PhotoItem photoItem, Bitmap bitmap);
        void onError(PhotoItem photoItem, AppError error);
    }

    /**
     * Callback for addToDate; which method runs depends on FileListResult.hasError.
     */
    public interface LoadCallback {
        void onSuccess(FileListResult result);

        void onError(FileListResult result);
    }

    /**
     * Base for the single-photo tasks: doInBackground delegates to loadPhoto and onPostExecute to
     * postResult, and subclasses override those two hooks. As an inner class, each handle is tied
     * to the controller that created it.
     */
    public class FetchHandle extends AsyncTask<Void, Void, PhotoItem> {
        /**
         * Set on the UI thread in postResult.
         */
        boolean finished = false;

        @Override
        protected PhotoItem doInBackground(Void... params) {
            return loadPhoto(params);
        }

        protected PhotoItem loadPhoto(Void... params) {
            // Base hook with no lookup, so a plain handle delivers null.
            return null;
        }

        @Override
        protected void onPostExecute(PhotoItem photoItem) {
            postResult(photoItem);
        }

        protected void postResult(PhotoItem photoItem) {
            // Subclasses call this first, so the handle counts as finished before their listener
            // runs. If the task is cancelled, AsyncTask skips onPostExecute and the flag stays
            // false.
            super.onPostExecute(photoItem);
            finished = true;
        }

        /**
         * @return true until the result has been delivered */
        public boolean isRunning() {
            return !finished;
        }

    }
}
