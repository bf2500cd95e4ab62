package ru.nordelix.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.nordelix.android";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 25;
    public static final String VERSION_NAME = "0.6.0-beta4.2";
    public static final int RELEASE_BUILD = 2;
    public static final String RELEASE_LABEL = "Beta 4";
    public static final String API_BASE_URL = "https://api.example/api/android";
}
