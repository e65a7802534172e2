package uni.UNI84E79BC;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNI84E79BC";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 68;
  public static final String VERSION_NAME = "1.0.68";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "38344537394243";
}
