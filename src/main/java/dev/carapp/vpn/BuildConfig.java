package dev.carapp.vpn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dev.carapp.vpn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 29721129;
  public static final String VERSION_NAME = "1.0.39";
  public static final String BUILD_TIMESTAMP = "202607051609";
}
