/*
 * Consent screen that shows the app name, opens the EULA or privacy statement through
 * InfoDisplayActivity, and offers agree and disagree buttons. On first creation it asks
 * LicenseInfo for the agreement status. A changed document shows a notice dialog. An already
 * agreed current version returns RESULT_OK and either opens the survey invitation or finishes.
 * Agreeing saves consent, sets RESULT_OK and moves to the survey when UserSurveyInfo is present
 * and unanswered. Disagreeing shows a dialog whose OK finishes with RESULT_CANCELED. Back is
 * ignored, so only these paths close the screen.
 */
package com.epson.mobilephone.common.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * {@link LicenseInfo} is displays the current status of the license information using<br>
 * and provides options to choose whether to consent or not.<br><br>
 * LicenseInfoを利用して、ライセンスの同意情報の表示を行い、<br>
 * 同意するか、しないかを選択する、オプションを提供します。<br>
 */
public class LicenseTopActivity extends AppCompatActivity implements SimpleMessageDialogFragment.DialogCallback{
    /**
     * Fragment tag for both dialogs; the dialog ids come back through onButtonClicked.
     */
    private static final String DIALOG_ID = "dialog";
    private static final int DIALOG_ID_NEW_LICENSE = 1;
    private static final int DIALOG_ID_DISAGREE = 2;
    private static final String KEY_LICENSE_INFO = "license_info";
    private static final String KEY_USER_SURVEY_INFO = "user_survey_info";

    /**
     * Matched in onActivityResult to end this screen after the survey invitation returns.
     */
    private static final int REQUEST_CODE_USER_SURVEY_INVITATION = 2;

    private LicenseInfo mLicenseInfo;
    /**
     * May be null; every survey step then finishes the screen instead.
     */
    private UserSurveyInfo mUserSurveyInfo;

    public static Intent getStartIntent(Context context, LicenseInfo licenseInfo, UserSurveyInfo userSurveyInfo) {
        Intent intent = new Intent(context, LicenseTopActivity.class);
        intent.putExtra(KEY_LICENSE_INFO, licenseInfo);
        intent.putExtra(KEY_USER_SURVEY_INFO, userSurveyInfo);

        return intent;
    }

    //フィールドに情報を格納
    private boolean initField(Intent intent) {
        // Returns false when the intent or its LicenseInfo is missing, and onCreate then cancels;
        // the survey info is optional.
        if (intent == null) {
            return false;
        }

        mLicenseInfo = (LicenseInfo) intent.getSerializableExtra(KEY_LICENSE_INFO);
        if (mLicenseInfo == null) {
            return false;
        }

        mUserSurveyInfo = (UserSurveyInfo) intent.getSerializableExtra(KEY_USER_SURVEY_INFO);
        //mUserSurveyInfo は、nullがセットされる可能性があります (nullチェック必要ありません)

        return true;
    }

    /**
     * Saves consent before setting the result, then hands off to the survey step, which may finish
     * the screen at once.
     */
    private void onAgree() {
        if (mLicenseInfo == null) {
            finish();
            return;
        }

        //各アプリにことライセンス同意の情報を保存する
        mLicenseInfo.setLicenceAgreement(this);
        setResult(Activity.RESULT_OK);// Resultの値を変更(許諾フラグの値を返す)
        startUserSurveyInvitationActivity();
    }

    private void onDisagree() {
        // The dialog's OK comes back as DIALOG_ID_DISAGREE to onButtonClicked, which cancels and
        // finishes.
        SimpleMessageDialogFragment dialogFragment = SimpleMessageDialogFragment.newInstance(getString(R.string.Disagree_License_Button_Message), DIALOG_ID_DISAGREE);
        dialogFragment.show(getSupportFragmentManager(), DIALOG_ID);
    }

    /**
     *
     * DocumentTypeに指定されたドキュメントの表示アクティビティを起動します
     * (ライセンス、プライバシーステートメント、OSSライセンス)
     * documentTypeは以下の種類が指定できます
     * {@link LicenseInfo.DocumentType }
     */
    private void startDocumentDisplayActivity(@LicenseInfo.DocumentType int documentType) {
        // Does nothing when LicenseInfo is missing instead of starting an empty document screen.
        if (mLicenseInfo == null) {
            return;
        }
        Intent intent = InfoDisplayActivity.getStartIntent(this, mLicenseInfo, documentType);

        startActivity(intent);
    }

    private void startUserSurveyInvitationActivity() {
        if (mLicenseInfo == null) {
            finish();
            return;
        }

        if (mUserSurveyInfo == null) {
            finish();
            return;
        }

        // 回答済みの場合は表示しない
        if (mUserSurveyInfo.getResponseStatus(this) >= 2) {
            finish();
            return;
        }

        Intent intent = UserSurveyInvitationActivity.getStartWithDialogIntent(this, mUserSurveyInfo, mLicenseInfo);
        // Started for a result so that onActivityResult can finish this screen when the invitation
        // returns.
        startActivityForResult(intent, REQUEST_CODE_USER_SURVEY_INVITATION);
    }

    /**
     * 戻るキーは無効にする
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * サーベイ画面から戻ってきたときの処理
     * @param requestCode 呼出し元の識別コード
     * @param resultCode  呼出し先Activityでセットしたcode (未使用)
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_USER_SURVEY_INVITATION:
                // Any return from the survey, whatever its resultCode, ends with RESULT_OK because
                // consent was already given.
                setResult(Activity.RESULT_OK);// Resultの値を変更(正しい利用方法にする)
                //ユーザサーベイから戻った場合には確実に終了させる
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * ダイアログのボタンが押された時の処理
     *
     * @param buttonId
     */
    @Override
    public void onButtonClicked(int buttonId) {
        switch (buttonId) {
            // The update notice only informs; closing it leaves the user on this screen to agree
            // or disagree.
            case DIALOG_ID_NEW_LICENSE:
                break;

            case DIALOG_ID_DISAGREE:
                setResult(Activity.RESULT_CANCELED);// Resultの値を変更(同意しない)
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_top);

        // Set the transition to the EULA
        // EULAの遷移を設定
        ViewGroup licenseViewGroup = (ViewGroup) this.findViewById(R.id.licenseViewGroup);
        // Listeners are attached before initField runs; their targets check mLicenseInfo for null.
        licenseViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDocumentDisplayActivity(LicenseInfo.DOCUMENT_TYPE_LICENSE);
            }
        });

        // Set the transition to the Privacy Statement
        // プライバシーステートメントの遷移を設定
        ViewGroup privacyStatementViewGroup = (ViewGroup) this.findViewById(R.id.privacyStatementViewGroup);
        privacyStatementViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDocumentDisplayActivity(LicenseInfo.DOCUMENT_TYPE_PRIVACY_STATEMENT);
            }
        });

        // Agree button OnClick 使用許諾許可ボタンのOnClick設定
        Button agreeButton = (Button) this.findViewById(R.id.agreeButton);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAgree();
            }
        });

        // Disagree button OnClick 使用許諾拒否ボタンのOnClick設定
        Button disagreeButton = (Button) this.findViewById(R.id.disagreeButton);
        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDisagree();
            }
        });

        if (!initField(getIntent())) {
            // Tells the caller the screen was started without the required LicenseInfo.
            setResult(Activity.RESULT_CANCELED);// Resultの値を変更(正しい利用方法にする)

            // 中断
            finish();
            return;
        }

        TextView appNameText = (TextView) this.findViewById(R.id.appNameText);
        appNameText.setText(mLicenseInfo.getApplicationName(this));

        // Runs only on first creation, so recreation after rotation neither shows the notice again
        // nor relaunches the survey.
        if (savedInstanceState == null) {
            showLicenseChangeDialogIfNeeded(this, mLicenseInfo, mUserSurveyInfo);
        }
    }

    // Show change notice dialog if need.
    // ライセンス変更通知ダイアログを表示します。
    private void showLicenseChangeDialogIfNeeded(Context context, LicenseInfo licenseInfo, UserSurveyInfo userSurveyInfo) {
        String newLicenseString;

        int licenseStatus = licenseInfo.getLicenseAgreement(context);
        switch (licenseStatus) {
            case LicenseInfo.LICENSE_MODE_EULA_AND_PRIVACY_CHANGED:
                // Lists both titles on separate lines, below the update message built after the
                // switch.
                newLicenseString = getString(R.string.EULA_Title) + "\n" + getString(R.string.Privacy_Statement_Title);
                break;

            case LicenseInfo.LICENSE_MODE_EULA_CHANGED:
                newLicenseString = getString(R.string.EULA_Title);
                break;

            case LicenseInfo.LICENSE_MODE_PRIVACY_STATEMENT_CHANGED:
                newLicenseString = getString(R.string.Privacy_Statement_Title);
                break;

            case LicenseInfo.LICENSE_MODE_AGREED_CURRENT_VERSION:
                // An already current agreement needs no consent step, so OK is set before leaving
                // or opening the survey.
                setResult(Activity.RESULT_OK);// Resultの値を変更(正しい利用方法にする)

                // 未回答の場合のみユーザーサーベイを表示する
                if (userSurveyInfo != null && userSurveyInfo.getResponseStatus(context) < 2) {
                    startUserSurveyInvitationActivity();
                } else {
                    finish();
                }
                return;

            case LicenseInfo.LICENSE_MODE_NOT_AGREED:
            default:
                // Not agreed, or an unknown status, shows no dialog and leaves the user to press
                // agree or disagree.
                return;
        }

        String message = getString(R.string.Update_Message) + "\n" + newLicenseString;
        SimpleMessageDialogFragment dialogFragment = SimpleMessageDialogFragment.newInstance(message, DIALOG_ID_NEW_LICENSE);
        dialogFragment.show(getSupportFragmentManager(), DIALOG_ID);
    }

}
