package com.taltato.camera;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.taltato.camera";
  public static final int VERSION_CODE = 151000320;
  public static final String VERSION_NAME = "15.1.00.03.20";
}
