/*
 * Describes the professional edition as a final class with package-private overrides of
 * LicenseDateUtil queries. Validity, trial, flagged state, upgrade info, platform label, legacy
 * status and the developer price come from the wrapped LicenseInfo. The edition id, the "Warning"
 * status and the capability flags are constants. It has no no-argument constructor, so every
 * instance wraps a LicenseInfo supplied by the caller.
 */
package coldfusion.license;

import coldfusion.util.RB;

final class FinalProfessionalEdition extends LicenseDateUtil {

  LicenseInfo licenseInfo = null;

  FinalProfessionalEdition(LicenseInfo _i) {
    licenseInfo = _i;
  }

  @Override
  boolean isValid() {
    return licenseInfo.isValid();
  }

  @Override
  int getEditionId() {
    return LicenseInfo.PRODUCT_CODE_7;
  }

  @Override
  String getEditionName() {
    return RB.getString(this, "License.Edition-p");
  }

  @Override
  boolean isPermanent() {
    return licenseInfo.isTrial();
  }

  @Override
  String getStatus() {
    return "Warning";
  }

  @Override
  boolean isFlagged() {
    // Flagged follows the wrapped license's OEM bit, while isOem below always answers false.
    return licenseInfo.isOem();
  }

  LicenseInfo getUpgradeInfo() {
    return licenseInfo.getUpgradeInfo();
  }

  @Override
  String getPlatformName() {
    // Maps a PLATFORM_* constant to its label key; 0, which is the LicenseInfo default, or any
    // unknown id yields an empty string.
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
  String getDescription() {
    return "";
  }

  @Override
  long getPrice() {
    // Example: a developer-edition license with vendor "websphere" costs 67500, while the same
    // license with vendor "ibm" costs 125000.
    if (licenseInfo.isDeveloperEdition() && !(licenseInfo.getVendorId().equals("ibm"))) {
      return 67500;
    }
    return 125000;
  }

  @Override
  boolean allowsClustering() {
    return false;
  }

  @Override
  boolean isDeveloper() {
    return false;
  }

  @Override
  boolean isInternal() {
    return false;
  }

  @Override
  int getMaxCpus() {
    return 2;
  }

  @Override
  boolean isOem() {
    return false;
  }

  @Override
  boolean isUnlimitedUsers() {
    return false;
  }

  @Override
  boolean isUpgradeBlocked() {
    return false;
  }

  @Override
  boolean isRestricted() {
    return false;
  }

  @Override
  boolean isReadOnly() {
    return false;
  }

  @Override
  boolean isSubscription() {
    return false;
  }

  @Override
  boolean isBundled() {
    return false;
  }

  @Override
  boolean isLegacyPlatform() {
    // License type 5 marks a legacy platform. Licenses built by LicenseInfo's three-argument
    // constructor leave the type at 0, so they never count as legacy.
    return licenseInfo.getLicenseType() == 5;
  }
}
