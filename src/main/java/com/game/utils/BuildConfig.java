package com.game.utils;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.game.utils";
    public static final String BUILD_TYPE = "release";

    public static final boolean AUTO_PERMISSION = false;
}
