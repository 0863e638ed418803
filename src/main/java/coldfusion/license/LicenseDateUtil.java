/*
 * Base of the editions: the abstract questions every edition must answer, defaults of false or
 * empty for the rest, and a reversible coding of the install time.
 */
package coldfusion.license;

import java.util.Date;

/**
 * The base of the editions: what an edition allows, and the encoding of the install date.
 */
abstract class LicenseDateUtil {

    private static final long DATE_MASK = 0x5DEECE66DL;

    /** The install code of a time. */
    static long encodeDate(long time) {
        // XOR with a fixed mask undoes itself, so decodeDate(encodeDate(t)) gives back t for every
        // long with no loss and no range check.
        return time ^ DATE_MASK;
    }

    /** The time of an install code. */
    static Date decodeDate(long code) {
        return new Date(code ^ DATE_MASK);
    }

    abstract boolean isValid();

    abstract int getEditionId();

    abstract String getEditionName();

    abstract boolean isPermanent();

    abstract String getPlatformName();

    abstract String getDescription();

    abstract long getPrice();

    abstract boolean allowsClustering();

    abstract boolean isInternal();

    abstract int getMaxCpus();

    abstract boolean isOem();

    abstract boolean isUnlimitedUsers();

    /**
     * The defaults below are all off or empty, and an edition overrides only what it turns on.
     */
    String getStatus() {
        return "";
    }

    boolean isFlagged() {
        return false;
    }

    boolean isDeveloper() {
        return false;
    }

    boolean isActive() {
        return false;
    }

    boolean isRestricted() {
        return false;
    }

    boolean isReadOnly() {
        return false;
    }

    boolean isSubscription() {
        return false;
    }

    boolean isBundled() {
        return false;
    }

    boolean isLegacyPlatform() {
        return false;
    }

    boolean isRemoteDeployable() {
        return false;
    }

    boolean isSupported() {
        return false;
    }

    boolean isUpgradeBlocked() {
        return false;
    }

    boolean isVolume() {
        return false;
    }

    boolean allowSandboxSecurity() {
        return false;
    }

    boolean allowEventService() {
        return false;
    }
}
