package com.pelrorio.staff;

/**
 * Automáticamente generado por AGP (Android Gradle Plugin). Solo lectura.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelrorio.staff";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2";
}
