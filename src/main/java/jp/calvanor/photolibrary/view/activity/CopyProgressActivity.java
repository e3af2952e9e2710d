/*
 * Base screen for copying a pending selection of photos to a destination whose labels and copy
 * action are supplied by subclasses through abstract methods, with the shared PhotoController
 * doing the export. onCreate takes the pending collection from the controller and fills the
 * summary views, and subclasses can then call startJob, enterCopyMode, updateProgress, onCopyDone
 * and onCopyError. The copyInProgress flag links the parts: it picks the action-bar menu, decides
 * whether back shows a cancel dialog or simply finishes, and gates phone-call interruption. Cancel
 * dialogs pause the export, and the dialog callbacks, keyed by tag string, resume, cancel, finish
 * or confirm it. A partial wake lock is held from entering copy mode until completion, error,
 * confirmed cancel, interruption or destruction.
 */
package jp.calvanor.photolibrary.view.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.PhotoController;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.controller.etc.PhoneCallReceiver;
import jp.calvanor.photolibrary.etc.TimedFlag;
import jp.calvanor.photolibrary.model.album.SelectedPhotoCollection;
import jp.calvanor.photolibrary.view.dialog.DialogCallback;
import jp.calvanor.photolibrary.view.dialog.Dialogs;
import jp.calvanor.photolibrary.view.dialog.PhotoDialogFragment.DialogFactory;
import jp.calvanor.photolibrary.view.dialog.ProgressHolder;

/**
 * コピー画面の処理を行う基底クラス。
 */
public abstract class CopyProgressActivity extends WiFiDirectActivity
        implements PhoneCallReceiver.CallStateListener, DialogCallback {
    /**
     * 処理中フラグ。
     */
    private boolean copyInProgress = false;
    /**
     * 完了待ちフラグ。
     */
    boolean finishPending = false;
    /**
     * タイマー付きフラグ。
     */
    TimedFlag rateLimiter = new TimedFlag(1000);
    /**
     * 電話受信リスナー。
     */
    private PhoneCallReceiver phoneCallReceiver = new PhoneCallReceiver();
    /**
     * エラー発生時のコピー済み枚数。
     */
    private int copiedCount = -1;
    /**
     * エラー発生時の全体枚数。
     */
    private int totalCount = -1;
    /**
     * 中断リスナー用フラグ。
     */
    private boolean interrupted;
    /**
     * アルバムコピーアニメーションレイアウト。
     */
    private RelativeLayout copyAnimationLayout;
    /**
     * コピーボタンテキスト。
     */
    TextView copyButtonText;
    /**
     * アルバムテキストレイアウト。
     */
    private RelativeLayout albumLayout;
    /**
     * アルバムテキスト。
     */
    private TextView albumText;
    /**
     * アルバムテキストビュー。
     */
    private TextView albumTextView;
    /**
     * 次画像ビュー。
     */
    private ImageView nextImageView;
    /**
     * ストレージテキストビュー。
     */
    private TextView storageTextView;
    /**
     * ストレージ種類テキストビュー。
     */
    TextView storage;
    /**
     * ストレージ空き容量テキストビュー。
     */
    TextView storageSpace;
    /**
     * 写真枚数テキストビュー。
     */
    TextView numberOfPhotos;
    /**
     * ファイルサイズテキストビュー。
     */
    TextView fileSize;
    /**
     * コピー時間ビュー。
     */
    TextView copyTime;
    /**
     * プログレスバー。
     */
    private ProgressBar progressBar;
    /**
     * プログレステキストビュー。
     */
    private TextView progressText;
    /**
     * 選択済みナンバーテキストビュー。
     */
    private TextView selectedNumber;
    /**
     * 全数テキストビュー。
     */
    private TextView totalNumber;
    /**
     * コピーキャンセル確認ダイアログ。
     */
    Dialog dialog;
    /**
     * コントローラ。
     */
    private PhotoController controller;
    /**
     * スリープ禁止ロック。
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * 共有データ。
     */
    private Bundle sharingData;
    /**
     * 操作の有効無効。
     */
    private boolean enabled = true;
    /**
     * 選択済み画像のコレクション。
     */
    protected SelectedPhotoCollection copyJob;

    /**
     * 戻るボタンを押下時のアクションをオーバーライド。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        // The back key is consumed and routed to confirmCancel, so during a copy it pauses and
        // asks instead of leaving; other keys return false without reaching super, so they are
        // reported as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // ホームボタンの処理と同じ
            confirmCancel();
            return true;
        }
        return false;
    }

    /**
     * 画面生成時の初期化処理。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_copy);

        // 電話受信リスナーを設定する。
        phoneCallReceiver.setListener(this);

        // コピー中のアニメーションレイアウトを取得する。
        copyAnimationLayout = (RelativeLayout) findViewById(R.id.copyAnimationLayout);

        // コピーボタンテキストを取得する。
        copyButtonText = (TextView) findViewById(R.id.copyButtonTextView);

        // アルバムテキストレイアウトを取得する。
        albumLayout = (RelativeLayout) findViewById(R.id.albumLayout);

        albumText = (TextView) findViewById(R.id.album);
        albumTextView = (TextView) findViewById(R.id.albumTextView);
        nextImageView = (ImageView) findViewById(R.id.nextImageView);

        storageTextView = (TextView) findViewById(R.id.storageTextView);
        storage = (TextView) findViewById(R.id.storage);
        storageSpace = (TextView) findViewById(R.id.storageSpace);
        numberOfPhotos = (TextView) findViewById(R.id.numberOfPhotos);
        fileSize = (TextView) findViewById(R.id.fileSize);
        copyTime = (TextView) findViewById(R.id.copyTime);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressText = (TextView) findViewById(R.id.progressText);
        selectedNumber = (TextView) findViewById(R.id.selectedNumber);
        totalNumber = (TextView) findViewById(R.id.totalNumber);

        // バックキーを設定する。
        if (getSupportActionBar() != null) {
            // The up arrow is shown only before copying starts; enterCopyMode turns it off again.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Calling getController here also caches the controller field that confirmCancel,
        // onOptionsItemSelected, onCancel, onConfirm and onOffHook use directly without a null
        // check. copyJob must be assigned before populateInfo, which reads its count.
        copyInProgress = false;
        // 選択済み写真の一覧を取得する。
        copyJob = (SelectedPhotoCollection) getController().takePendingCollection();
        // 画面に情報を表示し、イベントリスナーを設定する
        populateInfo();
        // hasSharingData tests only whether this bundle exists. onResume runs after onCreate, so
        // the field is already set when it passes that result to the controller's sharing mode.
        sharingData = getIntent().getBundleExtra("app_sharing_extra_data");

    }

    /**
     * ストレージ表示テキストを取得する。
     * @return ストレージ表示テキスト
     */
    protected abstract String getDestinationLabel();

    /**
     * アクションバーにメニュー項目を配置する。
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu follows copyInProgress. enterCopyMode, onCopyDone and onCopyError call
        // invalidateOptionsMenu after changing the flag so this runs again and swaps the menu.
        if (copyInProgress) {
            getMenuInflater().inflate(R.menu.menu_cancel, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_nothing, menu);
        }
        return true;
    }

    /**
     * メニュー項目を押下時のイベントハンドラ。
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_cancel) {
            // Same steps as confirmCancel during a copy, but with tag DIALOG_COPY_CANCEL; onCancel
            // and onConfirm treat both cancel tags alike. The flag is cleared and the export
            // paused before the dialog appears, so no photos are copied while the user decides.
            copyInProgress = false;
            controller.pauseExport();

            // ダイアログ用ファクトリを作成する。
            DialogFactory factory = new DialogFactory(this);
            // ダイアログのタイトルを設定する。
            String dialogTitle = getString(R.string.dialog_title_copy_cancel);
            // ボタンラベル名を設定する。
            String ok = getString(R.string.ok);
            String cancel = getString(R.string.cancel);
            // ダイアログIDを設定する。
            String tag = "DIALOG_COPY_CANCEL";
            // ダイアログを生成する。
            dialog = factory.createCallbackDialog(this, null, dialogTitle, ok, cancel, tag, null);
            // The dialog is kept in a field so showCompletionDialog can dismiss it if the copy
            // ends while it is open.
            dialog.show();
            return true;
        } else if (id == android.R.id.home) {
            // The home button goes through confirmCancel and then still falls through to super,
            // rather than returning true as the cancel action does.
            confirmCancel();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * アクティビティーのライフサイクルメソッド。
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * アクティビティーのライフサイクルメソッド。
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Sharing mode is pushed to the controller on every resume, not only on the first.
        getController().setSharingMode(hasSharingData());

        // インタラプトリスナーが呼ばれていたら、ダイアログ表示する。
        if (interrupted) {
            // interrupted is set only by onOffHook, which has already cancelled the export and
            // released the wake lock before this message is shown.
            Dialogs.showFinishMessage(this, getString(R.string.dialog_title_error_interrupt),
                    getString(R.string.dialog_message_error_interrupt));
        }
    }

    /**
     * アクティビティーのライフサイクルメソッド。
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * アクティビティーのライフサイクルメソッド。
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The lock is kept while the screen is stopped, so the copy goes on with the display off.
        releaseWakeLock();
    }

    /**
     * 電話応答中イベントイベントハンドラ。
     */
    @Override
    public void onRinging(String phoneNumber) {
        // 何もしない。
    }

    /**
     * コントローラを取得する。
     *
     * @return コントローラ。
     */
    protected PhotoController getController() {
        // Created once on first use and cached, so every later call returns the same instance.
        if (controller == null) {
            controller = PhotoController.getInstance(this);
        }

        return controller;
    }

    /**
     * 計算中ダイアログを閉じる。
     */
    protected void dismissCalculating() {
        ProgressHolder.forActivity(this).dismiss();
    }

    /**
     * アルバム名を取得する。
     *
     * @return アルバム名。
     */
    protected abstract String getAlbumName();

    /**
     * 空き容量表示テキストを取得する。
     *
     * @return 空き容量表示テキスト。
     */
    protected abstract String getStorageSpace();

    /**
     * ファイルサイズテキストを取得する。
     *
     * @return ファイルサイズテキスト。
     */
    protected abstract String getFileSize();

    /**
     * コピー時間を取得する。
     *
     * @return コピー時間。
     */
    protected abstract String getCopyTime();

    /**
     * 画面に情報を表示する。
     */
    protected void populateInfo() {

        // ジョブの枚数を取得する。
        int count = copyJob.getCount();

        // Each summary text comes from a subclass getter except the photo count, which comes from
        // the job.
        albumTextView.setText(getAlbumName());
        storageTextView.setText(getDestinationLabel());
        numberOfPhotos.setText(String.valueOf(count));
        fileSize.setText(getFileSize());
        copyTime.setText(getCopyTime());
        storageSpace.setText(getStorageSpace());
        // The listener is attached here, so each copy-button click reaches the subclass;
        // enterCopyMode later disables the button.
        copyButtonText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCopyButtonClick();
            }
        });
    }

    /**
     * コピーボタンを押下時のイベントハンドラ。
     */
    protected abstract void onCopyButtonClick();

    /**
     * コピーモードに移行する。
     */
    protected void enterCopyMode() {
        // The flag is set first so that the back key, the menu and onOffHook all treat the screen
        // as copying from this point on.
        copyInProgress = true;
        // スリープを禁止する。
        acquireWakeLock();
        
        // バックキーを無効にする。
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // コピーボタンの背景色をグレーにする。
        copyButtonText.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this, R.color.text_gray));
        // コピー中のアニメーションレイアウトを表示する。
        copyAnimationLayout.setVisibility(View.VISIBLE);
        // アルバムテキストレイアウトを無効にする。
        albumLayout.setEnabled(false);
        // コピーボタンを無効にする。
        copyButtonText.setEnabled(false);
        // アルバムテキストの文字色を黒にする。
        albumText.setTextColor(Color.BLACK);
        // 次画像を非表示にする。
        nextImageView.setVisibility(View.GONE);
        // メニューを再作成する。
        invalidateOptionsMenu();
        // スライドインアニメションを開始する。
        startSlideInAnimation();
    }

    /**
     * スリープ禁止ロックを取得する。
     */
    public void acquireWakeLock() {
        // Releasing any existing lock first means repeated calls leave at most one lock held by
        // this screen.
        releaseWakeLock();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // CPUがスリープすることを禁止する
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                "TAG_WAKE_LOCK_DEVICE_SLEEP");
        // Acquired without a timeout; the lock stays held until releaseWakeLock is called.
        wakeLock.acquire();
    }

    /**
     * スリープ禁止ロックを解放する。
     */
    public void releaseWakeLock() {
        // The null and isHeld checks plus nulling the field let completion, error, cancel,
        // interruption and onDestroy all call this; only the first call releases anything.
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }

    /**
     * スライドインアニメションを開始する。
     */
    protected void startSlideInAnimation() {

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.translate_in_left);
        // With fill-after enabled, the layout stays at the animation's end position instead of
        // jumping back when it ends.
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        // The progress views are reset against the job count, e.g. a 12-photo job shows 0 of 12
        // with a bar maximum of 12 until updateProgress is first called.
        copyAnimationLayout.startAnimation(animation);

        // プログレスバーの最大値を設定する。
        progressBar.setMax(copyJob.getCount());
        // プログレステキストを設定する。
        progressText.setText("0");
        // 選択済みナンバーテキストを設定する。
        selectedNumber.setText("0");
        // 全数テキストを設定する。
        totalNumber.setText(String.valueOf(copyJob.getCount()));
    }

    /**
     * コピーをキャンセルする。
     */
    protected void confirmCancel() {
        // Only a running copy gets the pause-and-ask dialog; when nothing is copying, the screen
        // finishes at once.
        if (copyInProgress) {
            copyInProgress = false;
            controller.pauseExport();

            // ダイアログ用ファクトリを作成する。
            DialogFactory factory = new DialogFactory(this);
            // ダイアログのタイトルを設定する。
            String dialogTitle = getString(R.string.dialog_title_copy_cancel);
            // ボタンラベル名を設定する。
            String ok = getString(R.string.ok);
            String cancel = getString(R.string.cancel);
            // ダイアログIDを設定する。
            String tag = "DIALOG_MOVE_SCREEN_PROCESSING_CANCEL";
            // ダイアログを生成して表示する。
            dialog = factory.createCallbackDialog(this, null, dialogTitle, ok, cancel, tag, null);
            dialog.show();

        } else {
            finish();
        }
    }

    /**
     * 処理を開始する。
     *
     * @param listener リスナー。
     */
    protected void startJob(PhotoController.ThumbnailListener listener) {
        // 計算中ダイアログ表示する。
        showCalculating(true);

        // This local variable shadows the field but holds the same cached instance from
        // getController.
        PhotoController controller = getController();

        // The listener is registered before loadPrinterFiles so the results of loading this job
        // are delivered to it.
        controller.setCollectionListener(listener);
        controller.loadPrinterFiles(copyJob);
    }

    /**
     * 計算中ダイアログの表示/非表示を切り替える。
     *
     * @param show true = 表示する、false = 非表示にする。
     */
    protected void showCalculating(boolean show) {
        // 計算中ダイアログを表示する。
        ProgressHolder dialog = ProgressHolder.forActivity(this);
        // Showing and hiding both go through the ProgressHolder tied to this activity.
        if (show) {
            dialog.showMessage(getString(R.string.calculating));
        } else {
            dialog.hide();
        }
    }

    /**
     * 共有データを持っているか確認する。
     *
     * @return 共有データがあればtrue。なければfalse
     */
    protected boolean hasSharingData() {
        return sharingData != null;
    }

    /**
     * コピーを確定する。
     */
    protected abstract void onCopyConfirmed();

    /**
     * コピー処理完了時に呼ばれる。
     */
    protected void onCopyDone(int copiedCount, int totalCount) {
        // 完了ダイアログを表示する。
        showCompletionDialog(copiedCount, totalCount);
        // The completion dialog is shown before the flag is cleared and the menu rebuilt; after
        // this, back finishes the screen directly.
        copyInProgress = false;
        // メニューを再作成する。
        invalidateOptionsMenu();

        releaseWakeLock();
    }

    /**
     * 完了ダイアログを表示する。
     *
     * @param copiedCount コピーした枚数。
     * @param totalCount 全体の枚数。
     */
    private void showCompletionDialog(int copiedCount, int totalCount) {
        // 全枚数のコピーが完了したかどうか。
        boolean completed = copiedCount == totalCount;
        // ダイアログのレイアウトを取得する。
        View dialogView = View.inflate(this, R.layout.dialog_copy_finish, null);
        // メッセージTextViewを取得する。
        TextView texView = (TextView) dialogView.findViewById(R.id.CopyCompletionMessage);
        // Closes any cancel dialog still open, so it is not left behind the completion dialog.
        if (dialog != null) {
            dialog.dismiss();
        }

        // ダイアログのタイトルを設定する。
        String title;
        // ダイアログIDを設定する。
        String tag;
        // Completed means the counts are exactly equal. For 5 of 5 the tag is DIALOG_MESSAGE_OK,
        // which onConfirm routes to onCopyConfirmed; for 3 of 5 the not-completed title and
        // message are shown with DIALOG_FINISH, whose OK finishes the screen.
        if (completed) {
            title = getString(R.string.dialog_title_copy_completed);
            // メッセージTextViewを非表示にする。
            texView.setVisibility(View.GONE);
            tag = "DIALOG_MESSAGE_OK";
        } else {
            title = getString(R.string.dialog_title_copy_not_completed);
            texView.setText(R.string.dialog_message_copy_not_completed);
            tag = "DIALOG_FINISH";
        }

        // コピー枚数を設定する。
        TextView completionNumberView = (TextView) dialogView.findViewById(R.id.CopyCompletionNumber);

        // The count reads copied over total followed by the sheet unit string, e.g. 3 and 5 give
        // "3/5" and then that unit.
        completionNumberView.setText(String.format("%d/%d%s", copiedCount, totalCount, getString(R.string.sheet)));

        // ダイアログを表示する。
        DialogFactory factory = new DialogFactory(this);

        factory.createCustomDialog(this, title, dialogView, tag).show();
    }

    /**
     * コピーエラー発生時に呼ばれる。
     *
     * @param copiedCount コピーした枚数。
     * @param totalCount 全体の枚数。
     * @param error エラー。
     */
    protected void onCopyError(int copiedCount, int totalCount, AppError error) {
        // 完了済み枚数を保持する。
        this.copiedCount = copiedCount;
        // 全数を保持する。
        this.totalCount = totalCount;

        // The counts are stored so onConfirm can show them later. Album-not-found errors show no
        // dialog here, so the DIALOG_COPY_FAILED path and its completion summary are never reached
        // for them.
        if (!error.isAlbumNotFound()) {
            // エラーメッセージダイアログを表示する。
            Dialogs.showMessageWithAction(this, error.getTitle(this), error.getMessage(this),
                    "DIALOG_COPY_FAILED");
        }

        copyInProgress = false;
        // メニューを再作成する。
        invalidateOptionsMenu();

        releaseWakeLock();
    }

    /**
     * キャンセルボタンをタップしたときに呼ばれる。
     */
    @Override
    public void onCancel(String tag) {

        // Only the two cancel-confirmation tags resume the paused export; Cancel on any other
        // dialog is ignored.
        if (tag.equals("DIALOG_COPY_CANCEL")
                || tag.equals("DIALOG_MOVE_SCREEN_PROCESSING_CANCEL")) {
                // コピー処理フラグを立てる。
                copyInProgress = true;
                // コピー処理を再開する。
                controller.resumeExport();
        }
    }

    /**
     * OKボタンをタップしたときに呼ばれる。
     */
    @Override
    public void onConfirm(String tag) {
        switch (tag) {

            case "DIALOG_MOVE_SCREEN_PROCESSING_CANCEL":
            case "DIALOG_COPY_CANCEL":
                // A confirmed cancel stops the export for good and releases the lock, then falls
                // through to finish the screen, as the finish-only tags do.
                controller.cancelExport();

                releaseWakeLock();
                // FALL_THRU

            case "DIALOG_STORAGE_NO_CONNECTION":
            case "DIALOG_FINISH":
                finish();
                break;
            // Shows the counts that onCopyError stored. For example, 2 and 10 are not equal, so
            // the summary reads "2/10" with tag DIALOG_FINISH, and its OK then finishes the
            // screen.
            case "DIALOG_COPY_FAILED":
                // コピーエラー発生時はコピー完了時画面を表示する。
                showCompletionDialog(copiedCount, totalCount);
                break;
            // The subclass completes the successful copy; control falls into default and stops
            // there, so nothing else runs.
            case "DIALOG_MESSAGE_OK":
                // コピー完了後の処理を行う。
                onCopyConfirmed();
            default:
                break;
        }
    }

    /**
     * ダイアログのその他の操作時に呼ばれる。
     */
    @Override
    public void onAction(String tag) {
        // 何もしない。
    }

    /**
     * 中断が発生したときに呼び出される。
     */
    @Override
    public void onOffHook() {
        // Acts only while copying. Cancel dialogs clear the flag, so an off-hook while one of them
        // is open is ignored and the export stays paused.
        if (!copyInProgress) {
            // コピー中ではないので何もしない。
            return;
        }
        // コピー処理フラグを解除する。
        copyInProgress = false;
        // コピー処理を中断する。
        controller.cancelExport();

        // Cancelling here, unlike the cancel dialogs, does not finish the screen; onResume shows
        // the interruption message instead.
        releaseWakeLock();

        // 中断リスナーが呼ばれたのでフラグを立てる。
        interrupted = true;
    }

    /**
     * プログレスバーの情報を更新する。
     *
     * @param current 現在の枚数。
     * @param total 全体の枚数。
     * @param percentage 全体に対する現在の割合。
     */
    protected void updateProgress(int current, int total, int percentage) {
        // プログレスバーを取得する。
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // プログレステキストを取得する。
        TextView progressText = (TextView) findViewById(R.id.progressText);

        // 選択済みナンバーテキストを取得する。
        TextView selectedNumber = (TextView) findViewById(R.id.selectedNumber);
        // 全数テキストを取得する。
        TextView totalNumber = (TextView) findViewById(R.id.totalNumber);

        // プログレスバーを設定する。
        progressBar.setMax(total);
        // The maximum is reset on each call, so the caller's total always wins. The percentage is
        // shown as passed in, e.g. 3, 10 and 30 give a bar at 3 of 10 and the texts "30", "3" and
        // "10".
        progressBar.setProgress(current);
        // プログレステキストを設定する。
        progressText.setText(String.valueOf(percentage));
        // 選択済みナンバーテキストを設定する。
        selectedNumber.setText(String.valueOf(current));
        // 全数テキストを設定する。
        totalNumber.setText(String.valueOf(total));
    }
}
