package com.belrozo.tv;

/** Implementation detail: build configuration constants. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.belrozo.tv";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 3501;
    public static final String VERSION_NAME = "0.35.1";
    public static final String API_BASE_URL = "https://service.example/api/v1/";
    public static final String TMDB_API_KEY = "";
}
