package jp.calvanor.photolibrary.view.activity;

import android.os.Bundle;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.PhotoController;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.controller.etc.ErrorDialogHelper;
import jp.calvanor.photolibrary.model.album.Album;
import jp.calvanor.photolibrary.model.album.AlbumSet;
import jp.calvanor.photolibrary.model.album.PhotoCollection;
import jp.calvanor.photolibrary.model.album.SelectedPhotoCollection;
import jp.calvanor.photolibrary.view.dialog.Dialogs;
import jp.calvanor.photolibrary.view.dialog.PhotoDialogFragment;
import jp.calvanor.photolibrary.view.dialog.ProgressHolder;

/**
 * A thumbnail browser for an album.
 * 
 */
public class AlbumThumbnailActivity extends ThumbnailBaseActivity implements PhotoController.ThumbnailListener {

	/**
	 * Set in onCreate from the album at the launch index and kept in sync with the photo list
	 * after each delete.
	 */
	private Album album;
	private AlbumSet albumList;

	@Override
	public void finish() {
		// The controller is closed before the activity finishes, whichever way the screen is left.
		getController().cancelLoad();
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thumbnail);

		// Initialize the PhotoController.
		int index = getIntent().getIntExtra("key_album_index", -1);
		albumList = getController().getAlbums();
		// The index counts enabled albums only; a missing extra gives -1, and what that lookup
		// returns is left to AlbumSet.
		album = albumList.getEnabledAt(index);
		// Marking the album as current happens before the controller loads it, so other screens
		// see the same selection.
		albumList.setCurrent(album);
		
		setTitle(album.getName());

		PhotoController controller = getController();
		controller.setCollectionListener(this);
		controller.loadAlbumPhotos(album);

		refreshBottomBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered again on every resume, because other thumbnail screens may
		// have taken it over while this one was paused.
		getController().setCollectionListener(this);

	}


	/**
	 * @see jp.calvanor.photolibrary.controller.PhotoController.ThumbnailListener#onError(AppError)
	 */
	@Override
	public void onError(AppError e) {
		// A vanished album gets a message that finishes the screen, since there is nothing left to
		// browse.
		if (e.isAlbumNotFound()) {
			Dialogs.showFinishMessage(this,
					getString(R.string.dialog_title_error_look),
					getString(R.string.dialog_message_error_already_deleted_album, album.getName()));
		} else {
			ErrorDialogHelper.showError(this, e, true);
		}
	}

	/**
	 * Invoked when PhotoController loads the album thumbnails.
	 */
	@Override
	public void onLoaded(PhotoCollection photos) {
		// The loaded photos are copied onto the album before it is serialized into the fragment
		// arguments, so the fragment gets the full list.
		this.album.setPhotos(photos.getPhotos());

		// Show the thumbnail list now.

		Bundle args = new Bundle();
		args.putSerializable(Album.CLASS_NAME, this.album);
		this.selection = photos;
		// An empty album still shows the fragment; the message only explains why the grid is
		// blank.
		if(this.selection.isEmpty())
			showMessage(getString(R.string.dialog_message_no_photo));
		showThumbnailFragment(args);

		refreshBottomBar();
	}
	
	@Override
	protected String getSelectAllMessage() {
		return getString(R.string.dialog_message_select_all_album);
	}

	@Override
	protected void onLeftBarClick() { /* nop */ }

	@Override
	protected String getLeftBarText() { return null; }

	@Override
	protected void onRightBarClick(int selectionCount) {
		// Print and copy both start from the album id, not from the current selection.
		launchPrintOrCopy("album", album.getId());
	}
	
	@Override
	protected String getRightBarText() {
		if(hasSharingData()) {
			return getString(R.string.next);
		} else if(isPrintEnabled()) {
			return getString(R.string.print_settings);
		}
		return null;
	}

	@Override
	protected boolean isRightBarEnabled() {
		return false;
	}

	@Override
	protected void applyFavoriteState(boolean selectedFavorite, boolean isAQTour) {
		PhotoDialogFragment.DialogFactory factory = new PhotoDialogFragment.DialogFactory(this);
		factory.createOperationDialog(this, selectedFavorite,
				isAQTour, "ThumbnailActivity").show();
	}
	
	@Override
	public void onConfirm(String tag) {
		if (tag.equals("DIALOG_DELETE_ALBUM")) {
			// The confirm tag is named for the album, yet it deletes only the selected photos.
			deleteSelectedPhotos(this.selection.getSelectedCollection());
		} else {
			super.onConfirm(tag);
		}
	}

	protected void deleteSelectedPhotos(final SelectedPhotoCollection photos) {
		final ProgressHolder progressHolder = ProgressHolder.forActivity(this);
		progressHolder.show();
		getController().updateAlbum(photos, album, false, new PhotoController.ActionCallback() {

			@Override
			public void onSuccess() {
				progressHolder.dismiss();
				// Remove photos from album.
				selection.removePhotos(photos.getPhotos());
				getController().publishCollection(selection);

				// Synch data to album object
				album.setPhotos(selection.getPhotos());
				albumList.replaceAlbum(album);
			}

			@Override
			public void onError(AppError e) {
				progressHolder.dismiss();
				if (e.isAlbumNotFound()) {
					String title = getString(R.string.dialog_title_error_no_album);
					String message = getString(R.string.dialog_message_error_already_deleted_album, album.getName());
					Dialogs.showMessageWithTitle(AlbumThumbnailActivity.this, title, message);
				} else {
					ErrorDialogHelper.showError(AlbumThumbnailActivity.this, e);
				}
			}

		});
	}
}
