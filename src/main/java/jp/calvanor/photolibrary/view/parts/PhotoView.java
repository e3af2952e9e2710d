/*
 * One cell of the thumbnail grid. bindViews has to run first: it finds the child views and wires
 * the image's load, tap and long-press events. setPhoto then picks the PhotoItem, and showPhoto
 * draws its selection mark and starts the thumbnail load. Load results go to the optional event
 * listener; a tap toggles the photo's selection and redraws the mark.
 */
package jp.calvanor.photolibrary.view.parts;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.model.PhotoItem;

/**
 * A cell of the thumbnail grid (photo_view): a tap selects or unselects the photo, a long press
 * opens it.
 */
public class PhotoView extends RelativeLayout {

	public interface PhotoEventListener {
		void onImageLoaded(Bitmap thumbnail);
		void onLoadFailed(AppError error);
		void onPhotoLongClick(PhotoItem photo);
	}

	private LoadableImageLayout imageLayout;
	private View selectedMark;
	private PhotoItem photo;
	private PhotoEventListener eventListener;

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void bindViews(View view) {
		imageLayout = (LoadableImageLayout) view.findViewById(R.id.photoThumbnail);
		selectedMark = view.findViewById(R.id.photoSelected);
		// Cells are made square from their width.
		imageLayout.setTransformsSquare(true);
		// A cached thumbnail arrives within showPhoto, before the grid has set the listener.
		imageLayout.setOnImageLoadedListener(new LoadableImageLayout.ImageLoadedListener() {
			@Override
			public void onImageLoaded(Bitmap bitmap) {
				if (eventListener != null) {
					eventListener.onImageLoaded(bitmap);
				}
			}

			@Override
			public void onLoadFailed(AppError error) {
				if (eventListener != null) {
					eventListener.onLoadFailed(error);
				}
			}
		});
		imageLayout.setOnTouchListener(new LoadableImageLayout.ImageTouchListener() {
			@Override
			public void onImageClick() {
				// The controller tells the screen, which counts the selection again.
				photo.toggleSelected();
				// Redraws the mark at once from the toggled state.
				showSelection();
			}
		});
		imageLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The long-press listener must be set before a long press, since there is no null
				// check here.
				eventListener.onPhotoLongClick(photo);
				// Returning true consumes the long press, so no click and no selection toggle
				// follow it.
				return true;
			}
		});
	}

	public void setPhoto(PhotoItem photo) {
		// Only stores the photo; showPhoto draws it.
		this.photo = photo;
	}

	public void showPhoto() {
		// The mark is drawn before the load, so a reused cell shows the new photo's selection
		// while its thumbnail is still loading.
		showSelection();
		imageLayout.loadThumbnail(photo);
	}

	public void setEventListener(PhotoEventListener listener) {
		eventListener = listener;
	}

	private void showSelection() {
		selectedMark.setVisibility(photo.isSelected() ? View.VISIBLE : View.GONE);
	}
}
