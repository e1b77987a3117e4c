package one.aml.securekeyboard;

public final class BuildConfig {
    public static final String APPLICATION_ID = "one.aml.securekeyboard";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 10202;
    public static final String VERSION_NAME = "1.2.2";
    public static final String UPDATE_BASE_URL = "https://updates.example";
}
