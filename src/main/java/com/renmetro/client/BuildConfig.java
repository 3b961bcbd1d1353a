package com.renmetro.client;

public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.renmetro.client";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.5";
    public static final boolean PATCH_APK = true;
    /** Root URL of the patch catalogue. */
    public static final String PATCH_BASE_URL = "http://203.0.113.10:8000/patch";
}
