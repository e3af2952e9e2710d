/*
 * Drives the photo library's browsing screens under Robolectric against a PrinterStandIn that
 * serves fixed favourite, trash, reg and album records, plus photos added for every test. Each
 * test builds a screen, taps its views, then waits with PrinterStandIn.await before reading grids,
 * rows, dialogs or the printer server's state. Helpers return a screen only once its content is
 * listed, and a screen opened by a tap is fetched with Phone.started from the screen that was
 * tapped. setUp must connect the printer and reset the shared PhotoController and Analytics before
 * any screen is built. tearDown closes the printer and replaces the Analytics singleton so its
 * state does not reach the next test.
 */
package jp.calvanor.photolibrary.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.calvanor.photolibrary.PrinterStandIn;
import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.PhotoController;
import jp.calvanor.photolibrary.controller.analytics.Analytics;
import jp.calvanor.photolibrary.etc.DateTimeUtil;
import jp.calvanor.photolibrary.model.PhotoItem;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailJobsTest {
    /**
     * Records are tab-separated with their kind first: b.jpg is a favourite, t.jpg is in the
     * trash, the reg record names c.jpg (the only photo the recently added screen shows), album 1,
     * Trip, holds a.jpg and c.jpg, and album 2, Empty, holds nothing. These paths use backslashes,
     * as the grids report them, while photo() below takes forward slashes.
     */
    private final PrinterStandIn printer = new PrinterStandIn(
            "fav\tusbh\t2023\\04\\07\\b.jpg",
            "trash\tusbh\t2023\\05\\01\\t.jpg",
            "reg\tusbh\t2023\\05\\01\\c.jpg",
            "album\tusbh\t1\t2023-06-01 09:00:00\tTrip",
            "member\tusbh\t1\t2023\\04\\07\\a.jpg",
            "member\tusbh\t1\t2023\\05\\01\\c.jpg",
            "album\tusbh\t2\t2023-06-02 09:00:00\tEmpty");

    public ThumbnailJobsTest() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        // Two photos on 7 April, one on 20 April, three on 1 May and d.jpg outside any dated
        // folder; the calendar test relies on the times, where e.jpg and f.jpg are the latest of
        // their months, and the preview test on c.jpg's 64-pixel width.
        printer.photo("2023/04/07/a.jpg", 64, 48, "2023-04-07 10:00:00");
        printer.photo("2023/04/07/b.jpg", 48, 64, "2023-04-07 11:00:00");
        printer.photo("2023/04/20/e.jpg", 64, 64, "2023-04-20 12:00:00");
        printer.photo("2023/05/01/c.jpg", 64, 64, "2023-05-01 08:00:00");
        printer.photo("2023/05/01/t.jpg", 64, 64, "2023-05-01 09:00:00");
        printer.photo("2023/05/01/f.jpg", 64, 32, "2023-05-01 10:00:00");
        printer.photo("none/d.jpg", 32, 32, "2022-12-24 20:00:00");
        // Asserting 0 stops the test before any screen is built if connecting fails.
        assertEquals(0, printer.connect());
        // What Home does each time it comes to the front.
        PhotoController.getInstance(printer.context).reset();
        Analytics.getInstance().initialize(printer.context);
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
        // The next test's Home starts analytics again, for its own application.
        ReflectionHelpers.setStaticField(Analytics.class, "INSTANCE", ReflectionHelpers.callConstructor(Analytics.class));
    }

    /** The paths of the photos the grid of a thumbnail screen shows, once it shows them. */
    private static List<String> grid(Activity screen) {
        // The grid view may not exist when the screen is first built, so this waits for it before
        // reading its adapter.
        PrinterStandIn.await(() -> screen.findViewById(R.id.gridView) != null);
        Adapter photos = ((GridView) screen.findViewById(R.id.gridView)).getAdapter();
        List<String> paths = new ArrayList<>();
        // Items are read from the adapter, not from laid-out cells, so the list is in adapter
        // order and includes cells scrolled out of view.
        for (int i = 0; i < photos.getCount(); i++) {
            paths.add(((PhotoItem) photos.getItem(i)).getPath());
        }
        return paths;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The photo a loadable image shows or loads. */
    private static String shown(View image) {
        // Reads the view's private photo field by reflection; it is null until the view has been
        // given a photo, which is what the awaits below wait out.
        PhotoItem photo = ReflectionHelpers.getField(image, "photo");
        return photo == null ? null : photo.getPath();
    }

    /** The calendar, once it shows the year. */
    private static YearlyCalendarActivity calendar() {
        YearlyCalendarActivity calendar = Robolectric.buildActivity(YearlyCalendarActivity.class).setup().get();
        LinearLayout years = calendar.findViewById(R.id.calendarLinearLayout);
        // The layout is ready once it has two children; month() looks for the month cells only in
        // the second one.
        PrinterStandIn.await(() -> years.getChildCount() == 2);
        return calendar;
    }

    private static View month(YearlyCalendarActivity calendar, int month) {
        LinearLayout years = calendar.findViewById(R.id.calendarLinearLayout);
        // A month id such as R.id.may finds that month's cell, and its loadableImage child is what
        // shown() reads and what a click opens.
        return years.getChildAt(1).findViewById(month).findViewById(R.id.loadableImage);
    }

    /** The day screen of May 2023, whose photos are all on one day. */
    private static DailyThumbnailActivity may() {
        YearlyCalendarActivity calendar = calendar();
        // May has photos only on 1 May, so this tap opens that day's grid directly, unlike April
        // in the calendar test, which asks for a day first.
        month(calendar, R.id.may).performClick();
        DailyThumbnailActivity day = Phone.started(calendar, DailyThumbnailActivity.class);
        grid(day);
        return day;
    }

    @Test
    public void calendarShowsMonthsWithTheirLatestPhotoAndOpensDays() {
        YearlyCalendarActivity calendar = calendar();
        View april = month(calendar, R.id.april);
        View may = month(calendar, R.id.may);
        // Both images are awaited together; e.jpg (20 April, 12:00) is later than a.jpg and b.jpg
        // of 7 April, and f.jpg (1 May, 10:00) is the latest of May.
        PrinterStandIn.await(() -> shown(april) != null && shown(may) != null);
        assertEquals("2023\\04\\20\\e.jpg", shown(april));
        assertEquals("2023\\05\\01\\f.jpg", shown(may));

        may.performClick();
        // The May day lists c.jpg and f.jpg but not t.jpg, which the trash record names.
        assertEquals(List.of("2023\\05\\01\\c.jpg", "2023\\05\\01\\f.jpg"), grid(Phone.started(calendar, DailyThumbnailActivity.class)));
        april.performClick();
        // April has photos on two days, so the tap opens a choice; item 0 is 7 April, whose grid
        // holds a.jpg and b.jpg.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(List.of("2023\\04\\07\\a.jpg", "2023\\04\\07\\b.jpg"), grid(Phone.started(calendar, DailyThumbnailActivity.class)));
        // d.jpg, filed under none rather than a dated folder, is reached through the no-date text,
        // not through a month.
        calendar.findViewById(R.id.noDateTextView).performClick();
        assertEquals(List.of("none\\d.jpg"), grid(Phone.started(calendar, DailyThumbnailActivity.class)));
    }

    /** The printer's albums as Home's album entry opens them, once they are listed. */
    private AlbumListActivity albums() {
        // The list is opened with INTENT_KEY_INDEX set to 2 and is ready once both albums have
        // rows.
        Intent entry = new Intent(printer.context, AlbumListActivity.class).putExtra("INTENT_KEY_INDEX", 2);
        AlbumListActivity list = Robolectric.buildActivity(AlbumListActivity.class, entry).setup().get();
        ListView rows = list.findViewById(R.id.albumListView);
        PrinterStandIn.await(() -> rows.getChildCount() == 2);
        return list;
    }

    @Test
    public void albumsListedOpenedRenamedAndDeleted() throws Exception {
        AlbumListActivity list = albums();
        ListView rows = list.findViewById(R.id.albumListView);
        View trip = rows.getChildAt(0);
        assertEquals("Trip", text(trip, R.id.albumNameTextView));
        // The sheet counts are album sizes in brackets: Trip holds a.jpg and c.jpg, Empty nothing;
        // Trip's thumbnail is c.jpg, the later of its two photos.
        assertEquals("(2)", text(trip, R.id.albumSheetsTextView));
        PrinterStandIn.await(() -> shown(trip.findViewById(R.id.thumbnail)) != null);
        assertEquals("2023\\05\\01\\c.jpg", shown(trip.findViewById(R.id.thumbnail)));
        assertEquals("(0)", text(rows.getChildAt(1), R.id.albumSheetsTextView));

        rows.performItemClick(trip, 0, 0);
        AlbumThumbnailActivity album = Phone.started(list, AlbumThumbnailActivity.class);
        assertEquals("Trip", album.getTitle());
        assertEquals(List.of("2023\\04\\07\\a.jpg", "2023\\05\\01\\c.jpg"), grid(album));

        // The next button opens the row's edit actions; each following tap is made only after more
        // than a second has passed.
        trip.findViewById(R.id.nextButtonRelativeLayout).performClick();
        Thread.sleep(1100);
        trip.findViewById(R.id.changeAlbumNameRelativeLayout).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Holiday");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both the server's album name and the row's text must change; the row is fetched again
        // with getChildAt(0) rather than reusing trip.
        PrinterStandIn.await(() -> "Holiday".equals(printer.server.album("usbh", 1).name));
        PrinterStandIn.await(() -> "Holiday".equals(text(rows.getChildAt(0), R.id.albumNameTextView)));
        Thread.sleep(1100);
        trip.findViewById(R.id.deleteAlbumRelativeLayout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PrinterStandIn.await(() -> rows.getChildCount() == 1);
        // Deleting leaves one row and marks album 1 unused on the server while album 2 stays used,
        // so only the tapped album is removed.
        assertFalse(printer.server.album("usbh", 1).used);
        assertTrue(printer.server.album("usbh", 2).used);
    }

    /** The album Trip opened from the list, its first photo selected. */
    private AlbumThumbnailActivity tripWithItsFirstPhotoSelected() {
        AlbumListActivity list = albums();
        ((ListView) list.findViewById(R.id.albumListView)).performItemClick(null, 0, 0);
        // The click at position 0 opens Trip even with a null view.
        AlbumThumbnailActivity trip = Phone.started(list, AlbumThumbnailActivity.class);
        grid(trip);
        // Tapping cell 0 selects a.jpg, Trip's first photo, which later operations act on.
        cell(trip, 0).performClick();
        return trip;
    }

    @Test
    public void theAlbumShownIsNotOfferedForEditingInARowReusedFromAnother() throws Exception {
        AlbumThumbnailActivity trip = tripWithItsFirstPhotoSelected();
        // Adding to an album from Trip opens the album list as a chooser over both albums.
        operations(trip).findViewById(R.id.addAlbumLayout).performClick();
        AlbumListActivity choose = Phone.started(trip, AlbumListActivity.class);
        ListView rows = choose.findViewById(R.id.albumListView);
        PrinterStandIn.await(() -> rows.getChildCount() == 2);
        View empty = rows.getChildAt(1);
        // Opening Empty's edit actions makes its editAnimationLayout visible, the state a recycled
        // row then carries.
        empty.findViewById(R.id.nextButtonRelativeLayout).performClick();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.editAnimationLayout).getVisibility());

        // Passing Empty's row as convertView makes the adapter reuse it for position 0, Trip; the
        // reused row must show Trip's name with the edit layout hidden, Trip being the album
        // shown.
        View reused = rows.getAdapter().getView(0, empty, rows);
        assertEquals("Trip", text(reused, R.id.albumNameTextView));
        assertEquals(View.GONE, reused.findViewById(R.id.editAnimationLayout).getVisibility());
    }

    @Test
    public void trashsEmptyBarTakesNoTapBeforeThePhotosAreLoaded() {
        TrashThumbnailActivity trash;
        // The screen is built and its bar tapped while this test holds the server object's monitor
        // and before grid has waited for the photos, so that tap must not bring up the empty-trash
        // prompt.
        synchronized (printer.server) {
            trash = Robolectric.buildActivity(TrashThumbnailActivity.class).setup().get();
            trash.findViewById(R.id.bottomBarRightTextView).performClick();
            assertFalse(trash.getString(R.string.dialog_message_empty_trash).equals(told()));
        }
        grid(trash);
        // Once the photos are listed, the same tap asks to empty the trash.
        trash.findViewById(R.id.bottomBarRightTextView).performClick();
        assertEquals(trash.getString(R.string.dialog_message_empty_trash), told());
    }

    @Test
    public void favouritesRecentlyAddedAndTrashShowTheirPhotos() {
        // Each screen shows only the photo its record names: b.jpg as favourite, c.jpg from reg
        // and t.jpg in the trash.
        assertEquals(List.of("2023\\04\\07\\b.jpg"), grid(Robolectric.buildActivity(FavoriteThumbnailActivity.class).setup().get()));
        assertEquals(List.of("2023\\05\\01\\c.jpg"), grid(Robolectric.buildActivity(RecentlyAddedThumbnailActivity.class).setup().get()));
        assertEquals(List.of("2023\\05\\01\\t.jpg"), grid(Robolectric.buildActivity(TrashThumbnailActivity.class).setup().get()));
    }

    @Test
    public void gridSelectsCountsAsksAndOpensThePhoto() {
        DailyThumbnailActivity day = may();
        GridView grid = day.findViewById(R.id.gridView);
        // Cell 0 is c.jpg; the selection count is a text that is awaited after each tap rather
        // than read at once.
        View first = grid.getChildAt(0).findViewById(R.id.photoThumbnail);
        TextView count = day.findViewById(R.id.selectSheets);
        first.performClick();
        PrinterStandIn.await(() -> "1".equals(count.getText().toString()));
        first.performClick();
        PrinterStandIn.await(() -> "0".equals(count.getText().toString()));
        first.performClick();
        shadowOf(day).clickMenuItem(R.id.action_select_all);
        // Here select all asks for confirmation, then selects both May photos, c.jpg and f.jpg.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PrinterStandIn.await(() -> "2".equals(count.getText().toString()));
        shadowOf(day).clickMenuItem(R.id.action_deselect);
        PrinterStandIn.await(() -> "0".equals(count.getText().toString()));

        // A long click previews c.jpg; the title is the formatted date of 1 May 2023, and the
        // image keeps c.jpg's 64-pixel width.
        first.performLongClick();
        PhotoPreviewActivity preview = Phone.started(day, PhotoPreviewActivity.class);
        assertEquals(DateTimeUtil.formatDate(day, 2023, 5, 1), preview.getTitle());
        ImageView image = (ImageView) ((ViewGroup) preview.findViewById(R.id.photoImageLayout)).getChildAt(0);
        PrinterStandIn.await(() -> image.getDrawable() != null);
        assertEquals(64, image.getDrawable().getIntrinsicWidth());

        first.performClick();
        // With a photo selected, Back asks first: the screen is not finishing until the dialog's
        // positive button is pressed.
        day.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(day.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PrinterStandIn.await(day::isFinishing);
    }

    @Test
    public void aPhotoLargerThanTheScreenIsPreviewedSmallerThanIt() throws Exception {
        // g.jpg is added before may() builds the day, and its position is looked up rather than
        // assumed.
        printer.photo("2023/05/01/g.jpg", 1280, 960, "2023-05-01 11:00:00");
        DailyThumbnailActivity day = may();
        cell(day, grid(day).indexOf("2023\\05\\01\\g.jpg")).performLongClick();
        PhotoPreviewActivity preview = Phone.started(day, PhotoPreviewActivity.class);
        ImageView image = (ImageView) ((ViewGroup) preview.findViewById(R.id.photoImageLayout)).getChildAt(0);
        PrinterStandIn.await(() -> image.getDrawable() != null);
        // The preview loads with low memory: half of what fits the 320-pixel wide screen.
        assertEquals(160, image.getDrawable().getIntrinsicWidth());
    }

    /** The photo's cell of the grid. */
    private static View cell(Activity screen, int position) {
        // getChildAt counts laid-out children, so the position matches the adapter only while the
        // grid's first cell is on screen.
        return ((GridView) screen.findViewById(R.id.gridView)).getChildAt(position).findViewById(R.id.photoThumbnail);
    }

    /** The operation dialog of the selection, once the bottom bar takes taps again. */
    private static AlertDialog operations(Activity screen) throws InterruptedException {
        // Waits 2.1 seconds, then taps the bottom bar's left image and returns the dialog that tap
        // opens.
        Thread.sleep(2100);
        screen.findViewById(R.id.bottomLeftImageView).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static View dialogView() {
        // The decor view holds the dialog's own content, such as the copy progress the date change
        // fills in.
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void operationsOnTheSelection() throws Exception {
        DailyThumbnailActivity day = may();
        cell(day, 0).performClick();
        // Favouriting and unfavouriting c.jpg are checked on the server's favourite list, not on
        // the screen.
        operations(day).findViewById(R.id.saveFavoriteLayout).performClick();
        PrinterStandIn.await(() -> printer.server.favorites("usbh").contains("2023\\05\\01\\c.jpg"));
        operations(day).findViewById(R.id.deselectFavoriteLayout).performClick();
        PrinterStandIn.await(() -> !printer.server.favorites("usbh").contains("2023\\05\\01\\c.jpg"));
        // Moving to the trash asks first; once confirmed, only f.jpg stays in the grid and c.jpg
        // is in the server's trash.
        operations(day).findViewById(R.id.moveTrashLayout).performClick();
        confirm();
        PrinterStandIn.await(() -> grid(day).equals(List.of("2023\\05\\01\\f.jpg")));
        assertTrue(printer.server.trash("usbh").contains("2023\\05\\01\\c.jpg"));

        // Cell 0 is now f.jpg, which stays selected while the album chooser is used and after it
        // closes.
        cell(day, 0).performClick();
        operations(day).findViewById(R.id.addAlbumLayout).performClick();
        AlbumListActivity albums = Phone.started(day, AlbumListActivity.class);
        ListView rows = albums.findViewById(R.id.albumListView);
        PrinterStandIn.await(() -> rows.getChildCount() == 2);
        // Picking Trip adds f.jpg to album 1 and closes the chooser.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        PrinterStandIn.await(albums::isFinishing);
        assertTrue(printer.server.album("usbh", 1).photos.contains("2023\\05\\01\\f.jpg"));

        // The new day already has a photo of that name: the moved one is renamed and keeps its album.
        printer.photo("2023/06/10/f.jpg", 16, 16, "2023-06-10 09:00:00");
        operations(day).findViewById(R.id.changeDateLayout).performClick();
        // DatePicker months count from zero, so the date set below is 10 June 2023.
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(edit).getView()).updateDate(2023, 5, 10);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PrinterStandIn.await(() -> dialogView().findViewById(R.id.CopyCompletionNumber) != null);
        // The completion text is done over total plus the sheet unit, one of one; the moved file
        // is f_0001.jpg beside the existing f.jpg, and album 1 lists it under that path after
        // a.jpg and c.jpg.
        assertEquals("1/1" + day.getString(R.string.sheet), text(dialogView(), R.id.CopyCompletionNumber));
        assertTrue(new File(printer.server.topFolder("usbh"), "2023/06/10/f_0001.jpg").isFile());
        assertEquals(List.of("2023\\04\\07\\a.jpg", "2023\\05\\01\\c.jpg", "2023\\06\\10\\f_0001.jpg"), List.copyOf(printer.server.album("usbh", 1).photos));
        confirm();
        // Once confirmed, the May day is empty: c.jpg is in the trash and f.jpg has moved to June.
        PrinterStandIn.await(() -> grid(day).isEmpty());
    }

    /** The message of the dialog on top. */
    private static String told() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no dialog has been shown; a dialog without a message gives the string
        // "null", as String.valueOf does for null.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void errorsAreTold() throws Exception {
        AlbumThumbnailActivity trip = tripWithItsFirstPhotoSelected();
        // After failNext with attrib_change and error_album_not_found, deleting from the album
        // must report that Trip is already deleted, naming it.
        printer.server.failNext("attrib_change", "error_album_not_found");
        operations(trip).findViewById(R.id.deleteFromAlbumLayout).performClick();
        confirm();
        PrinterStandIn.await(() -> trip.getString(R.string.dialog_message_error_already_deleted_album, "Trip").equals(told()));

        // After error_rename_fail, moving to the trash must report the trash failure.
        printer.server.failNext("attrib_change", "error_rename_fail");
        operations(trip).findViewById(R.id.moveTrashLayout).performClick();
        confirm();
        PrinterStandIn.await(() -> trip.getString(R.string.dialog_message_fail_move_trash).equals(told()));

        // With the server stopped, saving a favourite must report a network error.
        printer.server.stop();
        operations(trip).findViewById(R.id.saveFavoriteLayout).performClick();
        PrinterStandIn.await(() -> trip.getString(R.string.dialog_message_error_network).equals(told()));
    }

    @Test
    public void limitsOfFavouritesAndOfADayAreTold() throws Exception {
        // 199 more photos on 1 May bring that day to 201 with c.jpg and f.jpg; t.jpg is in the
        // trash.
        for (int i = 0; i < 199; i++) {
            printer.photo(String.format("2023/05/01/p%03d.jpg", i), 8, 8, "2023-05-01 07:00:00");
        }
        // 9990 empty files fill 10 June, the move's target day, before the screen is opened.
        File june = new File(printer.server.topFolder("usbh"), "2023/06/10");
        june.mkdirs();
        for (int i = 0; i < 9990; i++) {
            new File(june, "x" + i + ".jpg").createNewFile();
        }
        DailyThumbnailActivity day = may();
        shadowOf(day).clickMenuItem(R.id.action_select_all);
        TextView count = day.findViewById(R.id.selectSheets);
        // Select all here reaches 201 without a confirmation being pressed.
        PrinterStandIn.await(() -> "201".equals(count.getText().toString()));
        operations(day).findViewById(R.id.saveFavoriteLayout).performClick();
        // Favouriting all 201 is refused with the limit message, shown at once, and the server's
        // favourites stay just b.jpg.
        assertEquals(day.getString(R.string.dialog_message_favorite_limit_number), told());
        assertEquals(List.of("2023\\04\\07\\b.jpg"), printer.server.favorites("usbh"));

        operations(day).findViewById(R.id.changeDateLayout).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(edit).getView()).updateDate(2023, 5, 10);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Moving 201 photos into a day already holding 9990 files is refused with the date limit
        // message, and f.jpg stays in its May folder.
        PrinterStandIn.await(() -> day.getString(R.string.dialog_message_date_limit_number).equals(told()));
        assertTrue(new File(printer.server.topFolder("usbh"), "2023/05/01/f.jpg").isFile());
    }
}
