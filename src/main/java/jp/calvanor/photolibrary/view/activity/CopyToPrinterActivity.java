package jp.calvanor.photolibrary.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.PhotoController;
import jp.calvanor.photolibrary.controller.analytics.Analytics;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.controller.etc.ErrorDialogHelper;
import jp.calvanor.photolibrary.controller.etc.PrinterStorageDialogController;
import jp.calvanor.photolibrary.controller.export.ExportTask;
import jp.calvanor.photolibrary.controller.printer.PrinterManager;
import jp.calvanor.photolibrary.etc.CommonUtil;
import jp.calvanor.photolibrary.etc.DriveType;
import jp.calvanor.photolibrary.etc.ThumbnailCache;
import jp.calvanor.photolibrary.model.album.Album;
import jp.calvanor.photolibrary.model.album.PhotoCollection;
import jp.calvanor.photolibrary.model.album.SelectedPhotoCollection;
import jp.calvanor.photolibrary.view.dialog.Dialogs;
import jp.calvanor.photolibrary.view.dialog.PhotoDialogFragment;

/**
 * Copy photos from smartphone to the printer.
 * 
 */
public class CopyToPrinterActivity extends CopyProgressActivity implements
        PhotoController.ThumbnailListener, PrinterStorageDialogController.StorageDialogCallback {

    private String albumName;
    /**
     * Makes sure the printer is connected only on the first resume that has no connection yet.
     */
    private boolean started = false;
    private PrinterStorageDialogController storageController;
    private TextView albumNameText;    // Text field of album name 
    
    private Album album;
    private BroadcastReceiver finishReceiver;


    /**
     * Destroy activity
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is registered in onCreate with no condition, so it is always unregistered
        // here.
        unregisterReceiver(finishReceiver);
        if (storageController != null) {
            // Null until photos load, because the storage controller is only made in
            // onPhotosLoaded.
            storageController.cancel();
        }
    }


    /**
     * @see jp.calvanor.photolibrary.controller.PhotoController.ThumbnailListener#onError(AppError)
     */
    @Override
    public void onError(AppError e) {
        dismissCalculating();
        ErrorDialogHelper.showError(this, e);
        invalidateOptionsMenu();
    }

    /**
     * Invoked when PhotoController loads the album thumbnails.
     */
    @Override
    public void onLoaded(PhotoCollection photos) {
        dismissCalculating();

        // This cast means the controller has to deliver a SelectedPhotoCollection to this
        // listener.
        copyJob = (SelectedPhotoCollection) photos;
        storageController = new PrinterStorageDialogController(
                this, 1);
        storageController.setCallback(this);
    }

    /**
     * Invoked when user makes a choice/cancels the operation via dialog.
     */
    @Override
    public void onChoice(int position) {
        finish();
    }

    /**
     * Invoked when the printer storage is ready. Shows its type and free space.
     */
    @Override
    public void onFinish() {
        // From now on the album row shows the destination chooser arrow; see populateInfo.
        finishPending = true;
        populateInfo();
        storage = (TextView) findViewById(R.id.storage);
        // A drive type of 0 shows the USB label; every other value shows the memory card label.
        if (DriveType.getDriveType(this) == 0) {
            storage.setText(getString(R.string.storage_usb));
        } else {
            storage.setText(getString(R.string.storage_memory_card));
        }
        long freeSpace = PrinterManager.getInstance(this).getFreeSpace();
        storageSpace.setText(CommonUtil.formatFileSize(freeSpace));
        copyButtonText.setEnabled(true);
        copyButtonText.setBackgroundColor(ContextCompat.getColor(this, R.color.background_button));

        // Printer storage capacity insufficient
        if (freeSpace < copyJob.getTotalSize()) {
            new PhotoDialogFragment.DialogFactory(this)
                    .createMessageDialog(this, getString(R.string.dialog_title_error_capacity),
                    getString(R.string.dialog_message_error_capacity_storage), getString(R.string.ok), "DIALOG_FINISH",
                    null).show();
        }
        invalidateOptionsMenu();
    }

    @Override
    protected String getDestinationLabel() {
        return getString(R.string.destination_storage);
    }

    @Override
    protected String getAlbumName() {
        return getString(R.string.destination_album);
    }

    @Override
    protected String getStorageSpace() {
        return null;
    }

    @Override
    protected String getFileSize() {
        return CommonUtil.formatFileSize(copyJob.getTotalSize());
    }

    @Override
    protected String getCopyTime() {
        return CommonUtil.formatRecordingTime(this, copyJob.getTotalSize(), true);
    }

    /**
     * Copy confirmed, broadcast the app finish request.
     */
    @Override
    protected void onCopyConfirmed() {
        // Every activity that registered for this action finishes, this one included.
        Intent intent = new Intent("jp.calvanor.photolibrary.APP_FINISH");
        this.sendBroadcast(intent);
    }

    /**
     * Hook method for Copy button click.
     */
    @Override
    protected void onCopyButtonClick() {
        
        Analytics.getInstance().recordToPrinter(copyJob.getCount());
        
        getController().savePhotos(copyJob, album, new ExportTask.ExportListener() {

            @Override
            public void onStart() {
                enterCopyMode();
            }

            @Override
            public void onComplete(int copied, int total) {
                onCopyDone(copied, total);
            }

            @Override
            public void onProgress(int copied, int total, int percent) {
                updateProgress(copied, total, percent);
            }

            @Override
            public void onError(int copied, int total, AppError e) {
                if (e.isAlbumNotFound()) {
                    String title = getString(R.string.dialog_title_error_no_album);
                    String message = getString(R.string.dialog_message_error_already_deleted_album, album.getName());
                    Dialogs.showMessageWithAction(CopyToPrinterActivity.this, title, message,
                            "DIALOG_COPY_FAILED");
                }
                onCopyError(copied, total, e);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    protected void populateInfo() {
        super.populateInfo();

        RelativeLayout albumLayout = (RelativeLayout) findViewById(R.id.albumLayout);
        albumNameText = (TextView) findViewById(R.id.album);
        ImageView nextImageView = (ImageView) findViewById(R.id.nextImageView);
        albumNameText.setTextColor(ContextCompat.getColor(this, R.color.text_link_color));
        albumLayout.setEnabled(true);
        // Before storage is ready the arrow stays hidden and the album name is left unchanged, so
        // it may still be null.
        if (!finishPending) {
            nextImageView.setVisibility(View.GONE);
        } else if (albumName == null) {
            albumName = getString(R.string.unselected);
            nextImageView.setVisibility(View.VISIBLE);
        }

        albumNameText.setText(albumName);
        albumLayout.setOnClickListener(new View.OnClickListener() {

            /**
             * Invoked when the user press the album row to change copy
             * destination.
             */
            @Override
            public void onClick(View v) {
                // Rate limiting stops a double tap from opening two album choosers.
                if (rateLimiter.isRunning())
                    return;
                rateLimiter.start();

                Intent i = new Intent(CopyToPrinterActivity.this, AlbumListActivity.class);
                i.putExtra("INTENT_KEY_INDEX", 4);
                // for displaying the number of photos when returning.
                getController().setPendingCollection(copyJob);
                startActivityForResult(i, 123);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        
        case 123:
            if (resultCode == RESULT_OK) {
                // Change album
                Bundle bundle = data.getExtras();
                // The album picked in the chooser becomes the copy destination; a null result
                // keeps the previous one.
                Album chosen = (Album) bundle.getSerializable(Album.CLASS_NAME);
                if (chosen != null) {
                    album = chosen;
                    albumName = album.getName();
                    albumNameText.setText(albumName);
                }
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.calvanor.photolibrary.APP_FINISH");
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(finishReceiver, intentFilter);

        // Being recreated from saved state closes the whole flow by broadcasting the finish
        // action, and this activity is closed with it.
        if (savedInstanceState != null) {
            Intent intent = new Intent("jp.calvanor.photolibrary.APP_FINISH");
            this.sendBroadcast(intent);
        }

        ThumbnailCache.initialize(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Once connected, later resumes do nothing.
        if (isPrinterConnected())
            return;

        if (!started) {
            connectPrinter(copyJob);
            started = true;
        }
    }

    /**
     * Connect printer.
     * @param collection
     */
    private void connectPrinter(PhotoCollection collection) {
        showCalculating(false);
        PhotoController controller = getController();
        controller.loadPhotoCollection(collection.getPhotos(), this);

        // The copy screen is shown at once while the printer connects and the photos load in the
        // background.
        populateInfo();
    }

}
