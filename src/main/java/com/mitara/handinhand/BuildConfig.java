package com.mitara.handinhand;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.mitara.handinhand";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 163;
  public static final String VERSION_NAME = "8.1.0";
  public static final String BUILD_INFO_GIT_COMMIT = "* (HEAD detached at 9a32654e) 9a32654e bugfix: update versionName and versionCode";
  public static final String BUILD_INFO_PRODUCT_BRANCH = "mol_darwin-ard11-rom-8.5.0";
  public static final String BUILD_INFO_TIME = "2021/10/18-18:10:59";
  public static final boolean DEVELOPER = false;
}
