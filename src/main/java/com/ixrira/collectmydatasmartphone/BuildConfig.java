package com.ixrira.collectmydatasmartphone;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixrira.collectmydatasmartphone";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "phone";
  public static final int VERSION_CODE = 135;
  public static final String VERSION_NAME = "1.134";
}
