package jp.calvanor.photolibrary.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.PhotoController;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.controller.etc.ErrorDialogHelper;
import jp.calvanor.photolibrary.controller.etc.StorageManager;
import jp.calvanor.photolibrary.controller.export.ExportTask;
import jp.calvanor.photolibrary.controller.provider.ScannedFileProvider;
import jp.calvanor.photolibrary.etc.CommonUtil;
import jp.calvanor.photolibrary.etc.PathUtils;
import jp.calvanor.photolibrary.model.PhotoItem;
import jp.calvanor.photolibrary.model.album.PhotoCollection;
import jp.calvanor.photolibrary.model.album.SelectedPhotoCollection;
import jp.calvanor.photolibrary.view.dialog.PhotoDialogFragment;

/**
 * Copy photos to the smartphone and share them.
 * 
 */
public class CopyToShareActivity extends CopyProgressActivity implements PhotoController.ThumbnailListener {

    private boolean shareAfterCopy;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout albumLayout = (RelativeLayout) findViewById(R.id.albumLayout);
        TextView album = (TextView) findViewById(R.id.album);
        ImageView nextImageView = (ImageView) findViewById(R.id.nextImageView);

        // The destination is always the external root here; the row is disabled because it cannot
        // be changed.
        album.setText(PathUtils.getExternalRoot());
        album.setTextColor(ContextCompat.getColor(this, R.color.text_black));
        albumLayout.setEnabled(false);
        nextImageView.setVisibility(View.GONE);
        storage.setText(Build.MODEL);

        startJob(this);
    }

    /**
     * Generate a list of Uri and launch Share Intent.
     */
    private void shareImages() {
        String root = PathUtils.getExternalRoot();
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (PhotoItem photo : copyJob.getPhotos()) {
            // File paths are made by plain concatenation, so the root is expected to end with a
            // separator.
            File file = new File(root + photo.getFileName());
            try {
                Uri uri = ScannedFileProvider.getFileUri(this, file);
                uris.add(uri);
            } catch (IllegalArgumentException e) {
                // getFileUri refuses a file outside the provider's paths.
                e.printStackTrace();
            }
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        shareIntent.setType("image/*");
        // The progress dialog is dismissed only after the intent is built, just before the chooser
        // opens.
        dismissCalculating();

        startActivity(Intent.createChooser(shareIntent, "Share images to.."));
        
    }
    

    /**
     * Catch the OK at the dialog and share the copied images
     * when the copy succeeded.
     */
    @Override
    public void onConfirm(String tag) {
        // OK either shares or finishes, and the tag is then always passed to the superclass as
        // well.
        if(tag.equals("DIALOG_MESSAGE_OK")) {
            // Share after complete
            if (shareAfterCopy) {
                shareImages();
            } else {
                finish();
            }
        }
        super.onConfirm(tag);
    }

    /**
     * @see jp.calvanor.photolibrary.controller.PhotoController.ThumbnailListener#onError(AppError)
     */
    @Override
    public void onError(AppError e) {
        dismissCalculating();
        ErrorDialogHelper.showError(this, e, true);
    }

    /**
     * Invoked when PhotoController loads the album thumbnails.
     */
    @Override
    public void onLoaded(PhotoCollection photos) {
        // The controller has to deliver a SelectedPhotoCollection for this cast to work.
        copyJob = (SelectedPhotoCollection) photos;
        fileSize.setText(CommonUtil.formatFileSize(copyJob.getTotalSize()));
        // Passing false to the time estimate sets this destination apart from the printer copy,
        // which passes true.
        copyTime.setText(CommonUtil.formatRecordingTime(this, copyJob.getTotalSize(), false));

        dismissCalculating();

        copyButtonText.setEnabled(true);
        copyButtonText.setBackgroundColor(ContextCompat.getColor(this, R.color.background_button));
        
        // Phone capacity insufficient
        if (StorageManager.getExternalAvailableSize() < copyJob.getTotalSize()) {
            PhotoDialogFragment.DialogFactory factory = new PhotoDialogFragment.DialogFactory(this);
            
            factory.createMessageDialog(
                    this,
                    getString(R.string.dialog_title_error_capacity),
                    getString(R.string.dialog_message_error_capacity_smartphone),
                    getString(R.string.ok),
                    "DIALOG_FINISH",
                    null).show();
        }
    }

    @Override
    protected String getDestinationLabel() {
        return getString(R.string.destination_smartphone);
    }

    @Override
    protected String getAlbumName() {
        return getString(R.string.destination_folder);
    }

    @Override
    protected String getStorageSpace() {
        return CommonUtil.formatFileSize(StorageManager.getExternalAvailableSize());
    }
    
    @Override
    protected String getFileSize() {
        return null;
    }
    
    @Override
    protected String getCopyTime() {
        return null;
    }

    @Override
    protected void onCopyConfirmed() {
        finish();
    }

    /**
     * Copy the selected photos.
     */
    @Override
    protected void onCopyButtonClick() {
        
        PhotoController controller = getController();
        controller.copyPhotos(copyJob, new ExportTask.ExportListener() {

            @Override
            public void onStart() {
                enterCopyMode();
            }

            @Override
            public void onComplete(int copied, int total) {
                // Enter sharing app
                shareAfterCopy = true;
                // The flag is set before onCopyDone, so the OK on the completion dialog triggers
                // sharing.
                onCopyDone(copied, total);
            }

            @Override
            public void onProgress(int copied, int total, int percent) {
                updateProgress(copied, total, percent);
            }

            @Override
            public void onError(int copied, int total, AppError e) {
                // After a failure, OK just finishes instead of sharing part of the copy.
                shareAfterCopy = false;
                onCopyError(copied, total, e);
            }

            @Override
            public void onCancel() {
            }
        });

    }
}
