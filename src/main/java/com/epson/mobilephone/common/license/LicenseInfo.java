package com.epson.mobilephone.common.license;

import android.content.Context;
import android.support.annotation.IntDef;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * LicenseInfo object has information to display and save license information.<br>
 * LicenseTopActivity uses the object as the I/F for the user survey and the license information.<br><br>
 * User can extend the abstract class to provide the information if needed.<br><br>
 * ライセンス情報の表示、保存のための情報と機能を提供します。<br>
 * LicenseTopActivityは、このクラスのオブジェクトをI/Fとして、ユーザーサーベイ、ライセンス情報の表示を行います。<br><br>
 * 情報を提供するために、ユーザが抽象クラスを継承するとよいでしょう。<br>
 */
public interface LicenseInfo extends Serializable{
    /**
     * Indicates that each license information has been changed<br>
     * LicenseInfoフラグ：エンドユーザ使用許諾契約書、プライバシーステートメント共に変更された事を示す<br>
     * */
    int LICENSE_MODE_EULA_AND_PRIVACY_CHANGED   = 0;
    /**
     * Indicates the end user license agreement has been changed<br>
     * LicenseInfoフラグ：エンドユーザ使用許諾契約のみ変更された事を示す<br>
     */
    int LICENSE_MODE_EULA_CHANGED               = 1;
    /**
     * Indicates the privacy statement has been changed<br>
     * LicenseInfoフラグ：プライバシーステートメントのみ変更された事を示す<br>
     * */
    int LICENSE_MODE_PRIVACY_STATEMENT_CHANGED  = 2;
    /**
     * Indicates agree with the latest license<br>
     * LicenseInfoフラグ：エンドユーザ使用許諾契約書が最新である事を示す<br>
     * */
    int LICENSE_MODE_AGREED_CURRENT_VERSION      = 3;
    /**
     * Indicates not agreed to the license<br>
     * LicenseInfoフラグ：エンドユーザ使用許諾契約書に同意されていない事を示す<br>
     * */
    int LICENSE_MODE_NOT_AGREED = -1;

    /**
     * Source-only annotation that limits getLicenseAgreement's return value to these five
     * constants.
     */
    @IntDef({
            LICENSE_MODE_EULA_AND_PRIVACY_CHANGED,
            LICENSE_MODE_EULA_CHANGED,
            LICENSE_MODE_PRIVACY_STATEMENT_CHANGED,
            LICENSE_MODE_AGREED_CURRENT_VERSION,
            LICENSE_MODE_NOT_AGREED
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface LicenseMode {}

    /**
     * Identify that specified document is license<br>
     * Used by {@link #getDocumentString} <br>
     * ドキュメントの種類を表す、ライセンスを指定<br>
     * {@link #getDocumentString}で利用<br>
     */
    int DOCUMENT_TYPE_LICENSE = 1;
    /**
     * Identify that specified document is privacy statement<br>
     * Used by {@link #getDocumentString} <br>
     * ドキュメントの種類を表す、プライバシーステートメントを指定<br>
     * {@link #getDocumentString}で利用<br>
     */
    int DOCUMENT_TYPE_PRIVACY_STATEMENT = 2;
    /**
     * Identify that specified document is OSS license<br>
     * Used by {@link #getDocumentString} <br>
     * ドキュメントの種類を表す、OSSライセンスを指定<br>
     * {@link #getDocumentString}で利用<br>
     */
    int DOCUMENT_TYPE_OSS_LICENSE = 3;
    /**
     * Source-only annotation that restricts documentType parameters to these three constants.
     */
    @IntDef({
            DOCUMENT_TYPE_LICENSE,
            DOCUMENT_TYPE_PRIVACY_STATEMENT,
            DOCUMENT_TYPE_OSS_LICENSE
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface DocumentType {}

    /**
     * Return application name.<br>
     * アプリケーション名を返します。<br>
     *
     * @param context Context you will use<br>使用するContextを渡します
     *
     * @return The application name<br>
     * アプリケーション名を返します。
     *
     */
    String getApplicationName(Context context);

    /**
     * Returns the current license agreement status.<br>
     * ライセンスの同意状態を返します。<br>
     * @param context Context this method will use<br>使用するContext
     *
     * @return  {@link #LICENSE_MODE_EULA_AND_PRIVACY_CHANGED}<br>
     *          {@link #LICENSE_MODE_EULA_CHANGED}<br>
     *          {@link #LICENSE_MODE_PRIVACY_STATEMENT_CHANGED}<br>
     *          {@link #LICENSE_MODE_AGREED_CURRENT_VERSION}<br>
     *          {@link #LICENSE_MODE_NOT_AGREED}<br>
     *
     */
    @LicenseMode
    int getLicenseAgreement(Context context);

    /**
     * This method saves the contents "agreed" to your license.<br>
     * LicenseTopActivity calls after user agreed to license<br>
     * ライセンス同意の内容を保存します。<br>
     * ユーザが同意後にLicenseTopActivityからコールされます。<br>
     * @param context
     */
    void setLicenceAgreement(Context context);

    /**
     * Returns the string of the document selected by documentType.<br>
     * documentTypeに応じたドキュメントの文字列を返します。<br>
     *
     * @param    context context you will use<br>使用するContext
     * @param  documentType {@link #DOCUMENT_TYPE_LICENSE} <br>
     *                      | {@link #DOCUMENT_TYPE_PRIVACY_STATEMENT}<br>
     *                      | {@link #DOCUMENT_TYPE_OSS_LICENSE}<br>
     * @return String for the required document type<br>
     * documentTypeに応じた文字列<br>
     */
    String getDocumentString(Context context, @DocumentType int documentType);
}
