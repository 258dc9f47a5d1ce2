package com.telsarel.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.telsarel.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String GP3_AAR_VERSION = "V1.0.8_Nothing_20240508";
}
