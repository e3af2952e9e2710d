package jp.calvanor.photolibrary.view.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.epson.mobilephone.common.license.LicenseTopActivity;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.analytics.Analytics;
import jp.calvanor.photolibrary.controller.settings.AppLicenseInfo;
import jp.calvanor.photolibrary.controller.settings.AppUserSurveyInfo;

public class AppSharingActivity extends Activity {

    /**
     * The request code only tells the license result apart from the HomeActivity result.
     */
    private static final int REQUEST_CODE_LICENSE = 234;
    /**
     * These codes come back from HomeActivity and are turned into standard results for the calling
     * app. For example, 10000 becomes RESULT_OK and 10001 becomes RESULT_CANCELED.
     */
    private static final int RESULT_SHARING_COPY = 10000;
    private static final int RESULT_SHARING_PRINT = 10001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_sharing);

        ComponentName componentName = getCallingActivity();
        // A null caller means the activity was not started for a result, so there is nobody to
        // report back to and it finishes.
        if (componentName == null) {
            finish();
            return;
        }

        String packageName = componentName.getPackageName();
        // Only that one calling package is served; any other caller ends here at once.
        if (!packageName.equals("com.epson.mobilephone.creative")) {
            finish();
            return;
        }
        Analytics.getInstance().initialize(getApplicationContext());

        startLicenseActivity();
    }

    private void startLicenseActivity() {
        AppLicenseInfo licenseInfo = AppLicenseInfo.getInstance();
        AppUserSurveyInfo userSurveyInfo = new AppUserSurveyInfo();

        Intent intent = LicenseTopActivity.getStartIntent(this, licenseInfo, userSurveyInfo);
        this.startActivityForResult(intent, REQUEST_CODE_LICENSE);
    }

    private void startHomeActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        Intent currentIntent = getIntent();
        Bundle bundle = currentIntent.getExtras();
        // The caller's extras are passed on whole under a single key; this is the bundle read
        // through hasSharingData in the copy screens.
        intent.putExtra("app_sharing_extra_data", bundle);

        this.startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_LICENSE:
                // Declining or backing out of the license screen ends the sharing flow with no
                // result set.
                if (resultCode != Activity.RESULT_OK) {
                    finish();
                    return;
                }

                // Go to home activity
                startHomeActivity();
                break;

            default:
                if (resultCode == RESULT_SHARING_COPY) {
                    resultCode = Activity.RESULT_OK;
                } else if (resultCode == RESULT_SHARING_PRINT) {
                    resultCode = Activity.RESULT_CANCELED;
                }

                // Any other code from HomeActivity is passed back to the caller unchanged.
                setResult(resultCode);
                finish();
                break;
        }
    }
}
