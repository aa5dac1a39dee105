package com.calroren.rsxtream;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int launcher_background = 0x7f03000b;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_icon = 0x7f050001;
    public static int app_icon_foreground = 0x7f050002;
    public static int ic_media_exit = 0x7f05005a;
    public static int ic_media_fullscreen = 0x7f05005b;
    public static int ic_media_pause = 0x7f05005c;
    public static int ic_media_play = 0x7f05005d;
    public static int ic_media_tracks = 0x7f05005e;
    public static int ic_media_volume = 0x7f05005f;
    public static int ic_media_volume_off = 0x7f050060;
    public static int ic_movies = 0x7f050061;
    public static int tv_banner = 0x7f05006f;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;
  }

  public static final class string {
    private string() {}

    public static int back = 0x7f0d0000;
  }

  public static final class xml {
    private xml() {}

    public static int update_paths = 0x7f0f0000;
  }
}
