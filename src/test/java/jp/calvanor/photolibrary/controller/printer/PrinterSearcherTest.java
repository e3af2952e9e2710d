/*
 * Exercises PrinterSearcher against the PrinterStandIn server. A search finds the server's
 * printer, and saving it gives PrinterManager its address. Monitoring then reports the printer to
 * a listening screen as connected and changed, and as unavailable when the stub.printers system
 * property lists no printer. Monitoring does not report the printer after it has stopped, or while
 * a search is running. The searcher is a singleton shared by all tests, so tearDown stops its
 * monitoring before closing the printer. A second test checks that a printer whose friendly name
 * holds commas and brackets is saved and loaded with every field intact.
 */
package jp.calvanor.photolibrary.controller.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.os.Looper;

import com.epson.isv.eprinterdriver.Common.EpsPrinter;
import com.epson.isv.eprinterdriver.Common.EpsProtocol;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.calvanor.photolibrary.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class PrinterSearcherTest {
    private final PrinterStandIn printer = new PrinterStandIn();
    /**
     * The one instance the app also uses, so state left in it carries from test to test.
     */
    private final PrinterSearcher searcher = PrinterSearcher.getInstance();

    /** The home screen, which monitoring reports to. */
    private class Home extends ContextWrapper implements PrinterSearcher.PrinterStateListener {
        /**
         * Listeners add to this list while the waiting test reads it, and CopyOnWriteArrayList
         * allows that.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        Home() {
            // Monitoring needs a Context, so Home wraps the printer's.
            super(printer.context);
        }

        public void onNoPrinter() {
            events.add("none");
        }

        public void onPrinterConnected(EpsPrinter p) {
            // Each event is logged with the printer's location, which here is the server's
            // address.
            events.add("connected " + p.getLocation());
        }

        public void onPrinterChanged(EpsPrinter p) {
            events.add("changed " + p.getLocation());
        }

        public void onPrinterUnavailable(EpsPrinter p) {
            events.add("unavailable " + p.getLocation());
        }
    }

    public PrinterSearcherTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        // Monitoring is stopped before the printer goes, so no probe reaches a closed server.
        searcher.stopMonitoring();
        printer.close();
    }

    @Test
    public void findsTheStandInSavesItAndReportsItConnected() throws Exception {
        Home home = new Home();
        searcher.init(home);
        searcher.startMonitoring(home);
        // No printer has been saved yet, so monitoring reports none.
        PrinterStandIn.await(() -> home.events.contains("none"));

        final List<EpsPrinter> found = new CopyOnWriteArrayList<>();
        // A one-element array lets the anonymous listener set a flag the lambda below can read.
        final boolean[] ended = {false};
        PrinterSearcher.PrinterSearchListener search = new PrinterSearcher.PrinterSearchListener() {
            public void onSearchStart() {
            }

            public void onPrinterFound(EpsPrinter p) {
                found.add(p);
            }

            public void onSearchEnd() {
                ended[0] = true;
            }
        };
        searcher.startSearch(search);
        PrinterStandIn.await(() -> ended[0]);
        searcher.stopSearch();
        // The server presents exactly one printer.
        assertEquals(1, found.size());
        EpsPrinter chosen = found.get(0);
        assertTrue(searcher.isSupported(chosen));

        searcher.savePrinter(home, chosen);
        // Saving stores the printer's address where PrinterManager reads it.
        assertEquals(printer.server.getAddress(), PrinterManager.getInstance(home).getPrinterIp());
        searcher.stopMonitoring();
        // Monitoring is restarted so it picks up the printer just saved.
        searcher.startMonitoring(home);
        // The property's value is kept so it can be put back after the printer is hidden.
        String address = printer.server.getAddress(), on = System.getProperty("stub.printers");
        PrinterStandIn.await(() -> home.events.contains("connected " + address));
        // A saved printer that answers is reported first as connected and then as changed.
        PrinterStandIn.await(() -> home.events.contains("changed " + address));

        // Switched off: monitoring tells it unavailable, and once the screen has stopped
        // monitoring it is no longer probed, so its coming back is not reported.
        searcher.stopMonitoring();
        home.events.clear();
        // An empty stub.printers hides the printer from probes.
        System.setProperty("stub.printers", "");
        searcher.startMonitoring(home);
        // Monitoring starts and stops at once, yet the unavailable report still arrives, and the
        // property is restored before that wait.
        searcher.stopMonitoring();
        System.setProperty("stub.printers", on);
        PrinterStandIn.await(() -> home.events.contains("unavailable " + address));
        Thread.sleep(2500);
        // Running the main looper's pending tasks after the sleep lets any late report show up
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.events.contains("changed " + address));

        // Back while the user searches: the search finds it, monitoring does not take it over.
        System.setProperty("stub.printers", "");
        searcher.startMonitoring(home);
        found.clear();
        ended[0] = false;
        // The printer is hidden while monitoring runs and a search starts.
        searcher.startSearch(search);
        PrinterStandIn.await(() -> ended[0]);
        System.setProperty("stub.printers", on);
        // After the property is restored, the search's found list reaches one.
        PrinterStandIn.await(() -> found.size() == 1);
        searcher.stopSearch();
        assertFalse(home.events.contains("changed " + address));
    }

    @Test
    public void aPrinterWithCommasInItsNamesIsSavedAndLoadedWhole() {
        // The constructor's support functions (3) and protocol (2) come back through the getters
        // below.
        EpsPrinter named = new EpsPrinter(3, new EpsProtocol(2), "EPSON", "EP-881A Series", "Office, 2F (100%)", "127.0.0.1", "ID1");
        named.setMacAddress("0A0B0C0D0E0F");
        searcher.savePrinter(printer.context, named);

        EpsPrinter saved = searcher.loadSavedPrinter(printer.context);
        // The commas and brackets in the friendly name survive the save and the load.
        assertEquals("Office, 2F (100%)", saved.getFriendlyName());
        assertEquals("0A0B0C0D0E0F", saved.getMacAddress());
        assertEquals(3, saved.getSupportFuncs());
        assertEquals(2, saved.getEpsProtocol().getProtocol());
    }
}
