package com.dormedex.speechapp;

public final class R {
  private R() {}

  public static final class array {
    public static int com_google_android_gms_fonts_certs = 2130903040;

    public static int com_google_android_gms_fonts_certs_dev = 2130903041;

    public static int com_google_android_gms_fonts_certs_prod = 2130903042;

    public static int preloaded_fonts = 2130903044;

    private array() {}
  }

  public static final class color {
    public static int white = 2131100285;

    public static int yellow = 2131100287;

    private color() {}
  }

  public static final class drawable {
    public static int app_icon_background = 2131230806;

    public static int app_icon_foreground = 2131230807;

    public static int benelaunchscreen = 2131230811;

    public static int components_features_activitylist_assets_forward = 2131230839;

    public static int components_features_questionchallenge_assets_warning = 2131230840;

    public static int components_features_readingchallenge_assets_fadetowhite = 2131230841;

    public static int components_features_readingchallenge_assets_reading_challenge_illustration = 2131230842;

    public static int components_features_readingchallenge_assets_warning = 2131230843;

    public static int components_features_record_assets_warning = 2131230844;

    public static int components_features_tonguetwisters_assets_warning = 2131230845;

    public static int components_features_voiceidtraining_assets_fadetowhite = 2131230846;

    public static int components_features_wassp_assets_fadetowhite = 2131230847;

    public static int components_features_wordfireround_assets_warning = 2131230848;

    public static int components_ui_speechui_controls_assets_backdark = 2131230849;

    public static int components_ui_speechui_controls_assets_backlight = 2131230850;

    public static int components_ui_speechui_controls_assets_btnhelp = 2131230851;

    public static int components_ui_speechui_controls_assets_btnmic = 2131230852;

    public static int components_ui_speechui_controls_assets_btnred = 2131230853;

    public static int components_ui_speechui_controls_assets_closedark = 2131230854;

    public static int components_ui_speechui_controls_assets_closelight = 2131230855;

    public static int components_ui_speechui_home_assets_activities_btnfireround = 2131230856;

    public static int components_ui_speechui_home_assets_activities_btnfreetalk = 2131230857;

    public static int components_ui_speechui_home_assets_activities_btnrandomquestions = 2131230858;

    public static int components_ui_speechui_home_assets_activities_btnreading = 2131230859;

    public static int components_ui_speechui_home_assets_activities_btntonguetwisters = 2131230860;

    public static int components_ui_speechui_home_assets_tabbuttons_btn_community_active = 2131230861;

    public static int components_ui_speechui_home_assets_tabbuttons_btn_community_inactive = 2131230862;

    public static int components_ui_speechui_home_assets_tabbuttons_btn_home_active = 2131230863;

    public static int components_ui_speechui_home_assets_tabbuttons_btn_home_inactive = 2131230864;

    public static int components_ui_speechui_home_assets_tabbuttons_btn_learn_active = 2131230865;

    public static int components_ui_speechui_home_assets_tabbuttons_btn_learn_inactive = 2131230866;

    public static int components_ui_speechui_home_assets_tabbuttons_btn_practice_active = 2131230867;

    public static int components_ui_speechui_home_assets_tabbuttons_btn_stats_active = 2131230868;

    public static int components_ui_speechui_home_assets_tabbuttons_btn_stats_inactive = 2131230869;

    public static int components_ui_speechui_profile_assets_forward = 2131230870;

    public static int components_ui_speechui_recordingreport_assets_greendot = 2131230871;

    public static int components_ui_speechui_recordingreport_assets_pause = 2131230872;

    public static int components_ui_speechui_recordingreport_assets_play = 2131230873;

    public static int components_ui_speechui_recordingreport_assets_reddot = 2131230874;

    public static int components_ui_speechui_recordingreport_assets_yellowdot = 2131230875;

    public static int components_ui_speechui_stats_assets_gt = 2131230876;

    public static int components_ui_speechui_timeline_assets_topshadow = 2131230877;

    public static int launch_screen = 2131230984;

    public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131231025;

    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131231026;

    public static int rn_edit_text_material = 2131231042;

    private drawable() {}
  }

  public static final class font {
    public static int open_sans = 2131296256;

    public static int open_sans_semibold = 2131296257;

    public static int opensansbold = 2131296258;

    public static int opensansregular = 2131296259;

    private font() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427382;

    private integer() {}
  }

  public static final class mipmap {
    public static int app_icon = 2131623936;

    public static int app_icon_round = 2131623937;

    public static int ic_launcher = 2131623938;

    public static int ic_launcher_round = 2131623939;

    public static int notification_icon = 2131623940;

    private mipmap() {}
  }

  public static final class string {
    public static int AMPLITUDE_KEY = 2131820544;

    public static int APP = 2131820545;

    public static int BUILD_TYPE = 2131820546;

    public static int app_name = 2131820578;

    public static int com_crashlytics_android_build_id = 2131820622;

    public static int default_web_client_id = 2131820645;

    public static int filter_view_dormedex_invite = 2131820719;

    public static int gcm_defaultSenderId = 2131820720;

    public static int google_api_key = 2131820721;

    public static int google_app_id = 2131820722;

    public static int google_crash_reporting_api_key = 2131820723;

    public static int google_storage_bucket = 2131820724;

    public static int project_id = 2131820821;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131886090;

    public static int AppTheme_Launcher = 2131886091;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2132017153;

    public static int provider_paths = 2132017157;

    private xml() {}
  }
}
