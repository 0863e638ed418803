/*
 * Describes the professional edition with public overrides of LicenseDateUtil queries. Validity,
 * trial, flagged state, upgrade info, platform label, legacy status and the developer price come
 * from the wrapped LicenseInfo. Edition id 7, the "Warning" status, two CPUs and the capability
 * flags are constants. The no-argument constructor wraps a placeholder LicenseInfo whose product,
 * key version and platform are 0, so its platform label is empty.
 */
package coldfusion.license;

import coldfusion.util.RB;

class ProfessionalEdition extends LicenseDateUtil {

  LicenseInfo licenseInfo = null;

  ProfessionalEdition() {
    licenseInfo = new LicenseInfo(0, 0, 0, false);
  }

  ProfessionalEdition(LicenseInfo _i) {
    licenseInfo = _i;
  }

  @Override
  public boolean isValid() {
    return licenseInfo.isValid();
  }

  @Override
  public int getEditionId() {
    return LicenseInfo.PRODUCT_CODE_7;
  }

  @Override
  public String getEditionName() {
    return RB.getString(this, "License.Edition-p");
  }

  @Override
  public boolean isPermanent() {
    // Returns the trial flag of the wrapped license.
    return licenseInfo.isTrial();
  }

  @Override
  public String getStatus() {
    return "Warning";
  }

  @Override
  public boolean isFlagged() {
    // Flagged follows the wrapped license's OEM bit, even though isOem answers false.
    return licenseInfo.isOem();
  }

  public LicenseInfo getUpgradeInfo() {
    return licenseInfo.getUpgradeInfo();
  }

  @Override
  public String getPlatformName() {
    // Unknown ids, including the default 0, give an empty label rather than an error.
    switch (licenseInfo.getPlatformId()) {
      case LicenseInfo.PLATFORM_WINDOWS:

        return RB.getString(this, "License.Platform.Win");
      case LicenseInfo.PLATFORM_LINUX:

        return RB.getString(this, "License.Platform.Lin");
      case LicenseInfo.PLATFORM_SOLARIS:

        return RB.getString(this, "License.Platform.Sol");
      case LicenseInfo.PLATFORM_HPUX:

        return RB.getString(this, "License.Platform.Hpux");
      case LicenseInfo.PLATFORM_MACOS:

        return RB.getString(this, "License.Platform.Mac");
      case LicenseInfo.PLATFORM_MULTI:

        return RB.getString(this, "License.Platform.Multi");
      default:
        return "";
    }
  }

  @Override
  public String getDescription() {
    return "";
  }

  @Override
  public long getPrice() {
    // Developer-edition keys cost 67500 unless the vendor id is exactly "ibm"; every other license
    // costs 125000.
    if (licenseInfo.isDeveloperEdition() && !(licenseInfo.getVendorId().equals("ibm"))) {
      return 67500;
    }
    return 125000;
  }

  @Override
  public boolean allowsClustering() {
    return false;
  }

  @Override
  public boolean isDeveloper() {
    return false;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  public int getMaxCpus() {
    return 2;
  }

  @Override
  public boolean isOem() {
    return false;
  }

  @Override
  public boolean isActive() {
    return true;
  }

  @Override
  public boolean isUnlimitedUsers() {
    return false;
  }

  @Override
  public boolean isRestricted() {
    return false;
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }

  @Override
  public boolean isSubscription() {
    return false;
  }

  @Override
  public boolean isBundled() {
    return false;
  }

  @Override
  public boolean isLegacyPlatform() {
    // Type 5 counts as legacy; keys from LicenseInfo's three-argument constructor keep type 0.
    return licenseInfo.getLicenseType() == 5;
  }
}
