package com.zalvirio.locate;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.zalvirio.locate";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 16;

  public static final String VERSION_NAME = "1.0.10";

  public static final String KAKAO_API_KEY = "YOUR_KAKAO_API_KEY";
}
