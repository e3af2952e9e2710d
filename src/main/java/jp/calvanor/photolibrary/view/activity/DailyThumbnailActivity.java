/*
 * Shows the photos of one day as thumbnails, or the photos without a date when the intent flag
 * "key_no_date" is true. onCreate reads that flag, and loadDayData then takes one of two paths. In
 * no-date mode it hands the calendar's source collection straight to onLoaded. Otherwise it asks
 * the controller to load the day, and the result comes back through onLoaded or onError. Changing
 * dates runs onAction, then checkDateLimit, showChangeDateDialog, onEditCompleted and
 * PhotoController.addToDate. Its callbacks show a result dialog and update the model in
 * applyDateChange, and dialog confirmations come back to onConfirm by tag.
 */
package jp.calvanor.photolibrary.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.PhotoController;
import jp.calvanor.photolibrary.controller.analytics.Analytics;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.controller.etc.ErrorDialogHelper;
import jp.calvanor.photolibrary.etc.DateTimeUtil;
import jp.calvanor.photolibrary.model.PhotoItem;
import jp.calvanor.photolibrary.model.album.CalendarCollection;
import jp.calvanor.photolibrary.model.album.DatePhotoSection;
import jp.calvanor.photolibrary.model.album.PhotoCollection;
import jp.calvanor.photolibrary.model.album.SelectedPhotoCollection;
import jp.calvanor.photolibrary.model.album.SimplePhotoCollection;
import jp.calvanor.photolibrary.model.etc.FileListResult;
import jp.calvanor.photolibrary.view.dialog.DialogCallback;
import jp.calvanor.photolibrary.view.dialog.Dialogs;
import jp.calvanor.photolibrary.view.dialog.EditDialog;
import jp.calvanor.photolibrary.view.dialog.PhotoDialogFragment;
import jp.calvanor.photolibrary.view.dialog.ProgressHolder;

/**
 * 表示年月日のサムネイル表示クラス(1日)
 */
public class DailyThumbnailActivity extends jp.calvanor.photolibrary.view.activity.ThumbnailBaseActivity implements PhotoController.ThumbnailListener, DialogCallback, EditDialog.OnEditCompletedListener {

    /**
     * Set once in onCreate, default false. It chooses the collection type, title, flow name,
     * dialog model and result code throughout the class.
     */
    private boolean noDate;

    /**
     * Only written by the failure callback of a date change. onConfirm reads it so the result
     * summary can follow the error dialog.
     */
    private FileListResult lastResult;

    @Override
    protected String getLeftBarText() {
        return null;
    }

    @Override
    protected void onRightBarClick(int selectionCount) {
        // The flow name depends only on the mode; selectionCount is not used here.
        launchFlow(noDate ? "nodate" : "date");
    }

    /**
     * 日付変更を実行し、実行中はプログレスを表示する
     */
    @Override
    public void onEditCompleted(Bundle bundle) {
        // Shown before the asynchronous call; each callback dismisses it first.
        final ProgressHolder progress = ProgressHolder.forActivity(this);
        progress.show();

        // The edit dialog puts the new date under "date"; a value of another type would make this
        // cast throw ClassCastException.
        final Date date = (Date) bundle.getSerializable("date");
        SelectedPhotoCollection selected = selection.getSelectedCollection();
        //選択された写真の日付を変更する
        getController().addToDate(selected, date, new PhotoController.LoadCallback() {

            @Override
            public void onSuccess(FileListResult result) {
                // The completion dialog's tag makes onConfirm publish the selection later; the
                // model is updated right after the dialog is shown.
                progress.dismiss();

                /** 日付変更完了ダイアログ表示 **/
                showDateChangeResult(result);
                applyDateChange(result, date);
            }

            @Override
            public void onError(FileListResult result) {
                // Kept so the count summary can be shown once the user confirms the error dialog.
                lastResult = result;
                progress.dismiss();

                //日付変更失敗ダイアログを表示
                AppError error = result.getError();
                String title = error.getTitle(getApplicationContext());
                String message = error.getMessage(getApplicationContext());
                Dialogs.showMessageWithAction(DailyThumbnailActivity.this, title, message, "dialog_change_date_failed");

                // The model is updated even on error, so files that did change leave the view;
                // applyDateChange returns early when the file count is 0.
                applyDateChange(result, date);
            }
        });
    }

    /**
     * ダイアログのコールバック(日付変更完了 or 失敗後、写真なし)
     */
    @Override
    public void onConfirm(String tag) {
        // super.onConfirm runs for every tag after the local handling, and tags not listed here
        // reach only the base class.
        switch (tag) {
            /** 失敗時のダイアログ **/
            case "dialog_change_date_failed":
                showDateChangeResult(lastResult);
                break;
            /** 完了時のダイアログ **/
            case "dialog_change_date_completed":
                // Confirming the completion dialog, whether the change was full or partial, passes
                // the current selection to the controller.
                getController().publishCollection(selection);
                break;
            case "DIALOG_FINISH":
                // setNoDateResult sets the no-date result code before finishing, as on back.
                this.setNoDateResult();
                finish();
                break;
        }
        super.onConfirm(tag);
    }

    @Override
    public void onCancel(String tag) {
        super.onCancel(tag);
    }

    @Override
    public void onError(AppError error) {
        // Null arguments clear the fragment. Dropping selection makes refreshBottomBar leave the
        // title unset in date mode.
        showThumbnailFragment(null);
        selection = null;
        refreshBottomBar();

        ErrorDialogHelper.showError(this, error, true);
    }

    @Override
    public void onLoaded(PhotoCollection model) {
        // Assigned first because refreshBottomBar reads it through getDayModel.
        this.selection = model;
        Bundle args = new Bundle();
        // The key and the cast both follow noDate; for example, in date mode the model is stored
        // under DatePhotoSection.CLASS_NAME, and a model of another type would throw
        // ClassCastException.
        String key = noDate ? SimplePhotoCollection.CLASS_NAME : DatePhotoSection.CLASS_NAME;
        Serializable value = noDate ? (SimplePhotoCollection) model : (DatePhotoSection) model;
        args.putSerializable(key, value);
        showThumbnailFragment(args);

        refreshBottomBar();

        // An empty day or no-date list shows a dialog tagged "DIALOG_FINISH", which onConfirm
        // answers by setting the result and closing.
        if (model.isEmpty()) {
            Dialogs.showMessageWithAction(this, null, getString(R.string.dialog_message_no_photo), "DIALOG_FINISH");
        }
    }

    @Override
    protected void applyFavoriteState(boolean selectedFavorite, boolean isAQTour) {
        // Passes the favourite state through and tags the dialog with this class's name.
        new PhotoDialogFragment.DialogFactory(this).createOperationDialog(this, selectedFavorite, isAQTour, "DailyThumbnailActivity").show();
    }

    @Override
    public void onAction(String tag) {
        switch (tag) {
            case "TAG_MENU_CHANGE_DATE":
                // Counted before the limit check, so rejected attempts are counted too.
                Analytics.getInstance().recordCount("ChangeDate");

                // 日付編集ダイアログ表示
                if (checkDateLimit()) {
                    // The dialog opens only when the selection is within the limit.
                    showChangeDateDialog();
                }
                break;
        }
        super.onAction(tag);
    }

    private void showChangeDateDialog() {
        EditDialog.EditDialogBuilder builder = new EditDialog.EditDialogBuilder(this);
        // Its positive button reports to this activity as OnEditCompletedListener, which leads to
        // onEditCompleted. The date model is set after prepare and is null in no-date mode.
        builder.setType(1)
                .setTitle(getString(R.string.dialog_title_change_date))
                .setPositiveButton(getString(R.string.save), this)
                .prepare();
        builder.setDateModel(getDayModel());
        builder.create().show();
    }

    /***
     * 日付変更前の選択枚数の上限チェック
     */
    private boolean checkDateLimit() {

        // 選択枚数
        int pageNum = selection.countSelected();
        // Up to 9990 selected photos pass; 9991 shows the limit message and returns false.
        int multiplePrintLimit = 9990;

        if (pageNum > multiplePrintLimit) {
            Dialogs.showMessageWithTitle(this, getString(R.string.dialog_title_date_limit_number), getString(R.string.dialog_message_date_limit_number));
            return false;
        }
        return true;
    }

    /***
     * 日付単位の場合はモデルを、日付不明の場合はnullを返す
     */
    private DatePhotoSection getDayModel() {
        // The no-date collection has no day, so the dialog gets no date model.
        if (noDate) {
            return null;
        } else {
            // Valid only while the loaded model is a DatePhotoSection, which onLoaded
            // guarantees when noDate is false.
            return (DatePhotoSection) selection;
        }
    }

    @Override
    protected boolean isRightBarEnabled() {
        // The right bar is reported disabled on this screen.
        return false;
    }

    @Override
    protected void onLeftBarClick() {
    }

    @Override
    protected String getSelectAllMessage() {
        return getString(R.string.dialog_message_select_all_date);
    }

    @Override
    protected String getRightBarText() {
        // Sharing data takes priority over print settings; with neither, no label is returned.
        if (hasSharingData()) {
            return getString(R.string.next);
        }

        if (isPrintEnabled()) {
            return getString(R.string.print_settings);
        }

        return null;
    }

    @Override
    public void onBackRequested() {
        // The result code is set before the base class handles back.
        setNoDateResult();
        super.onBackRequested();
    }

    @Override
    protected void refreshBottomBar() {
        // No-date mode shows a fixed title. Date mode shows the formatted day once a model is
        // loaded, and before that no title is set.
        if (noDate) {
            setTitle(R.string.date_year_unknown);
        } else if (selection != null) {
            DatePhotoSection dayModel = getDayModel();
            String dateTitle = (dayModel != null) ? DateTimeUtil.formatDate(this, dayModel.getYear(), dayModel.getMonth(), dayModel.getDay()) : null;
            setTitle(dateTitle);
        }
        super.refreshBottomBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thumbnail);
        // Read before loadDayData because it chooses the load path.
        noDate = getIntent().getBooleanExtra("key_no_date", false);
        loadDayData();
    }

    private void loadDayData() {
        PhotoController controller = getController();
        // Registered before loading; in no-date mode onLoaded runs synchronously in this method.
        controller.setCollectionListener(this);

        if (noDate) {
            CalendarCollection col = controller.getCalendar();
            // Clears any earlier selection so the screen opens with nothing selected.
            col.getSource().deselectAll();
            onLoaded(col.getSource());
        } else {
            Intent data = getIntent();
            // A missing extra gives -1, which is passed to findByDay as it stands.
            int daypos = data.getIntExtra("key_day", -1);
            // The day position from the intent becomes a date id through the month returned by
            // takePendingMonth. The photos load asynchronously and arrive in onLoaded or onError.
            String dateId = getController().takePendingMonth().findByDay(daypos);
            getController().loadDatePhotos(dateId);
        }
    }

    private void setNoDateResult() {
        if (noDate) {
            // Only no-date mode sets a result code; date mode leaves the result unchanged.
            setResult(583317);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes this activity the shared controller's listener again, since other screens such as
        // the favourites screen set themselves as listener.
        getController().setCollectionListener(this);
    }

    private void applyDateChange(FileListResult result, Date date) {
        // No changed files means no model update and no date recorded.
        if (result.getFileCount() == 0)
            return;

        PhotoController controller = getController();
        if (noDate) {
            // 日付が変わったものをView(モデル)から削除する
            List<PhotoItem> files = result.getFiles();
            // In no-date mode the changed photos now have a date, so they leave both the calendar
            // source and the shown list.
            controller.getCalendar().removePhotos(files);
            selection.removePhotos(files);
        } else {
            // 変更後の日付が変わったものをView(モデル)から削除する
            Date oldDate = result.getFiles().get(0).getDate();
            if (!DateTimeUtil.isSameDay(oldDate, date)) {
                selection.removePhotos(result.getFiles());
            } else {
                selection.sortByDate();
            }
            // A day that is now empty is handed to recordDates instead of recordDate.
            if (selection.getPhotos().size() == 0) {
                // 0枚になったので日付移動を行う
                controller.recordDates(oldDate, date);
                return;
            }
        }
        // Reached in no-date mode and in date mode while photos remain.
        controller.recordDate(date);
    }

    /**
     * 日付変更完了ダイアログ
     */
    private void showDateChangeResult(FileListResult result) {
        // The change counts as complete only when the two counts are equal: 5 of 5 gives the
        // completion title and hides the message, while 3 of 5 gives the failure title and
        // message.
        int changed = (result.getFileCount() == result.getFolderCount()) ? 1 : 0;

        // タイトル及びメッセージ、ダイアログ表示
        View edit = View.inflate(this, R.layout.dialog_copy_finish, null);
        String title;
        TextView message = (TextView) edit.findViewById(R.id.CopyCompletionMessage);
        if (changed == 1) {
            title = getString(R.string.dialog_title_change_date_completed);
            message.setVisibility(View.GONE);
        } else {
            title = getString(R.string.dialog_title_fail_change_date);
            message.setText(R.string.dialog_message_fail_change_date);
        }

        TextView copyNumber = (TextView) edit.findViewById(R.id.CopyCompletionNumber);
        int successCount = result.getFileCount();
        int totalCount = result.getFolderCount();

        // For 3 of 5 this shows "3/5" followed by the sheet unit string.
        copyNumber.setText(String.format("%d/%d%s", successCount, totalCount, getString(R.string.sheet)));

        // Full and partial results use the same tag, so confirming either one makes onConfirm
        // publish the selection.
        new PhotoDialogFragment.DialogFactory(this).createCustomDialog(this, title, edit, "dialog_change_date_completed").show();
    }
}
