/*
 * Print settings screen. On create it registers a receiver that closes it on the app-finish
 * broadcast, and reads the selected photos, list type, album name or thumbnail index from the
 * intent. It then asks the PrintFunctionManager to load media sources. Settings arrive in
 * onSettingsLoaded, which builds or updates PrinterSettingFragment. Choices in the fragment's list
 * dialogs either update a SettingItem in place or reload the settings through onRefresh, which
 * stores the copy count in savedCopyCount so it can be put back after the reload. onPrint starts
 * printing behind a progress indicator; results come back through onPrintSucceeded or onError, and
 * dialog tags route the follow-up actions.
 */
package jp.calvanor.photolibrary.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.PrintFunctionManager;
import jp.calvanor.photolibrary.controller.analytics.Analytics;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.controller.printapi.PrintConstants;
import jp.calvanor.photolibrary.etc.TimedFlag;
import jp.calvanor.photolibrary.model.album.SelectedPhotoCollection;
import jp.calvanor.photolibrary.model.print.PrintSettings;
import jp.calvanor.photolibrary.model.print.SettingItem;
import jp.calvanor.photolibrary.view.dialog.DialogCallback;
import jp.calvanor.photolibrary.view.dialog.Dialogs;
import jp.calvanor.photolibrary.view.dialog.PhotoDialogFragment.DialogFactory;
import jp.calvanor.photolibrary.view.dialog.ProgressHolder;
import jp.calvanor.photolibrary.view.parts.PrinterSettingFragment;

/**
 * 프린터 설정 화면
 */
public class PrintSettingActivity extends WiFiDirectActivity implements PrintFunctionManager.PrintFunctionCallback, DialogCallback, PrinterSettingFragment.OnInteractionListener {
  /**
   * Null until the first onSettingsLoaded. Several callbacks below call refreshSummaries on it
   * directly, so they assume settings have already loaded.
   */
  PrinterSettingFragment fragment;

  PrintFunctionManager printController;
  SelectedPhotoCollection printData;
  PrintSettings printSetting;
  /**
   * While this flag reports running, further setting taps are ignored, so a quick double tap opens
   * only one list dialog.
   */
  private TimedFlag actionGuard = new TimedFlag();
  /**
   * Read from the intent only when no photo collection is passed; it is used again only when the
   * print preference is saved for analytics.
   */
  private int thumbnailIndex;
  private String albumName;
  private String listType;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_print_setting);
    progressHelper = ProgressHolder.forActivity(this);

    IntentFilter filter = new IntentFilter();
    filter.addAction("jp.calvanor.photolibrary.APP_FINISH");
    finishReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        PrintSettingActivity.this.finish();
      }
    };
    registerReceiver(finishReceiver, filter);

    // The receiver is registered just above, so this activity also receives this broadcast and
    // finishes along with the other screens.
    if (savedInstanceState != null) {
      // 상태가 복원된 경우 모든 화면을 종료한다.
      sendBroadcast(new Intent("jp.calvanor.photolibrary.APP_FINISH"));
    }

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    printData = (SelectedPhotoCollection) getIntent().getSerializableExtra(SelectedPhotoCollection.CLASS_NAME);
    // The list type decides the flow: "album" also reads an album name, and "nodate" or
    // "recentlyadded" remove the thumbnail-list layout option once settings load.
    listType  = (String) getIntent().getSerializableExtra(PrintConstants.className);
    if ("album".equals(listType)) {
      albumName = String.valueOf(getIntent().getSerializableExtra("album"));
    }
    // With no photo collection, the intent must carry "thumbnaillist" as an Integer, because the
    // cast below unboxes it.
    noPrintData = printData == null;
    if (noPrintData) {
      thumbnailIndex = (Integer) getIntent().getSerializableExtra("thumbnaillist");
    }

    // setCallback returns the manager itself, so the chain leaves the configured instance in
    // printController.
    printController = PrintFunctionManager.getInstance(this)
      .setCallback(this);
    printController.loadMediaSources(this.noPrintData);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Pairs with the registerReceiver call in onCreate.
    unregisterReceiver(this.finishReceiver);
  }

  /**
   * -1 means no reload has stored a copy count yet. onRefresh sets it, and onSettingsLoaded
   * applies it to the reloaded settings.
   */
  private int savedCopyCount = -1;

  @Override
  public void onSettingsLoaded(PrintSettings printSetting) {
    this.printSetting = printSetting;

    if (this.listType.equals("nodate") || this.listType.equals("recentlyadded")) {
      // 레이아웃 설정에서 인덱스 삭제
      this.printSetting.layout.removeOption("thumbnaillist");
    } else {
      if (!noPrintData && this.printSetting.layout.getSelected().equals("thumbnaillist")) {
        // Example: an album print with photos, the thumbnail-list layout, and "standard" found
        // past index 0 in imageEnhance. On the first load savedCopyCount is -1, so onRefresh(true)
        // stores 1 and reloads. On the second load the branch is skipped and copyCount becomes 1.
        if (savedCopyCount == -1 && this.printSetting.imageEnhance.indexOf("standard") > 0) {
          // Returns before the fragment is built; the reloaded settings come back through this
          // callback again, and as the reload stored a copy count they are not reloaded twice.
          this.onRefresh(true);
          return;
        }
      }
    }
    // The reloaded settings carry their own copy count, so the value saved before the reload is
    // put back here.
    if (savedCopyCount != -1) this.printSetting.copyCount = savedCopyCount;

    // 설정 UI 구성
    if (fragment == null) {
      // The first load creates and attaches the fragment; later loads reuse it and only swap in
      // the new settings.
      fragment = PrinterSettingFragment.newInstance(this.printSetting);
      getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    } else {
      fragment.setSettings(this.printSetting);
      fragment.refreshSummaries();
    }
  }

  @Override
  public void onSessionCleared() {
    fragment.refreshSummaries();
  }

  // 설정이 변경되면 다시 요청하십시오.
  @Override
  public void onRefresh(boolean keepLayout) {
    // Ignored until the first settings arrive, because the selections below come from them.
    if (printSetting == null) return;
    String paperSource = printSetting.mediaSources.getSelected();
    String paperLayout = printSetting.layout.getSelected();
    // 레이아웃이 썸네일 목록인 경우 카피 카운트를 1로 변경하십시오.
    savedCopyCount = paperLayout.equals("thumbnaillist") ? 1 : printSetting.copyCount;
    // Passing null instead of the current layout lets the reload drop it; keepLayout true keeps
    // the selected layout.
    printController.setThumbnailMode(paperSource, keepLayout ? paperLayout : null, noPrintData);
  }

  private void applySettingChange(int paperSourceIndex) {
    // A tray change rebuilds the media settings for the chosen source first. The layout is kept on
    // reload only if it is the thumbnail list.
    printSetting.applyMediaSettings(getApplicationContext(), paperSourceIndex);
    onRefresh(printSetting.layout.getSelected().equals("thumbnaillist"));
  }

  @Override
  public void onSettingClicked(int printType, final SettingItem setting) {
    if (actionGuard.isRunning()) {
      return;
    }
    actionGuard.start();
    // The dialog rows are the display names of this setting's options, so the index "which" chosen
    // below matches an option index.
    String[] entries = PrintConstants.getDisplayNames(this, printType, setting.getOptions());

    new DialogFactory(this)
      .createListDialog(this, PrintConstants.getTitle(this, printType), entries, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The tray changes the media source and reloads with the layout kept only for thumbnail
            // lists; a layout change always reloads with the layout; other types update locally.
            switch (printType) {
            case PrintConstants.TYPE_TRAY:
              applySettingChange(which);
              break;
            case PrintConstants.TYPE_LAYOUT:
              setting.select(getApplicationContext(), which);
              onRefresh(true);
              break;
            default:
              setting.select(getApplicationContext(), which);
            }
            // The summaries are refreshed after every choice, including choices that also start a
            // reload.
            fragment.refreshSummaries();
          }
        }).show();
  }

  @Override
  public void onFilesCount(int printType, boolean newValue) {

  }

  // **** 오류 및 콜백
  private BroadcastReceiver finishReceiver;
  private ProgressHolder progressHelper;
  private boolean noPrintData;

  @Override
  public void onError(final AppError error) {
    // Any error ends the progress indicator started by onPrint.
    progressHelper.dismiss();
    if (fragment != null) fragment.refreshSummaries();

    // 용지 관련 에러 처리
    if ("unsupported_media".equals(error.getReason()) || "unsupported_media_on_layout".equals(error.getReason())) {
      // Media errors offer a retry tagged "tag_get_setting", which onConfirm and onCancel handle.
      new DialogFactory(this).createCallbackDialog(this,
          error.getTitle(getApplicationContext()),
          error.getMessage(getApplicationContext()),
          getString(R.string.retry_setting),
          getString(R.string.cancel),
          "tag_get_setting", null
        ).show();
      return;
    }

    // An unknown-token error gets a dialog tagged "tag_get_finish", and confirming it closes the
    // screen.
    if (error.isUnknownToken()) {
      Dialogs.showDialogMessageWithAction(this, error, "tag_get_finish");
    } else {
      Dialogs.showDialogMessage(this, error);
    }
  }

  @Override
  public void onPrintSucceeded(String orderId) {
    progressHelper.dismiss();

    String message = getString(R.string.dialog_message_print_start);
    fragment.refreshSummaries();

    // A non-empty order id is shown on its own line below the message; an empty one leaves the
    // message as it is.
    if (orderId.length() > 0) {
      message += "\n" + orderId;
    }

    // Cancelling this dialog opens a second confirmation tagged "tag_print_cancel". Confirming
    // that one clears the print session.
    new DialogFactory(this).createCallbackDialog(this,
        getString(R.string.dialog_title_print_start),
        message,
        getString(R.string.close),
        getString(R.string.print_cancel),
        "tag_print_start", null
      ).show();

    Analytics analytics = Analytics.getInstance();
    analytics.initialize(this);
    // The settings, list type and thumbnail index of this print are passed on to analytics.
    analytics.savePrintPreference(printSetting, this.listType, this.thumbnailIndex);
  }

  @Override
  public void onFileListLoaded() {
  }

  @Override
  public void onPrint() {
    // The progress indicator stays shown until onPrintSucceeded or onError dismisses it.
    progressHelper.show();
    printController.startPrint(printData, listType, albumName);
    fragment.refreshSummaries();
  }

  // **** 대화 상자 콜백 ****
  @Override
  public void onConfirm(String tag) {
    // Tags are checked in order. Any tag not matched above also finishes the screen when no
    // settings have loaded, since there is nothing to show.
    if (tag.equals("tag_print_start")) {
      fragment.refreshSummaries();
    } else if (tag.equals("tag_print_cancel")) {
      printController.clearSession();
    } else if (tag.equals("tag_get_setting")) {
      // Retrying before any settings loaded starts over from the media sources; otherwise only the
      // current selection is reloaded.
      if (printSetting == null) {
        printController.loadMediaSources(noPrintData);
      } else {
        onRefresh(true);
      }
    } else if (tag.equals("DIALOG_FINISH") ||
      printSetting == null ||
      tag.equals("tag_get_finish")) {
      // error case
      finish();
    }
  }

  @Override
  public void onCancel(String tag) {
    if (tag.equals("tag_print_start")) {
      new DialogFactory(this).createCallbackDialog(this,
          getString(R.string.dialog_title_print_cancel),
          getString(R.string.dialog_message_print_cancel),
          getString(R.string.ok),
          getString(R.string.cancel),
          "tag_print_cancel", null
        ).show();
    } else if (tag.equals("tag_get_setting")) {
      // Cancelling the retry closes the screen only when no settings were ever loaded; otherwise
      // the current settings stay usable.
      if (printSetting == null) finish();
    }
  }

  @Override
  public void onAction(String tag) {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
    }
    return super.onOptionsItemSelected(item);
  }
}
