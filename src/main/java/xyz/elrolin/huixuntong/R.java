package xyz.elrolin.huixuntong;

public final class R {
  private R() {
  }

  public static final class color {
    public static int app_background = 2131099677;
    public static int brand = 2131099682;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131230949;
    public static int ic_launcher_monochrome = 2131230950;
    public static int ic_notification = 2131230959;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231099;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231100;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231101;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231102;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231103;
    public static int rn_edit_text_material = 2131231121;
    public static int src_features_auth_assets_logo = 2131231123;
    public static int src_features_groupactivities_assets_assistant = 2131231124;

    private drawable() {
    }
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427399;

    private integer() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689472;
    public static int ic_launcher_foreground = 2131689473;
    public static int ic_launcher_monochrome = 2131689474;
    public static int ic_notification_brand = 2131689475;

    private mipmap() {
    }
  }

  public static final class plurals {
    public static int exo_controls_fastforward_by_amount_description = 2131755008;
    public static int exo_controls_rewind_by_amount_description = 2131755009;

    private plurals() {
    }
  }

  public static final class raw {
    public static int app_lines_online_key = 2131820544;
    public static int app_lines_recovery_key = 2131820545;
    public static int keep = 2131820546;
    public static int resource_pack_public_key = 2131820547;

    private raw() {
    }
  }

  public static final class string {
    public static int app_name = 2131886109;
    public static int exo_controls_fastforward_description = 2131886195;
    public static int exo_controls_fullscreen_enter_description = 2131886196;
    public static int exo_controls_fullscreen_exit_description = 2131886197;
    public static int exo_controls_hide = 2131886198;
    public static int exo_controls_next_description = 2131886199;
    public static int exo_controls_overflow_hide_description = 2131886200;
    public static int exo_controls_overflow_show_description = 2131886201;
    public static int exo_controls_pause_description = 2131886202;
    public static int exo_controls_play_description = 2131886203;
    public static int exo_controls_playback_speed = 2131886204;
    public static int exo_controls_previous_description = 2131886205;
    public static int exo_controls_rewind_description = 2131886209;
    public static int exo_controls_seek_bar_description = 2131886210;
    public static int exo_controls_settings_description = 2131886211;
    public static int exo_controls_show = 2131886212;
    public static int exo_controls_stop_description = 2131886215;
    public static int media_work_channel_description = 2131886301;
    public static int media_work_channel_name = 2131886302;
    public static int media_work_text = 2131886303;
    public static int message_channel_description = 2131886307;
    public static int message_channel_name = 2131886308;
    public static int notification_generic_message = 2131886377;
    public static int notification_message_count = 2131886378;
    public static int react_native_dev_server_ip = 2131886387;
    public static int receiver_channel_description = 2131886388;
    public static int receiver_channel_name = 2131886389;
    public static int receiver_settings_action = 2131886390;
    public static int voice_canceled = 2131886415;
    public static int voice_interrupted = 2131886416;
    public static int voice_invalid_audio = 2131886417;
    public static int voice_permission_denied = 2131886418;
    public static int voice_permission_rationale = 2131886419;
    public static int voice_prepare_again = 2131886420;
    public static int voice_recording_failed = 2131886421;
    public static int voice_too_short = 2131886422;

    private string() {
    }
  }

  public static final class style {
    public static int AppTheme = 2131951629;

    private style() {
    }
  }

  public static final class xml {
    public static int apk_update_paths = 2132082688;
    public static int data_extraction_rules = 2132082689;
    public static int network_security_config = 2132082695;

    private xml() {
    }
  }
}
