package com.calderio.colorful;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "wl.smartled.flexytsmart.rgb";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flexySmart";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2";
  public static final String CHANNEL = "flexySmart";
}
