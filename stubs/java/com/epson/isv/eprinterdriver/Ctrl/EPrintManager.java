/*
 * Stand-in for the printer driver SDK's manager (com.epson.isv.eprinterdriver.Ctrl.EPrintManager).
 * There is no native driver and no network discovery: the known printers come from the Java system
 * property "stub.printers" (entries separated by ';', each "address|model|mac|printerId", address
 * like 127.0.0.1:8080, port 80 when omitted; the address becomes the printer's location).
 *  - findPrinter reports, on a background thread a moment after it returns, onSearchBegin,
 *    onFindPrinter for each configured printer, then onSearchFinished(SEARCH_END), the code the app
 *    treats as a normal end.
 *    cancelFindPrinter stops further reports; onSearchFinished is still delivered.
 *  - probePrinter looks the model/mac up in the setting and opens a TCP connection to its address
 *    within the timeout (seconds): 0 when it connects, PROBE_FAILED otherwise. Nothing is sent over
 *    the connection; it is closed at once. A printer that answers is then reported as a search
 *    reports it, on a background thread a moment after probePrinter returns: onFindPrinter with its
 *    record, then onSearchFinished(SEARCH_END). PrinterSearcher takes that as the printer being
 *    there again (onPrinterChanged).
 *  - initEscprLib loads nothing and returns 0.
 * No printer is built in; with the property unset the search finds nothing.
 */
package com.epson.isv.eprinterdriver.Ctrl;

import android.content.Context;
import android.util.Log;

import com.epson.isv.eprinterdriver.Common.EpsPrinter;
import com.epson.isv.eprinterdriver.Common.EpsProtocol;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class EPrintManager {

    private static final String TAG = "EPrintManager(stub)";

    /** Name of the system property that lists the printers. */
    private static final String PRINTERS_PROPERTY = "stub.printers";

    private static final int OK = 0;
    /** Code passed to onSearchFinished at the end of every search (PrinterSearcher ignores it). */
    private static final int SEARCH_END = 262145;
    /** Any non-zero probe result makes PrinterSearcher retry. */
    private static final int PROBE_FAILED = -1;

    private static final int DEFAULT_PORT = 80;
    /** How long after findPrinter or a successful probe their answers come, after the caller has gone on. */
    private static final long ANSWER_DELAY_MILLIS = 100;

    private static final EPrintManager INSTANCE = new EPrintManager();

    private final List<ISearchPrinterListener> listeners =
            new CopyOnWriteArrayList<ISearchPrinterListener>();

    /** The running search, or null. */
    private Search current;

    private EPrintManager() {
    }

    public static EPrintManager instance() {
        return INSTANCE;
    }

    /** Nothing to load; always OK. */
    public int initEscprLib(Context context, String libDir, String libName) {
        return OK;
    }

    public void addSearchListener(ISearchPrinterListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Starts a search unless one is already running (and not cancelled). The timeout is not
     * waited out: the search ends as soon as the configured printers are reported.
     */
    public synchronized void findPrinter(int timeoutSeconds) {
        if (current != null && !current.cancelled) {
            return;
        }
        final Search search = new Search();
        // Answers go to those listening when the search was asked for.
        final List<ISearchPrinterListener> to = new ArrayList<ISearchPrinterListener>(listeners);
        current = search;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runSearch(search, to);
            }
        }, "stub-printer-search");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void cancelFindPrinter() {
        if (current != null) {
            current.cancelled = true;
        }
    }

    /**
     * Returns 0 when the configured printer with this model and MAC accepts a TCP connection at
     * its address within timeoutSeconds, PROBE_FAILED when it does not or is not configured.
     * The connection is made on a separate thread, so this may be called on the main thread.
     */
    public int probePrinter(String modelName, String macAddress, int timeoutSeconds) {
        final Entry entry = findEntry(modelName, macAddress);
        if (entry == null) {
            Log.w(TAG, "probePrinter: no configured printer model=" + modelName + " mac=" + macAddress);
            return PROBE_FAILED;
        }
        final int timeoutMillis = Math.max(1, timeoutSeconds) * 1000;
        final AtomicInteger result = new AtomicInteger(PROBE_FAILED);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (canConnect(entry.address, timeoutMillis)) {
                    result.set(OK);
                }
            }
        }, "stub-printer-probe");
        thread.setDaemon(true);
        thread.start();
        try {
            thread.join(timeoutMillis + 1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return PROBE_FAILED;
        }
        if (result.get() == OK) {
            final List<ISearchPrinterListener> to = new ArrayList<ISearchPrinterListener>(listeners);
            Thread answer = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(ANSWER_DELAY_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    for (ISearchPrinterListener l : to) {
                        l.onFindPrinter(entry.toPrinter());
                    }
                    for (ISearchPrinterListener l : to) {
                        l.onSearchFinished(SEARCH_END);
                    }
                }
            }, "stub-printer-probe-answer");
            answer.setDaemon(true);
            answer.start();
        }
        return result.get();
    }

    // ------------------------------------------------------------------

    private static final class Search {
        volatile boolean cancelled;
    }

    private static final class Entry {
        final String address;
        final String model;
        final String mac;
        final String printerId;

        Entry(String address, String model, String mac, String printerId) {
            this.address = address;
            this.model = model;
            this.mac = mac;
            this.printerId = printerId;
        }

        EpsPrinter toPrinter() {
            // The setting gives no support functions, protocol, maker or friendly name.
            EpsPrinter printer = new EpsPrinter(0, new EpsProtocol(0), "", model, "", address, printerId);
            printer.setMacAddress(mac);
            return printer;
        }
    }

    private void runSearch(Search search, List<ISearchPrinterListener> to) {
        try {
            // As over a network, the answers come a moment after findPrinter has returned.
            Thread.sleep(ANSWER_DELAY_MILLIS);
            for (ISearchPrinterListener l : to) {
                l.onSearchBegin();
            }
            for (Entry entry : readEntries()) {
                if (search.cancelled) {
                    break;
                }
                EpsPrinter printer = entry.toPrinter();
                for (ISearchPrinterListener l : to) {
                    l.onFindPrinter(printer);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                if (current == search) {
                    current = null;
                }
            }
            for (ISearchPrinterListener l : to) {
                l.onSearchFinished(SEARCH_END);
            }
        }
    }

    private static Entry findEntry(String modelName, String macAddress) {
        for (Entry entry : readEntries()) {
            if (entry.model.equals(modelName)
                    && macAddress != null && entry.mac.equalsIgnoreCase(macAddress)) {
                return entry;
            }
        }
        return null;
    }

    /** Reads the setting afresh on each call; malformed entries are skipped with a warning. */
    private static List<Entry> readEntries() {
        List<Entry> entries = new ArrayList<Entry>();
        String value = System.getProperty(PRINTERS_PROPERTY);
        if (value == null) {
            return entries;
        }
        for (String raw : value.split(";")) {
            String item = raw.trim();
            if (item.isEmpty()) {
                continue;
            }
            String[] f = item.split("\\|", -1);
            if (f.length != 4 || f[0].trim().isEmpty()) {
                Log.w(TAG, "ignoring malformed " + PRINTERS_PROPERTY + " entry: " + item);
                continue;
            }
            entries.add(new Entry(f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim()));
        }
        return entries;
    }

    /** address is host, host:port or [ipv6]:port. */
    private static boolean canConnect(String address, int timeoutMillis) {
        String host = address;
        int port = DEFAULT_PORT;
        try {
            if (address.startsWith("[")) {
                int close = address.indexOf(']');
                host = address.substring(1, close);
                if (address.length() > close + 1 && address.charAt(close + 1) == ':') {
                    port = Integer.parseInt(address.substring(close + 2));
                }
            } else {
                int colon = address.lastIndexOf(':');
                if (colon >= 0 && address.indexOf(':') == colon) {
                    host = address.substring(0, colon);
                    port = Integer.parseInt(address.substring(colon + 1));
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "bad printer address: " + address);
            return false;
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
