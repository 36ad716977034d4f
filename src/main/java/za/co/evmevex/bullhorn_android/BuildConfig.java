package za.co.evmevex.bullhorn_android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "za.co.evmevex.bullhorn_android.chubb";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "chubb";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "1.7";
}
