package com.epson.mobilephone.common.license;

import android.content.Context;

/**
 * This class is used to determine the contents of a document
 * in order to display the license and so on.
 *
 * LicenceInfoインタフェースをデフォルトで実装しているクラス。
 * ライセンス等々の文章を作成するために使います。
 * 一部だけオーバーライドさせたいメソッドが実装されている抽象クラスです。
 */

public abstract class DefaultLicenseInfo implements LicenseInfo{
    //プライバシーステートメント文字列を返す(Default)
    private String getDefaultPrivacyStatement(Context context){
        // Reads the default privacy statement from the raw resource.
        return Util.getStringFromRawResource(context, R.raw.privacy);
    }

    //ライセンス文字列を返す(Default)
    private String getDefaultSoftwareLicense(Context context){
        return Util.getStringFromRawResource(context, R.raw.eula);
    }
    @Override
    public String getDocumentString(Context context, int documentType) {
        switch (documentType) {
            case DOCUMENT_TYPE_PRIVACY_STATEMENT:
                return getDefaultPrivacyStatement(context);

            case DOCUMENT_TYPE_OSS_LICENSE:
                // The default provides no OSS license text, so an empty string is returned.
                return "";

            case DOCUMENT_TYPE_LICENSE:
            // Unknown document types fall back to the software license.
            default:
                return getDefaultSoftwareLicense(context);
        }
    }
}
