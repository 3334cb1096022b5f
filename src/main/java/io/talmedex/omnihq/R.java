package io.talmedex.omnihq;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7F060072;
    public static int ohq_ground = 0x7F0603AE;
    public static int omnihq_violet = 0x7F0603AF;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7F0800AC;
    public static int ic_launcher_foreground = 0x7F0800AD;
    public static int ic_stat_omnihq = 0x7F0800B7;
    public static int splash = 0x7F080102;
    private drawable() {}
  }

  public static final class layout {
    public static int activity_main = 0x7F0C001F;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7F0E0001;
    public static int ic_launcher_background = 0x7F0E0002;
    public static int ic_launcher_foreground = 0x7F0E0003;
    public static int ic_launcher_round = 0x7F0E0004;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7F11001C;
    public static int custom_url_scheme = 0x7F110042;
    public static int gcm_defaultSenderId = 0x7F110054;
    public static int google_api_key = 0x7F110058;
    public static int google_app_id = 0x7F110059;
    public static int google_crash_reporting_api_key = 0x7F11005A;
    public static int google_storage_bucket = 0x7F11005B;
    public static int package_name = 0x7F1100CB;
    public static int project_id = 0x7F1100D1;
    public static int title_activity_main = 0x7F1100DA;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7F12000B;
    public static int AppTheme_NoActionBar = 0x7F12000D;
    public static int AppTheme_NoActionBarLaunch = 0x7F12000E;
    private style() {}
  }

  public static final class xml {
    public static int config = 0x7F140000;
    public static int data_extraction_rules = 0x7F140001;
    public static int file_paths = 0x7F140002;
    private xml() {}
  }
}
