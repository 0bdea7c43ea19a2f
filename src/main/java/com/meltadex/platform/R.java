package com.meltadex.platform;

public final class R {
  private R() {}

  public static final class drawable {
    public static int app_icon = 0x7f040000;

    private drawable() {}
  }

  public static final class string {
    public static int allow_install = 0x7f080000;
    public static int already_latest = 0x7f080001;
    public static int app_name = 0x7f080003;
    public static int asset_statements = 0x7f080004;
    public static int back_button = 0x7f080005;
    public static int check_failed = 0x7f08000d;
    public static int checking_button = 0x7f08000e;
    public static int checking_update = 0x7f08000f;
    public static int download_button = 0x7f080010;
    public static int download_failed = 0x7f080011;
    public static int downloading_update = 0x7f080012;
    public static int install_button = 0x7f080013;
    public static int install_failed = 0x7f080014;
    public static int launch_url = 0x7f080015;
    public static int no_apk_update = 0x7f080016;
    public static int ready_to_install = 0x7f080017;
    public static int retry_button = 0x7f080018;
    public static int update_title = 0x7f08001a;
    public static int version_available = 0x7f08001b;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f090000;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0b0000;
    public static int update_paths = 0x7f0b0001;

    private xml() {}
  }
}
