package com.galvetec.app.panorama_gp.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  @Deprecated
  public static final String APPLICATION_ID = "com.galvetec.app.panorama_gp.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String GP_AAR_VERSION = "V1.0.11_20230519";
  public static final String LIBRARY_PACKAGE_NAME = "com.galvetec.app.panorama_gp.sdk";
}
