package com.game.launcher;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.megabucks.slots";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "official";
	public static final int VERSION_CODE = 155;
	public static final String VERSION_NAME = "1.5.5";
	public static final int CHANNEL_ID = 63001;
}
