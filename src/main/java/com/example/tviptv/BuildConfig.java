package com.example.tviptv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.tviptv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 54;
  public static final String VERSION_NAME = "3.4.8";
  public static final String DELTA_CLOUD_BASE_URL = "https://sync-host.example/api/v1/";
  public static final String DELTA_CLOUD_APP_KEY = "YOUR_APP_KEY";
  public static final boolean DELTA_CLOUD_ALLOW_HTTP = false;
  public static final String DELTA_OFFICIAL_CERT_SHA256 = "087b137d47d35cef9e7e81083c8a7fd6781bd5e4c2234c8b60f794d51e5e3f80";
}
