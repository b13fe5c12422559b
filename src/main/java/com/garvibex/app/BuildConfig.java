package com.garvibex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tugejili.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10133;
  public static final String VERSION_NAME = "1.1.33";
  public static final String PGYER_API_KEY_ENCRYPTED = "";
  public static final String AMAP_WEB_KEY_ENCRYPTED = "";
}
