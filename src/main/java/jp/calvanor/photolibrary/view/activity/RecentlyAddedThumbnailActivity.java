/*
 * Shows the photos registered in the app as thumbnails once the printer's storage is ready.
 * PrinterStorageDialogController calls onFinish, which asks the shared controller to load, and the
 * result returns to onLoaded through the ThumbnailListener set in onCreate. onLoaded hands the
 * collection to the thumbnail fragment and keeps it as the selection the bottom bar works on. The
 * bar-text and click overrides set up the bottom bar for this screen, and TrashThumbnailActivity
 * reuses all of this with a different load and bar.
 */
package jp.calvanor.photolibrary.view.activity;

import android.os.Bundle;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.PhotoController;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.controller.etc.ErrorDialogHelper;
import jp.calvanor.photolibrary.controller.etc.PrinterStorageDialogController;
import jp.calvanor.photolibrary.model.album.ListPhotoCollection;
import jp.calvanor.photolibrary.model.album.PhotoCollection;
import jp.calvanor.photolibrary.view.dialog.PhotoDialogFragment;
import jp.calvanor.photolibrary.view.dialog.ProgressHolder;

/***
 * 最近追加した写真の閲覧画面クラス
 */
public class RecentlyAddedThumbnailActivity extends ThumbnailBaseActivity implements PhotoController.ThumbnailListener, PrinterStorageDialogController.StorageDialogCallback {

    private PrinterStorageDialogController observer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshBottomBar();
        setTitle(R.string.home_recently_added);
        getController().setCollectionListener(this);

        observer = new PrinterStorageDialogController(this, 0);
        observer.setCallback(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        observer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on each resume so that load results come to this screen while it is in
        // front.
        getController().setCollectionListener(this);
    }

    @Override
    public void onFinish() {
        ProgressHolder.forActivity(this).show();
        getController().loadRegistered();
    }

    @Override
    public void onChoice(int code) {
        finish();
    }

    @Override
    public void onLoaded(PhotoCollection loaded) {
        ProgressHolder.forActivity(this).dismiss();
        Bundle args = new Bundle();
        // The loaded collection must be a ListPhotoCollection, since it is cast to one to pass it
        // to the fragment.
        args.putSerializable(ListPhotoCollection.CLASS_NAME, (ListPhotoCollection) loaded);
        showThumbnailFragment(args);
        // Set before refreshBottomBar below, so the bar reflects the new collection.
        this.selection = loaded;
        if (loaded.isEmpty()) {
            showMessage(getString(R.string.dialog_message_no_photo));
        }
        refreshBottomBar();
    }

    @Override
    public void onError(AppError error) {
        ProgressHolder.forActivity(this).dismiss();
        ErrorDialogHelper.showError(this, error, true);
    }

    @Override
    protected String getLeftBarText() {
        return null;
    }

    @Override
    protected void onLeftBarClick() {
    }

    @Override
    protected String getRightBarText() {
        // Next wins over print settings when both apply; with neither, the bar has no right text.
        if (hasSharingData()) {
            return getString(R.string.next);
        }
        if (isPrintEnabled()) {
            return getString(R.string.print_settings);
        }
        return null;
    }

    @Override
    protected boolean isRightBarEnabled() {
        // False here, while the trash screen returns true so its button works with nothing
        // selected.
        return false;
    }

    @Override
    protected void onRightBarClick(int selectionCount) {
        launchFlow("recentlyadded");
    }

    @Override
    protected void applyFavoriteState(boolean selectedFavorite, boolean isAQTour) {
        new PhotoDialogFragment.DialogFactory(this).createOperationDialog(this, selectedFavorite, isAQTour, null).show();
    }

    @Override
    protected String getSelectAllMessage() {
        return getString(R.string.dialog_message_select_all_recent);
    }
}
