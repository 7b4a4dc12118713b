package com.velnenor.helpapp7;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.velnenor.helpapp7";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "launcher";
    public static final int VERSION_CODE = 0;
    public static final String VERSION_NAME = "1.1.29";
}
