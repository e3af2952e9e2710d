/*
 * Runs HomeActivity and the screens it opens under Robolectric, with a Phone fixture and the
 * PrinterStandIn server. It covers the first-start notice guide and the storage permission,
 * choosing a printer and the entries Home enables for it, the calendar entry's storage choice, and
 * the information and guide screens. It also covers binding the process to the printer's Wi-Fi
 * Direct network across pause and resume. Screens are not started by the system: each test takes
 * the started Intent from the host's shadow, builds that screen itself and feeds results back with
 * receiveResult.
 */
package jp.calvanor.photolibrary.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Network;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.mobilephone.common.guide.NoticeGuideActivity;
import com.epson.mobilephone.common.license.InfoDisplayActivity;
import com.epson.mobilephone.common.wifidirect.ActivityConnectSimpleAP;
import com.epson.mobilephone.common.wifidirect.ShadowWifiP2pDiscovery;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;

import jp.calvanor.photolibrary.PrinterStandIn;
import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.etc.AppPreferences;
import stubs.printer.PrinterServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pDiscovery.class)
public class HomeJobsTest {
    /**
     * Each test gets a new Phone, and tearDown closes it so singletons and the printer do not
     * carry over.
     */
    private final Phone phone;

    public HomeJobsTest() throws Exception {
        phone = new Phone();
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    /** The dialog on top shows that text, as its message or on a row. */
    private boolean dialogSays(int text) {
        // The latest dialog is searched only while it is showing, so a dismissed dialog with the
        // same text does not count.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ArrayList<View> views = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            // FIND_VIEWS_WITH_TEXT matches the message as well as any row of a custom layout.
            dialog.getWindow().getDecorView().findViewsWithText(views, phone.app.getString(text), View.FIND_VIEWS_WITH_TEXT);
        }
        return !views.isEmpty();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartShowsTheNoticeGuideThenAsksForStorage() {
        // Built with home() rather than launch(), so no permission is granted and the first-start
        // path runs.
        HomeActivity home = phone.home().setup().get();

        NoticeGuideActivity guide = Phone.started(home, NoticeGuideActivity.class);
        WebView page = guide.findViewById(com.epson.guidelib.R.id.guideWebview);
        assertEquals("file:///android_asset/Guide/notice1.html", shadowOf(page).getLastLoadedUrl());
        guide.findViewById(com.epson.guidelib.R.id.closeImage).performClick();
        assertTrue(guide.isFinishing());
        // Closing the guide stores the shown guide version, here 1, under the guide's preference
        // key.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(phone.app).getInt(NoticeGuideActivity.SP_KEY_GUIDE_VER, 0));
        // Home gets the guide's cancel result back, and only then asks for storage.
        shadowOf(home).receiveResult(guide.getIntent(), Activity.RESULT_CANCELED, null);

        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(phone.app.getString(R.string.printer_disconnected), text(home, R.id.modelNameTextView));
        assertEquals(phone.app.getString(R.string.printer_state_disconnected), text(home, R.id.printerStateTextView));
        // Without a printer the photo entries stay disabled.
        assertFalse(home.findViewById(R.id.favoriteLinearLayout).isEnabled());
        // Once closed, the guide of that version does not come again.
        Intent again = shadowOf(phone.launch().get()).getNextStartedActivity();
        // The guide is started again, but it finishes at once because its version is already
        // stored.
        assertTrue(Robolectric.buildActivity(NoticeGuideActivity.class, again).setup().get().isFinishing());
    }

    @Test
    public void printerSelectionFindsTheStandInAndHomeConnects() throws Exception {
        // A printer of a model the app does not support answers the search too.
        System.setProperty("stub.printers", System.getProperty("stub.printers") + ";127.0.0.1:9|EP-101 Series|0A0B0C0D0E0F|X0A0B0C0D0E0F");
        // launch() grants storage permissions first, so Home skips straight past the first start.
        ActivityController<HomeActivity> home = phone.launch();

        phone.choosePrinter(home);

        // The favourites entry becomes enabled only after Home connects to the chosen printer.
        PrinterStandIn.await(() -> home.get().findViewById(R.id.favoriteLinearLayout).isEnabled());
        assertEquals(PrinterServer.MODEL, text(home.get(), R.id.modelNameTextView));
        assertEquals(phone.app.getString(R.string.printer_state_connected), text(home.get(), R.id.printerStateTextView));
    }

    @Test
    public void withTheSavedPrinterGoneHomeGreysItsPhotoEntriesAgain() throws Exception {
        ActivityController<HomeActivity> home = phone.launch();
        phone.choosePrinter(home);
        PrinterStandIn.await(() -> home.get().findViewById(R.id.favoriteLinearLayout).isEnabled());

        // Clearing the saved printer key is the same as the user having no printer saved.
        AppPreferences.getInstance(phone.app).putString2("key_selected_printer", null);
        // Home reads the saved printer again on resume.
        home.pause().resume();
        PrinterStandIn.await(() -> phone.app.getString(R.string.printer_disconnected).equals(text(home.get(), R.id.modelNameTextView)));
        assertFalse(home.get().findViewById(R.id.favoriteLinearLayout).isEnabled());
        // Both photo entries are disabled again.
        assertFalse(home.get().findViewById(R.id.dateLinearLayout).isEnabled());
    }

    @Test
    public void enteringTheCalendarChoosesTheStorageAndMakesThePhotoFolder() throws Exception {
        // With a memory card folder next to the USB storage, Home has to ask which storage to use.
        new File(phone.printer.root, "MEMORYCARD").mkdirs();
        ActivityController<HomeActivity> home = phone.launch();
        phone.choosePrinter(home);
        PrinterStandIn.await(() -> home.get().findViewById(R.id.dateLinearLayout).isEnabled());

        // The date entry opens the yearly calendar, which then offers the storage choice.
        home.get().findViewById(R.id.dateLinearLayout).performClick();
        YearlyCalendarActivity calendar = Phone.started(home.get(), YearlyCalendarActivity.class);
        PrinterStandIn.await(() -> dialogSays(R.string.storage_usb));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.usbStorageRelativeLayout).performClick();
        PrinterStandIn.await(() -> dialogSays(R.string.dialog_message_confirm_create_folder));
        // The positive button agrees to create the missing photo folder.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The new folder is empty: the calendar opens and tells so.
        PrinterStandIn.await(() -> dialogSays(R.string.dialog_message_no_photo));
        assertTrue(phone.printer.server.topFolder("usbh").isDirectory());
        // An empty folder does not close the calendar; it stays open with the no-photo message.
        assertFalse(calendar.isFinishing());
    }

    @Test
    public void informationOpensALicenceDocumentAndThePictureGuide() {
        HomeActivity home = phone.launch().get();
        shadowOf(home).clickMenuItem(R.id.action_information);
        // The information menu item opens the information list.
        InformationActivity information = Phone.started(home, InformationActivity.class);
        ListView rows = information.findViewById(R.id.informationListView);

        // Row 2 opens a licence document, and row 3 opens the guide.
        rows.performItemClick(null, 2, 0);
        InfoDisplayActivity document = Phone.started(information, InfoDisplayActivity.class);
        assertTrue(text(document, com.epson.mobilephone.common.license.R.id.contentText).startsWith("Open Source Software License"));
        rows.performItemClick(null, 3, 0);
        GuideActivity guide = Phone.started(information, GuideActivity.class);
        // The picture guide's pager holds seven pages.
        assertEquals(7, ((ViewPager) guide.findViewById(R.id.guideViewPager)).getAdapter().getCount());
    }

    @Test
    public void guideRowOpensTheModelsWebGuide() throws Exception {
        ActivityController<HomeActivity> home = phone.launch();
        phone.choosePrinter(home);

        // With a printer chosen, the guide row opens a browser on that model's web guide.
        home.get().findViewById(R.id.guideLinearLayout).performClick();

        Intent browser = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://support.vendor.example/setupnavi/photolib/photolib3.html", browser.getDataString());
    }

    @Test
    public void leavingAndComingBackDisconnectsAndReconnectsTheWiFiDirectPrinter() throws Exception {
        String ap = Phone.AP_SSID;
        // saved() returns a network id for a saved network, so the printer's access point and Home
        // can be joined later.
        int printerAp = phone.saved(ap);
        phone.joins("Home", "00:11:22:33:44:55", phone.saved("Home"));
        // Stores the printer model and its access point as the Wi-Fi Direct connection info Home
        // reconnects to.
        WiFiDirectManager.setConnectInfo(phone.app, PrinterServer.MODEL, "#S " + ap);

        // Away from the printer's access point, Home joins it again through the library's screen.
        ActivityController<HomeActivity> home = phone.launch();
        // Home starts the library's access point screen for a result, with request code 9999.
        ShadowActivity.IntentForResult connect = shadowOf(home.get()).getNextStartedActivityForResult();
        assertEquals(9999, connect.requestCode);
        assertEquals(ActivityConnectSimpleAP.class.getName(), connect.intent.getComponent().getClassName());
        Network printer = phone.joins(ap, Phone.AP_BSSID, printerAp);
        // The library screen's OK tells Home the phone is on the printer's network again.
        shadowOf(home.get()).receiveResult(connect.intent, Activity.RESULT_OK, null);

        home.pause().resume();
        // On resume Home registers network callbacks, and a network becoming available binds the
        // process to it.
        shadowOf(phone.cm).getNetworkCallbacks().forEach(callback -> callback.onAvailable(printer));
        assertEquals(printer, phone.cm.getBoundNetworkForProcess());
        home.pause();
        // Pausing Home releases the process binding.
        assertNull(phone.cm.getBoundNetworkForProcess());
        home.resume();
        shadowOf(phone.cm).getNetworkCallbacks().forEach(callback -> callback.onAvailable(printer));
        // Resuming registers again and binds again.
        assertEquals(printer, phone.cm.getBoundNetworkForProcess());
    }
}
