/*
 * Shows the photos of one collection as a thumbnail grid. The collection is the first one found in
 * the arguments, tried in this order: an album, a date section, a simple collection, then a list
 * collection. Long-pressing a photo opens the preview unless the photo is uploaded. When the host
 * has sharing data, the preview starts for a result, and a printer error result finishes the host
 * with that code. A connection error shows one network dialog; another can appear only after a
 * successful load with the printer's media ready clears the flag.
 */
package jp.calvanor.photolibrary.view.parts;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.List;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.controller.printer.PrinterManager;
import jp.calvanor.photolibrary.etc.CommonUtil;
import jp.calvanor.photolibrary.etc.LibraryConstants;
import jp.calvanor.photolibrary.model.PhotoItem;
import jp.calvanor.photolibrary.model.album.Album;
import jp.calvanor.photolibrary.model.album.DatePhotoSection;
import jp.calvanor.photolibrary.model.album.ListPhotoCollection;
import jp.calvanor.photolibrary.model.album.PhotoCollection;
import jp.calvanor.photolibrary.model.album.SimplePhotoCollection;
import jp.calvanor.photolibrary.view.activity.PhotoPreviewActivity;
import jp.calvanor.photolibrary.view.activity.ThumbnailBaseActivity;
import jp.calvanor.photolibrary.view.dialog.Dialogs;

public class ThumbnailFragment extends Fragment {

	private ThumbnailAdapter adapter;

	/**
	 * Keeps the network error dialog to one at a time; only onImageLoaded clears it.
	 */
	private boolean errorShown;
	/**
	 * Set on detach and never reset; it keeps dialogs and error handling from running for a
	 * fragment no longer attached.
	 */
	private boolean detached;

	/**
	 * 指定した写真を対象としたプレビューを開く
	 *
	 * @param photo  プレビュー操作の対象となる（最初に描画される）写真
	 */
	private void openPreview(PhotoItem photo) {

		// Uploaded photos open no preview.
		if (photo.isUploaded()) {
			return;
		}

		Intent intent = new Intent(getActivity(), PhotoPreviewActivity.class);
		intent.putExtra(PhotoItem.CLASS_TAG, photo);

		// Only embedded use asks for a result, which onActivityResult checks for printer errors.
		if (isEmbedded()) {
			startActivityForResult(intent, 0);
		} else {
			startActivity(intent);
		}
	}

	private PhotoCollection getCollection() {

		// Keys are tried in a fixed order, so if several are present the album wins, then the
		// section, the simple collection and the list collection.
		if (getArguments() == null) {
			return null;
		}

		Album album = (Album) getArguments().get(Album.CLASS_NAME);
		if (album != null) {
			return album;
		}

		DatePhotoSection section = (DatePhotoSection) getArguments().get(DatePhotoSection.CLASS_NAME);
		if (section != null) {
			return section;
		}

		SimplePhotoCollection simpleCollection = (SimplePhotoCollection) getArguments().get(SimplePhotoCollection.CLASS_NAME);
		if (simpleCollection != null) {
			return simpleCollection;
		}

		ListPhotoCollection listCollection = (ListPhotoCollection) getArguments().get(ListPhotoCollection.CLASS_NAME);
		if (listCollection != null) {
			return listCollection;
		}

		Log.e("ThumbnailFragment", "no collection");
		return null;
	}

	private boolean isPrinterConnected() {
		PrinterManager printerManager = PrinterManager.getInstance(getActivity());
		return printerManager.checkMediaReady();
	}

	/**
	 * ネットワークエラーを表示する
	 */
	private void showNetworkError() {
		if (errorShown) {
			return;
		}
		// Set before the detached check, so an error raised while detached also counts as shown.
		errorShown = true;

		String title = getString(R.string.dialog_title_error_network);
		String message = getString(R.string.dialog_message_error_network);
		if (!detached) {
			Dialogs.showMessageWithTitle(getActivity(), title, message);
		}
	}

	private boolean isEmbedded() {
		// The host must be a ThumbnailBaseActivity, or the cast fails.
		return ((ThumbnailBaseActivity) getActivity()).hasSharingData();
	}

	/**
	 * アダプタを再表示する
	 */
	public void refresh() {

		// No adapter exists when the arguments held no collection.
		if (adapter == null) {
			return;
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only embedded use passes printer errors up: the host gets the same result code and
		// finishes.
		if (isEmbedded() && LibraryConstants.isPrinterError(resultCode)) {
			getActivity().setResult(resultCode);
			getActivity().finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.thumbnail_fragment, container, false);

		PhotoCollection collection = getCollection();
		// With no collection, the layout is returned with no adapter on the grid.
		if (collection == null) {
			return view;
		}

		adapter = new ThumbnailAdapter(getActivity().getApplicationContext(), R.layout.photo_view, collection.getPhotos());
		GridView gridView = (GridView) view.findViewById(R.id.gridView);
		gridView.setAdapter(adapter);
		// Eight columns on large screens, four otherwise.
		gridView.setNumColumns(CommonUtil.hasLargeScreen(getActivity()) ? 8 : 4);
		// Scrolls to the last photo; for example, 20 photos select index 19.
		gridView.setSelection(collection.getPhotos().size() - 1);

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		detached = true;
	}


	private class ThumbnailAdapter extends ArrayAdapter {

		private int layoutRes;
		private List<PhotoItem> photos;

		public ThumbnailAdapter(Context context, int layoutRes, List<PhotoItem> photos) {
			super(context, layoutRes, photos);
			this.layoutRes = layoutRes;
			this.photos = photos;
		}

		public PhotoItem getPhoto(int location) {
			return photos.get(location);
		}

		@Override
		public Object getItem(int position) {
			return getPhoto(position);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			if (view == null) {
				// Cells are inflated once and then reused, and each bind replaces the photo and
				// the event listener.
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(layoutRes, null);
			}

			PhotoView photoView = (PhotoView) view;
			photoView.bindViews(photoView);
			photoView.setPhoto(getPhoto(position));
			photoView.showPhoto();
			photoView.setEventListener(new PhotoView.PhotoEventListener() {
				@Override
				public void onImageLoaded(Bitmap thumbnail) {
					// A successful load with the printer's media ready clears the flag, so a later
					// connection error shows its dialog again.
					if (errorShown && isPrinterConnected()) {
						errorShown = false;
					}
				}

				@Override
				public void onLoadFailed(AppError error) {
					// Only connection errors are shown, and only while attached.
					if (error.isConnectionError() && !detached) {
						showNetworkError();
					}
				}

				@Override
				public void onPhotoLongClick(PhotoItem photo) {
					openPreview(photo);
				}
			});

			return view;
		}
	}
}
