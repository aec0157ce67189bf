package com.velvifen.physicalpuzzlepremium;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
    public final static String APPLICATION_ID = "com.velvifen.physicalpuzzleshortcircuit";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "shortcircuit";
    public final static int VERSION_CODE = 31;
    public final static String VERSION_NAME = "1.3.1";
	
	public final static boolean IS_FREEBUILD =  Boolean.parseBoolean("true");
	public final static int EDITION_TYPE = Integer.parseInt("1");       
}
