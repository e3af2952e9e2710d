package jp.calvanor.photolibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.calvanor.photolibrary.controller.PhotoController;
import jp.calvanor.photolibrary.controller.command.PhotoCache;
import jp.calvanor.photolibrary.controller.etc.StorageManager;
import jp.calvanor.photolibrary.controller.export.BitmapFetcher;
import jp.calvanor.photolibrary.controller.printer.PrinterManager;
import jp.calvanor.photolibrary.etc.AppPreferences;
import stubs.printer.PrinterServer;

/**
 * The printer of the tests: a storage folder with a USB stick, the HTTP stand-in over it on
 * loopback, and the app pointed at it through its printer setting.
 */
public class PrinterStandIn {
    public final Context context = RuntimeEnvironment.getApplication();
    public final File root;
    public final PrinterServer server;

    /** state: lines of the printer's saved favourites, trash, recently added and albums. */
    public PrinterStandIn(String... state) throws IOException {
        root = Files.createTempDirectory("printer").toFile();
        new File(root, "USBSTORAGE").mkdirs();
        Files.writeString(new File(root, ".printer-state").toPath(), String.join("\n", state));
        server = PrinterServer.start(root, 0);
        // The screens create the controller on the main thread before anything else runs.
        PhotoController.getInstance(context);
        PhotoCache.getInstance(context).resetCache();
        // Thumbnails kept by path, in memory and in the files folder of the first test, belong to
        // the printer of an earlier test.
        BitmapFetcher.clearCache();
        ReflectionHelpers.setStaticField(StorageManager.class, "cachePath", null);
        StorageManager.attachCachePath(context);
    }

    /**
     * Saves the printer's address as PrinterSearcher.savePrinter does and attaches its storage as
     * PrinterStorageDialogController does.
     */
    public int connect() {
        AppPreferences.getInstance(context).putString2("key_ip_printer", server.getAddress());
        final int[] result = {-1};
        final PrinterManager printer = PrinterManager.getInstance(context);
        printer.checkDriveAsync(status -> {
            if (status == 0) {
                printer.connectSingleStorage(code -> result[0] = code);
            } else {
                result[0] = 100 + status;
            }
        });
        await(() -> result[0] != -1);
        return result[0];
    }

    /** A small JPEG at path (below the top folder, e.g. "2023/04/07/a.jpg") with that mtime. */
    public File photo(String path, int width, int height, String time) throws IOException {
        File file = new File(server.topFolder("usbh"), path);
        jpeg(file, width, height);
        file.setLastModified(millis(time));
        return file;
    }

    public static void jpeg(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff000000 | (width * 7919 + height * 104729));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** A JPEG taken at exifTime ("2023:04:07 12:00:00"), by its EXIF date. */
    public static File taken(File file, String exifTime) throws IOException {
        jpeg(file, 40, 40);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, exifTime);
        exif.saveAttributes();
        return file;
    }

    public static long millis(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).parse(time).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    public void close() throws IOException {
        server.stop();
        try (var files = Files.walk(root.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
