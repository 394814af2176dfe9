package ralleren.regencycab;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ralleren.hcc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hccSdk19";
  public static final int VERSION_CODE = 177;
  public static final String VERSION_NAME = "7.83";
  public static final Boolean IS_DCTC_FLAVOR = false;
  public static final Boolean IS_SIP_SUPPORTED = false;
  public static final Integer SERVER_PORT = 2015;
  public static final Boolean Allow_USB_Support = false;
  public static final String SERVER_URL = "dispatch.server.example";
  public static final int FONT_SIZE = 4;
  public static final String SDHS_API_URL = "http://api.server.example/api";
  public static final String FLAVOR_sdk = "sdk19";
  public static final String FLAVOR_releaseName = "hcc";
}
