package com.jalverel.app.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.jalverel.app.mobile.android.postbox";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "real";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "1.0.06";
  public static final String BASE_URL = "https://www.shop-one.example/main/index.do";
  public static final String HOST = "https://www.shop-one.example";
  public static final boolean DEV = false;
}
