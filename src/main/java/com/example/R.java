package com.example;

public final class R {
  private R() {}

  public static final class color {
    public static int black=0x7f060022;

    public static int purple_200=0x7f06005c;

    public static int purple_500=0x7f06005d;

    public static int purple_700=0x7f06005e;

    public static int teal_200=0x7f06006b;

    public static int teal_700=0x7f06006c;

    public static int white=0x7f060071;

    private color() {}
  }

  public static final class drawable {
    public static int ic_app_logo=0x7f08006e;

    public static int ic_launcher_background=0x7f080075;

    public static int ic_launcher_foreground=0x7f080076;

    public static int img_login_hero=0x7f08007a;

    private drawable() {}
  }

  public static final class font {
    public static int roboto_mono=0x7f090000;

    public static int space_grotesk=0x7f090001;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0e0000;

    public static int ic_launcher_round=0x7f0e0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f10001e;

    public static int app_store_subtitle=0x7f10001f;

    public static int compass_overlay_disabled=0x7f10003b;

    public static int compass_overlay_enabled=0x7f10003c;

    public static int compass_tool_label=0x7f10003d;

    public static int default_photo_watermark_stamp=0x7f10004a;

    public static int default_web_client_id=0x7f10004c;

    public static int firestore_database_id=0x7f100058;

    public static int gcm_defaultSenderId=0x7f100059;

    public static int google_api_key=0x7f10005d;

    public static int google_app_id=0x7f10005e;

    public static int google_crash_reporting_api_key=0x7f10005f;

    public static int google_storage_bucket=0x7f100060;

    public static int login_google_cta=0x7f100063;

    public static int login_headline=0x7f100064;

    public static int login_privacy_note=0x7f100065;

    public static int login_subtitle=0x7f100066;

    public static int paywall_free_trial_cta=0x7f10009a;

    public static int paywall_headline=0x7f10009b;

    public static int paywall_input_label=0x7f10009c;

    public static int paywall_input_placeholder=0x7f10009d;

    public static int paywall_primary_cta=0x7f10009e;

    public static int paywall_secondary_title=0x7f10009f;

    public static int paywall_subheadline=0x7f1000a0;

    public static int paywall_verify_cta=0x7f1000a1;

    public static int paywall_verifying_label=0x7f1000a2;

    public static int profile_save_cta=0x7f1000a3;

    public static int profile_sign_out=0x7f1000a4;

    public static int project_id=0x7f1000a5;

    public static int settings_account_section=0x7f1000aa;

    public static int settings_license_section=0x7f1000ab;

    public static int settings_pro_active_title=0x7f1000ac;

    public static int settings_unlock_pro_cta=0x7f1000ad;

    public static int splash_badge_text=0x7f1000ae;

    public static int store_short_description=0x7f1000b3;

    public static int store_title=0x7f1000b4;

    public static int trial_upgrade_chip=0x7f1000ba;

    public static int video_flip_label=0x7f1000bb;

    public static int video_multishot_hint=0x7f1000bc;

    public static int video_pause_label=0x7f1000bd;

    public static int video_paused_hint=0x7f1000be;

    public static int video_resume_label=0x7f1000bf;

    public static int video_saving_label=0x7f1000c0;

    public static int video_stop_label=0x7f1000c1;

    private string() {}
  }

  public static final class style {
    public static int Theme_MyApplication=0x7f110110;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules=0x7f130000;

    public static int data_extraction_rules=0x7f130001;

    public static int file_paths=0x7f130002;

    private xml() {}
  }
}
