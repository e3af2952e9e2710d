/*
 * Robolectric tests for the consent, document and survey screens. Each test builds its screen from
 * that screen's own getStartIntent and runs setup() to bring it to the resumed state. The test
 * then taps buttons and checks the result code, the next screen started and the values stored for
 * the app. For the disagree case, the main looper is idled so the confirmation dialog appears and
 * its answer takes effect.
 */
package com.epson.mobilephone.common.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.calvanor.photolibrary.controller.settings.AppLicenseInfo;
import jp.calvanor.photolibrary.controller.settings.AppRecord;
import jp.calvanor.photolibrary.controller.settings.AppUserSurveyInfo;

@RunWith(RobolectricTestRunner.class)
public class LicenseScreensTest {
    /**
     * The Robolectric application, which each test starts with fresh.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Opens the consent screen with the app's license info and a new survey info.
     */
    private LicenseTopActivity startConsent() {
        Intent intent = LicenseTopActivity.getStartIntent(context, AppLicenseInfo.getInstance(), new AppUserSurveyInfo());
        return Robolectric.buildActivity(LicenseTopActivity.class, intent).setup().get();
    }

    @Test
    public void agreeStoresTheAgreementAndOffersTheSurvey() {
        // Confirms nothing was agreed before the tap, so the later check proves the tap stored the
        // agreement.
        assertEquals(LicenseInfo.LICENSE_MODE_NOT_AGREED, AppLicenseInfo.getInstance().getLicenseAgreement(context));
        LicenseTopActivity activity = startConsent();

        activity.findViewById(R.id.agreeButton).performClick();

        assertEquals(LicenseInfo.LICENSE_MODE_AGREED_CURRENT_VERSION, AppLicenseInfo.getInstance().getLicenseAgreement(context));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent next = shadowOf(activity).getNextStartedActivity();
        // After agreeing, the survey invitation is the next screen started.
        assertEquals(UserSurveyInvitationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void disagreeAsksFirstThenCancels() {
        LicenseTopActivity activity = startConsent();

        activity.findViewById(R.id.disagreeButton).performClick();
        // The confirmation dialog is only shown after the main looper runs the queued work.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button confirms the disagreement.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Disagreeing stores nothing.
        assertEquals(LicenseInfo.LICENSE_MODE_NOT_AGREED, AppLicenseInfo.getInstance().getLicenseAgreement(context));
    }

    @Test
    public void documentViewerShowsTheChosenDocument() {
        Intent intent = InfoDisplayActivity.getStartIntent(context, AppLicenseInfo.getInstance(), LicenseInfo.DOCUMENT_TYPE_OSS_LICENSE);
        InfoDisplayActivity activity = Robolectric.buildActivity(InfoDisplayActivity.class, intent).setup().get();

        String shown = ((TextView) activity.findViewById(R.id.contentText)).getText().toString();
        assertEquals(AppLicenseInfo.getInstance().getDocumentString(context, LicenseInfo.DOCUMENT_TYPE_OSS_LICENSE), shown);
        // Only the beginning of the text is checked, besides its match with getDocumentString.
        assertTrue(shown.startsWith("Open Source Software License"));
    }

    @Test
    public void surveyAnswerIsStored() {
        Intent intent = UserSurveyInvitationActivity.getStartIntent(context, new AppUserSurveyInfo(), AppLicenseInfo.getInstance());
        UserSurveyInvitationActivity activity = Robolectric.buildActivity(UserSurveyInvitationActivity.class, intent).setup().get();

        activity.findViewById(R.id.agreeButton).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(AppRecord.getInstance().getUserSurveyValue(context));
        // A new AppUserSurveyInfo reports status 2, so the answer outlives the instance the screen
        // was given.
        assertEquals(2, new AppUserSurveyInfo().getResponseStatus(context));
    }
}
