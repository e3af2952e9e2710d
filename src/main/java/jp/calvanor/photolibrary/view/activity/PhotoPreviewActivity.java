/*
 * Shows one photo. On each resume, unless a printer is connected, it reads the PhotoItem from the
 * launching intent, hands it to the LoadableImageLayout to load, and sets the screen title to the
 * photo's date. The layout reports back through the load listener. A failure for a deleted photo
 * shows a finish message, and confirming a "DIALOG_FINISH" dialog closes the screen; other
 * failures go to the shared error dialog helper.
 */
package jp.calvanor.photolibrary.view.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.controller.etc.ErrorDialogHelper;
import jp.calvanor.photolibrary.model.PhotoItem;
import jp.calvanor.photolibrary.view.dialog.DialogCallback;
import jp.calvanor.photolibrary.view.dialog.Dialogs;
import jp.calvanor.photolibrary.view.parts.LoadableImageLayout;

public class PhotoPreviewActivity extends WiFiDirectActivity implements DialogCallback, LoadableImageLayout.ImageLoadedListener {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_photo_preview);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_nothing, menu);
    return true;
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


  @Override
  protected void onResume() {
    super.onResume();

    // When isPrinterConnected() is true, nothing is loaded and the title is left as it was.
    if (isPrinterConnected()) return;

    // Because this runs in onResume, the photo is read and loaded again each time the screen comes
    // back to the foreground. If the extra is missing, the layout stays empty.
    PhotoItem photoItem = (PhotoItem) getIntent().getSerializableExtra(PhotoItem.CLASS_TAG);
    if (photoItem == null) {
      Log.e("PhotoPreview", "onCreate: No Photo");
      return;
    }
    LoadableImageLayout photoImageLayout = (LoadableImageLayout) findViewById(R.id.photoImageLayout);
    // The listener is set before loadPhoto so that a result reported during the load call still
    // reaches this activity.
    photoImageLayout.setOnImageLoadedListener(this);
    photoImageLayout.loadPhoto(photoItem);
    setTitle(photoItem.getDateString(this));
  }


  @Override
  public void onImageLoaded(Bitmap bitmap) {
    // 포토 로딩이 완료되었다.
  }

  @Override
  public void onLoadFailed(AppError error) {
    // 포토 로딩 오류 발생
    if (error.isPhotoDeleted()) {
      Dialogs.showFinishMessage(this,
        getString(R.string.dialog_title_error_look),
        getString(R.string.dialog_message_error_already_deleted_photo)
        );
    } else {
      ErrorDialogHelper.showError(this, error, true);
    }
  }




  // 대화 상자 콜백
  @Override
  public void onConfirm(String tag) {
    // Only the finish dialog's tag closes the screen; confirmations with any other tag are
    // ignored.
    if (tag.equals("DIALOG_FINISH")) {
      finish();
    }
  }

  @Override
  public void onCancel(String tag) {
  }

  @Override
  public void onAction(String tag) {
  }
}
