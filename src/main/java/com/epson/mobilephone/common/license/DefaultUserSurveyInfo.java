/*
 * Supplies default survey texts: the invitation comes from a raw text resource, and button labels
 * come from string resources.
 */
package com.epson.mobilephone.common.license;

import android.content.Context;

/**
 * This class is generate UserSurvey documents
 * ユーザーサーベイの様々な文字列を生成する(Default)
 */

public abstract class DefaultUserSurveyInfo implements UserSurveyInfo{
    //ユーザーサーベイの文字列を返す(Default)
    @Override
    public String getUserSurveyInvitationText(Context context) {
        //各国語対応のファイルraw/user_survey.txt
        return Util.getStringFromRawResource(context, R.raw.user_survey);
    }

    @Override
    public String getButtonString(Context context, int buttonType) {
        // Cancel is the fallback label: buttonType 1 gives OK, and any other value, such as 0 or
        // 2, gives Cancel.
        int id = R.string.Cancel;
        switch (buttonType) {
            case 1:
                // YESボタン
                id = R.string.OK;
                break;
            default:
                // それ以外はCancelとする
                break;
        }
        return context.getString(id);
    }

}
