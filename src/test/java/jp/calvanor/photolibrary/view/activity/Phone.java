package jp.calvanor.photolibrary.view.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.widget.ListView;

import com.epson.isv.eprinterdriver.Ctrl.EPrintManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.calvanor.photolibrary.PrinterStandIn;
import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.analytics.Analytics;
import jp.calvanor.photolibrary.controller.printer.PrinterSearcher;

/** A phone with the app, Wi-Fi on and no access point in reach, next to the printer stand-in. */
class Phone extends com.epson.mobilephone.common.wifidirect.Phone {
    final PrinterStandIn printer;

    Phone() throws IOException {
        // The library's phone makes the Wi-Fi Direct package's singletons anew; the printer search
        // keeps one too, made from the application and screens of the test that came first.
        newPrinterSearch();
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
        printer = new PrinterStandIn();
    }

    /**
     * The printer search of this test's screens, with its timers, is left behind, and Analytics,
     * which Home starts with its application, is left to be started again.
     */
    @Override
    public void close() throws IOException {
        PrinterSearcher.getInstance().stopMonitoring();
        printer.close();
        newPrinterSearch();
        ReflectionHelpers.setField(Analytics.getInstance(), "context", null);
        super.close();
    }

    private static void newPrinterSearch() {
        ReflectionHelpers.setStaticField(PrinterSearcher.class, "INSTANCE", ReflectionHelpers.callConstructor(PrinterSearcher.class));
        ReflectionHelpers.<List<?>>getField(EPrintManager.instance(), "listeners").clear();
    }

    /** Home as the launcher starts it. */
    ActivityController<HomeActivity> home() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, HomeActivity.class);
        return Robolectric.buildActivity(HomeActivity.class, launcher);
    }

    /** Home on a phone where the user has been through the first start. */
    ActivityController<HomeActivity> launch() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return home().setup();
    }

    /** The printer row, then the stand-in printer in the list; Home comes back to the front. */
    void choosePrinter(ActivityController<HomeActivity> home) {
        home.get().findViewById(R.id.printerRelativeLayout).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        ActivityController<PrinterSelectionActivity> selection = Robolectric.buildActivity(PrinterSelectionActivity.class, intent).setup();
        ListView list = selection.get().findViewById(R.id.printerListView);
        PrinterStandIn.await(() -> list.getCount() > 0);
        list.performItemClick(null, 0, 0);
        assertTrue(selection.get().isFinishing());
        selection.pause().stop().destroy();
        home.pause().resume();
    }

    /** The screen that host started, created. */
    static <T extends Activity> T started(Activity host, Class<T> screen) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertTrue(intent + " is not " + screen, screen.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
