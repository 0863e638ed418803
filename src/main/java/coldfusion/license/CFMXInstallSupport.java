package coldfusion.license;

public class CFMXInstallSupport {
    private LicenseInfo key = null;
    private static final String VENDOR = "examplevendor";

    public CFMXInstallSupport(String serial) {
        // Default key so the accessors below have a non-null key when serial is null.
        key = new LicenseInfo(false);
        if(serial != null) {
            // Fall back to the older key formats when the first parser doesn't yield a version 10 key
            key = new LegacyKeyParser().parse(serial);
            // The other two parsers are tried only when the first one's result is non-null and its
            // getMajorVersion() is anything other than 10.
            if (key != null && key.getMajorVersion() != 10) {
                key = new LicenseDecoder().decodeLicense(serial);
                // LicenseKeyParser runs only when the LicenseDecoder result reports isValid() false.
                if (!key.isValid()) {
                    key = new LicenseKeyParser().parse(serial);
                }
            }
        }
    }

    public static boolean isValidKeyPair(CFMXInstallSupport v1, CFMXInstallSupport v2) {
        return checkKeyPair(v1.key, v2.key);
    }

    public boolean isValid() {
        return key.isValid();
    }

    public String getEdition() {
        String edition = null;
        switch(key.getKeyVersion()) {
            case 1: edition = "standard"; break;
            case 2: edition = "enterprise"; break;
            case 3: edition = "reportpack"; break;
            default: break;
        }
        return edition;
    }

    public boolean isExpiringSN() {
        return isValid() && key.isAllowed();
    }

    public boolean isUpgrade() {
        return isValid() && key.isTrial();
    }

    public boolean isDeveloper() {
        return isValid() && (key.getKeyVersion() == 4);
    }

    public boolean isEnterprise() {
        return isValid() && (key.getKeyVersion() == 2);
    }

    public boolean isCFPreviousVer() {
        return isValid() && key.getMajorVersion() == 11;
    }

    public boolean isCFCurrentVer() {
        return isValid() && key.getMajorVersion() == 12;
    }

    public boolean isTrial() {
        return isValid() && key.isRenewable();
    }

    protected static boolean checkKeyPair(LicenseInfo oldKey, LicenseInfo newKey) {
        // The new key must pass isTrial(), the same check isUpgrade uses, or the pair is rejected.
        if(oldKey != null && newKey != null && oldKey.isValid() && newKey.isValid() && newKey.isTrial()) {
            //Only match licenses for same language
            String sysLang = System.getProperty("user.language");
            String licLang = newKey.getLocale();

            // The language check is skipped when either value is null or the license says
            // "universal".
            if(sysLang != null && licLang != null && !licLang.equals("universal") && !licLang.equals(sysLang))
                return false;

            // The old key's getMajorVersion() must be at least 10 and the new key's exactly 12.
            if(oldKey.getMajorVersion() >= 10 && newKey.getMajorVersion() == 12) {
                //Same product type
                if(newKey.getUpgradeInfo().getKeyVersion() == oldKey.getKeyVersion()) {
                    //Enterprise upgrade is refused for these old keys
                    if((newKey.getKeyVersion() == 2) &&
                        (oldKey.isRenewable() || oldKey.isDeveloperEdition() || oldKey.isLocked())
                    ) {
                        return false;
                    }
                    int upgVer = newKey.getUpgradeInfo().getMajorVersion();
                    // 33 accepts any old key with getMajorVersion() of 10, 11 or 12; the other values need an
                    // exact match.
                    if( ( upgVer == 12 && oldKey.getMajorVersion() == 12) ||
                        ( upgVer == 11 && oldKey.getMajorVersion() == 11) ||
                        ( upgVer == 10 && oldKey.getMajorVersion() == 10) ||
                        ( upgVer == 33 && (oldKey.getMajorVersion() == 10 || oldKey.getMajorVersion() == 11 || oldKey.getMajorVersion() == 12))
                    ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void main(String[] args) throws Exception {
        // Missing arguments leave empty serials rather than null.
        String serialCur = "";
        String serialPrev = "";

        if(args.length >= 1) {
            serialCur = args[0];
        }
        if(args.length >= 2) {
            serialPrev = args[1];
        }

        CFMXInstallSupport cursup = new CFMXInstallSupport(serialCur);
        boolean serialGood = cursup.isCFCurrentVer();
        boolean enterpriseSN = cursup.isEnterprise();
        boolean upgradeSN = cursup.isUpgrade();
        boolean prevSerialGood = false;

        if(upgradeSN) {
            // A serial shorter than 4 characters counts as absent, so prevSerialGood stays false.
            if(serialPrev.length() < 4) {
                //No previous serial
            } else {
                CFMXInstallSupport prevsup = new CFMXInstallSupport(serialPrev);
                prevSerialGood = CFMXInstallSupport.isValidKeyPair(prevsup, cursup);
            }
        }
        System.out.println(serialCur+" "+serialPrev);
        System.out.println("SerialGood: "+serialGood+" PrevSerialGood: "+prevSerialGood+" Enterprise: "+enterpriseSN+" Upgrade:"+upgradeSN);
    }
}
