/*
 * Shows the favourite photos as thumbnails with a progress indicator while they load. onCreate
 * sets the title, registers this activity as the controller's listener and sets up a
 * PrinterStorageDialogController. Loading starts only when that controller calls onFinish, which
 * requests the favourites; the result arrives in onLoaded or onError, and both dismiss the
 * progress. Any choice reported through onChoice closes the screen, and onDestroy cancels the
 * storage controller.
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
 *お気に入り写真閲覧画面クラス
 *
 */
public class FavoriteThumbnailActivity extends ThumbnailBaseActivity implements PhotoController.ThumbnailListener, PrinterStorageDialogController.StorageDialogCallback {

    /**
     * Created in onCreate and cancelled in onDestroy. Its callbacks start loading through onFinish
     * or close the screen through onChoice.
     */
    private PrinterStorageDialogController observer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thumbnail);

        // ボトムバーセットアップ
        refreshBottomBar();

        // タイトル設定
        String title = getString(R.string.home_favorite);
        setTitle(title);

        // コントローラーの利用準備
        getController().setCollectionListener(FavoriteThumbnailActivity.this);

        // The callback is set right after construction so onFinish and onChoice reach this
        // activity.
        observer = new PrinterStorageDialogController(this, 0);
        observer.setCallback(this);

        // The loading indicator stays until onLoaded or onError dismisses it.
        ProgressHolder.forActivity(this).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the storage controller when the screen is destroyed.
        observer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // コントローラーの利用準備
        getController().setCollectionListener(FavoriteThumbnailActivity.this);
    }

    /***
     * 左ボタンテキスト取得
     */
    @Override
    protected String getLeftBarText() {
        return null;
    }

    @Override
    protected void onRightBarClick(int selectionCount) {
        // The flow name is fixed; selectionCount is not used here.
        launchFlow("favorite");
    }

    @Override
    protected boolean isRightBarEnabled() {
        return false;
    }

    @Override
    public void onError(AppError error) {
        // The error dialog is shown before the loading indicator is dismissed.
        ErrorDialogHelper.showError(this, error, true);
        ProgressHolder.forActivity(this).dismiss();
    }

    @Override
    public void onLoaded(PhotoCollection selection) {
        Bundle args = new Bundle();
        // The model must be a ListPhotoCollection, or this cast throws ClassCastException.
        args.putSerializable(ListPhotoCollection.CLASS_NAME, (ListPhotoCollection) selection);
        showThumbnailFragment(args);

        // Assigned before refreshBottomBar, which depends on the current selection.
        this.selection = selection;

        if (this.selection.isEmpty()) {
            // An empty list only shows a message; unlike the daily screen, this screen stays open.
            showMessage(getString(R.string.dialog_message_no_photo));
        }

        refreshBottomBar();

        ProgressHolder.forActivity(this).dismiss();
    }

    @Override
    protected void applyFavoriteState(boolean selectedFavorite, boolean isAQTour) {
        // Unlike the daily screen, this always passes false for selectedFavorite and no tag.
        new PhotoDialogFragment.DialogFactory(this).createOperationDialog(this, false, isAQTour, null).show();
    }

    @Override
    public void onChoice(int which) {
        // Every choice closes the screen, whatever value which has.
        finish();
    }

    @Override
    protected void onLeftBarClick() {
    }

    @Override
    protected String getSelectAllMessage() {
        return getString(R.string.dialog_message_select_all_favorite);
    }

    @Override
    protected String getRightBarText() {
        if (hasSharingData()) {
            return getString(R.string.next);
        }

        if (isPrintEnabled()) {
            return getString(R.string.print_settings);
        }

        return null;
    }

    @Override
    public void onFinish() {
        // Starts the favourites load; the result comes back through onLoaded or onError.
        getController().loadFavorite();
    }
}
