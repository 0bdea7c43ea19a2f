package com.meltadex.platform;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "com.meltadex.platform";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "0.1.4";

  public static final int VERSION_CODE = 5;

  public static final long MAX_APK_BYTES = 134217728L;

  public static final String APP_ORIGIN = "https://app-platform.example";
}
