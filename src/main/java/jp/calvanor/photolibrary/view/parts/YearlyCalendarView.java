/*
 * Shows one year as twelve month cells. Each cell has a label and a tap target, and months that
 * have an entry also get a thumbnail fetched through PhotoController. setYearlyCalendar and
 * setEventListener must be called before the view is attached, because onAttachedToWindow builds
 * the cells from the calendar and the callbacks report to the listener. Fetches are tracked in
 * tasks, so they can be polled with isLoading and cancelled on detach.
 */
package jp.calvanor.photolibrary.view.parts;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.PhotoController;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.model.PhotoItem;
import jp.calvanor.photolibrary.model.calendar.MonthEntry;
import jp.calvanor.photolibrary.model.calendar.YearEntry;

public class YearlyCalendarView extends LinearLayout {

	public interface EventListener {
		void onMonthClick(int year, int month);
		void onPhotoLoadFailed(AppError error);
		void onCalendarUpdated();
	}

	/**
	 * Every fetch started by loadThumbnail is added here and removed only when the view is
	 * detached, so cancelAll and isLoading also see fetches that have already finished.
	 */
	List<PhotoController.FetchHandle> tasks = new ArrayList<>();
	private YearEntry calendar;
	private EventListener listener;
	/**
	 * Makes sure onPhotoLoadFailed is told about only the first connection error in the life of this
	 * view, however many months fail.
	 */
	private boolean alreadyReported;

	public YearlyCalendarView(Context context) {
		super(context);
	}

	public YearlyCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YearlyCalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Maps months 1 to 12 onto the cell ids. Anything else logs and returns 0, a value
	 * populateMonths never triggers because it passes only 1 to 12.
	 */
	private int getMonthResId(int month) {
		switch (month) {
			case 1: return R.id.january;
			case 2: return R.id.february;
			case 3: return R.id.march;
			case 4: return R.id.april;
			case 5: return R.id.may;
			case 6: return R.id.june;
			case 7: return R.id.july;
			case 8: return R.id.august;
			case 9: return R.id.september;
			case 10: return R.id.october;
			case 11: return R.id.november;
			case 12: return R.id.december;
 			default:
				Log.e("YearlyCalendarView", "invalid resId");
				return 0;
		}
	}

	private void setupMonth(final int month, int viewId) {
		LinearLayout layout = (LinearLayout) findViewById(viewId);
		TextView textView = (TextView) layout.findViewById(R.id.textViewMonth);
		// The label is the month number followed by the R.string.month text.
		textView.setText(month + getResources().getString(R.string.month));

		final LoadableImageLayout imageLayout = (LoadableImageLayout) layout.findViewById(R.id.loadableImage);
		imageLayout.setTransformsSquare(true);
		imageLayout.setOnTouchListener(new LoadableImageLayout.ImageTouchListener() {
			@Override
			public void onImageClick() {
				// Every month is tappable, with or without photos, and reports the year and a
				// month number from 1 to 12.
				listener.onMonthClick(calendar.getYear(), month);
			}
		});

		MonthEntry entry = calendar.getMonthEntry(month);
		// A month with no entry starts no fetch and shows no progress.
		if (entry != null) {
			loadThumbnail(imageLayout, entry);
		}
	}

	private void loadThumbnail(final LoadableImageLayout layout, MonthEntry entry) {
		// Progress shows before the fetch starts. The error path hides it, and both paths tell the
		// listener the calendar changed.
		layout.showProgress();
		PhotoController.FetchHandle task = PhotoController.getInstance(getContext())
				.fetchFilteredPhoto(entry, new PhotoController.FetchListener() {
					@Override
					public void onError(AppError error) {
						layout.hideProgress();
						if (error.isConnectionError() && !alreadyReported) {
							listener.onPhotoLoadFailed(error);
							alreadyReported = true;
						}
						listener.onCalendarUpdated();
					}

					@Override
					public void onFound(PhotoItem photo) {
						layout.loadThumbnail(photo);
						listener.onCalendarUpdated();
					}
				});
		tasks.add(task);
	}

	private void populateMonths() {
		TextView yearTextView = (TextView) findViewById(R.id.yearTextView);
		yearTextView.setText(calendar.getYear() + getResources().getString(R.string.year));
		for (int i = 1; i <= 12; i++) {
			setupMonth(i, getMonthResId(i));
		}
	}

	public void cancelAll() {
		// Each handle is treated as an AsyncTask. cancel(false) lets a task that is already
		// running carry on rather than interrupting it, and the list is not emptied here.
		for (AsyncTask task : tasks) {
			task.cancel(false);
		}
	}

	public boolean isLoading() {
		// True while any tracked fetch still runs; an empty list gives false.
		for (PhotoController.FetchHandle task : tasks) {
			if (task.isRunning()) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Every attach builds the cells again and starts new fetches for all months; the detach
		// before it cancelled and dropped the earlier ones.
		populateMonths();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancelled, then dropped, so the next attach starts from an empty list.
		cancelAll();
		tasks.clear();
	}

	public void setEventListener(EventListener listener) {
		this.listener = listener;
	}

	public void setYearlyCalendar(YearEntry entry) {
		this.calendar = entry;
	}
}
