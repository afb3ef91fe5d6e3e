package net.lanvanex.radarzero.app;

public final class R {
  private R() {}
  public static final class color {
    private color() {}

    public static int colorPrimary = 2131099704;
    public static int colorPrimaryDark = 2131099705;
    public static int iconBackground = 2131099781;
    public static int splashscreen_background = 2131099879;
  }
  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131230944;
    public static int rn_edit_text_material = 2131230993;
    public static int splashscreen_logo = 2131230997;
  }
  public static final class id {
    private id() {}

    public static int statusDot = 2131361792;
    public static int statusLabel = 2131361793;
    public static int speedValue = 2131361794;
    public static int distanceValue = 2131361795;
    public static int radarDetail = 2131361796;
    public static int emptyRadar = 2131361797;
    public static int errorLabel = 2131361798;
  }
  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427350;
  }
  public static final class layout {
    private layout() {}

    public static int activity_main = 2131558400;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
    public static int ic_launcher_background = 2131623937;
    public static int ic_launcher_foreground = 2131623938;
    public static int ic_launcher_monochrome = 2131623939;
    public static int ic_launcher_round = 2131623940;
  }
  public static final class raw {
    private raw() {}

    public static int android_wear_micro_apk = 2131755008;
    public static int app_assets_assets_silence = 2131755009;
    public static int keep = 2131755010;
  }
  public static final class string {
    private string() {}

    public static int app_name = 2131820573;
    public static int expo_splash_screen_resize_mode = 2131820703;
    public static int expo_splash_screen_status_bar_translucent = 2131820704;
    public static int react_native_dev_server_ip = 2131820785;
  }
  public static final class style {
    private style() {}

    public static int AppTheme = 2131886090;
    public static int Theme_App_SplashScreen = 2131886514;
  }
  public static final class xml {
    private xml() {}

    public static int android_wear_micro_apk = 2132017152;
  }
}
