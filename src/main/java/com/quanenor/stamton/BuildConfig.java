package com.quanenor.stamton;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.quanenor.stamton";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.1.2-test";
  public static final int VERSION_CODE = 3;
}
