/*
 * Supplies this app's name, document texts and license-agreement state to the license library's
 * DefaultLicenseInfo. The agreement state comes from the version stored by AppRecord, and older
 * preference flags are consulted only when no version is stored. setLicenceAgreement writes the
 * newest version, so later checks report the fully agreed state.
 */
package jp.calvanor.photolibrary.controller.settings;

import android.content.Context;

import com.epson.mobilephone.common.license.DefaultLicenseInfo;
import com.epson.mobilephone.common.license.Util;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.etc.AppPreferences;

public class AppLicenseInfo extends DefaultLicenseInfo {
    private static AppLicenseInfo instance;
    private AppRecord appRecord = AppRecord.getInstance();

    /**
     * Creates the single instance on the first call and returns the same one afterwards.
     */
    public static AppLicenseInfo getInstance() {
        if (instance == null) {
            instance = new AppLicenseInfo();
        }
        return instance;
    }

    private AppLicenseInfo() {
        // do nothing
    }

    @Override public String getApplicationName(Context context) {
        return context.getString(R.string.app_name);
    }

    /**
     * Ids 1 to 3 read the license, privacy and open-source texts from raw resources, and any other
     * id is left to the library's default.
     */
    @Override public String getDocumentString(Context context, int licenseId) {

        switch (licenseId) {
            case 1:
                return Util.getStringFromRawResource(context, R.raw.license);
            case 2:
                return Util.getStringFromRawResource(context, R.raw.app_privacy);
            case 3:
                return Util.getStringFromRawResource(context, R.raw.oss_license);
            default:
                return super.getDocumentString(context, licenseId);
        }
    }

    /**
     * With no stored version, this returns 0 if the license screen flag is set, otherwise 1 or -1
     * from the key_license preference. With a stored version, 30200 or more gives 3, 30100 to
     * 30199 gives 1 (for example 30150 returns 1), and below 30100 gives 0.
     */
    @Override public int getLicenseAgreement(Context context) {
        int agreementVersion = appRecord.getLicenseAgreementVersion(context);

        if (agreementVersion == 0) {
            if (appRecord.isLicenseScreenShown(context)) {
                return 0;
            } else {
                if (AppPreferences.getInstance(context).getBoolean2("key_license")) {
                    return 1;
                } else {
                    return -1;
                }
            }
        } else {
            int DATE_OF_WORDS_CHANGE = 30200;
            int DATE_OF_PRIVACY_POLICY = 30100;
            if (agreementVersion >= DATE_OF_WORDS_CHANGE) {
                if (agreementVersion < DATE_OF_PRIVACY_POLICY) {
                    return 2;
                }
                return 3;
            } else if (agreementVersion >= DATE_OF_PRIVACY_POLICY) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Always stores 30200, the larger constant, so getLicenseAgreement then returns 3.
     */
    @Override public void setLicenceAgreement(Context context) {
        int DATE_OF_WORDS_CHANGE = 30200;
        int DATE_OF_PRIVACY_POLICY = 30100;
        appRecord.setLicenseAgreementVersion(context, Math.max(DATE_OF_WORDS_CHANGE,
                DATE_OF_PRIVACY_POLICY));
    }
}
