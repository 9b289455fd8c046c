package com.lorletix.ovrmonitormetricsservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.lorletix.ovrmonitormetricsservice";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int BUILD_ID = 1;
  // Exopackage related fields
  public static final boolean IS_EXOPACKAGE = Boolean.parseBoolean("false");
  public static final int EXOPACKAGE_FLAGS = Integer.parseInt("0");

  private BuildConfig() {}
}
