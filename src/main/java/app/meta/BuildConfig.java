package app.meta;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.arcsoft.imagepp";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "ArcSoft_jni_pp_engine_1.1.0.2 04/10/2024";
}
