/*
 * StartApp: starts the app in its host, Robolectric, next to the printer stand-in.
 *
 *   mvn -B test -Dtest=StartApp
 *
 * Makes a folder of sample photos (target/start/printer/USBSTORAGE/PHOTO/yyyy/MM/dd/*.jpg),
 * starts PrinterServer on loopback over it, launches HomeActivity as the launcher intent would,
 * chooses the stand-in printer on the printer selection screen as a user would, then saves a PNG
 * of the home screen (target/start/home.png, Robolectric's native graphics) and prints the texts
 * the screen shows. Not a test: surefire runs it only when named with -Dtest.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.mobilephone.common.wifidirect.ShadowWifiP2pDiscovery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.view.activity.HomeActivity;
import jp.calvanor.photolibrary.view.activity.PrinterSelectionActivity;
import stubs.printer.PrinterServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowWifiP2pDiscovery.class)
public class StartApp {
    private static final String[] PHOTOS = {"2024/05/03/DSC0001.jpg", "2024/05/03/DSC0002.jpg", "2024/08/15/DSC0101.jpg"};

    @Test
    public void start() throws Exception {
        File folder = new File("target/start/printer");
        for (int i = 0; i < PHOTOS.length; i++) {
            File photo = new File(folder, "USBSTORAGE/PHOTO/" + PHOTOS[i]);
            photo.getParentFile().mkdirs();
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            image.getGraphics().setColor(new Color(40 * i, 120, 200));
            image.getGraphics().fillRect(0, 0, 64, 48);
            ImageIO.write(image, "jpg", photo);
        }
        PrinterServer printer = PrinterServer.start(folder, 0);
        System.out.println("Printer stand-in at " + printer.getAddress() + " over " + folder.getAbsolutePath());

        Context app = RuntimeEnvironment.getApplication();
        // A phone that has been through the first start: storage allowed, Wi-Fi on, no printer access point near.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<ScanResult>());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, HomeActivity.class);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, launcher).setup();

        // Home has asked for the notice guide (left unanswered here), then the user taps the printer row.
        shadowOf(home.get()).getNextStartedActivity();
        home.get().findViewById(R.id.printerRelativeLayout).performClick();
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        PrinterSelectionActivity selection = Robolectric.buildActivity(PrinterSelectionActivity.class, next).setup().get();
        ListView printers = selection.findViewById(R.id.printerListView);
        for (int i = 0; i < 200 && printers.getCount() == 0; i++) {
            idle(50);
        }
        printers.performItemClick(null, 0, 0);
        home.pause().resume();
        for (int i = 0; i < 200 && !home.get().findViewById(R.id.favoriteLinearLayout).isEnabled(); i++) {
            idle(50);
        }

        View screen = home.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen saved to " + png.getAbsolutePath() + "; it shows:");
        printTexts(screen);
        printer.stop();
    }

    private static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
