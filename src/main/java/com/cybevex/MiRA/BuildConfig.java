package com.cybevex.MiRA;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final long _BUILDINFO_TIMESTAMP = 1753881726040L;
  public static final String APPLICATION_ID = "com.cybevex.MiRA";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.13.431";
  public static final int VERSION_CODE = 1200369;
}
