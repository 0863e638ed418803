package coldfusion.license;

public class CFMXInstallSupport {
    private p key = null;
    private static final String VENDOR = "examplevendor";

    public CFMXInstallSupport(String serial) {
        // Default key so the accessors below have a non-null key when serial is null.
        key = new p(false);
        if(serial != null) {
            // Fall back to the older key formats when the first parser doesn't yield a version 10 key
            key = new v().c(serial);
            // The other two parsers are tried only when the first one's result is non-null and its
            // l() is anything other than 10.
            if (key != null && key.l() != 10) {
                key = new n().else_(serial);
                // The d parser runs only when the n parser's result reports h() false.
                if (!key.h()) {
                    key = new d().h(serial);
                }
            }
        }
    }

    public static boolean isValidKeyPair(CFMXInstallSupport v1, CFMXInstallSupport v2) {
        return checkKeyPair(v1.key, v2.key);
    }

    public boolean isValid() {
        return key.h();
    }

    public String getEdition() {
        String edition = null;
        switch(key.k()) {
            case 1: edition = "standard"; break;
            case 2: edition = "enterprise"; break;
            case 3: edition = "reportpack"; break;
            default: break;
        }
        return edition;
    }

    public boolean isExpiringSN() {
        return isValid() && key.char_();
    }

    public boolean isUpgrade() {
        return isValid() && key.f();
    }

    public boolean isDeveloper() {
        return isValid() && (key.k() == 4);
    }

    public boolean isEnterprise() {
        return isValid() && (key.k() == 2);
    }

    public boolean isCFPreviousVer() {
        return isValid() && key.l() == 11;
    }

    public boolean isCFCurrentVer() {
        return isValid() && key.l() == 12;
    }

    public boolean isTrial() {
        return isValid() && key.b();
    }

    protected static boolean checkKeyPair(p oldKey, p newKey) {
        // The new key must pass f(), the same check isUpgrade uses, or the pair is rejected.
        if(oldKey != null && newKey != null && oldKey.h() && newKey.h() && newKey.f()) {
            //Only match licenses for same language
            String sysLang = System.getProperty("user.language");
            String licLang = newKey.try_();

            // The language check is skipped when either value is null or the license says
            // "universal".
            if(sysLang != null && licLang != null && !licLang.equals("universal") && !licLang.equals(sysLang))
                return false;

            // The old key's l() must be at least 10 and the new key's exactly 12.
            if(oldKey.l() >= 10 && newKey.l() == 12) {
                //Same product type
                if(newKey.void_().k() == oldKey.k()) {
                    //Enterprise upgrade is refused for these old keys
                    if((newKey.k() == 2) &&
                        (oldKey.b() || oldKey.if__5() || oldKey.byte__2())
                    ) {
                        return false;
                    }
                    int upgVer = newKey.void_().l();
                    // 33 accepts any old key with l() of 10, 11 or 12; the other values need an
                    // exact match.
                    if( ( upgVer == 12 && oldKey.l() == 12) ||
                        ( upgVer == 11 && oldKey.l() == 11) ||
                        ( upgVer == 10 && oldKey.l() == 10) ||
                        ( upgVer == 33 && (oldKey.l() == 10 || oldKey.l() == 11 || oldKey.l() == 12))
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
