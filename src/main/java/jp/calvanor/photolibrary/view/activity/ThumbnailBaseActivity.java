/*
 * Runs a grid of thumbnails the user can select, hosted in a ThumbnailFragment, and keeps the
 * bottom bar and the options menu in step with the current PhotoCollection selection. Menu, bar
 * and dialog actions become PhotoController calls or screen launches. Confirmations go through
 * callback dialogs whose tags come back in onConfirm, which then trashes, selects all, finishes or
 * shares. Subclasses supply the bar labels, the select-all message and what the bar taps do. A
 * Bundle extra read in onCreate switches the screen into sharing mode, which takes over the print
 * path, hides the left bar icon and lets printer-error results close the screen with that result.
 */
package jp.calvanor.photolibrary.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.PhotoController;
import jp.calvanor.photolibrary.controller.PrintFunctionManager;
import jp.calvanor.photolibrary.controller.analytics.Analytics;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.controller.etc.ErrorDialogHelper;
import jp.calvanor.photolibrary.controller.etc.PhotoEventDispatcher;
import jp.calvanor.photolibrary.controller.printapi.PrintConstants;
import jp.calvanor.photolibrary.etc.LibraryConstants;
import jp.calvanor.photolibrary.etc.TimedFlag;
import jp.calvanor.photolibrary.model.PhotoItem;
import jp.calvanor.photolibrary.model.album.PhotoCollection;
import jp.calvanor.photolibrary.model.album.SelectedPhotoCollection;
import jp.calvanor.photolibrary.view.dialog.DialogCallback;
import jp.calvanor.photolibrary.view.dialog.Dialogs;
import jp.calvanor.photolibrary.view.dialog.PhotoDialogFragment;
import jp.calvanor.photolibrary.view.dialog.ProgressHolder;
import jp.calvanor.photolibrary.view.parts.ThumbnailFragment;

/**
 * Registered as a PhotoController listener from onCreate until onDestroy, so photo events refresh
 * the bottom bar. As DialogCallback it receives the confirm and cancel of the callback dialogs it
 * opens with itself as target.
 */
public abstract class ThumbnailBaseActivity extends WiFiDirectActivity implements PhotoEventDispatcher.PhotoListener, DialogCallback {

    /**
     * Set in onDestroy; showThumbnailFragment checks it so no fragment transaction starts on a
     * destroyed screen.
     */
    private boolean destroyed;
    /**
     * Closes this screen on the app-wide finish broadcast; registered in onCreate and unregistered
     * in onDestroy.
     */
    private BroadcastReceiver appFinishReceiver;

    //View
    private ThumbnailFragment thumbnailFragment;

    // controller
    private PhotoController photoController;
    /**
     * Only asked whether a print function version exists, which decides whether the print path in
     * launchPrintOrCopy is open.
     */
    private PrintFunctionManager printController;



    /**
     * Read by refreshBottomBar only when nothing is selected: true keeps the right text tappable
     * with zero photos selected.
     */
    protected abstract boolean isRightBarEnabled();

    protected abstract String getRightBarText();

    protected abstract String getLeftBarText();

    /**
     * 右バー処理
     */
    protected abstract void onRightBarClick(int selectionCount);

    /**
     * 左バー処理
     */
    protected abstract void onLeftBarClick();

    /**
     * お気に入り設定処理
     *
     * @param selectedFavorite 選択したすべての写真に対し、お気に入り設定する場合true <br/>
     *                         false : 選択したすべての写真に対し、お気に入り解除する場合false
     * @param isAQTour         Aq tour表示のお気に入り設定の場合true <br/>
     *                         AQ tour非表示のお気に入り設定の場合false
     */
    protected abstract void applyFavoriteState(boolean selectedFavorite, boolean isAQTour);

    /**
     * Copy/Print 画面を表示する
     *
     * @param albumName アルバム名
     * @param albumId   AlbumItemオブジェクトのid
     */
    protected void launchPrintOrCopy(String albumName, long albumId) {
        // Sharing mode wins over printing: the selection goes to the copy screen as the
        // controller's pending collection, the sharing Bundle is passed on, and request code 0
        // lets onActivityResult close this screen on a printer-error result.
        if (this.hasSharingData()) {
            Analytics.getInstance().recordCount("CopyToSmartPhone");
            Intent intent = new Intent(this, CopyToSmartPhoneActivity.class);
            getController().setPendingCollection(selection.getSelectedCollection());
            intent.putExtra("app_sharing_extra_data", this.sharingExtraData);
            startActivityForResult(intent, 0);
        } else if (isPrintEnabled()) {
            Intent intent = new Intent(this, PrintSettingActivity.class);
            SelectedPhotoCollection photos = selection.getSelectedCollection();
            intent.putExtra(SelectedPhotoCollection.CLASS_NAME, photos);
            intent.putExtra(PrintConstants.className, albumName);
            intent.putExtra("album", albumId);
            startActivity(intent);
        } else {
            // With neither sharing data nor a print function the tap only logs.
            Log.e("ThumbnailActivity", "onClickBottomBarRightText() called. But Print function is disable.");
        }
    }

    /**
     * Starts the same flow with album id 0, which only the print branch passes on.
     */
    protected void launchFlow(String albumName) {
        launchPrintOrCopy(albumName, 0);
    }

    /**
     * メニュー操作を処理する
     */
    @Override
    public void onAction(String buttonKind) {
        // Tags are first mapped to numbers; an unknown tag keeps -1 and falls to the default
        // branch, which does nothing.
        int id = -1;
        switch (buttonKind) {
            case "TAG_MENU_SAVE_FAVORITE" :
                id = 0;
                break;
            case "TAG_MENU_DESELECT_FAVORITE" :
                id = 1;
                break;
            case "TAG_MENU_ADD_ALBUM" :
                id = 2;
                break;
            case "TAG_MENU_DELETE_FROM_ALBUM" :
                id = 3;
                break;
            case "TAG_MENU_COPY_SMARTPHONE" :
                id = 4;
                break;
            case "TAG_MENU_MOVE_TRASH" :
                id = 5;
                break;
            case "TAG_MENU_APP_SHARING" :
                id = 6;
                break;
        }

        Intent intent;
        // Cases that open a dialog or change favorites return at once; only add-to-album and
        // copy-to-smartphone break out to the shared tail that hands the selection to the next
        // screen.
        switch (id) {
            case 0: {
                // お気に入りに登録
                Analytics.getInstance().recordCount("AddFavorite");
                // The favorite limit is checked only when adding; removing favorites is never
                // blocked here.
                if (checkFavoriteLimit()) {
                    setFavorite(true);
                }
                return;
            }
            case 1: {
                // お気に入り解除
                Analytics.getInstance().recordCount("DeleteFavorite");
                setFavorite(false);
                return;
            }
            case 2: {
                //アルバムに追加
                Analytics.getInstance().recordCount("AddAlbum");
                intent = new Intent(ThumbnailBaseActivity.this, AlbumListActivity.class);
                intent.putExtra("INTENT_KEY_INDEX", 3);
                break;
            }
            case 3: {
                // アルバムから削除
                Analytics.getInstance().recordCount("DeleteAlbum");
                String dialogTitle = getString(R.string.menu_delete_from_album);
                String dialogMessage = getString(R.string.dialog_message_delete_from_album);
                String yesLabel = getString(R.string.ok);
                String noLabel = getString(R.string.cancel);
                new PhotoDialogFragment.DialogFactory(this).createCallbackDialog(this, dialogTitle, dialogMessage,
                        yesLabel, noLabel, "DIALOG_DELETE_ALBUM", null).show();
                return;
            }
            case 4: {
                // Copy to Smart device
                Analytics.getInstance().recordCount("CopyToSmartPhone");
                intent = new Intent(ThumbnailBaseActivity.this, CopyToSmartPhoneActivity.class);
                break;
            }
            case 5: {
                // ごみ箱へ移動
                Analytics.getInstance().recordCount("MoveToTrash");
                // The selected count is the format argument of the message, e.g. 12 selected
                // photos pass "12"; confirming reaches onConfirm, which trashes the selection.
                String dialogMessage = getString(R.string.dialog_message_move_to_trash, String.valueOf(selection.countSelected()));
                String dialogTitle = getString(R.string.dialog_title_move_to_trash);
                String yesLabel = getString(R.string.ok);
                String noLabel = getString(R.string.cancel);
                new PhotoDialogFragment.DialogFactory(this).createCallbackDialog(this, dialogTitle, dialogMessage,
                        yesLabel, noLabel, "DIALOG_MOVE_TO_TRASH", null).show();
                return;
            }
            case 6: {
                // 共有
                share();
                return;
            }
            default: {
                return;
            }
        }
        // The selection is stored on the shared controller before the screen starts, so the
        // launched screen reads it from there rather than from the intent.
        SelectedPhotoCollection selected = selection.getSelectedCollection();
        getController().setPendingCollection(selected);
        startActivity(intent);
    }

    /**
     * Above the share limit only the limit dialog appears and nothing is recorded; confirming the
     * share dialog opens CopyToShareActivity from onConfirm.
     */
    private void share() {
        if (checkShareLimit()) {
            Analytics.getInstance().recordCount("Share");
            String dialogTitle = getString(R.string.title_activity_copy_share);
            String dialogMessage = getString(R.string.dialog_message_share);
            String yesLabel = getString(R.string.ok);
            String noLabel = getString(R.string.cancel);
            new PhotoDialogFragment.DialogFactory(this).createCallbackDialog(this, dialogTitle, dialogMessage,
                    yesLabel, noLabel, "DIALOG_SHARE_APP", null).show();
        }
    }

    @Override
    public void onCancel(String tag) {}

    @Override
    public void onConfirm(String tag) {
        // The select-all branch also rebuilds the menu, because which menu is shown depends on
        // whether every photo is checked.
        switch (tag) {
            case "DIALOG_MOVE_SCREEN_PROCESSING_CANCEL": {
                this.finish();
                break;
            }
            // Trashes the selection as it is at confirm time, not as it was when the dialog
            // opened.
            case ThumbnailBaseActivity.DIALOG_MOVE_TO_TRASH: {
                moveToTrash(selection.getSelectedCollection());
                break;
            }
            case ThumbnailBaseActivity.DIALOG_SELECT_ALL: {
                selectAll(true);
                invalidateOptionsMenu();
                break;
            }
            case ThumbnailBaseActivity.DIALOG_FINISH: {
                this.finish();
                break;
            }
            case ThumbnailBaseActivity.DIALOG_SHARE_APP: {
                Intent intent = new Intent(this, CopyToShareActivity.class);
                SelectedPhotoCollection selected = selection.getSelectedCollection();
                getController().setPendingCollection(selected);
                startActivity(intent);
                break;
            }
        }
    }

    //コントローラー
    PhotoCollection selection;
    /**
     * False while a select-all or deselect-all request runs; onOptionsItemSelected drops menu taps
     * until a callback sets it back.
     */
    private boolean operationEnabled = true;

    //フラグ   
    private TimedFlag clickGuard = new TimedFlag(2000);

    //テキストフィールド
    TextView bottomBarRightText;
    /**
     * Both bar texts are looked up again on each refreshBottomBar call; showDialog uses them, so
     * refreshBottomBar must have run at least once before a message dialog is shown.
     */
    TextView bottomBarLeftText;


    /**
     * Uses the finish tag, so confirming the message closes the screen through onConfirm.
     */
    protected void showErrorDialog(String message, String title) {
        showDialog(message, title, ThumbnailBaseActivity.DIALOG_FINISH);
    }

    /**
     * After a message dialog opens, both bar texts are disabled and grayed; they stay so until the
     * next refreshBottomBar call sets them again from the selection count.
     */
    protected void showDialog(String message, String title, String dialogName) {
        new PhotoDialogFragment.DialogFactory(this).createMessageDialog(
                this, title, message,
                "OK", dialogName, null).show();

        // ボトムバーを無効にする。

        bottomBarRightText.setEnabled(false);
        bottomBarLeftText.setEnabled(false);
        bottomBarRightText.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.text_gray));
        bottomBarLeftText.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.text_gray));
    }

    /* Dialog Name */
    private static final String DIALOG_MOVE_TO_TRASH = "DIALOG_MOVE_TO_TRASH";
    /**
     * Tags compared in onConfirm; onAction and share pass the same values as string literals, so a
     * changed value must be changed there too.
     */
    private static final String DIALOG_SELECT_ALL = "DIALOG_SELECT_ALL";
    private static final String DIALOG_FINISH = "DIALOG_FINISH";
    private static final String DIALOG_SHARE_APP = "DIALOG_SHARE_APP";

    /**
     * The first call creates the fragment with args and places it in the layout; later calls only
     * refresh it and ignore args. commitAllowingStateLoss lets that commit go through even after
     * state was saved. The menu is rebuilt because onCreateOptionsMenu shows an empty menu until
     * the fragment exists.
     */
    protected void showThumbnailFragment(Bundle args) {
        if (destroyed) {
            return;
        }
        if (thumbnailFragment == null) {
            thumbnailFragment = new ThumbnailFragment();
            thumbnailFragment.setArguments(args);
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.thumbnailRelativeLayout, thumbnailFragment)
                    .commitAllowingStateLoss();
        } else {
            thumbnailFragment.refresh();
        }
        invalidateOptionsMenu();
    }

    /**
     * Every photo event, whatever the photo, reruns refreshBottomBar so the count and enabled
     * states follow the selection.
     */
    @Override
    public void onPhoto(PhotoItem photo) {
        refreshBottomBar();
    }

    /**
     * Sets or clears the flag on the whole collection through the controller while a progress
     * overlay is shown.
     */
    private void selectAll(boolean select) {
        // Menu actions stay disabled and the progress shown until either callback comes.
        operationEnabled = false;
        final ProgressHolder progressHolder = ProgressHolder.forActivity(this);
        progressHolder.showWithoutText();
        photoController.setFlag(selection, select, new PhotoController.ActionCallback() {
            @Override
            public void onSuccess() {
                operationEnabled = true;
                progressHolder.dismiss();
                refreshBottomBar();
                // Only success redraws the grid and bar; on error they are left as they were and
                // an error dialog is shown.
                thumbnailFragment.refresh();
            }

            @Override
            public void onError(AppError error) {
                operationEnabled = true;
                progressHolder.dismiss();
                ErrorDialogHelper.showError(ThumbnailBaseActivity.this, error);
            }
        });
    }

    /**
     * Sets or clears favorite on the selected photos behind a progress overlay; unlike selectAll
     * it leaves menu actions enabled.
     */
    private void setFavorite(boolean favorite) {
        final ProgressHolder progressHolder = ProgressHolder.forActivity(this);
        progressHolder.showWithoutText();
        final SelectedPhotoCollection selected = selection.getSelectedCollection();
        photoController.setFavorite(selected, favorite, new PhotoController.ActionCallback() {
            @Override
            public void onSuccess() {
                progressHolder.dismiss();
                // お気に入りActivityの場合は、選択したファイルをお気に入りから削除する
                if (ThumbnailBaseActivity.this instanceof FavoriteThumbnailActivity) {
                    // Photos that are no longer marked leave the collection, and the updated
                    // collection is published to listeners so the grid drops them; other screens
                    // only redraw the bar.
                    selection.removeUnmarked();
                    getController().publishCollection(selection);
                    return;
                } else {
                    refreshBottomBar();
                }
            }

            @Override
            public void onError(AppError error) {
                progressHolder.dismiss();
                // An over-limit error from the controller gets the same limit dialog that
                // checkFavoriteLimit shows; other errors go to the generic error dialog.
                if (error.isOverAttribLimit()) {
                    Dialogs.showResourceMessage(ThumbnailBaseActivity.this,
                            R.string.dialog_title_favorite_limit_number, R.string.dialog_message_favorite_limit_number);
                } else {
                    ErrorDialogHelper.showError(ThumbnailBaseActivity.this, error);
                }
                return;
            }
        });
    }

    /**
     * Looks the bar views up again on each call, shows an icon or a text per side, enables
     * controls from the selection count and rebinds all four click listeners.
     */
    protected void refreshBottomBar() {
        // 左下画像
        ImageView bottomLeftImage = (ImageView) findViewById(R.id.bottomLeftImageView);
        // 右下画像
        ImageView bottomRightImage = (ImageView) findViewById(R.id.bottomRightImageView);
        // 左下文字
        bottomBarLeftText = (TextView) findViewById(R.id.bottomBarLeftTextView);
        // 右下文字
        bottomBarRightText = (TextView) findViewById(R.id.bottomBarRightTextView);
        // 選択枚数
        TextView selectSheets = (TextView) findViewById(R.id.selectSheets);

        // A null left text means an icon is shown instead of text; the same rule applies to the
        // right side with getRightBarText.
        if (getLeftBarText() == null) {
            bottomLeftImage.setVisibility(View.VISIBLE);
            bottomBarLeftText.setVisibility(View.GONE);
        } else {
            bottomLeftImage.setVisibility(View.GONE);
            bottomBarLeftText.setVisibility(View.VISIBLE);
            bottomBarLeftText.setText(getLeftBarText());
        }
        if (getRightBarText() == null) {
            bottomRightImage.setVisibility(View.VISIBLE);
            bottomBarRightText.setVisibility(View.GONE);
        } else {
            bottomRightImage.setVisibility(View.GONE);
            bottomBarRightText.setVisibility(View.VISIBLE);
            bottomBarRightText.setText(getRightBarText());
        }
        // In sharing mode the left icon stays hidden even when getLeftBarText returns null.
        if (hasSharingData()) {
            bottomLeftImage.setVisibility(View.GONE);
        }

        // A null selection counts as 0 selected.
        int number = (selection != null) ? selection.countSelected() : 0;
        // With nothing selected every control is disabled and grayed except the right text, which
        // the subclass may keep enabled through isRightBarEnabled; with one or more selected all
        // four are enabled.
        if (number == 0) {
            if (isRightBarEnabled()) {
                bottomBarRightText.setEnabled(true);
                bottomBarRightText.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.text_link_color));
            } else {
                bottomBarRightText.setEnabled(false);
                bottomBarRightText.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.text_gray));
            }
            bottomBarLeftText.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.text_gray));
            bottomLeftImage.setImageResource(R.mipmap.ic_tab_operation_disable);
            bottomRightImage.setImageResource(R.mipmap.ic_tab_share_disable);
            bottomBarLeftText.setEnabled(false);
            bottomLeftImage.setEnabled(false);
            bottomRightImage.setEnabled(false);

        } else {
            bottomBarLeftText.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.text_link_color));
            bottomBarRightText.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.text_link_color));
            bottomLeftImage.setImageResource(R.mipmap.ic_tab_operation);
            bottomRightImage.setImageResource(R.mipmap.ic_tab_share);
            bottomBarLeftText.setEnabled(true);
            bottomBarRightText.setEnabled(true);
            bottomLeftImage.setEnabled(true);
            bottomRightImage.setEnabled(true);
        }

        // The menu is rebuilt too, since select all versus deselect depends on the same selection.
        invalidateOptionsMenu();
        selectSheets.setText(String.valueOf(number));

        // All four listeners share clickGuard: a tap on any control starts it, and taps on any of
        // them while it runs are dropped.
        bottomBarLeftText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (clickGuard.isRunning()) {
                    return;
                }
                clickGuard.start();
                onLeftBarClick();
            }
        });
        bottomBarRightText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps before the photos are loaded are ignored: there is no selection to act on.
                if (clickGuard.isRunning() || selection == null) {
                    return;
                }
                clickGuard.start();
                onRightBarClick(selection.countSelected());
            }
        });

        bottomLeftImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (clickGuard.isRunning()) {
                    return;
                }
                clickGuard.start();
                // The state of the selected photos picks the favorite call: 1 gives (true, false),
                // 0 gives (false, true), 2 gives (true, true), and any other value logs and passes
                // (false, false).
                int status = selection.getSelectedCollection().getSelectionState();
                boolean favorite;
                boolean isAQTour;
                switch (status) {
                    case 1 : {
                        favorite = true;
                        isAQTour = false;
                        break;
                    }
                    case 0 : {
                        favorite = false;
                        isAQTour = true;
                        break;
                    }
                    case 2 : {
                        favorite = true;
                        isAQTour = true;
                        break;
                    }
                    default: {
                        favorite = false;
                        isAQTour = false;
                        Log.e("ThumbnailActivity", "Invalid favoriteStatus:" + status);
                        break;
                    }
                }
                applyFavoriteState(favorite, isAQTour);
            }
        });
        // Sharing from the icon still checks the share limit before its confirmation dialog.
        bottomRightImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (clickGuard.isRunning()) {
                    return;
                }
                clickGuard.start();
                share();
            }
        });
    }

    protected abstract String getSelectAllMessage();

    /**
     * Shown when select all is tapped with photos already selected; confirming selects all through
     * onConfirm.
     */
    public void showSelectAllDialog() {
        String dialogMessage = getSelectAllMessage();
        String dialogTitle = getString(R.string.dialog_title_select_all);
        String yesLabel = getString(R.string.ok);
        String noLabel = getString(R.string.cancel);
        new PhotoDialogFragment.DialogFactory(this).createCallbackDialog(this, dialogTitle, dialogMessage, yesLabel,
                noLabel, ThumbnailBaseActivity.DIALOG_SELECT_ALL, null).show();
    }

    /**
     * @param photos Photos, 選択するファイル
     */
    protected void moveToTrash(final SelectedPhotoCollection photos) {
        // On success the trashed photos leave the selection collection, which is then published so
        // listeners redraw; a rename failure gets its own message instead of the generic error
        // dialog.
        final ProgressHolder progressHolder = ProgressHolder.forActivity(this);
        progressHolder.showWithoutText();
        getController().updateTrash(photos, true, new PhotoController.ActionCallback() {
            @Override
            public void onSuccess() {
                progressHolder.dismiss();
                selection.removePhotos(photos.getPhotos());
                getController().publishCollection(selection);
            }

            @Override
            public void onError(AppError error) {
                progressHolder.dismiss();
                if (error.isRenameFail()) {
                    String title = getString(R.string.dialog_title_error_change);
                    String message = getString(R.string.dialog_message_fail_move_trash);
                    Dialogs.showMessageWithTitle(ThumbnailBaseActivity.this, title, message);
                    return;
                }
                ErrorDialogHelper.showError(ThumbnailBaseActivity.this, error);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back key is consumed here so the confirmation flow replaces the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackRequested();
            return true;
        }
        return false;
    }

    public void onBackRequested() {
        // With any photo selected the user must confirm leaving, and the finish tag then closes
        // the screen through onConfirm; a null or empty selection finishes at once.
        if ((selection != null) && (selection.countSelected() != 0)) {
            String dialogMessage = getString(R.string.dialog_message_move_screen);
            String dialogTitle = getString(R.string.dialog_title_move_screen);
            String yesLabel = getString(R.string.ok);
            String noLabel = getString(R.string.cancel);
            new PhotoDialogFragment.DialogFactory(this).createCallbackDialog(this, dialogTitle, dialogMessage, yesLabel,
                    noLabel, ThumbnailBaseActivity.DIALOG_FINISH, null).show();
        } else {
            finish();
        }
    }

    /**
     * Passes a null title and the finish tag, so confirming also closes the screen.
     */
    protected void showMessage(String message) {
        showErrorDialog(message, null);
    }

    public PhotoController getController() {
        return photoController;
    }

    public boolean checkFavoriteLimit() {
        // Counts marked plus selected: 150 marked and 50 selected give 200, which passes; 150 and
        // 51 give 201, which shows the limit dialog and returns false.
        if (selection.countMarked() + selection.countSelected() > 200) {
            Dialogs.showMessageWithTitle(ThumbnailBaseActivity.this,
                    getString(R.string.dialog_title_favorite_limit_number),
                    getString(R.string.dialog_message_favorite_limit_number));
            return false;
        }
        return true;
    }

    public boolean checkShareLimit() {
        // Up to 30 selected photos may be shared; 31 shows the limit dialog and returns false.
        if (selection.countSelected() > 30) {
            Dialogs.showMessageWithTitle(ThumbnailBaseActivity.this,
                    getString(R.string.dialog_title_share_limit_number),
                    getString(R.string.dialog_message_share_limit_number));
            return false;
        }
        return true;
    }

    public boolean hasSharingData() {
        return this.sharingExtraData != null;
    }

    /**
     * Read once from the launching intent in onCreate; non-null means sharing mode.
     */
    private Bundle sharingExtraData;

    protected boolean isPrintEnabled() {
        return printController.hasFunctionVersion();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The superclass has already handled 9999 by clearing its connected flag; here the
            // grid hidden in onResume during the connection is shown again and refreshed.
            case 9999: {
                if (thumbnailFragment != null) {
                    getFragmentManager().beginTransaction().show(thumbnailFragment).commit();
                    thumbnailFragment.refresh();
                    return;
                }
                break;
            }
            case 0:
            case 123:
                // Both copy request codes: in sharing mode a printer-error result is passed back
                // to this screen's caller and the screen closes.
                if ((hasSharingData()) && (LibraryConstants.isPrinterError(resultCode))) {
                    this.setResult(resultCode);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_thumbnail);
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.calvanor.photolibrary.APP_FINISH");
        appFinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ThumbnailBaseActivity.this.finish();
            }
        };
        // The receiver is registered before the broadcast, so a screen recreated from saved state
        // receives its own finish broadcast and closes together with every other screen registered
        // for it.
        this.registerReceiver(appFinishReceiver, filter);
        if (savedInstanceState != null) {
            sendBroadcast(new Intent("jp.calvanor.photolibrary.APP_FINISH"));
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The shared controller keeps this screen as a listener until onDestroy removes it.
        photoController = PhotoController.getInstance(this);
        photoController.addListener(this);
        printController = PrintFunctionManager.getInstance(this);
        sharingExtraData = getIntent().getBundleExtra("app_sharing_extra_data");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Empty menu until the fragment exists, deselect when every photo is checked, otherwise
        // select all.
        if (thumbnailFragment == null) {
            getMenuInflater().inflate(R.menu.menu_nothing, menu);
        } else if (selection != null && selection.isAllChecked()) {
            getMenuInflater().inflate(R.menu.menu_deselect, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_select_all, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set after super.onDestroy; showThumbnailFragment returns early from then on.
        destroyed = true;
        this.unregisterReceiver(appFinishReceiver);
        photoController.removeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Returning false drops menu taps while selectAll is running.
        if (!operationEnabled) {
            return false;
        }
        int itemId = menuItem.getItemId();

        if (itemId == R.id.action_select_all) {
            // With photos already selected, select all asks first; with none selected it runs at
            // once.
            if (selection.countSelected() > 0) {
                showSelectAllDialog();
                return true;
            } else {
                selectAll(true);
                invalidateOptionsMenu();
                return true;
            }
        } else if (itemId == R.id.action_deselect) {
            selectAll(false);
            invalidateOptionsMenu();
            return true;
        } else if (itemId == android.R.id.home) {
            // Home acts like Back, then still goes on to the superclass handler.
            onBackRequested();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The sharing mode is set again on each resume. While a printer connection is in progress
        // the grid is hidden until request 9999 returns.
        photoController.setSharingMode(hasSharingData());
        // super.onResume may have just started a printer reconnect, so this check sees the new
        // state and hides the grid until the reconnect result arrives.
        if (isPrinterConnected()) {
            if (thumbnailFragment != null) {
                getFragmentManager().beginTransaction().hide(thumbnailFragment).commit();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
