package com.calroren.rsxtream;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.calroren.rsxtream";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "0.12.5";
  // A setting, not a code edit, points the app at another panel (e.g. a loopback stand-in).
  public static final String API_ORIGIN = System.getProperty("rsxtream.api.origin", "https://api.example");
  public static final String UI_LABEL_INSTALL_UPDATE = "Güncelle";
  public static final String UI_LABEL_SKIP_UPDATE = "Daha sonra";
  public static final String UI_LABEL_UPDATE_AVAILABLE_TITLE = "Güncelleme mevcut";
  public static final String UI_UPDATE_AVAILABLE_PREFIX = "RSxtream ";
  public static final String UI_UPDATE_AVAILABLE_SUFFIX = " sürümü yüklenmeye hazır.";
  public static final String UI_LABEL_OK = "Tamam";
}
