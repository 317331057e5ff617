package com.evrimex.connect;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int slide_in_left = 0x7f010020;

    public static int slide_in_right = 0x7f010021;

    public static int slide_out_left = 0x7f010022;

    public static int slide_out_right = 0x7f010023;
  }

  public static final class color {
    private color() {}

    public static int cdv_splashscreen_background = 0x7f060032;

    public static int hint_color = 0x7f060064;

    public static int success_color = 0x7f0600cd;

    public static int warning_color = 0x7f0600d9;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_recording_instructions = 0x7f080057;

    public static int ic_action_next_item = 0x7f080069;

    public static int ic_action_previous_item = 0x7f08006a;

    public static int ic_action_remove = 0x7f08006b;

    public static int ic_camera = 0x7f08006c;

    public static int ic_cancel = 0x7f08006d;

    public static int ic_cdv_splashscreen = 0x7f08006e;

    public static int ic_fingerprint_error = 0x7f080070;

    public static int ic_fingerprint_success = 0x7f080071;

    public static int ic_flash_off = 0x7f080072;

    public static int ic_flash_on = 0x7f080073;

    public static int ic_fp_40px = 0x7f080074;

    public static int ic_recording_dot = 0x7f08007b;

    public static int ic_start_recording = 0x7f08007c;

    public static int ic_stop_recording = 0x7f08007d;

    public static int ic_switch_camera = 0x7f08007e;

    public static int overlay_circle = 0x7f0800a1;

    public static int overlay_circle_land = 0x7f0800a2;

    public static int overlay_face = 0x7f0800a3;

    public static int overlay_face_land = 0x7f0800a4;

    public static int overlay_square = 0x7f0800a5;

    public static int overlay_square_land = 0x7f0800a6;
  }

  public static final class font {
    private font() {}

    public static int montserrat_regular = 0x7f090000;
  }

  public static final class id {
    private id() {}

    public static int btnFlash = 0x7f0a005e;

    public static int btnSwitchCamera = 0x7f0a005f;

    public static int buttonPanel = 0x7f0a0060;

    public static int cancel_button = 0x7f0a0062;

    public static int fingerprint_container = 0x7f0a00b2;

    public static int fingerprint_description = 0x7f0a00b3;

    public static int fingerprint_icon = 0x7f0a00b5;

    public static int fingerprint_status = 0x7f0a00b6;

    public static int ivCapture = 0x7f0a00da;

    public static int ivOverlay = 0x7f0a00db;

    public static int ivRecordingDot = 0x7f0a00dc;

    public static int llTimer = 0x7f0a00e8;

    public static int llZoomControl = 0x7f0a00e9;

    public static int rvCameraActionBar = 0x7f0a014e;

    public static int seekZoom = 0x7f0a0163;

    public static int spacer = 0x7f0a0172;

    public static int textureView = 0x7f0a01ab;

    public static int tvRecordingInstructions = 0x7f0a01bc;

    public static int tvRecordingTime = 0x7f0a01bd;

    public static int tvZoomIn = 0x7f0a01be;

    public static int tvZoomOut = 0x7f0a01bf;

    public static int viewFinder = 0x7f0a01c5;
  }

  public static final class layout {
    private layout() {}

    public static int activity_capture = 0x7f0d001c;

    public static int fingerprint_dialog_container = 0x7f0d002f;

    public static int fingerprint_dialog_content = 0x7f0d0030;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_notification = 0x7f0e0001;
  }

  public static final class string {
    private string() {}

    public static int activity_name = 0x7f11001b;

    public static int app_name = 0x7f11001e;

    public static int default_web_client_id = 0x7f11002b;

    public static int fingerprint_auth_dialog_title = 0x7f110034;

    public static int fingerprint_cancel = 0x7f110035;

    public static int fingerprint_description = 0x7f110036;

    public static int fingerprint_hint = 0x7f11003d;

    public static int fingerprint_not_recognized = 0x7f11003e;

    public static int fingerprint_ok = 0x7f11003f;

    public static int fingerprint_success = 0x7f110040;

    public static int fingerprint_use_backup = 0x7f110041;

    public static int gcm_defaultSenderId = 0x7f110042;

    public static int google_api_key = 0x7f110046;

    public static int google_app_id = 0x7f110047;

    public static int google_crash_reporting_api_key = 0x7f110048;

    public static int google_storage_bucket = 0x7f110049;

    public static int ionic_app_id = 0x7f11004c;

    public static int ionic_channel_name = 0x7f11004d;

    public static int ionic_max_versions = 0x7f11004e;

    public static int ionic_min_background_duration = 0x7f11004f;

    public static int ionic_update_api = 0x7f110050;

    public static int ionic_update_method = 0x7f110051;

    public static int launcher_name = 0x7f110053;

    public static int new_fingerprint_enrolled_description = 0x7f110094;

    public static int project_id = 0x7f11009a;

    public static int secure_lock_screen_required = 0x7f11009c;
  }

  public static final class style {
    private style() {}

    public static int Splash = 0x7f12012d;

    public static int Theme_App_SplashScreen = 0x7f120192;

    public static int Transparent = 0x7f120215;

    public static int styleZoomSlider = 0x7f1202e9;
  }

  public static final class xml {
    private xml() {}

    public static int cdv_core_file_provider_paths = 0x7f140000;

    public static int config = 0x7f140001;

    public static int localnotification_provider_paths = 0x7f140003;

    public static int network_security_config = 0x7f140004;
  }
}
