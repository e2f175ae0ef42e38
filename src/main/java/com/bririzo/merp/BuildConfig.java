package com.bririzo.merp;

public final class BuildConfig {
  public static final String FLAVOR = "warehouse_lifetime";
  public static final int VERSION_CODE = 207;
  public static final String VERSION_NAME = "3.1.6";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_TIMESTAMP_UTC = "2026-11-16 12:01:17 UTC";
  public static final String GIT_SHA_SHORT = "bea7ec3";
  public static final String GIT_SHA_FULL = "bea7ec31e473437b431a940ac5c7f825cfc8191f";
  public static final String GIT_BRANCH = "develop";
  public static final String GIT_TICKET_ID = "";
  public static final String CUSTOM_BUILD_LABEL = "";
  public static final String SENTRY_DSN = "YOUR_SENTRY_DSN";
  public static final boolean MANUAL_PRODUCT_INPUT = false;
  public static final boolean MANUAL_LOCATION_INPUT = false;
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bririzo.merp.warehouse.lifetime";

  public static final String DEMO_LOGIN = "";
  public static final String DEMO_PASSWORD = "";
}
