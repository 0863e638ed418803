/*
 * Describes the enterprise edition by answering the LicenseDateUtil queries. Validity, the trial
 * flag and the vendor-dependent price come from the wrapped LicenseInfo, while the edition id,
 * clustering, CPU count and the other capability flags are fixed. The no-argument constructor
 * wraps a placeholder LicenseInfo whose product, key version and platform are all 0.
 */
package coldfusion.license;

import coldfusion.util.RB;

public class EnterpriseEdition extends LicenseDateUtil {

  LicenseInfo licenseInfo = null;

  EnterpriseEdition() {
    licenseInfo = new LicenseInfo(0, 0, 0, false);
  }

  EnterpriseEdition(LicenseInfo _i) {
    licenseInfo = _i;
  }

  @Override
  boolean isValid() {
    return licenseInfo.isValid();
  }

  @Override
  int getEditionId() {
    return LicenseInfo.PRODUCT_CODE_12;
  }

  @Override
  String getEditionName() {
    return RB.getString(this, "License.Edition-e");
  }

  @Override
  boolean isPermanent() {
    // Reports the wrapped license's trial flag.
    return licenseInfo.isTrial();
  }

  @Override
  String getPlatformName() {
    // Only a valid license gets the multi-platform label; an invalid one yields an empty string.
    if (isValid()) {
      return RB.getString(this, "License.Platform.Multi");
    } else {
      return "";
    }
  }

  @Override
  String getDescription() {
    return "";
  }

  @Override
  long getPrice() {
    // Developer-edition licenses get the lower price unless the vendor id is exactly "ibm"; the
    // comparison is case-sensitive, so "IBM" still gets 125000.
    if (licenseInfo.isDeveloperEdition() && !(licenseInfo.getVendorId().equals("ibm"))) {
      return 125000;
    }
    return 250000;
  }

  @Override
  boolean allowsClustering() {
    return true;
  }

  @Override
  boolean isInternal() {
    return true;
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
    return true;
  }

  @Override
  boolean isRemoteDeployable() {
    return true;
  }

  @Override
  boolean isSupported() {
    return true;
  }

  @Override
  boolean isUpgradeBlocked() {
    return true;
  }
}
