/*
 * Runs PhotoController against the PrinterStandIn printer under Robolectric. The printer's saved
 * state is given to the constructor: one favourite, one trashed photo, one recently added photo,
 * and album 1 "Trip" with two members. The photo files are written in setUp, and each test
 * connects before it runs. The controller reports through callbacks, so each helper passes one
 * that stores the result in a field or a one-element array and then runs the main looper with
 * PrinterStandIn.await until the result is set; any onError fails the test with its reason. The
 * tests cover loading days, albums and lists, thumbnails and full images, changes to favourites,
 * trash, albums and dates, and copies in both directions with pause and cancel.
 */
package jp.calvanor.photolibrary.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.calvanor.photolibrary.PrinterStandIn;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.controller.export.ExifUtils;
import jp.calvanor.photolibrary.controller.export.ExportTask;
import jp.calvanor.photolibrary.model.PhotoItem;
import jp.calvanor.photolibrary.model.album.Album;
import jp.calvanor.photolibrary.model.album.AlbumSet;
import jp.calvanor.photolibrary.model.album.CalendarCollection;
import jp.calvanor.photolibrary.model.album.DatePhotoSection;
import jp.calvanor.photolibrary.model.album.PhotoCollection;
import jp.calvanor.photolibrary.model.album.SelectedPhotoCollection;
import jp.calvanor.photolibrary.model.calendar.MonthEntry;
import jp.calvanor.photolibrary.model.etc.FileListResult;

@RunWith(RobolectricTestRunner.class)
public class PhotoControllerTest {
    /**
     * The state lines are tab-separated and all name the top folder usbh. Photo paths use
     * backslashes, as the controller's paths do.
     */
    private final PrinterStandIn printer = new PrinterStandIn(
            "fav\tusbh\t2023\\04\\07\\b.jpg",
            "trash\tusbh\t2023\\05\\01\\t.jpg",
            "reg\tusbh\t2023\\05\\01\\c.jpg",
            "album\tusbh\t1\t2023-06-01 09:00:00\tTrip",
            "member\tusbh\t1\t2023\\04\\07\\a.jpg",
            "member\tusbh\t1\t2023\\05\\01\\c.jpg");
    /**
     * Initialised after printer, whose constructor has already created the controller on the main
     * thread.
     */
    private final PhotoController controller = PhotoController.getInstance(printer.context);
    /**
     * load clears this field before it starts, so a collection left from an earlier load cannot
     * end the wait.
     */
    private PhotoCollection loaded;
    /** The thumbnail screens, which get each loaded collection. */
    private final PhotoController.ThumbnailListener screen = new PhotoController.ThumbnailListener() {
        public void onLoaded(PhotoCollection collection) {
            loaded = collection;
        }

        public void onError(AppError error) {
            fail(error.getReason());
        }
    };

    /**
     * Declared because the printer field's initializer throws the checked IOException, and Java
     * then requires every constructor to declare it.
     */
    public PhotoControllerTest() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        // a and b share one day folder, and c and t share another. d sits outside any
        // year/month/day folder, so it shows up as a loose file in the calendar's source.
        printer.photo("2023/04/07/a.jpg", 64, 48, "2023-04-07 10:00:00");
        printer.photo("2023/04/07/b.jpg", 48, 64, "2023-04-07 11:00:00");
        printer.photo("2023/05/01/c.jpg", 64, 64, "2023-05-01 08:00:00");
        printer.photo("2023/05/01/t.jpg", 64, 64, "2023-05-01 09:00:00");
        printer.photo("none/d.jpg", 32, 32, "2022-12-24 20:00:00");
        // 0 means the drive check and the storage attach both succeeded; a failed drive check
        // comes back as 100 plus its status.
        assertEquals(0, printer.connect());
        controller.setCollectionListener(screen);
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    /**
     * start must lead to a call to the collection listener, or await fails after ten seconds.
     */
    private PhotoCollection load(Runnable start) {
        loaded = null;
        start.run();
        PrinterStandIn.await(() -> loaded != null);
        return loaded;
    }

    private static SelectedPhotoCollection selection(PhotoItem photo) {
        return new SelectedPhotoCollection(Arrays.asList(photo));
    }

    /**
     * Each action is waited for before the next act, so later checks see every earlier change on
     * the printer.
     */
    private void act(Consumer<PhotoController.ActionCallback> action) {
        final boolean[] done = {false};
        action.accept(new PhotoController.ActionCallback() {
            public void onSuccess() {
                done[0] = true;
            }

            public void onError(AppError error) {
                fail(error.getReason());
            }
        });
        PrinterStandIn.await(() -> done[0]);
    }

    /**
     * Loads the albums through their own callback rather than the collection listener.
     */
    private AlbumSet albums() {
        final AlbumSet[] albums = {null};
        controller.loadPrinterAlbums(new PhotoController.AlbumSetCallback() {
            public void onLoaded(AlbumSet set) {
                albums[0] = set;
            }

            public void onError(AppError error) {
                fail(error.getReason());
            }
        });
        PrinterStandIn.await(() -> albums[0] != null);
        return albums[0];
    }

    /** Records what an export reports, as the copy screen shows it. */
    private static class Progress implements ExportTask.ExportListener {
        /**
         * Volatile because await polls these fields from the test thread while the export reports
         * on another thread.
         */
        volatile boolean started, cancelled;
        /**
         * Both start at -1, so a wait for a count of 1 or 2 cannot pass before the first report.
         */
        volatile int copied = -1, done = -1;

        public void onStart() {
            started = true;
        }

        public void onComplete(int countSuccess, int total) {
            done = countSuccess;
        }

        public void onError(int countSuccess, int total, AppError error) {
            fail(error.getReason());
        }

        public void onProgress(int countSuccess, int total, int progress) {
            copied = countSuccess;
        }

        public void onCancel() {
            cancelled = true;
        }
    }

    private Bitmap image(PhotoItem photo, boolean thumbnail) {
        final Bitmap[] image = {null};
        PhotoController.PhotoCallback callback = new PhotoController.PhotoCallback() {
            public void onBitmap(PhotoItem item, Bitmap bitmap) {
                image[0] = bitmap;
            }

            public void onError(PhotoItem item, AppError error) {
                fail(error.getReason());
            }
        };
        // true goes through fetchThumbnailAsync. false goes through fetchThumbnail, which the test
        // below expects to yield the full 64 by 48 image.
        if (thumbnail) {
            controller.fetchThumbnailAsync(photo, callback);
        } else {
            controller.fetchThumbnail(photo, callback);
        }
        PrinterStandIn.await(() -> image[0] != null);
        return image[0];
    }

    private static List<String> paths(PhotoCollection collection) {
        List<String> paths = new ArrayList<>();
        for (PhotoItem photo : collection.getPhotos()) {
            // A star marks a favourite, so one list checks both the path and the starred state.
            paths.add(photo.getPath() + (photo.isStarred() ? "*" : ""));
        }
        return paths;
    }

    @Test
    public void loadsCalendarDaysAlbumsFavouritesRecentAndTrash() {
        final CalendarCollection[] calendar = {null};
        controller.loadCalendar(new PhotoController.CalendarDataListener() {
            public void onLoaded(CalendarCollection collection) {
                calendar[0] = collection;
            }

            public void onError(AppError error) {
                fail(error.getReason());
            }
        });
        PrinterStandIn.await(() -> calendar[0] != null);
        List<String> days = new ArrayList<>();
        for (MonthEntry month : calendar[0].getYearEntry(0).getMonths()) {
            days.addAll(month.getEntries());
        }
        // Day entries are backslash paths ending in a separator, in date order.
        assertEquals(Arrays.asList("2023\\04\\07\\", "2023\\05\\01\\"), days);
        assertEquals(Arrays.asList("none\\d.jpg"), paths(calendar[0].getSource()));

        DatePhotoSection day = (DatePhotoSection) load(() -> controller.loadDatePhotos("2023\\04\\07\\"));
        // b carries the star because it is the favourite in the saved state.
        assertEquals(Arrays.asList("2023\\04\\07\\a.jpg", "2023\\04\\07\\b.jpg*"), paths(day));
        assertEquals(4, day.getMonth());

        AlbumSet albums = albums();
        Album trip = albums.getEnabledAt(0);
        assertEquals(1, albums.getEnabled().size());
        assertEquals("Trip", trip.getName());
        assertEquals(2, trip.getCount());
        assertEquals(Arrays.asList("2023\\04\\07\\a.jpg", "2023\\05\\01\\c.jpg"), paths(load(() -> controller.loadAlbumPhotos(trip))));

        assertEquals(Arrays.asList("2023\\04\\07\\b.jpg*"), paths(load(controller::loadFavorite)));
        assertEquals(Arrays.asList("2023\\05\\01\\c.jpg"), paths(load(controller::loadRegistered)));
        assertEquals(Arrays.asList("2023\\05\\01\\t.jpg"), paths(load(controller::loadTrash)));

        // A load that ends with no screen listening is dropped; the album load queued behind it runs.
        controller.setCollectionListener(null);
        controller.loadTrash();
        assertEquals("Trip", albums().getEnabledAt(0).getName());
    }

    @Test
    public void readsThumbnailsMakesMissingOnesAndReadsTheFullImage() throws Exception {
        // b already has a 20 by 30 thumbnail in the day's EPLIB folder; a has none.
        printer.photo("2023/04/07/EPLIB/b", 20, 30, "2023-04-07 11:00:00");
        List<PhotoItem> day = load(() -> controller.loadDatePhotos("2023\\04\\07\\")).getPhotos();

        // a's missing thumbnail is made at 200 by 200 and written back to EPLIB/a on the printer.
        Bitmap made = image(day.get(0), true);
        assertEquals(200, made.getWidth());
        assertEquals(200, made.getHeight());
        assertTrue(new File(printer.server.topFolder("usbh"), "2023/04/07/EPLIB/a").isFile());
        // b's stored thumbnail is read as it is, so its height is 30.
        assertEquals(30, image(day.get(1), true).getHeight());
        Bitmap full = image(day.get(0), false);
        assertEquals(64, full.getWidth());
        assertEquals(48, full.getHeight());
    }

    @Test
    public void changesFavouritesTrashAlbumsAndDates() {
        List<PhotoItem> april = load(() -> controller.loadDatePhotos("2023\\04\\07\\")).getPhotos();
        PhotoItem a = april.get(0), b = april.get(1);
        PhotoItem c = load(() -> controller.loadDatePhotos("2023\\05\\01\\")).getPhotos().get(0);
        Album trip = albums().getEnabledAt(0);

        // Setting a and clearing b leaves only a in the printer's favourites.
        act(cb -> controller.setFavorite(selection(a), true, cb));
        act(cb -> controller.setFavorite(selection(b), false, cb));
        assertTrue(a.isStarred());
        assertEquals(Arrays.asList("2023\\04\\07\\a.jpg"), printer.server.favorites("usbh"));
        act(cb -> controller.updateTrash(selection(c), true, cb));
        // Trashing appends: t from the saved state stays first and c follows.
        assertEquals(Arrays.asList("2023\\05\\01\\t.jpg", "2023\\05\\01\\c.jpg"), printer.server.trash("usbh"));

        act(cb -> controller.updateAlbum(selection(b), trip, true, cb));
        act(cb -> controller.updateAlbum(selection(c), trip, false, cb));
        // Adding b and removing c leaves the album with a then b.
        assertEquals(Arrays.asList("2023\\04\\07\\a.jpg", "2023\\04\\07\\b.jpg"), paths(trip));
        trip.setName("Holiday");
        // renameAlbum sends the name already set on the album object.
        act(cb -> controller.renameAlbum(trip, cb));
        assertEquals("Holiday", printer.server.album("usbh", 1).name);

        final FileListResult[] moved = {null};
        long june = PrinterStandIn.millis("2023-06-10 15:00:00");
        // Moving a to the new date puts its file in that day's folder with the given time as its
        // mtime, and moves its favourite to the new path; b stays where it was.
        controller.addToDate(selection(a), new Date(june), new PhotoController.LoadCallback() {
            public void onSuccess(FileListResult result) {
                moved[0] = result;
            }

            public void onError(FileListResult result) {
                fail(result.getError().getReason());
            }
        });
        PrinterStandIn.await(() -> moved[0] != null);
        File top = printer.server.topFolder("usbh");
        assertTrue(new File(top, "2023/04/07/b.jpg").isFile());
        assertEquals(june, new File(top, "2023/06/10/a.jpg").lastModified());
        assertEquals(Arrays.asList("2023\\06\\10\\a.jpg"), printer.server.favorites("usbh"));

        // Afterwards the printer reports album 1 as not used.
        act(cb -> controller.deleteAlbum(trip, cb));
        assertFalse(printer.server.album("usbh", 1).used);
    }

    @Test
    public void copiesPhotosToThePhoneAndPausesOrCancelsBetweenThem() throws Exception {
        File top = printer.server.topFolder("usbh");
        // b gets an EXIF date; a has none, so a's date below comes from its file time.
        PrinterStandIn.taken(new File(top, "2023/04/07/b.jpg"), "2023:04:07 11:00:00");
        List<PhotoItem> april = load(() -> controller.loadDatePhotos("2023\\04\\07\\")).getPhotos();
        File phone = new File(printer.root, "phone");

        // The copy screen first reads each photo's size and date from the printer.
        load(() -> controller.loadPrinterFiles(new SelectedPhotoCollection(april)));
        // Compared in whole seconds.
        assertEquals(PrinterStandIn.millis("2023-04-07 10:00:00") / 1000, april.get(0).getDate().getTime() / 1000);
        assertEquals(new File(top, "2023/04/07/a.jpg").length(), april.get(0).getFileSize());
        Progress copy = new Progress();
        controller.copyPhotos(new SelectedPhotoCollection(april), phone.getPath(), copy);
        // done holds the success count, so 2 means both photos were copied.
        PrinterStandIn.await(() -> copy.done == 2);
        // The copy on the phone keeps b's EXIF date.
        Date taken = ExifUtils.getExifDate(new PhotoItem(0, new File(phone, "b.jpg").getPath()));
        assertEquals(PrinterStandIn.millis("2023-04-07 11:00:00"), taken.getTime());
        assertEquals(new File(top, "2023/04/07/a.jpg").length(), new File(phone, "a.jpg").length());

        // A read the printer has not finished yet (a pipe) lets the user pause during the first photo.
        File slow = new File(top, "2023/05/01/slow.jpg");
        // mkfifo makes a named pipe, so reading it blocks until the writer opened here closes.
        // This keeps the export inside the first photo.
        new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor();
        RandomAccessFile writer = new RandomAccessFile(slow, "rw");
        Progress stopped = new Progress();
        List<PhotoItem> two = Arrays.asList(new PhotoItem(1, "2023\\05\\01\\slow.jpg"), new PhotoItem(1, "2023\\05\\01\\c.jpg"));
        controller.copyPhotos(new SelectedPhotoCollection(two), phone.getPath(), stopped);
        PrinterStandIn.await(() -> stopped.started);
        // Pause is requested while slow.jpg is still being read. Closing the writer lets that read
        // finish, so one photo is copied and the export then holds before c.jpg.
        controller.pauseExport();
        writer.close();
        PrinterStandIn.await(() -> stopped.copied == 1);
        // A cancel while paused must report onCancel, and c.jpg never reaches the phone.
        controller.cancelExport();
        PrinterStandIn.await(() -> stopped.cancelled);
        assertTrue(new File(phone, "slow.jpg").isFile());
        assertFalse(new File(phone, "c.jpg").exists());

        // A cancel during the last photo is told as a cancel too.
        File last = new File(top, "2023/05/01/last.jpg");
        new ProcessBuilder("mkfifo", last.getPath()).start().waitFor();
        writer = new RandomAccessFile(last, "rw");
        Progress late = new Progress();
        controller.copyPhotos(new SelectedPhotoCollection(Arrays.asList(new PhotoItem(1, "2023\\05\\01\\last.jpg"))), phone.getPath(), late);
        PrinterStandIn.await(() -> late.started);
        // The cancel is issued while the pipe read is still blocked; the writer closes only
        // afterwards.
        controller.cancelExport();
        writer.close();
        PrinterStandIn.await(() -> late.cancelled);
    }

    @Test
    public void copiesPhonePhotosToThePrinterRenamingClashesAndAddsThemToTheAlbum() throws Exception {
        File phone = new File(printer.root, "phone");
        // Two phone photos with EXIF dates; a.jpg clashes with the printer's a.jpg in the same day
        // folder.
        List<PhotoItem> picked = Arrays.asList(
                new PhotoItem(0, PrinterStandIn.taken(new File(phone, "a.jpg"), "2023:04:07 12:00:00").getPath()),
                new PhotoItem(0, PrinterStandIn.taken(new File(phone, "e.jpg"), "2023:05:01 13:00:00").getPath()));
        // loadPhotoCollection takes the listener as an argument and reports through it.
        PhotoCollection photos = load(() -> controller.loadPhotoCollection(picked, screen));
        Album trip = albums().getEnabledAt(0);

        Progress copy = new Progress();
        // savePhotos puts each photo in the day folder of its EXIF date, gives a clash a numbered
        // suffix (a.jpg becomes a_0001.jpg), and sets the file time to the EXIF date. It also adds
        // the photos to the album and to the recently added list.
        controller.savePhotos(photos, trip, copy);
        PrinterStandIn.await(() -> copy.done == 2);
        File top = printer.server.topFolder("usbh");
        assertEquals(PrinterStandIn.millis("2023-04-07 12:00:00"), new File(top, "2023/04/07/a_0001.jpg").lastModified());
        assertTrue(new File(top, "2023/05/01/e.jpg").isFile());
        List<String> added = Arrays.asList("2023\\04\\07\\a_0001.jpg", "2023\\05\\01\\e.jpg");
        assertTrue(printer.server.album("usbh", 1).photos.containsAll(added));
        assertTrue(paths(trip).containsAll(added));
        assertTrue(printer.server.registered("usbh").containsAll(added));
    }
}
