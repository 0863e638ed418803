/*
 * Decodes current-version keys by passing its own file id and data name to LicenseBase.parseKey;
 * only these two values differ from LegacyKeyParser.
 */
package coldfusion.license;

/**
 * Parses a key of the current version through the outside key decoder. A null, empty or undecodable key gives
 * an invalid info.
 */
final class LicenseKeyParser extends LicenseBase {

    private static final int FILE_ID = 189;

    LicenseInfo parse(String key) {
        return parseKey(key, FILE_ID, "coldfusion12.sif");
    }
}
