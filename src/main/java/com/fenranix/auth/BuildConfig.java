package com.fenranix.auth;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.fenranix.auth";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2020121601;
  public static final String VERSION_NAME = "1.1.2";

  public static final String BASE_URL = "https://api.sdk.example/supersdk/";
  public static final String MOBILE_URL = "https://api.sdk.example/mobile/";
  public static final String THIRD_PARTY_URL = "https://passport.sdk.example/payment/";

  @Deprecated
  public static final String APPLICATION_ID = "com.fenranix.auth";
}
