/*
 * Drives the selection screens end to end against the PrinterStandIn server, whose rows put three
 * photos on USB storage and an album named Trip holding one of them. It covers copying the
 * selection to the phone, including its cancel dialog, phone-call interruption, wake lock and
 * free-space check. It also covers sharing through the file provider, printing with chosen
 * settings, the printer's refusals, copying phone album photos to the printer's storage, and the
 * partner-app sharing flow with its caller check. setUp places the photos, connects, gives
 * Analytics this test's context and mounts external storage with room to spare. Several tests hold
 * the monitor of the printer's storage object, so the copy stops while reading its first photo and
 * events can be sent at that moment.
 */
package jp.calvanor.photolibrary.view.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import com.epson.isv.eprinterdriver.Common.EpsPrinter;
import com.epson.mobilephone.common.license.LicenseTopActivity;

import jp.calvanor.photolibrary.PrinterStandIn;
import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.PrintFunctionManager;
import jp.calvanor.photolibrary.controller.analytics.Analytics;
import jp.calvanor.photolibrary.controller.printer.PrinterManager;
import jp.calvanor.photolibrary.controller.printer.PrinterSearcher;
import jp.calvanor.photolibrary.controller.provider.ScannedFileProvider;
import jp.calvanor.photolibrary.etc.PathUtils;
import jp.calvanor.photolibrary.etc.TimedFlag;
import stubs.printer.PrinterServer;

@RunWith(RobolectricTestRunner.class)
public class SelectionJobsTest {
    /**
     * Rows are tab separated: reg rows register photo paths on usbh, the album row gives album 1 a
     * time and the name Trip, and the member row puts a.jpg in that album.
     */
    private final PrinterStandIn printer = new PrinterStandIn(
            "reg\tusbh\t2023\\04\\07\\a.jpg", "reg\tusbh\t2023\\04\\07\\b.jpg", "reg\tusbh\t2023\\05\\01\\c.jpg",
            "album\tusbh\t1\t2023-06-01 09:00:00\tTrip", "member\tusbh\t1\t2023\\04\\07\\a.jpg");
    /**
     * The folder on the phone where copies land, which copied() lists.
     */
    private final File phone = new File(PathUtils.getExternalRoot());

    public SelectionJobsTest() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        printer.photo("2023/04/07/a.jpg", 64, 48, "2023-04-07 10:00:00");
        // The three photos have landscape, portrait and square sizes.
        printer.photo("2023/04/07/b.jpg", 48, 64, "2023-04-07 11:00:00");
        printer.photo("2023/05/01/c.jpg", 64, 64, "2023-05-01 08:00:00");
        // Zero is the same connect result PrinterManagerTest expects once the photo folder exists.
        assertEquals(0, printer.connect());
        Analytics.getInstance().initialize(printer.context);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100000 blocks with 90000 free and available, enough for the three photos;
        // tooLittleSpaceIsToldBeforeCopying sets none free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
    }

    @After
    public void tearDown() throws Exception {
        // The shared searcher's monitoring is stopped before the printer closes.
        PrinterSearcher.getInstance().stopMonitoring();
        printer.close();
        // Analytics keeps the application of the test that came first.
        ReflectionHelpers.setField(Analytics.getInstance(), "context", null);
    }

    /** Recently added with every photo selected: the screen the user copies or shares from. */
    static RecentlyAddedThumbnailActivity selectedAll() {
        // With no Intent, the screen is built as if started without extras.
        return selectedAll(null);
    }

    static RecentlyAddedThumbnailActivity selectedAll(Intent intent) {
        // Not made visible: the grid's thumbnail loads would run on into the tests that follow.
        RecentlyAddedThumbnailActivity recent = Robolectric.buildActivity(RecentlyAddedThumbnailActivity.class, intent)
                .create().start().postCreate(null).resume().get();
        // The selection is built in the background, so the menu is used only once it exists.
        PrinterStandIn.await(() -> recent.selection != null);
        shadowOf(recent).clickMenuItem(R.id.action_select_all);
        // Select all finishes when every listed photo counts as selected.
        PrinterStandIn.await(() -> recent.selection.countSelected() == recent.selection.getPhotos().size());
        return recent;
    }

    /** The copy screen the operation dialog's "copy to smartphone" row opens, with its photos measured. */
    private ActivityController<CopyToSmartPhoneActivity> copyScreen() {
        RecentlyAddedThumbnailActivity recent = selectedAll();
        // The bottom-left icon opens the operation dialog, and its copy row starts the copy
        // screen.
        recent.findViewById(R.id.bottomLeftImageView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.copySmartPhoneLayout).performClick();
        Intent intent = shadowOf(recent).getNextStartedActivity();
        assertEquals(CopyToSmartPhoneActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<CopyToSmartPhoneActivity> copy = Robolectric.buildActivity(CopyToSmartPhoneActivity.class, intent).setup();
        // The copy button is enabled only after the photos' size, time and the free space have
        // been measured.
        PrinterStandIn.await(() -> copy.get().findViewById(R.id.copyButtonTextView).isEnabled());
        return copy;
    }

    /** Copies with the copy button and closes the completion dialog with OK. */
    private static void copyAll(CopyProgressActivity copy) {
        PrinterStandIn.await(() -> copy.findViewById(R.id.copyButtonTextView).isEnabled());
        copy.findViewById(R.id.copyButtonTextView).performClick();
        // Only the completion dialog's title ends the wait, not any other dialog.
        PrinterStandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && copy.getString(R.string.dialog_title_copy_completed).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK on the completion dialog finishes the screen.
        PrinterStandIn.await(copy::isFinishing);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The printer's storage share, which the copy reads photo by photo. */
    private static Object storage() {
        // Reaches the connection PrinterManager holds and its storage share; the BLOCKED-thread
        // checks show the copy needs this object's monitor to read.
        Object proxy = ReflectionHelpers.callInstanceMethod(PrinterManager.getInstance(null), "getConnection");
        return ReflectionHelpers.getField(proxy, "cifs");
    }

    private List<String> copied() {
        List<String> names = new ArrayList<>();
        // list() is null when the folder does not exist yet, which counts as nothing copied.
        for (String name : phone.list() == null ? new String[0] : phone.list()) {
            names.add(name);
        }
        // Sorted, so the comparison does not depend on the order the files were written.
        names.sort(null);
        return names;
    }

    @Test
    public void copiesTheSelectionToThePhoneAndScansIt() throws Exception {
        ActivityController<CopyToSmartPhoneActivity> controller = copyScreen();
        CopyToSmartPhoneActivity copy = controller.get();
        // Three photos are selected, and every measured field has a value.
        assertEquals("3", text(copy, R.id.numberOfPhotos));
        assertFalse(text(copy, R.id.fileSize).isEmpty());
        assertFalse(text(copy, R.id.copyTime).isEmpty());
        assertFalse(text(copy, R.id.storageSpace).isEmpty());

        copy.findViewById(R.id.copyButtonTextView).performClick();
        // The dialog that shows after the copy marks the end of the copy.
        PrinterStandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("100", text(copy, R.id.progressText));
        assertEquals("3", text(copy, R.id.selectedNumber));
        // Files keep their names and lose their date folders on the phone.
        assertEquals(List.of("a.jpg", "b.jpg", "c.jpg"), copied());
        assertArrayEquals(Files.readAllBytes(new File(printer.server.topFolder("usbh"), "2023/04/07/b.jpg").toPath()),
                Files.readAllBytes(new File(phone, "b.jpg").toPath()));
        List<Uri> scanned = new ArrayList<>();
        for (Intent broadcast : shadowOf(copy.getApplication()).getBroadcastIntents()) {
            // Each copied file is announced to the media scanner.
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcast.getAction())) {
                scanned.add(broadcast.getData());
            }
        }
        // Scans come in the order c, b, a, the same order the print test's job lists the files.
        assertEquals(List.of(Uri.fromFile(new File(phone, "c.jpg")), Uri.fromFile(new File(phone, "b.jpg")),
                Uri.fromFile(new File(phone, "a.jpg"))), scanned);

        // Coming back to the screen does not measure and copy again.
        Dialog done = ShadowDialog.getLatestDialog();
        controller.pause().resume();
        // Resuming shows no new dialog, which means no second measurement or copy.
        assertEquals(done, ShadowDialog.getLatestDialog());
        ((AlertDialog) done).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PrinterStandIn.await(copy::isFinishing);
    }

    @Test
    public void cancelAsksAndAPhoneCallStopsTheCopyBetweenPhotos() {
        ActivityController<CopyToSmartPhoneActivity> controller = copyScreen();
        CopyToSmartPhoneActivity copy = controller.get();
        Object storage = storage();
        synchronized (storage) {
            copy.findViewById(R.id.copyButtonTextView).performClick();
            // The copy thread is BLOCKED on the held storage inside ExportTask.copyPhotos, which
            // means it has started reading.
            PrinterStandIn.await(() -> !copy.findViewById(R.id.copyButtonTextView).isEnabled()
                    && Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.BLOCKED
                            && Arrays.toString(t.getValue()).contains("ExportTask.copyPhotos")));
            shadowOf(copy).clickMenuItem(R.id.action_cancel);
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            // Cancel asks for confirmation first.
            assertEquals(copy.getString(R.string.dialog_title_copy_cancel), shadowOf(ask).getMessage().toString());
            // The negative answer closes the question without stopping the copy.
            ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // The call is taken while the first photo is being read.
            copy.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
            // The call sets the screen's interrupted field while the copy is still waiting on the
            // storage.
            PrinterStandIn.await(() -> ReflectionHelpers.getField(copy, "interrupted"));
        }
        // When the storage is let go, the photo being read (c.jpg) is still finished.
        PrinterStandIn.await(() -> copied().contains("c.jpg"));
        controller.pause().resume();
        AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
        // The interruption is reported on resume as an error dialog, and its OK closes the screen.
        assertEquals(copy.getString(R.string.dialog_title_error_interrupt), shadowOf(told).getTitle().toString());
        told.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PrinterStandIn.await(copy::isFinishing);
        // Only the photo being read when the call came was copied.
        assertEquals(List.of("c.jpg"), copied());
    }

    /** Starts the copy and waits, the phone kept awake, until it reads the first photo from the storage the caller holds. */
    private static void copyUntilReading(CopyProgressActivity copy) {
        copy.findViewById(R.id.copyButtonTextView).performClick();
        // The wake lock is held from the start of the copy.
        PrinterStandIn.await(() -> ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld()
                && Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.BLOCKED
                        && Arrays.toString(t.getValue()).contains("ExportTask.copyPhotos")));
    }

    @Test
    public void theCopysWakeLockIsLetGoWhenACallStopsItOrTheScreenGoes() {
        ActivityController<CopyToSmartPhoneActivity> called = copyScreen();
        synchronized (storage()) {
            copyUntilReading(called.get());
            called.get().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
            PrinterStandIn.await(() -> ReflectionHelpers.getField(called.get(), "interrupted"));
            // The call releases the wake lock even while the copy thread is still blocked.
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        }
        PrinterStandIn.await(() -> copied().contains("c.jpg"));

        ActivityController<CopyToSmartPhoneActivity> left = copyScreen();
        synchronized (storage()) {
            copyUntilReading(left.get());
            // Destroying the screen also releases the lock.
            left.pause().stop().destroy();
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        }
        // The copy itself goes on after the screen is gone, until the phone holds three files.
        PrinterStandIn.await(() -> copied().size() == 3);
    }

    @Test
    public void tooLittleSpaceIsToldBeforeCopying() {
        // No free blocks, so the capacity check fails as soon as the screen has measured.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
        CopyToSmartPhoneActivity copy = copyScreen().get();
        AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(copy.getString(R.string.dialog_title_error_capacity), shadowOf(told).getTitle().toString());
        told.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PrinterStandIn.await(copy::isFinishing);
        // Nothing is copied when space is short.
        assertEquals(List.of(), copied());
    }

    @Test
    public void sharesTheCopiedSelectionThroughTheFileProvider() throws Exception {
        // The system installs the app's providers when its process starts.
        Robolectric.buildContentProvider(ScannedFileProvider.class).create(printer.context.getPackageManager()
                .resolveContentProvider("jp.calvanor.photolibrary.fileprovider", PackageManager.GET_META_DATA));
        RecentlyAddedThumbnailActivity recent = selectedAll();
        // The bottom-right icon asks before sharing, and OK starts the share copy screen.
        recent.findViewById(R.id.bottomRightImageView).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(recent.getString(R.string.dialog_message_share), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PrinterStandIn.await(() -> shadowOf(recent).peekNextStartedActivity() != null);
        Intent intent = shadowOf(recent).getNextStartedActivity();
        assertEquals(CopyToShareActivity.class.getName(), intent.getComponent().getClassName());
        CopyToShareActivity copy = Robolectric.buildActivity(CopyToShareActivity.class, intent).setup().get();
        // The photos are first copied to the phone, then offered to other apps.
        copyAll(copy);
        Intent chooser = shadowOf(copy).getNextStartedActivity();
        // A chooser wraps a SEND_MULTIPLE Intent carrying the three content URIs.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, uris.size());
        // URIs name the file under the provider's photos path, with the newest photo first.
        assertEquals("content://jp.calvanor.photolibrary.fileprovider/photos/c.jpg", uris.get(0).toString());
        try (Cursor shared = copy.getContentResolver().query(uris.get(0), null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            // The provider reports the file's name and its size, which equals the original on the
            // printer's storage.
            assertEquals("c.jpg", shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(new File(printer.server.topFolder("usbh"), "2023/05/01/c.jpg").length(),
                    shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }
        try {
            // The provider refuses deletes, and the copied file stays in place.
            copy.getContentResolver().delete(uris.get(0), null, null);
            fail("a shared photo was deleted");
        } catch (UnsupportedOperationException e) {
            assertTrue(new File(phone, "c.jpg").isFile());
        }
    }

    /** Print settings, opened from the selection, once the printer's settings show. */
    private static PrintSettingActivity printSettings() {
        PrintFunctionManager.getInstance(RuntimeEnvironment.getApplication()).fetchFunctionVersion();
        // The function version is fetched and waited for before the print screen opens.
        PrinterStandIn.await(PrintFunctionManager.getInstance(RuntimeEnvironment.getApplication())::hasFunctionVersion);
        RecentlyAddedThumbnailActivity recent = selectedAll();
        // With photos selected, the right-hand bottom bar text opens print settings.
        recent.findViewById(R.id.bottomBarRightTextView).performClick();
        Intent intent = shadowOf(recent).getNextStartedActivity();
        assertEquals(PrintSettingActivity.class.getName(), intent.getComponent().getClassName());
        PrintSettingActivity print = Robolectric.buildActivity(PrintSettingActivity.class, intent).setup().get();
        // The settings view exists only once the printer's settings have loaded.
        PrinterStandIn.await(() -> print.findViewById(R.id.doPrint) != null);
        return print;
    }

    private static void choose(PrintSettingActivity print, int row, int option) {
        // Taps within a second of the last one are not taken.
        PrinterStandIn.await(() -> !ReflectionHelpers.<TimedFlag>getField(print, "actionGuard").isRunning());
        // Each row opens a list dialog, and clickOnItem picks the option at that index.
        print.findViewById(row).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        PrinterStandIn.await(() -> true);
    }

    @Test
    public void printsTheSelectionWithTheChosenSettingsAndCancels() {
        PrintSettingActivity print = printSettings();
        // get_setting calls are counted so that reloads after a change can be waited for.
        int settingsLoaded = Collections.frequency(printer.server.calls, "get_setting");
        choose(print, R.id.tray, 1);
        // Changing the tray reloads the settings from the printer, and so does changing the
        // layout.
        PrinterStandIn.await(() -> Collections.frequency(printer.server.calls, "get_setting") == settingsLoaded + 1);
        choose(print, R.id.printLayout, 1);
        PrinterStandIn.await(() -> Collections.frequency(printer.server.calls, "get_setting") == settingsLoaded + 2);
        choose(print, R.id.printQuality, 1);
        choose(print, R.id.imageEnhance, 2);
        for (int i = 0; i < 35; i++) {
            // 35 presses stop at 30 copies, and 28 presses down leave 30 - 28 = 2.
            print.findViewById(R.id.increasePage).performClick();
        }
        assertEquals("30", text(print, R.id.numOfCopies));
        for (int i = 0; i < 28; i++) {
            print.findViewById(R.id.decreasePage).performClick();
        }

        print.findViewById(R.id.doPrint).performClick();
        PrinterStandIn.await(() -> print.getString(R.string.dialog_title_print_start)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        PrinterServer.PrintJob job = printer.server.jobs.get(0);
        // Files go in the selection's order, newest first.
        assertEquals(List.of("2023\\05\\01\\c.jpg", "2023\\04\\07\\b.jpg", "2023\\04\\07\\a.jpg"), job.files);
        // The chosen options arrive as 2 copies, tray index 1 as bottom, layout 1 as standard,
        // quality 1 as high and enhancement 2 as people.
        assertEquals(List.of("2", "bottom", "standard", "high", "people"),
                List.of(job.copyNum, job.tray, job.layout, job.printQuality, job.imageEnhance));
        AlertDialog started = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button on the print dialog opens a confirmation, and its positive button
        // cancels the job on the server.
        started.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        PrinterStandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != started);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PrinterStandIn.await(() -> job.cancelled);
    }

    @Test
    public void thePrintersRefusalsAreToldAndAMediaOneRetried() {
        PrintSettingActivity print = printSettings();
        // A busy refusal is shown as the busy-printer message, and OK closes it.
        printer.server.failNext("start_print", "busy");
        print.findViewById(R.id.doPrint).performClick();
        PrinterStandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && print.getString(R.string.dialog_message_error_busy_printer).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        printer.server.failNext("start_print", "unsupported_media");
        print.findViewById(R.id.doPrint).performClick();
        // A media refusal gets a retry-setting button, and the message names the media.
        PrinterStandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && print.getString(R.string.retry_setting).equals(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("L (89 x 127 mm), A4"));
        int settingsLoaded = Collections.frequency(printer.server.calls, "get_setting");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Retry reloads the settings from the printer once.
        PrinterStandIn.await(() -> Collections.frequency(printer.server.calls, "get_setting") == settingsLoaded + 1);
        print.findViewById(R.id.doPrint).performClick();
        // Printing again succeeds, and the two refused prints left no job.
        PrinterStandIn.await(() -> printer.server.jobs.size() == 1);
    }

    /** The phone's media store: one row a photo, as _id, _data, bucket_id, bucket_display_name, mime_type, _size. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so the test can fill it before the provider is created; the test clears it
         * first.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Projection, selection and sort order are ignored, so every query returns every row
            // with the same six columns.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE});
            rows.forEach(cursor::addRow);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Only query is used by the app, so the other operations do nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void phoneAlbumPhotosAreCopiedToTheChosenStorageAndAlbum() throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        File a = PrinterStandIn.taken(new File(dcim, "a.jpg"), "2023:04:07 12:00:00");
        File e = PrinterStandIn.taken(new File(dcim, "e.jpg"), "2023:05:01 13:00:00");
        MediaStoreProvider.rows.clear();
        // Both JPEGs sit in the Camera bucket, 7.
        MediaStoreProvider.rows.add(new Object[] {1, a.getPath(), 7, "Camera", "image/jpeg", a.length()});
        MediaStoreProvider.rows.add(new Object[] {2, e.getPath(), 7, "Camera", "image/jpeg", e.length()});
        // An album without a JPEG is not offered.
        MediaStoreProvider.rows.add(new Object[] {3, "/sdcard/Pictures/Screenshots/s.png", 8, "Screenshots", "image/png", 10});
        // Registered under the media store's authority, so the app's media queries reach these
        // rows.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        // A memory card folder makes the app ask which storage to copy to.
        new File(printer.root, "MEMORYCARD").mkdirs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Calling onPrinterChanged directly does what monitoring would do and makes Home treat the
        // printer as connected.
        home.onPrinterChanged(new EpsPrinter(0, null, "EPSON", PrinterServer.MODEL, "", printer.server.getAddress(), "STUBPRINTER"));

        home.findViewById(R.id.smartPhoneLinearLayout).performClick();
        // next skips any screen started before the album list, such as the notice guide.
        AlbumListActivity albums = Robolectric.buildActivity(AlbumListActivity.class, next(home, AlbumListActivity.class)).setup().get();
        ListView list = albums.findViewById(R.id.albumListView);
        PrinterStandIn.await(() -> list.getAdapter() != null);
        assertEquals(1, list.getCount());
        View camera = list.getAdapter().getView(0, null, list);
        assertEquals("Camera", ((TextView) camera.findViewById(R.id.albumNameTextView)).getText().toString());
        // One album, Camera, with two photos; the Screenshots album holds only a PNG and is left
        // out.
        assertEquals("(2)", ((TextView) camera.findViewById(R.id.albumSheetsTextView)).getText().toString());
        list.performItemClick(null, 0, 0);
        CopyToPrinterActivity copy = Robolectric.buildActivity(CopyToPrinterActivity.class, next(albums, CopyToPrinterActivity.class)).setup().get();
        assertEquals("2", text(copy, R.id.numberOfPhotos));

        // USB and card are both in the printer: the user picks USB.
        PrinterStandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.usbStorageRelativeLayout) != null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.usbStorageRelativeLayout).performClick();
        PrinterStandIn.await(() -> copy.findViewById(R.id.copyButtonTextView).isEnabled());
        assertEquals(copy.getString(R.string.storage_usb), text(copy, R.id.storage));
        // The storage shows USB once chosen, and no album is chosen yet.
        assertEquals(copy.getString(R.string.unselected), text(copy, R.id.album));

        copy.findViewById(R.id.albumLayout).performClick();
        Intent choose = next(copy, AlbumListActivity.class);
        AlbumListActivity destinations = Robolectric.buildActivity(AlbumListActivity.class, choose).setup().get();
        ListView trips = destinations.findViewById(R.id.albumListView);
        PrinterStandIn.await(() -> trips.getAdapter() != null);
        // The first destination row is the printer's album Trip, and the result is passed back to
        // the copy screen.
        trips.performItemClick(null, 0, 0);
        shadowOf(copy).receiveResult(choose, shadowOf(destinations).getResultCode(), shadowOf(destinations).getResultIntent());
        assertEquals("Trip", text(copy, R.id.album));

        copyAll(copy);
        File top = printer.server.topFolder("usbh");
        // a.jpg already exists in the date folder, so the copy gets the _0001 suffix and the
        // photo's taken time as its modification time.
        assertEquals(PrinterStandIn.millis("2023-04-07 12:00:00"), new File(top, "2023/04/07/a_0001.jpg").lastModified());
        // e.jpg lands in the folder for its taken date, byte for byte the same.
        assertArrayEquals(Files.readAllBytes(e.toPath()), Files.readAllBytes(new File(top, "2023/05/01/e.jpg").toPath()));
        assertEquals(List.of("2023\\04\\07\\a.jpg", "2023\\04\\07\\a_0001.jpg", "2023\\05\\01\\e.jpg"),
                printer.server.album("usbh", 1).photos.stream().sorted().toList());
        // Nothing was written to the memory card.
        assertEquals(List.of(), Arrays.asList(new File(printer.root, "MEMORYCARD").list()));
    }

    /** The partner app's sharing screen, started for a result by callerPackage. */
    private static AppSharingActivity sharingFor(String callerPackage) {
        ActivityController<AppSharingActivity> sharing = Robolectric.buildActivity(AppSharingActivity.class,
                new Intent().putExtra("FOLDER_NAME", "Creative"));
        // The caller is set before setup, so the screen sees it when it is created.
        shadowOf(sharing.get()).setCallingActivity(new ComponentName(callerPackage, callerPackage + ".Main"));
        return sharing.setup().get();
    }

    /** The screen host started next for a result, skipping the notice guide. */
    private static Intent next(Activity host, Class<?> screen) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Intents for other screens are skipped, and null comes back when none match.
        while (intent != null && !screen.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(host).getNextStartedActivity();
        }
        return intent;
    }

    @Test
    public void thePartnerAppGetsThePhotosCopiedAfterTheUserAgrees() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppSharingActivity sharing = sharingFor("com.epson.mobilephone.creative");
        Intent consent = next(sharing, LicenseTopActivity.class);
        LicenseTopActivity licence = Robolectric.buildActivity(LicenseTopActivity.class, consent).setup().get();
        licence.findViewById(com.epson.mobilephone.common.license.R.id.agreeButton).performClick();
        // The licence screen's agree result is passed back, and sharing then opens Home.
        shadowOf(sharing).receiveResult(consent, shadowOf(licence).getResultCode(), shadowOf(licence).getResultIntent());

        Intent homeIntent = next(sharing, HomeActivity.class);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        assertFalse(home.findViewById(R.id.smartPhoneLinearLayout).isEnabled());
        assertFalse(home.findViewById(R.id.trashLinearLayout).isEnabled());
        // Home opened for sharing disables the smartphone, trash and guide entries.
        assertFalse(home.findViewById(R.id.guideLinearLayout).isEnabled());
        // Monitoring reports the printer there.
        home.onPrinterChanged(new EpsPrinter(0, null, "EPSON", PrinterServer.MODEL, "", printer.server.getAddress(), "STUBPRINTER"));
        home.findViewById(R.id.recentlyAddedLinearLayout).performClick();
        Intent recentIntent = next(home, RecentlyAddedThumbnailActivity.class);
        RecentlyAddedThumbnailActivity recent = selectedAll(recentIntent);
        // The bottom bar reads next instead of print, and it opens the copy screen.
        assertEquals(recent.getString(R.string.next), text(recent, R.id.bottomBarRightTextView));
        recent.findViewById(R.id.bottomBarRightTextView).performClick();

        Intent copyIntent = next(recent, CopyToSmartPhoneActivity.class);
        CopyToSmartPhoneActivity copy = Robolectric.buildActivity(CopyToSmartPhoneActivity.class, copyIntent).setup().get();
        // The album shown comes from the FOLDER_NAME extra.
        assertEquals("Creative", text(copy, R.id.album));
        copyAll(copy);
        assertEquals(List.of("a.jpg", "b.jpg", "c.jpg"), copied());

        shadowOf(recent).receiveResult(copyIntent, shadowOf(copy).getResultCode(), null);
        shadowOf(home).receiveResult(recentIntent, shadowOf(recent).getResultCode(), null);
        // Each screen's result is passed back up the chain, from the copy to recent to Home to
        // sharing.
        shadowOf(sharing).receiveResult(homeIntent, shadowOf(home).getResultCode(), null);
        assertTrue(sharing.isFinishing());
        // Sharing finishes with RESULT_OK once Home returns.
        assertEquals(Activity.RESULT_OK, shadowOf(sharing).getResultCode());
    }

    @Test
    public void otherCallersAreRefusedAndDecliningEndsTheSharing() {
        AppSharingActivity stranger = sharingFor("com.example.other");
        // An unknown calling package finishes sharing at once, before anything is started.
        assertTrue(stranger.isFinishing());
        assertEquals(null, shadowOf(stranger).getNextStartedActivity());

        AppSharingActivity sharing = sharingFor("com.epson.mobilephone.creative");
        Intent consent = next(sharing, LicenseTopActivity.class);
        // Declining the licence finishes sharing without opening Home or copying anything.
        shadowOf(sharing).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertTrue(sharing.isFinishing());
        assertEquals(null, shadowOf(sharing).getNextStartedActivity());
        assertEquals(List.of(), copied());
    }
}
