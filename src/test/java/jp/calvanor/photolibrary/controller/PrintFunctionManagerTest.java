/*
 * Drives PrintFunctionManager through its callback against the PrinterStandIn printer server. It
 * checks that a print sends the chosen photo paths with the tray and layout the loaded settings
 * hold, and that clearing the session cancels the job. It also checks that refusals from the
 * server reach onError as an AppError carrying the server's reason. The manager answers on other
 * threads, so every step waits with PrinterStandIn.await on a field the callback sets before going
 * on.
 */
package jp.calvanor.photolibrary.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.calvanor.photolibrary.PrinterStandIn;
import jp.calvanor.photolibrary.controller.etc.AppError;
import jp.calvanor.photolibrary.controller.printapi.PrintConstants;
import jp.calvanor.photolibrary.controller.printer.PrinterManager;
import jp.calvanor.photolibrary.model.PhotoItem;
import jp.calvanor.photolibrary.model.album.SelectedPhotoCollection;
import jp.calvanor.photolibrary.model.print.PrintSettings;
import stubs.printer.PrinterServer;

@RunWith(RobolectricTestRunner.class)
public class PrintFunctionManagerTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own printer
     * server, and tearDown closes it.
     */
    private final PrinterStandIn printer = new PrinterStandIn();
    /**
     * The fields below stay null or false until the callback sets them, and the waits poll them.
     */
    private PrintSettings settings;
    private String printed;
    private boolean cleared;
    private AppError error;

    /** The print settings screen. */
    private final PrintFunctionManager.PrintFunctionCallback screen = new PrintFunctionManager.PrintFunctionCallback() {
        // File list and file count events are not checked by these tests.
        public void onFileListLoaded() {
        }

        public void onFilesCount(int filesNum, boolean isOverLimit) {
        }

        public void onSettingsLoaded(PrintSettings loaded) {
            // A non-null value tells the test that loadMediaSources has finished.
            settings = loaded;
        }

        public void onPrintSucceeded(String unsupportedFilesMessage) {
            // The wait after startPrint ends as soon as this is set.
            printed = unsupportedFilesMessage;
        }

        public void onSessionCleared() {
            cleared = true;
        }

        public void onError(AppError e) {
            // Only the latest error is kept, so the test resets it to null before waiting on a new
            // one.
            error = e;
        }
    };

    public PrintFunctionManagerTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    @Test
    public void printsTheChosenPhotosAndPassesOnThePrintersErrors() throws Exception {
        printer.photo("2023/04/07/a.jpg", 64, 48, "2023-04-07 10:00:00");
        printer.photo("2023/04/07/b.jpg", 64, 48, "2023-04-07 11:00:00");
        // Zero is the result PrinterManagerTest also expects once the photo folder exists.
        assertEquals(0, printer.connect());
        // setCallback returns the manager, so the shared instance can be fetched and wired to this
        // screen in one line.
        PrintFunctionManager manager = PrintFunctionManager.getInstance(printer.context).setCallback(screen);
        // Photos are chosen by the path the printer uses, with backslashes where the server was
        // given slashes.
        List<PhotoItem> chosen = Arrays.asList(new PhotoItem(1, "2023\\04\\07\\a.jpg"), new PhotoItem(1, "2023\\04\\07\\b.jpg"));

        manager.fetchFunctionVersion();
        // The function version must be in before the media sources are loaded.
        PrinterStandIn.await(manager::hasFunctionVersion);
        manager.loadMediaSources(false);
        PrinterStandIn.await(() -> settings != null);
        manager.startPrint(new SelectedPhotoCollection(chosen), "date", null);
        PrinterStandIn.await(() -> printed != null);
        // The server records each job, and this print is its first.
        PrinterServer.PrintJob job = printer.server.jobs.get(0);
        assertEquals(Arrays.asList("2023\\04\\07\\a.jpg", "2023\\04\\07\\b.jpg"), job.files);
        // No setting was changed, so the job carries the values the loaded settings hold.
        assertEquals("top", job.tray);
        assertEquals("borderless", job.layout);
        manager.clearSession();
        PrinterStandIn.await(() -> cleared);
        // clearSession cancels the running job on the server, not just in the app.
        assertTrue(job.cancelled);

        // failNext makes only the next start_print call fail, with this reason.
        printer.server.failNext("start_print", "unsupported_media");
        manager.startPrint(new SelectedPhotoCollection(chosen), "date", null);
        PrinterStandIn.await(() -> error != null);
        assertEquals("unsupported_media", error.getReason());
        // The message is built with a Context and lists the media names.
        assertTrue(error.getMessage(printer.context).contains("L (89 x 127 mm), A4"));
        // List types have no display names of their own: the keys are shown.
        assertEquals("album", PrintConstants.getDisplayNames(printer.context, 7, new String[] {"album"})[0]);

        // Eleven photos go in two batches; the printer refusing the second stops the print too.
        List<PhotoItem> eleven = new ArrayList<>();
        // Each photo is put on the server and chosen under the same path in the printer's
        // backslash form.
        for (int i = 0; i < 11; i++) {
            printer.photo("2023/04/08/" + i + ".jpg", 64, 48, "2023-04-08 10:00:00");
            eleven.add(new PhotoItem(1, "2023\\04\\08\\" + i + ".jpg"));
        }
        error = null;
        // This failure is aimed at a set_file call rather than start_print.
        printer.server.failNext("set_file", 1, "unknown_token");
        manager.startPrint(new SelectedPhotoCollection(eleven), "date", null);
        PrinterStandIn.await(() -> error != null);
        assertEquals("unknown_token", error.getReason());
        // There is still only the first print's job, so neither refused print added one.
        assertEquals(1, printer.server.jobs.size());
    }

    @Test
    public void listingWithNoStorageChosenIsToldAsAConnectionError() throws Exception {
        printer.photo("2023/04/07/a.jpg", 64, 48, "2023-04-07 10:00:00");
        assertEquals(0, printer.connect());
        PrinterManager storage = PrinterManager.getInstance(printer.context);
        // The storage side is disconnected, and the wait makes sure the disconnect has finished
        // before anything is listed.
        storage.disconnect();
        PrinterStandIn.await(() -> !storage.isConnected());

        PrintFunctionManager.getInstance(printer.context).setCallback(screen).listDrive("date");
        PrinterStandIn.await(() -> error != null);
        assertEquals("connection_error", error.getReason());
    }
}
