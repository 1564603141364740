package com.elvozo.guoransheng;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.elvozo.guoransheng";
  public static final String BUILD_TYPE = "profile";
  public static final String VERSION_NAME = "2.1.0";
  public static final int VERSION_CODE = 1160;
}
