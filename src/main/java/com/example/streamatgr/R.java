package com.example.streamatgr;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f060021;

    public static int purple_200 = 0x7f0602e3;

    public static int purple_500 = 0x7f0602e4;

    public static int purple_700 = 0x7f0602e5;

    public static int teal_200 = 0x7f0602f2;

    public static int teal_700 = 0x7f0602f3;

    public static int white = 0x7f0602f6;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f0800e0;

    public static int ic_launcher_foreground = 0x7f0800e1;

    private drawable() {}
  }

  public static final class id {
    public static int btnLogin = 0x7f0a0059;

    public static int etEmail = 0x7f0a009f;

    public static int etPassword = 0x7f0a00a0;

    public static int etServerUrl = 0x7f0a00a1;

    public static int imageView = 0x7f0a00fc;

    public static int noStreamOverlay = 0x7f0a0156;

    public static int playerView = 0x7f0a017b;

    public static int powerOffOverlay = 0x7f0a017f;

    public static int progressBar = 0x7f0a0181;

    public static int progressConnecting = 0x7f0a0182;

    public static int tilEmail = 0x7f0a01e9;

    public static int tilPassword = 0x7f0a01ea;

    public static int tilServerUrl = 0x7f0a01eb;

    public static int tvError = 0x7f0a01fc;

    public static int tvNoStreamMessage = 0x7f0a01fd;

    public static int webView = 0x7f0a020b;

    private id() {}
  }

  public static final class layout {
    public static int activity_login = 0x7f0d001c;

    public static int activity_player = 0x7f0d001d;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_round = 0x7f0f0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f11001c;

    private string() {}
  }

  public static final class style {
    public static int Theme_StreamATGR = 0x7f120296;

    public static int Theme_StreamATGR_Player = 0x7f120297;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f140000;

    public static int data_extraction_rules = 0x7f140001;

    public static int file_provider_paths = 0x7f140002;

    private xml() {}
  }
}
