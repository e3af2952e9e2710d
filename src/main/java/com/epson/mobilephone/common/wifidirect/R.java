package com.epson.mobilephone.common.wifidirect;

public final class R {
   public static final class attr {
      public static final int buttonSize = 2130903124;
      public static final int circleCrop = 2130903160;
      public static final int colorScheme = 2130903183;
      public static final int imageAspectRatio = 2130903289;
      public static final int imageAspectRatioAdjust = 2130903290;
      public static final int scopeUris = 2130903423;
   }

   public static final class color {
      public static final int common_google_signin_btn_text_dark = 2131034163;
      public static final int common_google_signin_btn_text_dark_default = 2131034164;
      public static final int common_google_signin_btn_text_dark_disabled = 2131034165;
      public static final int common_google_signin_btn_text_dark_focused = 2131034166;
      public static final int common_google_signin_btn_text_dark_pressed = 2131034167;
      public static final int common_google_signin_btn_text_light = 2131034168;
      public static final int common_google_signin_btn_text_light_default = 2131034169;
      public static final int common_google_signin_btn_text_light_disabled = 2131034170;
      public static final int common_google_signin_btn_text_light_focused = 2131034171;
      public static final int common_google_signin_btn_text_light_pressed = 2131034172;
      public static final int common_google_signin_btn_tint = 2131034173;
   }

   public static final class drawable {
      public static final int common_full_open_on_phone = 2131165279;
      public static final int common_google_signin_btn_icon_dark = 2131165280;
      public static final int common_google_signin_btn_icon_dark_focused = 2131165281;
      public static final int common_google_signin_btn_icon_dark_normal = 2131165282;
      public static final int common_google_signin_btn_icon_dark_normal_background = 2131165283;
      public static final int common_google_signin_btn_icon_disabled = 2131165284;
      public static final int common_google_signin_btn_icon_light = 2131165285;
      public static final int common_google_signin_btn_icon_light_focused = 2131165286;
      public static final int common_google_signin_btn_icon_light_normal = 2131165287;
      public static final int common_google_signin_btn_icon_light_normal_background = 2131165288;
      public static final int common_google_signin_btn_text_dark = 2131165289;
      public static final int common_google_signin_btn_text_dark_focused = 2131165290;
      public static final int common_google_signin_btn_text_dark_normal = 2131165291;
      public static final int common_google_signin_btn_text_dark_normal_background = 2131165292;
      public static final int common_google_signin_btn_text_disabled = 2131165293;
      public static final int common_google_signin_btn_text_light = 2131165294;
      public static final int common_google_signin_btn_text_light_focused = 2131165295;
      public static final int common_google_signin_btn_text_light_normal = 2131165296;
      public static final int common_google_signin_btn_text_light_normal_background = 2131165297;
      public static final int googleg_disabled_color_18 = 2131165308;
      public static final int googleg_standard_color_18 = 2131165309;
   }

   public static final class id {
      public static final int adjust_height = 2131230772;
      public static final int adjust_width = 2131230773;
      public static final int auto = 2131230802;
      public static final int center = 2131230822;
      public static final int dark = 2131230862;
      public static final int icon_only = 2131230951;
      public static final int layout_root = 2131230968;
      public static final int light = 2131230974;
      public static final int none = 2131231018;
      public static final int normal = 2131231019;
      public static final int progressBar = 2131231076;
      public static final int radio = 2131231080;
      public static final int standard = 2131231155;
      public static final int text = 2131231178;
      public static final int text2 = 2131231179;
      public static final int toolbar = 2131231208;
      public static final int wide = 2131231243;
      public static final int wrap_content = 2131231246;
   }

   public static final class integer {
      public static final int google_play_services_version = 2131296264;
   }

   public static final class layout {
      public static final int progress = 2131427430;
   }

   public static final class string {
      public static final int common_google_play_services_enable_button = 2131689549;
      public static final int common_google_play_services_enable_text = 2131689550;
      public static final int common_google_play_services_enable_title = 2131689551;
      public static final int common_google_play_services_install_button = 2131689552;
      public static final int common_google_play_services_install_text = 2131689553;
      public static final int common_google_play_services_install_title = 2131689554;
      public static final int common_google_play_services_notification_ticker = 2131689555;
      public static final int common_google_play_services_unknown_issue = 2131689556;
      public static final int common_google_play_services_unsupported_text = 2131689557;
      public static final int common_google_play_services_update_button = 2131689558;
      public static final int common_google_play_services_update_text = 2131689559;
      public static final int common_google_play_services_update_title = 2131689560;
      public static final int common_google_play_services_updating_text = 2131689561;
      public static final int common_google_play_services_wear_update_text = 2131689562;
      public static final int common_open_on_phone = 2131689563;
      public static final int common_signin_button_text = 2131689564;
      public static final int common_signin_button_text_long = 2131689565;
      public static final int str_cancel = 2131689844;
      public static final int str_connecting_printer = 2131689845;
      public static final int str_connecting_printer_p2p = 2131689846;
      public static final int str_error_connecting_printer = 2131689847;
      public static final int str_error_connecting_printer_p2p = 2131689848;
      public static final int str_error_connecting_printer_short = 2131689849;
      public static final int str_error_wifi_connecting_failed = 2131689850;
      public static final int str_error_wifi_connecting_simpleAP = 2131689851;
      public static final int str_goto_wifi_setting = 2131689852;
      public static final int str_need_location_permission = 2131689856;
      public static final int str_need_location_permission_title = 2131689857;
      public static final int str_need_location_setting = 2131689858;
      public static final int str_need_location_setting_title = 2131689859;
      public static final int str_next = 2131689860;
      public static final int str_no_wifi = 2131689861;
      public static final int str_notice_connecting_simpleAP = 2131689862;
      public static final int str_notice_delete_simpleAP = 2131689863;
      public static final int str_notice_duplicated_simpleAP = 2131689864;
      public static final int str_notice_wifi_connected = 2131689865;
      public static final int str_notice_wifi_disconnected = 2131689866;
   }

   public static final class style {
      public static final int AppBaseTheme = 2131755014;
      public static final int AppTheme = 2131755015;
      public static final int AppTheme_Translucent_epWiFiDirectManager = 2131755021;
   }

   public static final class styleable {
      public static final int[] LoadingImageView = new int[]{2130903160, 2130903289, 2130903290};
      public static final int[] SignInButton = new int[]{2130903124, 2130903183, 2130903423};
      public static final int LoadingImageView_circleCrop = 0;
      public static final int LoadingImageView_imageAspectRatio = 1;
      public static final int LoadingImageView_imageAspectRatioAdjust = 2;
      public static final int SignInButton_buttonSize = 0;
      public static final int SignInButton_colorScheme = 1;
      public static final int SignInButton_scopeUris = 2;
   }
}
