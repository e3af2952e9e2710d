/*
 * Reports and records the user's consent to usage data sharing for the license library's
 * UserSurveyInfo. The answer is stored through AppRecord and mirrored into the Google Analytics
 * opt-out setting. When no survey version is stored, an older preference flag decides whether the
 * existing Analytics setting is carried over.
 */
package jp.calvanor.photolibrary.controller.settings;

import android.content.Context;

import com.epson.mobilephone.common.license.UserSurveyInfo;
import com.epson.mobilephone.common.license.Util;
import com.google.android.gms.analytics.GoogleAnalytics;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.analytics.Analytics;
import jp.calvanor.photolibrary.etc.AppPreferences;

public class AppUserSurveyInfo implements UserSurveyInfo {
    private final AppRecord appRecord = AppRecord.getInstance();

    /**
     * Shows nothing; it only opts out of Google Analytics when the stored answer is false, which
     * is also the result when no answer was ever saved.
     */
    public static void showSurveyPromptIfNeeded(Context context) {
        AppRecord appRecord = AppRecord.getInstance();
        boolean isUserSurveyValue = appRecord.getUserSurveyValue(context);
        if (!isUserSurveyValue) {
            GoogleAnalytics.getInstance(context).setAppOptOut(true);
        }
    }

    public boolean isUserSurveyValue(Context context) {
        return appRecord.getUserSurveyValue(context);
    }

    @Override public String getButtonString(Context context, int id) {
        return null;
    }

    /**
     * With no stored version and the key_usage_situation flag set, this saves the current
     * Analytics enabled state under version 30100 and returns 30100, so the next call returns 2.
     * With no stored version and the flag unset, it returns 0. A stored version below 30100
     * returns 1, and 30100 or more returns 2.
     */
    @Override public int getResponseStatus(Context context) {
        int responseStatus;

        int usagePermission = appRecord.getUserSurveyCheckVersion(context);

        if (usagePermission == 0) {
            boolean inheritedUsagePermission;
            AppPreferences appPreferences = AppPreferences.getInstance(context);
            if (appPreferences.getBoolean2("key_usage_situation")) {
                inheritedUsagePermission = true;
            } else {
                inheritedUsagePermission = false;
            }

            int DATE_USAGE_CHECK = 30100;
            int DATE_LC = 0;
            if (inheritedUsagePermission) {
                setUserSurveyAgreement(context, Analytics.getInstance().isEnabled());
                responseStatus = DATE_USAGE_CHECK;
            } else {
                responseStatus = DATE_LC;
            }
        } else {
            int DATE_USAGE_CHECK = 30100;
            if (usagePermission < DATE_USAGE_CHECK) {
                responseStatus = 1;
            } else {
                responseStatus = 2;
            }
        }
        return responseStatus;
    }

    @Override public String getUserSurveyInvitationText(Context context) {
        int resId = R.raw.user_survey;
        return Util.getStringFromRawResource(context, resId);
    }

    /**
     * Opt-out is the inverse of consent, so false stores false and turns opt-out on.
     */
    @Override public void setUserSurveyAgreement(Context context, boolean consentsToShare) {
        int DATE_USAGE_CHECK = 30100;
        appRecord.setUserSurvey(context, DATE_USAGE_CHECK, consentsToShare);
        GoogleAnalytics.getInstance(context).setAppOptOut(!consentsToShare);
    }
}
