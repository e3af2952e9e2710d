/*
 * Runs the home screen of the photo library: it shows the selected printer's model and connection
 * state, and a set of tiles that open photo-browsing screens. Printer search callbacks set
 * printerState, and updateViewState enables the tiles only for state 2. An optional bundle from
 * the launching intent, read once in onCreate, puts the screen into sharing mode. In that mode the
 * bundle is forwarded to each launched screen, some tiles and the menu item are disabled, and a
 * printer error returned by a launched screen is passed back before this screen finishes. Storage
 * permissions are checked when the notice guide or the app settings screen returns, and the photo
 * controller is marked busy while a permission request is pending.
 */
package jp.calvanor.photolibrary.view.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.epson.isv.eprinterdriver.Common.EpsPrinter;
import com.epson.mobilephone.common.guide.NoticeGuideActivity;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.PhotoController;
import jp.calvanor.photolibrary.controller.PrintFunctionManager;
import jp.calvanor.photolibrary.controller.analytics.Analytics;
import jp.calvanor.photolibrary.controller.printer.PrinterManager;
import jp.calvanor.photolibrary.controller.printer.PrinterSearcher;
import jp.calvanor.photolibrary.etc.GuideConfig;
import jp.calvanor.photolibrary.etc.LibraryConstants;
import jp.calvanor.photolibrary.etc.SelectedPrinter;
import jp.calvanor.photolibrary.etc.TimedFlag;

/**
 * Receives printer state callbacks by passing itself to printerSearcher.startMonitoring in
 * onResume and calling stopMonitoring in onPause, so each callback updates the printer texts,
 * printerState and the tile states.
 */
public class HomeActivity extends WiFiDirectActivity implements PrinterSearcher.PrinterStateListener {

    // ---------------------------------------------------------------------------------------------
    // Const
    // ---------------------------------------------------------------------------------------------
    private static final String TAG = "HomeActivity";

    // ---------------------------------------------------------------------------------------------
    // Layouts.
    // ---------------------------------------------------------------------------------------------
    private TextView printerStateText;
    private TextView modelNameText;
    private RelativeLayout printerLayout;
    private LinearLayout smartPhoneLayout;
    private LinearLayout favoriteLayout;
    private LinearLayout dateLayout;
    private LinearLayout recentlyAddedLayout;
    private LinearLayout albumLayout;
    private LinearLayout trashLayout;
    private LinearLayout guideLayout;
    private ImageView smartphoneImage;
    private ImageView favoriteImage;
    private ImageView dateImage;
    private ImageView recentlyAddedImage;
    private ImageView albumImage;
    private ImageView trashImage;
    private TextView smartphoneText;
    private TextView favoriteText;
    private TextView dateText;
    private TextView recentlyAddedText;
    private TextView albumText;
    private TextView trashText;


    // ---------------------------------------------------------------------------------------------
    // managers.
    // ---------------------------------------------------------------------------------------------
    private PhotoController photoController;

    private PrinterManager printerManager;
    private PrinterSearcher printerSearcher;

    // ---------------------------------------------------------------------------------------------
    // member valiables.
    // ---------------------------------------------------------------------------------------------
    private final int permissionRequestCode = 10;
    /**
     * launchActivity ignores launches while this flag is running and starts it on each launch that
     * goes through, so a quick double tap on a tile does not open two screens.
     */
    private TimedFlag clickThrottle = new TimedFlag(1000);
    /**
     * Null in normal mode. When it is non-null, hasSharingData is true, and that switches the
     * menu, the tiles, the launch path and result handling into sharing mode.
     */
    private Bundle sharingExtras;

    // 1: connecting, 2: connected, 3: not connected.
    private int printerState = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // View layout.
        setContentView(R.layout.activity_home);

        // Set title.
        this.setTitle(R.string.app_name);

        // Bind views.
        bindViews();

        // Managers.
        photoController = PhotoController.getInstance(this);
        printerManager = PrinterManager.getInstance(this);
        printerSearcher = PrinterSearcher.getInstance();
        // The searcher is a shared instance and is initialised on each creation with the
        // application context before onResume starts monitoring.
        printerSearcher.init(this.getApplicationContext());

        // Show user guide.
        showNoticeGuide();

        // Receive intent.
        sharingExtras = getIntent().getBundleExtra("app_sharing_extra_data");
    }

    @Override
    protected void onResume() {
        // Sharing mode must be set before the controller is reset and the storage let go, so both
        // act on the connection of that mode. It comes from the extras read in onCreate.
        photoController.setSharingMode(hasSharingData());
        photoController.reset();

        // The disconnect runs on every resume, after the controller reset and before the saved
        // printer is read and the superclass resume runs.
        printerManager.disconnect();

        // Shows the saved printer's model straight away, before any search callback arrives. If no
        // printer is saved, the label keeps its layout text or its last value.
        EpsPrinter printer = SelectedPrinter.loadSelectedPrinter(this);
        if (printer != null) {
            modelNameText.setText(printer.getModelName());
        }

        super.onResume();

        // When isPrinterConnected reports true, monitoring is not started and no analytics are
        // sent for this resume.
        if (isPrinterConnected()) {
            return;
        }

        printerSearcher.startMonitoring(this);

        Analytics analytics = Analytics.getInstance();
        // Analytics is initialised with the application context on each resume that reaches here,
        // then sendIfDue decides for itself whether anything is sent.
        analytics.initialize(this.getApplicationContext());
        analytics.sendIfDue();
    }

    @Override
    protected void onPause() {
        // Stopped before super.onPause so no search callback updates the views after this point.
        printerSearcher.stopMonitoring();

        super.onPause();

        // If the Wi-Fi Direct manager says the "printer" connection must be made again, the saved
        // printer is shown as not connected through the same callback the searcher uses. This sets
        // state 3 and disables the tiles until a later search reports otherwise.
        if (WiFiDirectManager.isNeedConnect(this, "printer")) {
            EpsPrinter printer = SelectedPrinter.loadSelectedPrinter(this);
            if (printer != null) {
                onPrinterUnavailable(printer);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_information, menu);
        // Item 0 of the information menu is disabled in sharing mode, so the information screen
        // cannot be opened from there.
        menu.getItem(0).setEnabled(!hasSharingData());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_information) {
            Intent informationIntent = new Intent(this, InformationActivity.class);
            startActivity(informationIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Called before the superclass handles Back, as is also done before opening the printer
        // selection page and the browser guide.
        markSuppressDisconnect();

        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes match their callers: 123 comes from openAppSettings, 7001 from
        // showNoticeGuide and 0 from launchActivity in sharing mode. Any other code is ignored.
        switch (requestCode) {
            case 123: // Result back from app settings.
            case 7001: // Notice Guide
                // Runtime permission checks run only on API 23 and later. On older systems nothing
                // happens when the guide or settings screen returns.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkStoragePermission();
                }
                break;
            case 0: // Result back from a launched page.
                // Acts only in sharing mode with a result code that LibraryConstants treats as a
                // printer error. In that case the code is handed to this screen's caller and the
                // home screen closes. In normal mode, or with any other result, nothing changes.
                if (!hasSharingData() || !LibraryConstants.isPrinterError(resultCode)) {
                    break;
                }
                setResult(resultCode);
                finish();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores results for other request codes and an empty result array, which the platform
        // delivers when the request is interrupted.
        if (requestCode != permissionRequestCode || grantResults.length <= 0) {
            return;
        }
        // Only the first entry is examined, which is READ_EXTERNAL_STORAGE because both request
        // paths list it first. On a grant, the busy flag set by requestStoragePermission is
        // cleared.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            photoController.setBusy(false);
            return;
        }
        //Dialog.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            showStoragePermissionDialog(permissions[0], true);
        } else {
            showStoragePermissionDialog(permissions[0], false);
        }
    }


    //============================================================================= Extends.


    @Override
    public void onNoPrinter() {
        modelNameText.setText(R.string.printer_disconnected);
        printerStateText.setText(R.string.printer_state_disconnected);
        // State 3 means not connected, so updateViewState greys out and disables the photo tiles.
        printerState = 3;
        updateViewState();
    }

    @Override
    public void onPrinterConnected(final EpsPrinter printer) {
        modelNameText.setText(printer.getModelName());
        printerStateText.setText(R.string.printer_state_connecting);
        // State 1 means connecting. The tiles stay disabled because only state 2 enables them.
        printerState = 1;
        updateViewState();
    }

    @Override
    public void onPrinterChanged(final EpsPrinter printer) {
        modelNameText.setText(printer.getModelName());
        printerStateText.setText(R.string.printer_state_connected);
        printerState = 2;
        // プリンタの状態変化があれば機能取得を実行
        PrintFunctionManager.getInstance(this).fetchFunctionVersion();
        // onPrinterChanged is the only callback that sets state 2, so this call is what enables
        // the photo tiles.
        updateViewState();
    }

    @Override
    public void onPrinterUnavailable(EpsPrinter printer) {
        modelNameText.setText(printer.getModelName());
        printerStateText.setText(R.string.printer_state_not_connect);
        printerState = 3;
        updateViewState();
    }

    /**
     * Request storage permissions if they are not granted yet.
     */
    public void checkStoragePermission() {
        // Requests both permissions together if either one is missing. If both are granted,
        // nothing happens and the busy flag is left as it is.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                ) {
            requestStoragePermission();
        }
    }


    //============================================================================= Privates.


    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Layouts.

    /**
     * Bind views.
     */
    private void bindViews() {

        // Printer.
        printerStateText = (TextView) findViewById(R.id.printerStateTextView);
        modelNameText = (TextView) findViewById(R.id.modelNameTextView);
        // The printer row is a RelativeLayout and the tiles are LinearLayouts. The casts must
        // match the layout file or binding fails.
        printerLayout = (RelativeLayout) findViewById(R.id.printerRelativeLayout);

        // Smart Phone.
        smartPhoneLayout = (LinearLayout) findViewById(R.id.smartPhoneLinearLayout);
        // Favorite photos.
        favoriteLayout = (LinearLayout) findViewById(R.id.favoriteLinearLayout);
        // Calendar.
        dateLayout = (LinearLayout) findViewById(R.id.dateLinearLayout);
        // Recently added.
        recentlyAddedLayout = (LinearLayout) findViewById(R.id.recentlyAddedLinearLayout);
        // Album.
        albumLayout = (LinearLayout) findViewById(R.id.albumLinearLayout);
        // Trash.
        trashLayout = (LinearLayout) findViewById(R.id.trashLinearLayout);
        // Guide.
        guideLayout = (LinearLayout) findViewById(R.id.guideLinearLayout);

        smartphoneImage = (ImageView) findViewById(R.id.smartphoneImageView);
        favoriteImage = (ImageView) findViewById(R.id.favoriteImageView);
        dateImage = (ImageView) findViewById(R.id.dateImageView);
        recentlyAddedImage = (ImageView) findViewById(R.id.recentlyAddedImageView);
        albumImage = (ImageView) findViewById(R.id.AlbumImageView);
        trashImage = (ImageView) findViewById(R.id.trashImageView);

        smartphoneText = (TextView) findViewById(R.id.smartphoneTextView);
        favoriteText = (TextView) findViewById(R.id.favoriteTextView);
        dateText = (TextView) findViewById(R.id.dateTextView);
        recentlyAddedText = (TextView) findViewById(R.id.recentlyAddedTextView);
        albumText = (TextView) findViewById(R.id.albumTextView);
        trashText = (TextView) findViewById(R.id.trashTextView);

        // Add listeners.
        printerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The printer page is opened like the tiles, but the suppress mark is set first.
                markSuppressDisconnect();
                // Index -1 means no tab extra is put on the intent.
                launchActivity(PrinterSelectionActivity.class, -1);
            }
        });

        smartPhoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Analytics.getInstance().incrementCount("SmartPhone");
                // The smartphone tile and the album tile open the same list screen, with tab index
                // 1 here and 2 for the album tile.
                launchActivity(AlbumListActivity.class, 1);
            }
        });

        favoriteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Analytics.getInstance().incrementCount("Favorite");
                launchActivity(FavoriteThumbnailActivity.class, -1);
            }
        });

        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Analytics.getInstance().incrementCount("Calendar");
                launchActivity(YearlyCalendarActivity.class, -1);
            }
        });

        recentlyAddedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Analytics.getInstance().incrementCount("Recent");
                launchActivity(RecentlyAddedThumbnailActivity.class, -1);
            }
        });

        albumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Analytics.getInstance().incrementCount("Album");
                launchActivity(AlbumListActivity.class, 2);
            }
        });

        trashLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Analytics.getInstance().incrementCount("Trash");
                launchActivity(TrashThumbnailActivity.class, -1);
            }
        });

        guideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Analytics.getInstance().incrementCount("Guide");
                Uri uri = Uri.parse(LibraryConstants.getGuidePageUrl(getApplicationContext()));
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    // The mark is set before startActivity, so it stays set even when no browser
                    // exists and the launch fails.
                    markSuppressDisconnect();
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // With no app to open the guide URL, the tap only writes this log line and the
                    // user sees no message.
                    Log.e(TAG, "Browser app dose not found");
                }
            }
        });

        // Initialize views.
        updateViewState();
    }

    /**
     * Launch a page to go next.
     *
     * @param activityClass Class to activity to go
     * @param index Index of tab. If you don't set a value, you can set to "-1".
     */
    private void launchActivity(final Class activityClass, int index) {
        // While the throttle is running, the launch is dropped silently, with no queueing and no
        // feedback.
        if (clickThrottle.isRunning()) {
            return;
        }
        clickThrottle.start();

        Intent intent = new Intent(this, activityClass);
        // -1 is the sentinel for "no tab". Any other value, such as 1 or 2 from the album tiles,
        // is put under INTENT_KEY_INDEX.
        if (index != -1) {
            intent.putExtra("INTENT_KEY_INDEX", index);
        }
        // In sharing mode the extras are forwarded and the screen is started for result with code
        // 0, so onActivityResult can pass a printer error back. In normal mode no result is
        // awaited.
        if (hasSharingData()) {
            intent.putExtra("app_sharing_extra_data", sharingExtras);
            startActivityForResult(intent, 0);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Open setting screen.
     *
     * @param packageName Package name of the app
     */
    private void openAppSettings(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" scheme URI makes the settings intent open this app's own details page.
        // Code 123 makes its return run the permission check again.
        Uri uri = Uri.parse("package:" + packageName);
        intent.setData(uri);
        startActivityForResult(intent, 123);
    }

    /**
     * Show permission dialog.
     *
     * @param permission Denied permission
     * @param settingFlag(if true -> openAppSettings, False -> requestPermission).
     */
    private void showStoragePermissionDialog(final String permission, final boolean settingFlag) {
        // The dialog cannot be dismissed with Back or by touching outside it, so the user must
        // pick OK or Cancel, and Cancel closes the home screen.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.set_permission_storage_title))
                .setMessage(getString(R.string.set_permission_storage_msg))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (settingFlag) {
                            openAppSettings(getPackageName());
                        } else {
                            String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            // The request uses the same code as requestStoragePermission, so its
                            // answer comes back through onRequestPermissionsResult and can show
                            // this dialog again after another denial.
                            HomeActivity.this.requestPermissions(permissions, permissionRequestCode);
                        }
                    }
                })
                .setNegativeButton(
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                finish();
                            }
                        }
                )
                .show();
    }

    /**
     * Update state of views.
     */
    private void updateViewState() {
        // 2 is the value set by onPrinterChanged. Values 0 (initial), 1 (connecting) and 3 (not
        // connected) all take the disabled branch.
        final int stateConnectable = 2;
        if (printerState == stateConnectable) {
            // Icons.
            smartphoneImage.setImageResource(R.mipmap.ic_sendphoto);
            favoriteImage.setImageResource(R.mipmap.ic_favorite);
            dateImage.setImageResource(R.mipmap.ic_date);
            recentlyAddedImage.setImageResource(R.mipmap.ic_addedphotos);
            albumImage.setImageResource(R.mipmap.ic_album);
            trashImage.setImageResource(R.mipmap.ic_trash);

            // Texts.
            smartphoneText.setTextColor(ContextCompat.getColor(this, R.color.text_white));
            favoriteText.setTextColor(ContextCompat.getColor(this, R.color.text_white));
            dateText.setTextColor(ContextCompat.getColor(this, R.color.text_white));
            recentlyAddedText.setTextColor(ContextCompat.getColor(this, R.color.text_white));
            albumText.setTextColor(ContextCompat.getColor(this, R.color.text_white));
            trashText.setTextColor(ContextCompat.getColor(this, R.color.text_white));

            // Backgrounds.
            smartPhoneLayout.setEnabled(true);
            favoriteLayout.setEnabled(true);
            dateLayout.setEnabled(true);
            recentlyAddedLayout.setEnabled(true);
            albumLayout.setEnabled(true);
            trashLayout.setEnabled(true);

        } else {
            // Icons.
            smartphoneImage.setImageResource(R.mipmap.ic_sendphoto_disable);
            favoriteImage.setImageResource(R.mipmap.ic_favorite_disable);
            dateImage.setImageResource(R.mipmap.ic_date_disable);
            recentlyAddedImage.setImageResource(R.mipmap.ic_addedphotos_disable);
            albumImage.setImageResource(R.mipmap.ic_album_disable);
            trashImage.setImageResource(R.mipmap.ic_trash_disable);

            // Texts.
            smartphoneText.setTextColor(ContextCompat.getColor(this, R.color.home_text_gray));
            favoriteText.setTextColor(ContextCompat.getColor(this, R.color.home_text_gray));
            dateText.setTextColor(ContextCompat.getColor(this, R.color.home_text_gray));
            recentlyAddedText.setTextColor(ContextCompat.getColor(this, R.color.home_text_gray));
            albumText.setTextColor(ContextCompat.getColor(this, R.color.home_text_gray));
            trashText.setTextColor(ContextCompat.getColor(this, R.color.home_text_gray));

            // Backgrounds.
            smartPhoneLayout.setEnabled(false);
            favoriteLayout.setEnabled(false);
            dateLayout.setEnabled(false);
            recentlyAddedLayout.setEnabled(false);
            albumLayout.setEnabled(false);
            trashLayout.setEnabled(false);
        }

        // Restrict features while sharing with another app.
        if (hasSharingData()) {
            // These overrides run after the state branch, so in sharing mode the smartphone, guide
            // and trash tiles stay disabled even when printerState is 2.
            final int colorId = R.color.home_text_gray;
            final int textColor = ContextCompat.getColor(this, colorId);

            // Printer.
            if (printerManager.isPrinterIpSet()) {
                printerLayout.setEnabled(false);

                // Hides the next-page arrow on the locked printer row. INVISIBLE keeps its space,
                // so the row layout does not shift.
                ImageView imageView = (ImageView) findViewById(R.id.nextPageImageView);
                imageView.setVisibility(View.INVISIBLE);

            }

            // Smartphone
            smartphoneImage.setImageResource(R.mipmap.ic_sendphoto_disable);
            // Unlike the other tiles, the guide views are not bound fields and are looked up here
            // on each call.
            smartPhoneLayout.setEnabled(false);
            smartphoneText.setTextColor(textColor);

            // Guide
            ((ImageView)findViewById(R.id.guideImageView)).setImageResource(R.mipmap.ic_guide_disable);
            ((TextView)findViewById(R.id.guideTextView)).setTextColor(textColor);
            guideLayout.setEnabled(false);

            // Trash
            trashImage.setImageResource(R.mipmap.ic_trash_disable);
            trashText.setTextColor(textColor);
            trashLayout.setEnabled(false);
        }
    }


    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Privates.

    /**
     * Request storage permissions.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Marks the controller busy for the whole request. onRequestPermissionsResult clears it
        // when the first permission comes back granted.
        photoController.setBusy(true);
        ActivityCompat.requestPermissions(
                this,
                new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, permissionRequestCode
        );
    }

    /**
     * Has the sharing data for an app linkage with.
     *
     * @return Has the sharing data for an app linkage with
     */
    private boolean hasSharingData() {
        // Sharing mode depends only on whether onCreate found the app_sharing_extra_data bundle in
        // the launching intent.
        return sharingExtras != null;
    }

    public void showNoticeGuide() {
        // The guide configuration supplies both the page URLs and the guide version passed to the
        // guide screen.
        GuideConfig guideConfig = new GuideConfig(getApplicationContext());

        Intent intent = new Intent(this, NoticeGuideActivity.class);
        intent.putExtra(NoticeGuideActivity.KEY_HTML_PATH,
                guideConfig.getUrls());
        intent.putExtra(NoticeGuideActivity.KEY_GUIDE_VER,
                GuideConfig.guideVersion);
        intent.putExtra(NoticeGuideActivity.KEY_BOOT_MODE,
                NoticeGuideActivity.MODE_AUTO);
        // Started on every onCreate in automatic boot mode. Its return under code 7001 is what
        // triggers the first storage permission check in onActivityResult.
        startActivityForResult(intent, 7001);
    }
}
