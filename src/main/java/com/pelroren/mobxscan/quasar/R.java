package com.pelroren.mobxscan.quasar;

/**
 * Master index of all of the resources that are part of your application.
 *
 * This file will be automatically maintained by the Android SDK to include all of the resources defined
 * in the project.
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131034146;

    public static int purple_200 = 2131034893;

    public static int purple_500 = 2131034894;

    public static int purple_700 = 2131034895;

    public static int teal_200 = 2131034910;

    public static int teal_700 = 2131034911;

    public static int white = 2131034916;
  }

  public static final class drawable {
    private drawable() {}

    public static int flash_off = 2131165322;

    public static int flash_on = 2131165323;

    /**
     * Aimer icon.
     */
    public static int ic_aimer = 2131165327;

    public static int ic_arrow_back = 2131165328;

    public static int ic_barcode_logo_without_scanline_108 = 2131165332;

    /**
     * Round barcode icon.
     */
    public static int ic_barcode_logo_without_scanline_108_round = 2131165333;

    public static int ic_barcode_logo_without_scanline_108_square = 2131165334;

    public static int ic_launcher_background = 2131165348;

    public static int ic_launcher_foreground = 2131165349;
  }

  public static final class id {
    private id() {}

    /**
     * Aimer icon id.
     */
    public static int aimer_icon = 2131230795;

    /**
     * Barcodeview id.
     */
    public static int syledexView = 2131230821;

    /**
     * Flash button id.
     */
    public static int flash_button = 2131230940;

    public static int license_status_text = 2131231000;
  }

  public static final class layout {
    private layout() {}

    /**
     * Barcode view layout file.
     */
    public static int syledex_view_layout = 2131427360;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;
  }

  public static final class string {
    private string() {}

    /**
     * Static strings for activation dialog
     */
    public static int activation_Failed = 2131820571;

    public static int activation_Retry = 2131820572;

    public static int activation_Status_Expired = 2131820573;

    public static int activation_Status_Full = 2131820574;

    public static int activation_Status_None = 2131820575;

    public static int activation_Status_Trial = 2131820576;

    public static int activation_activate_title = 2131820577;

    public static int activation_activation_done = 2131820578;

    public static int activation_already_activated = 2131820579;

    public static int activation_close = 2131820580;

    public static int activation_contacting_server = 2131820581;

    public static int activation_error = 2131820582;

    public static int activation_internet_required = 2131820583;

    public static int activation_network_error = 2131820584;

    public static int activation_start_activation = 2131820585;

    public static int activation_trail_days_left = 2131820586;

    public static int activation_trial_ended = 2131820587;

    public static int app_name = 2131820591;

    /**
     * Permission rationale dialog strings.
     */
    public static int camera_permission_needed_message = 2131820611;

    public static int camera_permission_needed_title = 2131820612;

    public static int cancel = 2131820613;

    /**
     * Strings for license status.
     */
    public static int license_expired = 2131820698;

    public static int no_license = 2131820875;

    public static int trial_license_days = 2131820922;
  }

  public static final class style {
    private style() {}

    /**
     * App theme.
     */
    public static int Theme_MobXscanQuasar = 2131886757;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2132017152;

    public static int data_extraction_rules = 2132017153;

    public static int file_paths = 2132017154;

    public static int network_security_config = 2132017155;

    public static int system_keyboard = 2132017156;
  }
}
