/*
 * Shows one document chosen by the intent extras, using text from the LicenseInfo passed as a
 * Serializable extra and a title from the document type. The up button finishes the screen. The
 * scroll position survives recreation: onSaveInstanceState stores RestoreScrollView's last offset
 * and onCreate applies it again.
 */
package com.epson.mobilephone.common.license;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

/**
 * This class displays the following information.
 * 以下の情報の表示を行うクラス
 *  ・License(EULA)
 *  ・プライバシーステートメント
 *  ・OSSライセンス
 */

public class InfoDisplayActivity extends AppCompatActivity {
    private static final String PARAM_KEY_DOCUMENT_TYPE = "document_type";
    private static final String PARAM_KEY_LICENSE_INFO = "license_info";
    private static final String KEY_SCROLL_Y = "scroll_y";

    private RestoreScrollView mScrollView;

    //タイトルを取得するメソッド（ライセンス、プライバシーステートメント、OSSライセンス）
    private int getTitleStringId(int documentType) {
        // Unknown types fall back to the EULA title, matching the EULA default used for the intent
        // extra.
        switch (documentType) {
            case LicenseInfo.DOCUMENT_TYPE_PRIVACY_STATEMENT:
                return R.string.Privacy_Statement_Title;

            case LicenseInfo.DOCUMENT_TYPE_OSS_LICENSE:
                return R.string.OSS_License_Title;

            case LicenseInfo.DOCUMENT_TYPE_LICENSE:
            default:
                return R.string.EULA_Title;
        }
    }

    /**
     * Builds the intent with the two extras that onCreate reads back; the LicenseInfo goes in as a
     * Serializable, which the interface extends.
     */
    public static Intent getStartIntent(Context context, LicenseInfo licenseInfo, int  documentType) {
        Intent intent = new Intent(context, InfoDisplayActivity.class);
        intent.putExtra(PARAM_KEY_LICENSE_INFO, licenseInfo);
        intent.putExtra(PARAM_KEY_DOCUMENT_TYPE, documentType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);

        setContentView(R.layout.activity_info_display);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = this.getIntent();
        // A missing type extra means the license document.
        final int documentType = intent.getIntExtra(PARAM_KEY_DOCUMENT_TYPE, LicenseInfo.DOCUMENT_TYPE_LICENSE);
        final LicenseInfo licenseInfo = (LicenseInfo) intent.getSerializableExtra(PARAM_KEY_LICENSE_INFO);
        // With no LicenseInfo there is nothing to show; the return stops the later
        // getDocumentString call from running.
        if (licenseInfo == null) {
            finish();
            return;
        }

        TextView contentText = (TextView) findViewById(R.id.contentText);

        String sourceText = licenseInfo.getDocumentString(this, documentType);
        // A null text leaves the TextView with whatever the layout gives it.
        if (sourceText != null) {
            contentText.setText(sourceText);
        }
        mScrollView =  (RestoreScrollView)findViewById(R.id.mainScrollView);

        setTitle(getTitleStringId(documentType));

        // ActionBar being displayed ActionBarを表示させる
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Only a recreated activity has a saved offset; a first launch starts at the top.
        if (savedInstanceState != null) {
            int scrollY = savedInstanceState.getInt(KEY_SCROLL_Y, 0);
            mScrollView.setScrollY(scrollY);
        }
    }

    //BackButtonを有効にするため以下をオーバライドして追加
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ActionBarにあるボタンを押した場合の処理をかく
        int id = item.getItemId();
        if ( id == android.R.id.home ){
            //戻る
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the offset from the last onScrollChanged, not one read at save time.
        outState.putInt(KEY_SCROLL_Y, this.mScrollView.getLastY());
    }
}
