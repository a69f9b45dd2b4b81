package com.miridor;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131034209;
    private color() {}
  }

  public static final class drawable {
    private drawable() {}
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165402;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165403;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165404;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165405;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165406;
    public static int rn_edit_text_material = 2131165424;
  }

  public static final class integer {
    private integer() {}
    public static int react_native_dev_server_port = 2131296325;
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  public static final class raw {
    private raw() {}

    public static int keep = 2131689472;
  }

  public static final class string {
    private string() {}
    public static int CODE_PUSH_APK_BUILD_TIME = 2131755008;
    public static int CodePushDeploymentKey = 2131755009;
    public static int CodePushServerUrl = 2131755010;
    public static int app_name = 2131755040;
    public static int react_native_dev_server_ip = 2131755225;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 2131820557;
  }

  public static final class xml {
    private xml() {}

    public static int apkupdater_file_paths = 2131951616;
  }
}
