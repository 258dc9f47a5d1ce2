package com.galvetec.rapideffect.sdk;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String GP3_AAR_VERSION = "V1.0.17_nothing_20240814";
	public static final String BUILD_TYPE = "release";
	public static final String LIBRARY_PACKAGE_NAME = "com.galvetec.rapideffect.sdk";
}
