package com.galdario.app;

public
final class R {
  private R() {
  }

  public
  static final class id {
    public static int btnRetry = 2131230810;

    public static int swipeRefresh = 2131231110;

    public static int webView = 2131231169;

    private id() {
    }
  }

  public
  static final class layout {
    public static int activity_main = 2131427356;

    public static int activity_offline = 2131427357;

    private layout() {
    }
  }

  public
  static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {
    }
  }

  public
  static final class string {
    public static int app_name = 2131755036;

    public static int gcm_defaultSenderId = 2131755072;

    public static int google_api_key = 2131755073;

    public static int google_app_id = 2131755074;

    public static int google_crash_reporting_api_key = 2131755075;

    public static int google_storage_bucket = 2131755076;

    public static int project_id = 2131755185;

    private string() {
    }
  }

  public
  static final class style {
    public static int Theme_GaldarioApp = 2131821095;

    public static int Theme_GaldarioApp_NoActionBar = 2131821096;

    private style() {
    }
  }
}
