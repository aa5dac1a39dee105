package com.calroren.rsxtream;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.calroren.rsxtream";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "0.12.5";
  public static final String API_ORIGIN = "https://api.example";
}
