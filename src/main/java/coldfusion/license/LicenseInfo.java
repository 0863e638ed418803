/*
 * Holds one license's decoded attributes and the constant codes used to describe them. The
 * constructors fill different subsets. The boolean one sets only validity, the two-int one sets
 * major version and key version, and the four- and eight-argument ones set product, key version,
 * platform and vendor data. The two string-keyed ones derive majorVersion from an encoded version.
 * Decoders and validators then adjust the remaining fields through setters, and matches compares
 * product, key version and platform.
 */
package coldfusion.license;

import java.util.Calendar;

public class LicenseInfo {

  public static final int LEVEL_BASIC = 1;
  public static final int LEVEL_STANDARD = 2;
  public static final int LEVEL_ADVANCED = 3;
  public static final int LEVEL_ENTERPRISE = 4;
  public static final String DEVELOPER_LABEL = "Developer";

  public static final int PLATFORM_WINDOWS = 1;
  public static final int PLATFORM_LINUX   = 2;
  public static final int PLATFORM_SOLARIS = 3;
  public static final int PLATFORM_HPUX    = 4;
  public static final int PLATFORM_MACOS   = 5;
  public static final int PLATFORM_MULTI   = 6;

  public static final int PRODUCT_CODE_4  = 4;
  public static final int PRODUCT_CODE_5  = 5;
  public static final int PRODUCT_CODE_6  = 6;
  public static final int PRODUCT_CODE_7  = 7;
  public static final int PRODUCT_CODE_8  = 8;
  public static final int PRODUCT_CODE_9  = 9;
  public static final int PRODUCT_CODE_10 = 10;
  public static final int PRODUCT_CODE_11 = 11;
  public static final int PRODUCT_CODE_12 = 12;

  public static final int ADDON_CODE_12 = 12;
  public static final int ADDON_CODE_11 = 11;
  public static final int ADDON_CODE_10 = 10;

  public static final int EDITION_CODE_33 = 33;

  public static final int VERSION_CODE_12 = 12000000;
  public static final int VERSION_CODE_11 = 11000000;
  public static final int VERSION_CODE_10 = 10000000;

  public static final String UNKNOWN_KEY = "unknown";

  public static final String VENDOR_STANDALONE = "standalone";
  public static final String VENDOR_JRUN = "jrun";
  public static final String VENDOR_WEBSPHERE = "websphere";
  public static final String VENDOR_SUNONE = "sunone";
  public static final String VENDOR_ORACLE = "oracle";
  public static final String VENDOR_WEBLOGIC = "weblogic";
  public static final String UNKNOWN_VENDOR = "unknown";

  public static final String STANDALONE_PRODUCT = "standalone";

  public static final String VENDOR_MACROMEDIA = "macromedia";
  public static final String VENDOR_IBM = "ibm";

  public static final int MODE_SINGLE = 1;
  public static final int MODE_MULTI = 2;

  public static final String LANG_EN = "en";
  public static final String LANG_JA = "ja";
  public static final String LOCALE_UNIVERSAL = "universal";

  /**
   * Defaults to true, so every constructor except the boolean one yields a valid license.
   */
  private boolean valid = true;
  private String key;
  private String serialNumber;
  private int version;
  private int licenseType;
  private int seatCount;
  private int product;
  private boolean trial = false;
  private boolean developerEdition = false;
  private boolean checked = false;
  private int platformId = 0;
  private int keyVersion = 0;
  private boolean renewable = false;
  private boolean locked = false;
  private int userLimit = 0;
  private int serverType = 0;
  /**
   * Both vendor fields start as "unknown", so they are null only if null is passed in.
   */
  private String displayVendor = UNKNOWN_VENDOR;
  private String vendorId = UNKNOWN_VENDOR;
  /**
   * The eight-argument constructor sets this to 1 for a "standalone" display vendor and to 2
   * otherwise.
   */
  private int productGroup = 1;
  private int supportLevel = 0;
  private boolean updateAllowed = false;
  private boolean allowed = false;
  private String locale = LOCALE_UNIVERSAL;
  private Calendar expirationDate = null;
  private int majorVersion = 0;
  private boolean oem = false;
  /**
   * Null unless set by the eight-argument constructor or setUpgradeInfo.
   */
  private LicenseInfo upgradeInfo;

  public String getLocale() {
    return locale;
  }

  public void setLocale(String s) {
    locale = s;
  }

  public boolean isAllowed() {
    return allowed;
  }

  public void setAllowed(boolean _a) {
    allowed = _a;
  }

  public Calendar getExpirationDate() {
    return expirationDate;
  }

  public void setExpirationDate(Calendar cal) {
    expirationDate = cal;
  }

  LicenseInfo(boolean v) {
    valid = v;
  }

  /**
   * The first argument becomes majorVersion, not product, and product and platform stay 0; e.g.
   * (10, 2) gives major version 10 and key version 2.
   */
  LicenseInfo(int version, int key) {
    valid = true;
    majorVersion = version;
    keyVersion = key;
  }

  LicenseInfo(int product, int key, int platform, boolean trial) {
    this.product = product;
    keyVersion = key;
    platformId = platform;
    this.trial = trial;
  }

  LicenseInfo(int product, int key, int platform, String display, String vendor,
          boolean trial, boolean oem, LicenseInfo upg) {
    this.product = product;
    keyVersion = key;
    platformId = platform;
    displayVendor = display;
    vendorId = vendor;
    this.trial = trial;
    this.oem = oem;
    upgradeInfo = upg;
    // Only an exact, case-sensitive "standalone" gives group 1; any other display vendor gives 2,
    // and a null display throws NullPointerException.
    productGroup = (display.equals("standalone") ? 1 : 2);
  }

  LicenseInfo(String key, String serialNumber, int version, int licenseType, int seatCount,
          int product) {
    this.key = key;
    this.serialNumber = serialNumber;
    this.version = version;
    this.licenseType = licenseType;
    this.seatCount = seatCount;
    this.product = product;
    // This constructor divides version by 100, e.g. 1100 gives major version 11, whereas the
    // three-argument constructor divides by 1000000.
    majorVersion = ((this.version) / 100);
    // License type 9 marks a developer edition.
    if ((this.licenseType) == 9) {
      developerEdition = true;
    }
  }

  LicenseInfo(String key, int version, int product) {
    this.key = key;
    this.version = version;
    this.product = product;
    // e.g. 11000000 gives major version 11; serial number, license type and seat count keep their
    // defaults.
    majorVersion = ((this.version) / 1000000);
  }

  /**
   * Ignores vendor, trial and validity, so an invalid license with the same three codes still
   * matches.
   */
  public boolean matches(LicenseInfo b) {
    return product == b.getProduct() && keyVersion == b.getKeyVersion()
            && platformId == b.getPlatformId();
  }

  public void setTrial(boolean trial) {
    this.trial = trial;
  }

  public boolean isTrial() {
    return trial;
  }

  public boolean isValid() {
    return valid;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public void setKeyVersion(int i) {
    keyVersion = i;
  }

  public int getKeyVersion() {
    return keyVersion;
  }

  public void setPlatformId(int i) {
    platformId = i;
  }

  public int getPlatformId() {
    return platformId;
  }

  public void setDisplayVendor(String vendor) {
    displayVendor = vendor;
  }

  public String getDisplayVendor() {
    return displayVendor;
  }

  public void setProductGroup(int p) {
    productGroup = p;
  }

  public int getProductGroup() {
    return productGroup;
  }

  public void setVendorId(String vendor) {
    this.vendorId = vendor;
  }

  public String getVendorId() {
    return vendorId;
  }

  public int getVersion() {
    return version;
  }

  public int getLicenseType() {
    return licenseType;
  }

  public void setSupportLevel(int i) {
    supportLevel = i;
  }

  public int getSupportLevel() {
    return supportLevel;
  }

  public void setUpdateAllowed(boolean i) {
    updateAllowed = i;
  }

  public boolean isUpdateAllowed() {
    return updateAllowed;
  }

  public int getSeatCount() {
    return seatCount;
  }

  public int getProduct() {
    return product;
  }

  public int getMajorVersion() {
    return majorVersion;
  }

  public void setOem(boolean i) {
    oem = i;
  }

  public boolean isOem() {
    return oem;
  }

  public void setUpgradeInfo(LicenseInfo i) {
    upgradeInfo = i;
  }

  public LicenseInfo getUpgradeInfo() {
    return upgradeInfo;
  }

  public void setRenewable(boolean b) {
    renewable = b;
  }

  public boolean isRenewable() {
    return renewable;
  }

  public void setLocked(boolean b) {
    locked = b;
  }

  public boolean isLocked() {
    return locked;
  }

  public void setUserLimit(int i) {
    userLimit = i;
  }

  public int getUserLimit() {
    return userLimit;
  }

  public void setDeveloperEdition(boolean b) {
    developerEdition = b;
  }

  public boolean isDeveloperEdition() {
    return developerEdition;
  }

  public void setChecked(boolean b) {
    checked = b;
  }

  public boolean isChecked() {
    return checked;
  }

  public void setServerType(int serverType) {
    this.serverType = serverType;
  }

  public int getServerType() {
    return serverType;
  }

  @Override
  public String toString() {
    // Pipe-separated dump of valid, key, serial, key version, platform, display vendor, vendor id,
    // version, license type, seats, product and trial, in that order; null strings appear as
    // "null".
    StringBuffer buf = new StringBuffer();
    buf.append(valid);
    buf.append("|");
    buf.append(key);
    buf.append("|");
    buf.append(serialNumber);
    buf.append("|");
    buf.append(keyVersion);
    buf.append("|");
    buf.append(platformId);
    buf.append("|");
    buf.append(displayVendor);
    buf.append("|");
    buf.append(vendorId);
    buf.append("|");
    buf.append(version);
    buf.append("|");
    buf.append(licenseType);
    buf.append("|");
    buf.append(seatCount);
    buf.append("|");
    buf.append(product);
    buf.append("|");
    buf.append(trial);
    return buf.toString();
  }
}
