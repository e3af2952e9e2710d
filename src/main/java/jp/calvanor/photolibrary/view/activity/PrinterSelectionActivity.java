/*
 * Runs two printer searches while the screen is in front: PrinterSearcher reports network printers
 * from its own thread, and the Wi-Fi Direct search posts messages to a Handler. Both feed
 * WiFiDirectPrinterListUtils, which merges them into the adapter's list through
 * PrinterListController. Tapping a network printer saves it at once. Tapping a Wi-Fi Direct entry
 * first joins it through WiFiDirectManager.connect, then saves the printer rebuilt from the result
 * in onActivityResult, with the SSID kept in a field between those two steps.
 */
package jp.calvanor.photolibrary.view.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.isv.eprinterdriver.Common.EpsPrinter;
import com.epson.isv.eprinterdriver.Common.EpsProtocol;
import com.epson.mobilephone.common.wifidirect.SearchWiFiDirectPrinterTask;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;
import com.epson.mobilephone.common.wifidirect.WiFiDirectPrinterListUtils;
import com.epson.mobilephone.common.wifidirect.escprLib;

import java.util.ArrayList;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.analytics.Analytics;
import jp.calvanor.photolibrary.controller.printer.PrinterSearcher;
import jp.calvanor.photolibrary.view.parts.PrinterListController;

/**
 * Lists the printers on the network (PrinterSearcher) and those reachable over Wi-Fi Direct or
 * their access point, merged into one list; the chosen one is saved as the app's printer.
 */
public class PrinterSelectionActivity extends AppCompatActivity implements PrinterSearcher.PrinterSearchListener {

    /**
     * Request code checked in onActivityResult to pick out the result of
     * WiFiDirectManager.connect.
     */
    private static final int REQUEST_CONNECT = 1;
    /**
     * Passed to the Wi-Fi Direct search for its messages; the handler reads only the message data,
     * not this code.
     */
    private static final int WIFI_DIRECT_FOUND = 1;

    private PrinterSearcher printerSearcher;
    private PrinterAdapter adapter;
    private WiFiDirectPrinterListUtils listUtils;
    /**
     * Replaced on each resume and interrupted on each pause.
     */
    private SearchWiFiDirectPrinterTask wifiDirectSearch;
    /**
     * The SSID of the Wi-Fi Direct printer being joined.
     */
    private String connectingSsid;

    /**
     * The printers shown, in the order found. PrinterListController adds and replaces them as
     * WiFiDirectPrinterListUtils merges the two searches.
     */
    public static class PrinterAdapter extends BaseAdapter {
        /**
         * This list object is handed to WiFiDirectPrinterListUtils in onCreate, so both work on
         * the same entries; getView casts each entry back to EpsPrinter, so nothing else may be
         * stored here.
         */
        private final ArrayList<Object> printers = new ArrayList<Object>();
        private final LayoutInflater inflater;

        PrinterAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void addPrinter(EpsPrinter printer) {
            printers.add(printer);
            notifyDataSetChanged();
        }

        /**
         * ArrayList.set needs an existing index, so this only replaces an entry already added.
         */
        public void setPrinter(int index, EpsPrinter printer) {
            printers.set(index, printer);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return printers.size();
        }

        @Override
        public Object getItem(int position) {
            return printers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused by the ListView; a row is inflated only when none is handed back.
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            EpsPrinter printer = (EpsPrinter) printers.get(position);
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(printer.getModelName());
            // A Wi-Fi Direct printer has no address until it is joined; its SSID is shown instead.
            String where = printer.getLocation() != null ? printer.getLocation() : printer.getFriendlyName();
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(where);
            return convertView;
        }
    }

    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The Handler is bound to the looper of the thread that creates the activity, the main
            // thread, so the list and adapter can be changed here directly.
            Bundle data = msg.getData();
            String ssid = data.getString(SearchWiFiDirectPrinterTask.PRINTER_SSID);
            // The search ends with a message that carries no printer.
            if (ssid != null) {
                // The entry carries only the name and SSID, with no address, so getView shows the
                // SSID and a tap starts a connect.
                EpsPrinter printer = new EpsPrinter(0, new EpsProtocol(0), null,
                        data.getString(SearchWiFiDirectPrinterTask.PRINTER_NAME), ssid, null, null);
                // Appended at the current end of the list; the infrastructure MAC address lets the
                // merge match this entry with the same printer found on the network.
                listUtils.addPrinter(printer, adapter.getCount(), ssid, data.getString(SearchWiFiDirectPrinterTask.MACADDR_INFRA));
            }
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_selection);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        printerSearcher = PrinterSearcher.getInstance();
        adapter = new PrinterAdapter(this);
        // The list utility gets the adapter's own list, a controller that wraps the adapter for
        // changes, and the connection saved for the printer device type.
        listUtils = new WiFiDirectPrinterListUtils(this, adapter.printers, new PrinterListController(adapter),
                WiFiDirectManager.getConnectInfo(this, WiFiDirectManager.DEVICE_TYPE_PRINTER));

        ListView listView = (ListView) findViewById(R.id.printerListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EpsPrinter printer = (EpsPrinter) adapter.getItem(position);
                // An entry with an address is saved right away, with that address as its connect
                // string.
                if (printer.getLocation() != null) {
                    selectPrinter(printer, printer.getLocation());
                    return;
                }
                // The printer is joined first; its record comes back with the result.
                connectingSsid = printer.getFriendlyName();
                // The result returns to onActivityResult under REQUEST_CONNECT.
                WiFiDirectManager.connect(PrinterSelectionActivity.this, connectingSsid, REQUEST_CONNECT);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both searches restart on every resume and stop in onPause, so they run only while the
        // screen is in front.
        printerSearcher.startSearch(this);
        wifiDirectSearch = WiFiDirectManager.searchWiFiDirectPrinter(this, handler, WIFI_DIRECT_FOUND,
                WiFiDirectManager.TIMEOUT_CONNECTING);
    }

    @Override
    protected void onPause() {
        printerSearcher.stopSearch();
        if (wifiDirectSearch != null) {
            // The returned task may be null, hence the check.
            wifiDirectSearch.interrupt();
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed connect, or any other request, leaves the list as it is.
        if (requestCode != REQUEST_CONNECT || resultCode != RESULT_OK) {
            return;
        }
        Bundle extras = data.getExtras();
        // The printer is rebuilt from the result's extras, with the joined SSID in the place where
        // the Wi-Fi Direct entry kept it; its MAC address is set afterwards.
        EpsPrinter printer = new EpsPrinter(extras.getInt(escprLib.PRINTER_SUPPORTFUNC),
                new EpsProtocol(extras.getInt(escprLib.PRINTER_PROTCOL)), extras.getString(escprLib.PRINTER_MANIFACTURER),
                extras.getString(escprLib.PRINTER_NAME), connectingSsid, extras.getString(escprLib.PRINTER_IP),
                extras.getString(escprLib.PRINTER_ID));
        printer.setMacAddress(extras.getString(escprLib.PRINTER_MACADDRESS));
        // Applies the same model check as the network search, here after the join, since only the
        // joined printer's record carries its functions and protocol.
        if (!printerSearcher.isSupported(printer)) {
            new AlertDialog.Builder(this).setMessage(R.string.printer_not_supported).setPositiveButton(R.string.ok, null).show();
            return;
        }
        // The SSID becomes the connect string saved with the printer.
        selectPrinter(printer, connectingSsid);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    // The searcher reports from its own thread.

    @Override
    public void onSearchStart() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Views may be touched only on the main thread, hence runOnUiThread here and in
                // the two callbacks below.
                findViewById(R.id.searchProgressBar).setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onPrinterFound(final EpsPrinter printer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unsupported models are dropped; the index is read on the main thread, so it
                // matches the list at the moment of adding.
                if (printerSearcher.isSupported(printer)) {
                    listUtils.addPrinter(printer, adapter.getCount(), printer.getLocation(), printer.getMacAddress());
                }
            }
        });
    }

    @Override
    public void onSearchEnd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.searchProgressBar).setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Saves the printer, and with it the connection the screens reconnect to: the SSID of a
     * Wi-Fi Direct printer; a network address has no prefix and clears the saved one.
     */
    private void selectPrinter(EpsPrinter printer, String connectString) {
        // The printer is saved before its connection info, and the screen closes last.
        printerSearcher.savePrinter(this, printer);
        WiFiDirectManager.setConnectInfo(this, printer.getModelName(), connectString);
        Analytics.getInstance().addSelectedPrinter(printer.getModelName());
        finish();
    }
}
