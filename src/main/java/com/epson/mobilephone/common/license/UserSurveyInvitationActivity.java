/*
 * Shows a user-survey invitation screen and records whether the user agrees or disagrees. It reads
 * a UserSurveyInfo and a LicenseInfo from the start intent, then fills in the body text, the
 * button labels and the app name. Either button saves the choice through setUserSurveyAgreement
 * and finishes with RESULT_OK for agree or RESULT_CANCELED for disagree. Tapping the
 * privacy-statement area opens InfoDisplayActivity. When the activity is started through
 * getStartWithDialogIntent, the back key is ignored, and on first creation a message dialog
 * appears if getResponseStatus returns 1.
 */
package com.epson.mobilephone.common.license;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class UserSurveyInvitationActivity extends AppCompatActivity implements SimpleMessageDialogFragment.DialogCallback {

    /**
     * Intent extra keys. The two info objects are read back with getSerializableExtra, so they
     * travel as Serializable extras.
     */
    private static final String PARAM_USER_SURVEY_INFO = "user_survey_info";
    private static final String PARAM_LICENSE_INFO = "license_info";
    private static final String PARAM_DISPLAY_CHANGE_DIALOG = "display_change_dialog";

    private UserSurveyInfo mUserSurveyInfo;
    private LicenseInfo mLicenseInfo;

    /**
     * Copied from the start intent in onCreate. When true, onBackPressed does nothing, so only the
     * two buttons can close the screen.
     */
    private boolean mDisplayChangeDialog;

    private static final int DIALOG_ID_CHANGE_DIALOG = 1;

    /**
     * Leaves the label from the layout in place when there is no survey info or it returns no
     * string for this button kind.
     */
    private void changeButtonText(Button button, int buttonKind, UserSurveyInfo userSurveyInfo, Context context) {
        if (userSurveyInfo == null) {
            return;
        }
        String text = userSurveyInfo.getButtonString(context, buttonKind);
        if (text != null) {
            button.setText(text);
        }
    }

    /**
     * Saves the agreement before setting the result and finishing, so callers see the stored
     * choice once the activity returns. With no survey info, only the result code reports the
     * choice.
     */
    private void finishWithStatus(boolean agreementStatus) {
        if (mUserSurveyInfo != null) {
            mUserSurveyInfo.setUserSurveyAgreement(this, agreementStatus);
        }
        setResult(agreementStatus ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    /**
     * Public entry point. The change dialog and the back-key lock stay off.
     */
    public static Intent getStartIntent(Context context, UserSurveyInfo userSurveyInfo, LicenseInfo licenseInfo) {
        return getStartIntent(context, userSurveyInfo, licenseInfo, false);
    }

    private static Intent getStartIntent(Context context, UserSurveyInfo userSurveyInfo, LicenseInfo licenseInfo, boolean displayChangeDialog) {
        Intent intent = new Intent(context, UserSurveyInvitationActivity.class);
        intent.putExtra(PARAM_USER_SURVEY_INFO, userSurveyInfo);
        intent.putExtra(PARAM_DISPLAY_CHANGE_DIALOG, displayChangeDialog);
        intent.putExtra(PARAM_LICENSE_INFO, licenseInfo);
        return intent;
    }

    /**
     * Package-private variant that turns on the back-key lock and the conditional update dialog.
     */
    static Intent getStartWithDialogIntent(Context context, UserSurveyInfo userSurveyInfo, LicenseInfo licenseInfo) {
        return getStartIntent(context, userSurveyInfo, licenseInfo, true);
    }

    /**
     * The message is the update text and the license title joined by a newline. Its id is 1, but
     * onButtonClicked ignores every id, so the dialog only informs the user.
     */
    private void showUpdateDialog() {
        SimpleMessageDialogFragment.newInstance(getString(R.string.Update_Message) + "\n" + getString(R.string.GALicense), DIALOG_ID_CHANGE_DIALOG)
                .show(getSupportFragmentManager(), null);
    }

    /**
     * Does nothing without license info, because InfoDisplayActivity needs it to pick the
     * document.
     */
    private void startPrivacyStatementDisplayActivity() {
        if (mLicenseInfo == null) {
            return;
        }
        Intent intent = InfoDisplayActivity.getStartIntent(this, mLicenseInfo, LicenseInfo.DOCUMENT_TYPE_PRIVACY_STATEMENT);
        startActivity(intent);
    }

    private void updateAppNameText(LicenseInfo licenseInfo) {
        if (licenseInfo == null) {
            return;
        }
        String appNameText = licenseInfo.getApplicationName(this);
        if (appNameText != null) {
            TextView textView = (TextView) findViewById(R.id.appNameText);
            textView.setText(appNameText);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_survey_invitation);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.GALicense);

        Button disagreeButton = (Button) findViewById(R.id.disagreeButton);
        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithStatus(false);
            }
        });
        Button agreeButton = (Button) findViewById(R.id.agreeButton);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithStatus(true);
            }
        });
        ViewGroup privacyStatementViewGroup = (ViewGroup) findViewById(R.id.privacyStatementViewGroup);
        privacyStatementViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPrivacyStatementDisplayActivity();
            }
        });

        TextView userSurveyContentTextView = (TextView) findViewById(R.id.analytics_content);

        // Reset first, so back stays enabled if the activity has no intent.
        mDisplayChangeDialog = false;
        Intent intent = getIntent();
        if (intent != null) {
            mUserSurveyInfo = (UserSurveyInfo) intent.getSerializableExtra(PARAM_USER_SURVEY_INFO);
            mLicenseInfo = (LicenseInfo) intent.getSerializableExtra(PARAM_LICENSE_INFO);

            String text = null;
            if (mUserSurveyInfo != null) {
                text = mUserSurveyInfo.getUserSurveyInvitationText(this);
            }
            // Used when survey info is missing or provides no text. If the raw resource cannot be
            // read, getStringFromRawResource returns an empty string.
            if (text == null) {
                // fallback
                text = Util.getStringFromRawResource(getApplicationContext(), R.raw.user_survey);
            }
            userSurveyContentTextView.setText(text);

            // The agree button asks for button kind 1 and the disagree button for kind 0.
            changeButtonText(agreeButton, 1, mUserSurveyInfo, this);
            changeButtonText(disagreeButton, 0, mUserSurveyInfo, this);

            updateAppNameText(mLicenseInfo);

            mDisplayChangeDialog = intent.getBooleanExtra(PARAM_DISPLAY_CHANGE_DIALOG, false);
            // The savedInstanceState check stops a second dialog after recreation, such as
            // rotation, because the fragment manager restores a dialog that was already showing.
            if (mDisplayChangeDialog && savedInstanceState == null) {
                if (mUserSurveyInfo != null) {
                    if (mUserSurveyInfo.getResponseStatus(this) == 1) {
                        showUpdateDialog();
                    }
                }
            }
        }
    }

    /**
     * Required by DialogCallback. The update dialog's buttons need no action here.
     */
    @Override
    public void onButtonClicked(int buttonId) {
    }

    @Override
    public void onBackPressed() {
        if (mDisplayChangeDialog) {
            // change dialog displayed
            // back key should be ignored.
            // user must select 'agree' or 'disagree'
            return;
        }
        // Without the lock, pressing back counts as disagreement and is saved like the disagree
        // button.
        finishWithStatus(false);
    }
}
