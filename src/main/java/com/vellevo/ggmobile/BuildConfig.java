package com.vellevo.ggmobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vellevo.hotelborbollon";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleHotelborbollon";
  public static final int VERSION_CODE = 161;
  public static final String VERSION_NAME = " 8.8.1";
  // Field from product flavor: hotelborbollon
  public static final String FLAVOR_version = "hotelborbollon";
  // Field from product flavor: google
  public static final String FLAVOR_market = "google";
}
