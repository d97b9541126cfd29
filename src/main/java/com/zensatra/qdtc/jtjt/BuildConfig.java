package com.zensatra.qdtc.jtjt;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2026032401;
  public static final String VERSION_NAME = "";
  public static final String UTSVersion = "";
  public static final String OAK = "";
}
