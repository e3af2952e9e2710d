package jp.calvanor.photolibrary.view.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.PhotoController;
import jp.calvanor.photolibrary.controller.analytics.Analytics;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.controller.etc.ErrorDialogHelper;
import jp.calvanor.photolibrary.controller.etc.StorageManager;
import jp.calvanor.photolibrary.controller.export.ExportTask;
import jp.calvanor.photolibrary.etc.CommonUtil;
import jp.calvanor.photolibrary.etc.PathUtils;
import jp.calvanor.photolibrary.model.album.PhotoCollection;
import jp.calvanor.photolibrary.model.album.SelectedPhotoCollection;
import jp.calvanor.photolibrary.view.dialog.PhotoDialogFragment;

/**
 * Activity shown when the copy to SmartPhone is in progress.
 * 
 */
public class CopyToSmartPhoneActivity extends CopyProgressActivity implements PhotoController.ThumbnailListener {

	/**
	 * Makes sure the job is started only on the first resume that has no connection yet.
	 */
	private boolean started = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Get actual folder name which given from main app if available. 
		String folderName = hasSharingData() ? getIntent().getBundleExtra("app_sharing_extra_data").getString("FOLDER_NAME") : PathUtils.getExternalRoot();
		
		TextView albumText = (TextView) findViewById(R.id.album);
		albumText.setText(folderName);
		albumText.setTextColor(ContextCompat.getColor(this,R.color.text_black));
		
		RelativeLayout albumLayout = (RelativeLayout) findViewById(R.id.albumLayout);
		ImageView nextImage = (ImageView) findViewById(R.id.nextImageView);
				
		albumLayout.setEnabled(false);
		nextImage.setVisibility(View.GONE);
		storage.setText(Build.MODEL);
	}

	@Override
	public void onConfirm(String tag) {
		if(tag.equals("DIALOG_MESSAGE_OK")) {
		    // Go back to main app if sharing the app
		    if(hasSharingData())
		    	setResult(10000);
		    
			finish();
		} else {
			super.onConfirm(tag);
		}
	}

	@Override
	public void onError(AppError e) {
		dismissCalculating();
		ErrorDialogHelper.showError(this, e, true);
		invalidateOptionsMenu();
	}

	/**
	 * Invoked when PhotoController loads the album thumbnails.
	 */
	@Override
	public void onLoaded(PhotoCollection photos) {
		this.copyJob = (SelectedPhotoCollection) photos;

		this.fileSize.setText(CommonUtil.formatFileSize(this.copyJob.getTotalSize()));
		this.copyTime.setText(CommonUtil.formatRecordingTime(this,
				this.copyJob.getTotalSize(), false));

		dismissCalculating();

		this.copyButtonText.setEnabled(true);
		this.copyButtonText.setBackgroundColor(ContextCompat.getColor(this, R.color.background_button));

		// Phone capacity insufficient
		if (StorageManager.getExternalAvailableSize() < this.copyJob
				.getTotalSize()) {
			PhotoDialogFragment.DialogFactory factory = new PhotoDialogFragment.DialogFactory(this);

			factory.createMessageDialog(
					this,
					getString(R.string.dialog_title_error_capacity),
					getString(R.string.dialog_message_error_capacity_smartphone),
					getString(R.string.ok), "DIALOG_FINISH", null).show();
		}

		invalidateOptionsMenu();
	}

	@Override
	protected String getDestinationLabel() {
		return getString(R.string.destination_smartphone);
	}

	public void cancelCopy() {
		PhotoController controller = this.getController();
		controller.cancelExport();
		controller.cancelLoad();

		dismissCalculating();
	}

	@Override
	protected String getAlbumName() {
		return getString(R.string.destination_folder);
	}

	@Override
	protected String getStorageSpace() {
		return CommonUtil.formatFileSize(StorageManager
				.getExternalAvailableSize());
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

	@Override
	protected void onCopyButtonClick() {
		
		Analytics.getInstance().recordToSmartPhone(copyJob.getCount());
		
		PhotoController controller = this.getController();
		controller.copyPhotos(this.copyJob, new ExportTask.ExportListener() {

			private void keepScreenOn() {
				
				// The screen is kept on only during sharing launches, and every end path clears it
				// again: complete, error and cancel.
				if (hasSharingData()) {
					getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
			
			private void allowScreenOff() {
				
				if (hasSharingData()) {
					getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
			
			@Override
			public void onStart() {
				keepScreenOn();
				enterCopyMode();
			}

			@Override
			public void onComplete(int copied, int total) {
				allowScreenOff();
				onCopyDone(copied, total);
			}

			@Override
			public void onProgress(int copied, int total, int percent) {
			    
				updateProgress(copied, total, percent);
			}

			@Override
			public void onError(int copied, int total, AppError e) {
				allowScreenOff();
				onCopyError(copied, total, e);
			}

			@Override
			public void onCancel() {
				allowScreenOff();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Once connected or started, resuming does not restart the job.
		if (isPrinterConnected() || started)
			return;
		started = true;

		// Obtain file list and photo thumbnails
		this.startJob(this);

		// Show as copying mode.
		this.populateInfo();
	}
}
