package com.evrimex.connect;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.evrimex.connect";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.2.58";
  public static final int VERSION_CODE = 120027;
}
