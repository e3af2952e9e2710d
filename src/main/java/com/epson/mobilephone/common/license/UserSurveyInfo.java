package com.epson.mobilephone.common.license;

import android.content.Context;

import java.io.Serializable;

/**
 * Supplies the user survey texts and stores the user's answer.
 * ユーザーサーベイの情報を提供し、回答を保存する
 */
public interface UserSurveyInfo extends Serializable {
    String getUserSurveyInvitationText(Context context);

    String getButtonString(Context context, int buttonType);

    int getResponseStatus(Context context);

    void setUserSurveyAgreement(Context context, boolean agreement);
}
