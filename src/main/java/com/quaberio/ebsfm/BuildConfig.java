package com.quaberio.ebsfm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.quaberio.angkasafm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "angkasa";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "2.2";
  public static final String METADATA_ACTION = "angkasa.METADATA";
  public static final String AUDIO_VOLUME_ACTION = "angkasa.AUDIO_VOLUME_ACTION";
  public static final String AUDIO_STREAM_ACTION = "angkasa.AUDIO_STREAM";
  public static final String STOP_ACTION = "angkasa.STOP_ACTION";
  public static final int DEFAULT_THEME = 8;
  public static final boolean SPLASH_BG = false;
  public static final String SPLASH_BG_COLOR = "#ffffff";

}
