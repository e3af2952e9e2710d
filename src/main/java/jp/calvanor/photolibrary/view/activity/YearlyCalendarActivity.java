/*
 * Shows the years and months that hold photos, and from a tapped month opens one of its days. Once
 * onFinish is called (the activity is the storage controller's callback), a progress dialog is
 * shown and PhotoController loads the calendar. The result comes back to onLoaded, or the failure
 * to onError, and either one dismisses that progress. onLoaded keeps the collection in calendar
 * and rebuilds the year views from it. A month tap goes through openDay, which passes the month
 * through the controller and the day number through the Intent.
 */
package jp.calvanor.photolibrary.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.PhotoController;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.controller.etc.ErrorDialogHelper;
import jp.calvanor.photolibrary.controller.etc.PrinterStorageDialogController;
import jp.calvanor.photolibrary.etc.DateTimeUtil;
import jp.calvanor.photolibrary.etc.PathUtils;
import jp.calvanor.photolibrary.model.album.CalendarCollection;
import jp.calvanor.photolibrary.model.calendar.MonthEntry;
import jp.calvanor.photolibrary.view.dialog.PhotoDialogFragment;
import jp.calvanor.photolibrary.view.dialog.DialogCallback;
import jp.calvanor.photolibrary.view.dialog.ProgressHolder;
import jp.calvanor.photolibrary.view.parts.YearlyCalendarView;

/**
 * The years and months that hold photos, each month with its latest photo; a month opens one of
 * its days in DailyThumbnailActivity, and the "date unknown" row the photos without a date.
 */
public class YearlyCalendarActivity extends WiFiDirectActivity implements PhotoController.CalendarDataListener,
        PrinterStorageDialogController.StorageDialogCallback, YearlyCalendarView.EventListener, DialogCallback {

    /**
     * Request code of the undated screen, so that onActivityResult can tell its answer apart.
     */
    private static final int REQUEST_NO_DATE = 1;

    /**
     * Storage dialog controller made in onCreate; it is canceled in onDestroy.
     */
    private PrinterStorageDialogController observer;
    /**
     * Null until onLoaded; showCalendar and onMonthClick both read it, so they rely on a load
     * having finished.
     */
    private CalendarCollection calendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yearly_calendar);
        setTitle(R.string.home_date);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The "date unknown" row opens the day screen in undated mode, for a result, so that the
        // calendar can be redrawn when it closes.
        findViewById(R.id.noDateTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(YearlyCalendarActivity.this, DailyThumbnailActivity.class);
                intent.putExtra("key_no_date", true);
                startActivityForResult(intent, REQUEST_NO_DATE);
            }
        });

        // The calendar is the library's own view, so a missing photo folder is offered to be made.
        observer = new PrinterStorageDialogController(this, 1);
        observer.setCallback(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The storage controller belongs to this activity and is canceled along with it.
        observer.cancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The undated screen answers 583317 when it closes: photos given a date there now belong
        // to months of the calendar, which has recorded them.
        if (requestCode == REQUEST_NO_DATE && resultCode == 583317) {
            showCalendar();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow ends the screen; the item still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFinish() {
        // ProgressHolder.forActivity returns the same holder for this activity, so the dismiss in
        // onLoaded or onError closes this dialog.
        ProgressHolder.forActivity(this).show();
        PhotoController.getInstance(this).loadCalendar(this);
    }

    @Override
    public void onChoice(int code) {
        // Any choice ends the screen, whatever its code.
        finish();
    }

    @Override
    public void onLoaded(CalendarCollection collection) {
        ProgressHolder.forActivity(this).dismiss();
        calendar = collection;
        showCalendar();
    }

    @Override
    public void onError(AppError error) {
        ProgressHolder.forActivity(this).dismiss();
        ErrorDialogHelper.showError(this, error, true);
    }

    @Override
    public void onMonthClick(int year, int month) {
        // The index points into the collection's month entries and is -1 when the month has none.
        int index = calendar.indexOfMonth(year, month);
        // A month without photos has no entry and opens nothing.
        if (index == -1) {
            return;
        }
        final MonthEntry entry = calendar.getMonthEntry(index);
        final List<String> days = entry.getEntries();
        // A single day opens at once, with no dialog.
        if (days.size() == 1) {
            openDay(entry, days.get(0));
            return;
        }
        // Several days give a list in the same order as days. For example, with three days,
        // tapping the second item (which = 1) opens days.get(1).
        String[] items = new String[days.size()];
        for (int i = 0; i < items.length; i++) {
            // The first three parts are formatted as the date; openDay sends the third part as the
            // day.
            Integer[] parts = PathUtils.parseDateParts(days.get(i));
            items[i] = DateTimeUtil.formatDate(this, parts[0], parts[1], parts[2]);
        }
        new PhotoDialogFragment.DialogFactory(this).createListDialog(this, getString(R.string.home_date), items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // entry and days are final so this listener can use them after
                        // onMonthClick has returned.
                        openDay(entry, days.get(which));
                    }
                }).show();
    }

    @Override
    public void onPhotoLoadFailed(AppError error) {
        ErrorDialogHelper.showError(this, error);
    }

    @Override
    public void onCalendarUpdated() {
    }

    /**
     * DailyThumbnailActivity takes the month from the controller and finds the day in it.
     */
    private void openDay(MonthEntry entry, String day) {
        // The Intent carries only the day number, so the month has to be set before the screen
        // starts.
        PhotoController.getInstance(this).setPendingMonth(entry);
        Intent intent = new Intent(this, DailyThumbnailActivity.class);
        // For example, a day whose third part is 14 is sent as key_day 14.
        intent.putExtra("key_day", PathUtils.parseDateParts(day)[2].intValue());
        startActivity(intent);
    }

    private void showCalendar() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.calendarLinearLayout);
        // The first child is the "date unknown" row; the years follow it.
        layout.removeViews(1, layout.getChildCount() - 1);
        // The undated row is shown only when hasSourcePhotos is true.
        layout.getChildAt(0).setVisibility(calendar.hasSourcePhotos() ? View.VISIBLE : View.GONE);
        for (int i = 0; i < calendar.getYearEntryCount(); i++) {
            // Inflated against layout to get its layout parameters but not attached yet, so it can
            // be cast and set up before addView.
            YearlyCalendarView yearView = (YearlyCalendarView) getLayoutInflater().inflate(R.layout.yearly_calendar, layout, false);
            yearView.setYearlyCalendar(calendar.getYearEntry(i));
            // Each year view reports its month taps to onMonthClick.
            yearView.setEventListener(this);
            layout.addView(yearView);
        }
    }

    /**
     * The error and storage messages that end this screen answer "DIALOG_FINISH".
     */
    @Override
    public void onConfirm(String tag) {
        // Other tags are ignored.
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
