/*
 * Checks report pack serial keys against a small table of known products and a requested vendor.
 * The constructor registers four product codes through addKey. parseSerialKey builds a LicenseInfo
 * from the key, checks the first three characters of its serial number, and copies trial, OEM,
 * upgrade and vendor data from the matching table entry. validateKey and getKeyInfo then accept
 * the key only if that entry's vendor matches the request.
 */
package coldfusion.license;

public class ReportPackValidator extends LicenseBase {

  public ReportPackValidator() {
    addDefaultKeys();
  }

  private void addDefaultKeys() {
    // Every entry uses "standalone" for both vendor strings and an invalid LicenseInfo as its last
    // argument.
    addKey(758, 3, 6, "standalone", "standalone", false, false, new LicenseInfo(false));
    addKey(151, 3, 6, "standalone", "standalone", false, false, new LicenseInfo(false));
    addKey(767, 3, 6, "standalone", "standalone", false, true, new LicenseInfo(false));
    addKey(378, 3, 6, "standalone", "standalone", false, true, new LicenseInfo(false));
  }

  /**
   * Returns true only when the key parses, its product is known and the vendor matches.
   */
  public boolean validateKey(String key, String vendor) {
    logMessage("validating report pack key, vendor: " + vendorDisplayName(vendor));
    LicenseInfo info = parseSerialKey(key);
    if (matchesVendor(info, vendor)) {
      return info.isValid();
    }
    return false;
  }

  public LicenseInfo getKeyInfo(String key, String vendor) {
    logMessage("getting info for report pack key, vendor: "
            + vendorDisplayName(vendor));
    LicenseInfo license = parseSerialKey(key);
    if (matchesVendor(license, vendor)) {
      return license;
    }
    // A vendor mismatch returns a fresh invalid LicenseInfo rather than the parsed one, so callers
    // never see the details of a key meant for another vendor.
    return new LicenseInfo(false);
  }

  /**
   * Only the requested vendor is lowercased. For example, a known entry with vendor "standalone"
   * accepts "Standalone" or "MACROMEDIA", but a known vendor containing capitals can never match.
   */
  private boolean matchesVendor(LicenseInfo info, String vendor) {
    LicenseInfo known = findKnownLicense(info.getProduct());
    if (known != null) {
      String knownVendor = known.getVendorId();
      String requestedVendor = vendor.toLowerCase();
      if (knownVendor.equals(requestedVendor)) {
        return true;
      }
      // "standalone" and "macromedia" are accepted in place of each other
      if ((knownVendor.equals("standalone") && requestedVendor.equals("macromedia"))) {
        return true;
      }
      if ((knownVendor.equals("macromedia") && requestedVendor.equals("standalone"))) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  private LicenseInfo parseSerialKey(String serialKey) {
    LicenseInfo license = createLicense(serialKey);
    // An invalid result from createLicense is returned as is, before its serial number is read.
    if (!license.isValid()) {
      return license;
    }
    // The serial number must start with C or c, but the later letters are compared
    // case-sensitively, so a lowercase second or third letter is rejected. A serial shorter than
    // three characters throws StringIndexOutOfBoundsException.
    if (!(license.getSerialNumber().substring(0, 1).equalsIgnoreCase("C"))) {
      logMessage("CF70: Not a ColdFusion serial key");
      return new LicenseInfo(false);
    }
    int keyVersion;
    // The second letter picks the key version: R gives 3, E or F gives 2, and P gives 1.
    switch (license.getSerialNumber().charAt(1)) {
      case 'R':
        keyVersion = 3;
        break;
      case 'E':
        keyVersion = 2;
        break;
      case 'F':
        keyVersion = 2;
        break;
      case 'P':
        keyVersion = 1;
        break;
      default:
        logMessage("Not a ColdFusion serial key");
        return new LicenseInfo(false);
    }
    license.setKeyVersion(keyVersion);
    // License type 0 gets standard support, types 1, 2 and 6 become renewable, and type 4 allows
    // updates; other types change nothing.
    switch (license.getLicenseType()) {
      case 0:
        license.setSupportLevel(LicenseInfo.LEVEL_STANDARD);
        break;
      case 1:
        license.setRenewable(true);
        break;
      case 2:
        license.setRenewable(true);
        break;
      case 6:
        license.setRenewable(true);
        break;
      case 4:
        license.setUpdateAllowed(true);
        break;
    }

    int platform;
    // The third letter picks the platform, e.g. a serial starting "CRD" gives key version 3 on the
    // multi-platform id 6.
    switch (license.getSerialNumber().charAt(2)) {
      case 'W':
        platform = LicenseInfo.PLATFORM_WINDOWS;
        break;
      case 'L':
        platform = LicenseInfo.PLATFORM_LINUX;
        break;
      case 'S':
        platform = LicenseInfo.PLATFORM_SOLARIS;
        break;
      case 'H':
        platform = LicenseInfo.PLATFORM_HPUX;
        break;
      case 'M':
        platform = LicenseInfo.PLATFORM_MACOS;
        break;
      case 'D':
        platform = LicenseInfo.PLATFORM_MULTI;
        break;
      default:
        logMessage("Not a ColdFusion platform");
        return new LicenseInfo(false);
    }
    license.setPlatformId(platform);
    LicenseInfo known = findKnownLicense(license.getProduct());
    if (known != null) {
      // The key must agree with the known entry on both key version and platform; otherwise it is
      // rejected even though its product is known.
      if (known.getKeyVersion() == license.getKeyVersion()
              && known.getPlatformId() == license.getPlatformId()) {
        license.setTrial(known.isTrial());
        license.setOem(known.isOem());
        license.setUpgradeInfo(known.getUpgradeInfo());
        license.setDisplayVendor(known.getDisplayVendor());
        license.setVendorId(known.getVendorId());
        license.setProductGroup(known.getProductGroup());
        return license;
      } else {
        return new LicenseInfo(false);
      }
    } else {
      return new LicenseInfo(false);
    }
  }
}
