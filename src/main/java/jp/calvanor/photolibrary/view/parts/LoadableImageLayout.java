/*
 * Shows one photo's image in an ImageView with a centered ProgressBar above it, and loads that
 * image through PhotoController. Each load clears the view first, which cancels the last async
 * request, and then records the photo it is for. The shared callback draws a bitmap, or reports an
 * error, only when it comes back for that same photo, so a recycled view never shows a stale
 * image. The callback also hides the progress and passes the outcome to an optional listener.
 */
package jp.calvanor.photolibrary.view.parts;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import jp.calvanor.photolibrary.controller.PhotoController;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.model.PhotoItem;

/**
 * An image with a progress indicator over it, which loads a photo's thumbnail or the whole photo
 * through PhotoController.
 */
public class LoadableImageLayout extends FrameLayout {

	public interface ImageLoadedListener {
		void onImageLoaded(Bitmap bitmap);
		void onLoadFailed(AppError error);
	}

	public interface ImageTouchListener {
		void onImageClick();
	}

	private ImageView imageView;
	private ProgressBar progressBar;
	private ImageLoadedListener loadedListener;
	private boolean transformsSquare;
	/**
	 * The photo being loaded. An answer for any other photo comes from before a clear or a new load
	 * of this (recycled) view and is dropped.
	 */
	private PhotoItem photo;
	/**
	 * Set only by loadThumbnail and passed to cancelFetch in clear.
	 */
	private long requestId;

	private final PhotoController.PhotoCallback callback = new PhotoController.PhotoCallback() {
		@Override
		public void onBitmap(PhotoItem item, Bitmap bitmap) {
			// The comparison is by identity, so a different PhotoItem object is dropped even if it
			// describes the same photo.
			if (item != photo) {
				return;
			}
			hideProgress();
			imageView.setImageBitmap(bitmap);
			if (loadedListener != null) {
				loadedListener.onImageLoaded(bitmap);
			}
		}

		@Override
		public void onError(PhotoItem item, AppError error) {
			if (item != photo) {
				return;
			}
			// On failure the image stays empty, because the load cleared it first.
			hideProgress();
			if (loadedListener != null) {
				loadedListener.onLoadFailed(error);
			}
		}
	};

	public LoadableImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		imageView = new ImageView(context);
		// CENTER_CROP fills the frame and cuts off the overflow, so square cells show no bars.
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		progressBar = new ProgressBar(context);
		progressBar.setVisibility(View.GONE);
		// Centered over the image and hidden until a load starts.
		addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A square takes its height from the width it is given.
		super.onMeasure(widthMeasureSpec, transformsSquare ? widthMeasureSpec : heightMeasureSpec);
	}

	public void setTransformsSquare(boolean transformsSquare) {
		this.transformsSquare = transformsSquare;
	}

	public void setOnImageLoadedListener(ImageLoadedListener listener) {
		loadedListener = listener;
	}

	/**
	 * This overloads View.setOnTouchListener with a different parameter type. A tap is delivered
	 * through an ordinary click listener.
	 */
	public void setOnTouchListener(final ImageTouchListener listener) {
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onImageClick();
			}
		});
	}

	public void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}

	public void setImageResource(int resId) {
		imageView.setImageResource(resId);
	}

	/**
	 * Empties the image and gives up the load in progress.
	 */
	public void clear() {
		// Any late answer for the old photo is also dropped, because photo becomes null.
		PhotoController.getInstance(getContext()).cancelFetch(requestId);
		photo = null;
		imageView.setImageDrawable(null);
		hideProgress();
	}

	public void loadThumbnail(PhotoItem item) {
		clear();
		// photo is set before the fetch, so an answer delivered during the call itself passes the
		// check in the callback.
		photo = item;
		showProgress();
		requestId = PhotoController.getInstance(getContext()).fetchThumbnailAsync(item, callback);
	}

	public void loadPhoto(PhotoItem item) {
		clear();
		photo = item;
		showProgress();
		PhotoController.getInstance(getContext()).fetchThumbnail(item, callback);
	}
}
