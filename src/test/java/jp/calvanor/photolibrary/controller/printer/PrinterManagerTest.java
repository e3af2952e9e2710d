package jp.calvanor.photolibrary.controller.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.calvanor.photolibrary.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class PrinterManagerTest {
    private final PrinterStandIn printer = new PrinterStandIn();

    public PrinterManagerTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    @Test
    public void attachesTheUsbStickAndCreatesThePhotoFolder() {
        PrinterManager manager = PrinterManager.getInstance(printer.context);

        // No photo folder yet: 2, and creating it on the user's OK makes the storage ready.
        assertEquals(2, printer.connect());
        assertTrue(manager.isRootDirectoryPresent());
        assertTrue(printer.server.topFolder("usbh").isDirectory());
        assertEquals(0, printer.connect());

        // The memory card slot is empty: choosing it reports no storage.
        final int[] card = {-1};
        manager.connectAsync(1, code -> card[0] = code);
        PrinterStandIn.await(() -> card[0] != -1);
        assertEquals(4, card[0]);

        // A refusal without a reason while attaching is a connection error.
        printer.server.failNext("drive_info", null);
        final int[] refused = {-1};
        manager.connectAsync(0, code -> refused[0] = code);
        PrinterStandIn.await(() -> refused[0] != -1);
        assertEquals(3, refused[0]);

        // A drive reply without its job result counts as no usable drive.
        printer.server.driveJobResult = false;
        final int[] status = {-1};
        manager.checkDriveAsync(code -> status[0] = code);
        PrinterStandIn.await(() -> status[0] != -1);
        assertEquals(2, status[0]);
    }
}
