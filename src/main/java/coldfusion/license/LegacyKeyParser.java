/*
 * Decodes older-version keys by passing its own file id and data name to LicenseBase.parseKey.
 */
package coldfusion.license;

/**
 * Parses a key of an older version through the outside key decoder. A null, empty or undecodable key gives
 * an invalid info.
 */
final class LegacyKeyParser extends LicenseBase {

    private static final int FILE_ID = 183;

    LicenseInfo parse(String key) {
        return parseKey(key, FILE_ID, "coldfusion10.sif");
    }
}
