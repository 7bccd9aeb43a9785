package com.vellelor.xincao.likan;

/**
 * 构建配置常量
 */
public final class BuildConfig {
  public static final boolean DEBUG_ENABLED = false;
  public static final String BUILD_TYPE = "publish";
  public static final int VERSION_NUMBER = 7260300;
  public static final String BUILD_ID = "17260064";
  public static final String VERSION_STRING = "7.26.2";
  public static final String CHANNEL_ID = "172003";
  public static final int VERSION_CODE = 72603;
  public static final String FLAVOR = "";
  public static final String VERSION_NAME = "7.26.2";
  public static final boolean LOGGING_ENABLED = false;
  public static final String APP_NAME = "LiKan";
  public static final String PACKAGE_NAME = "com.vellelor.xincao.likan";
  public static final int SCHEMA_VERSION = 3;
  public static final boolean STRICT_MODE = false;
  public static final boolean TEST_MODE = false;
}
