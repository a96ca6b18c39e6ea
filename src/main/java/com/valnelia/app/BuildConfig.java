package com.valnelia.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valnelia.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.1";
  public static final String HUNT_APP_SECRET = "YOUR_HUNT_APP_SECRET";
  public static final String HUNT_APP_ID = "YOUR_HUNT_APP_ID";
  public static final boolean SHOW_LOGIN = false;
  public static final boolean SHOW_MONETIZATION = false;
  public static final boolean SHOW_ALTERNATIVE_LOGIN = false;
}
