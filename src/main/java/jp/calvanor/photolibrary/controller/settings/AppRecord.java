/*
 * Persists license-agreement and user-survey answers in a private preference file named
 * "application record", read and written through a singleton that keeps no fields of its own.
 * isLicenseScreenShown alone reads the default shared preferences instead.
 */
package jp.calvanor.photolibrary.controller.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.Serializable;

public class AppRecord implements Serializable {
    private static AppRecord instance;

    public static AppRecord getInstance() {
        if (instance == null) {
            instance = new AppRecord();
        }
        return instance;
    }

    private AppRecord() {
        // do nothing
    }

    /**
     * Returns 0 when nothing has been stored, which AppLicenseInfo treats as the no-record case.
     */
    public int getLicenseAgreementVersion(Context context) {
        int retValue = 0;

        SharedPreferences preferences = getPreferences(context);

        retValue = preferences.getInt("license_agreement_version", 0);

        return retValue;
    }

    public void setLicenseAgreementVersion(Context context, int version) {
        // apply writes to disk in the background, but the new value can be read at once from the
        // same preferences.
        getPreferences(context).edit().putInt("license_agreement_version", version).apply();
    }

    /**
     * Both values go in one edit, so the version and the answer are saved together.
     */
    public void setUserSurvey(Context context, int version, boolean answer) {
        getPreferences(context).edit()
                .putInt("user_survey_check_version", version)
                .putBoolean("user_survey_value", answer)
                .apply();
    }

    public int getUserSurveyCheckVersion(Context context) {
        int retValue;

        SharedPreferences preferences = getPreferences(context);

        retValue = preferences.getInt("user_survey_check_version", 0);

        return retValue;
    }

    public boolean getUserSurveyValue(Context context) {
        boolean retValue;

        SharedPreferences preferences = getPreferences(context);

        retValue = preferences.getBoolean("user_survey_value", false);

        return retValue;
    }

    /**
     * Reads a different file from getPreferences, so the values written above do not affect this
     * flag.
     */
    public boolean isLicenseScreenShown(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("licenseScreenShown", false);
    }

    SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("application record", Context.MODE_PRIVATE);
    }
}
