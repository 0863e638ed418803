/*
 * Describes the developer edition. Most answers are fixed, and only validity, the permanence flag
 * and the platform name depend on the wrapped LicenseInfo.
 */
package coldfusion.license;

import coldfusion.util.RB;

final class DeveloperLicense extends LicenseDateUtil {

    LicenseInfo license = null;

    DeveloperLicense() {
        // Zeroed default so every accessor has a non-null license.
        license = new LicenseInfo(0,0,0,false);
    }

    DeveloperLicense(LicenseInfo license) {
        this.license = license;
    }

    boolean isValid()    { return license.isValid(); }
    /**
     * Fixed id, not taken from the key.
     */
    int getEditionId()          { return 11; }
    String getEditionName()       { return RB.getString(this, "License.Edition-d"); }
    boolean isPermanent()        { return license.isTrial(); }
    /**
     * Empty when isValid() is false, otherwise the multi-platform label.
     */
    String getPlatformName()     { return (isValid())? RB.getString(this,"License.Platform.Multi"):""; }
    String getDescription()     { return ""; }
    long getPrice()   { return 10000L; }
    boolean allowsClustering()   { return true; }
    /**
     * Overrides the base default of false; every other base default is kept.
     */
    boolean isUpgradeBlocked()  { return true; }
    int getMaxCpus()   { return 1; }
    boolean isOem()   { return true; }
    boolean isInternal()   { return true; }
    boolean isUnlimitedUsers()   { return true; }
}
