package com.zalsalin.dimension;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zalsalin.dimension";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "user";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.01.1_USER";
  public static final boolean NATIVE_TESTS_ENABLED = false;
  public static final boolean USER_BUILD = true;
}
