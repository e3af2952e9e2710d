/*
 * Reuses the recently-added screen's storage wait, loading and display, but loads the trash in
 * onFinish and gives the bottom bar two actions. The left bar restores the selected photos. The
 * right bar asks for confirmation, and then onConfirm empties the trash. After each action
 * succeeds, the same collection is changed locally and published again through the controller so
 * the thumbnails follow it.
 */
package jp.calvanor.photolibrary.view.activity;

import android.os.Bundle;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.PhotoController;
import jp.calvanor.photolibrary.controller.analytics.Analytics;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.controller.etc.ErrorDialogHelper;
import jp.calvanor.photolibrary.model.album.SelectedPhotoCollection;
import jp.calvanor.photolibrary.view.dialog.PhotoDialogFragment;
import jp.calvanor.photolibrary.view.dialog.ProgressHolder;

/***
 * ごみ箱の写真の閲覧画面クラス<br>
 * 最近追加した写真と同じく読み込んで表示する。左バーで選択した写真を戻し、右バーでごみ箱を空にする
 */
public class TrashThumbnailActivity extends RecentlyAddedThumbnailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.home_trash);
    }

    @Override
    public void onFinish() {
        ProgressHolder.forActivity(this).show();
        // Replaces the registered-photo load; the result still arrives in the inherited onLoaded.
        getController().loadTrash();
    }

    @Override
    protected String getLeftBarText() {
        return getString(R.string.trash_restore);
    }

    /**
     * 選択した写真をごみ箱から戻す
     */
    @Override
    protected void onLeftBarClick() {
        Analytics.getInstance().recordCount("RestoreTrash");
        // Held in a final local so the callback can remove the same collection that was passed to
        // updateTrash.
        final SelectedPhotoCollection photos = selection.getSelectedCollection();
        final ProgressHolder progressHolder = ProgressHolder.forActivity(this);
        progressHolder.show();
        // False sends the photos out of the trash rather than into it.
        getController().updateTrash(photos, false, new PhotoController.ActionCallback() {
            @Override
            public void onSuccess() {
                progressHolder.dismiss();
                selection.removePhotos(photos.getPhotos());
                // Published again so the shown thumbnails drop the restored photos; on error
                // nothing is removed.
                getController().publishCollection(selection);
            }

            @Override
            public void onError(AppError error) {
                progressHolder.dismiss();
                ErrorDialogHelper.showError(TrashThumbnailActivity.this, error);
            }
        });
    }

    @Override
    protected String getRightBarText() {
        return getString(R.string.trash_empty);
    }

    /**
     * ごみ箱を空にするのは、選択がなくてもできる
     */
    @Override
    protected boolean isRightBarEnabled() {
        return true;
    }

    @Override
    protected void onRightBarClick(int selectionCount) {
        // Only a confirm carrying this dialog's tag reaches the emptying code in onConfirm.
        new PhotoDialogFragment.DialogFactory(this).createCallbackDialog(this,
                getString(R.string.trash_empty), getString(R.string.dialog_message_empty_trash),
                getString(R.string.ok), getString(R.string.cancel), "DIALOG_EMPTY_TRASH", null).show();
    }

    @Override
    public void onConfirm(String tag) {
        // Other tags fall through to the inherited handling.
        if (!tag.equals("DIALOG_EMPTY_TRASH")) {
            super.onConfirm(tag);
            return;
        }
        Analytics.getInstance().recordCount("EmptyTrash");
        final ProgressHolder progressHolder = ProgressHolder.forActivity(this);
        progressHolder.show();
        // The whole loaded collection is passed, not only the selected photos.
        getController().emptyTrash(selection, new PhotoController.ActionCallback() {
            @Override
            public void onSuccess() {
                progressHolder.dismiss();
                // Cleared only after success, so a failure leaves every photo shown.
                selection.clear();
                getController().publishCollection(selection);
            }

            @Override
            public void onError(AppError error) {
                progressHolder.dismiss();
                ErrorDialogHelper.showError(TrashThumbnailActivity.this, error);
            }
        });
    }

    /**
     * 左バーが文字なので操作アイコンは出ない
     */
    @Override
    protected void applyFavoriteState(boolean selectedFavorite, boolean isAQTour) {
    }

    @Override
    protected String getSelectAllMessage() {
        return getString(R.string.dialog_message_select_all_trash);
    }
}
