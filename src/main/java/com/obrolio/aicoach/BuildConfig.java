package com.obrolio.aicoach;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.obrolio.aicoach";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 15008;
  public static final String VERSION_NAME = "1.5.8";
}
