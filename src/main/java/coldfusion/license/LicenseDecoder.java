/*
 * Turns a serial key into a LicenseInfo by decoding it against two license data files and then
 * adjusting the result by the decoded edition code. loadLicenseFile strips dashes and tries the
 * enterprise data with decoder id 185. If that fails, it falls back to the standard data with id
 * 187, leaving version, product code and edition code in the instance fields. buildLicenseInfo
 * then reads those fields, so calls on one instance need to be serialized.
 */
package coldfusion.license;

import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import java.io.IOException;

import serialkey.codec.core.DecodedLicense;
import serialkey.codec.core.KeyDecodeException;
import serialkey.codec.core.SerialKeyDecoder;

final class LicenseDecoder extends LicenseBase {

  private static final int ENTERPRISE_FILE_ID = 185;
  private static final int STANDARD_FILE_ID = 187;

  /**
   * Set by loadLicenseFile and read right after by buildLicenseInfo; it holds the full encoded
   * version, e.g. 11000000.
   */
  int version = 0;
  /**
   * Receives DecodedLicense.productCode, which becomes the LicenseInfo product.
   */
  int userCount = 0;
  /**
   * Edition code from readEditionData, narrowed to int; it selects the switch case in
   * buildLicenseInfo.
   */
  int editionType = 0;

  /**
   * Decodes the key fully and keeps only the valid flag.
   */
  boolean isLicenseValid(String key) {
    LicenseInfo info = buildLicenseInfo(key);
    return info.isValid();
  }

  LicenseInfo decodeLicense(String key) {
    return buildLicenseInfo(key);
  }

  private LicenseInfo buildLicenseInfo(String key) {
    LicenseInfo licenseB = null;
    try {
      loadLicenseFile(key);
    } catch (Throwable t) {
      // Any failure while loading, checked or unchecked, yields an invalid LicenseInfo instead of
      // propagating.
      licenseB = new LicenseInfo(false);
      return licenseB;
    }

    // The new license is valid by default, and majorVersion is version / 1000000, e.g. 11000000
    // gives 11.
    LicenseInfo license = new LicenseInfo(key, version, userCount);
    // Edition codes beginning 1855 set key version 2, and those beginning 1875 set key version 1.
    // Some cases also fix the locale to "en" or "ja", mark a trial with an upgrade target, or mark
    // the license renewable. An unlisted code leaves key version 0 and the universal locale.
    switch (editionType) {
      case 1855121:
        license.setKeyVersion(2);
        break;
      case 1855122:
        license.setKeyVersion(2);
        break;
      case 1855095:
        license.setKeyVersion(2);
        license.setLocale("ja");
        break;
      case 1855096:
        license.setKeyVersion(2);
        license.setLocale("en");
        break;
      case 1855087:
        license.setKeyVersion(2);
        license.setLocale("en");
        break;
      case 1855086:
        license.setKeyVersion(2);
        license.setLocale("ja");
        break;
      case 1855092:
        license.setKeyVersion(2);
        license.setLocale("en");
        license.setTrial(true);
        // The two-int constructor stores its first argument as majorVersion, not product, so this
        // upgrade target has major version 10 and key version 2.
        license.setUpgradeInfo(new LicenseInfo(LicenseInfo.PRODUCT_CODE_10, 2));
        break;
      case 1855091:
        license.setKeyVersion(2);
        license.setLocale("ja");
        license.setTrial(true);
        license.setUpgradeInfo(new LicenseInfo(LicenseInfo.PRODUCT_CODE_10, 2));
        break;
      case 1855094:
        license.setKeyVersion(2);
        license.setLocale("en");
        license.setTrial(true);
        license.setUpgradeInfo(new LicenseInfo(LicenseInfo.PRODUCT_CODE_11, 2));
        break;
      case 1855093:
        license.setKeyVersion(2);
        license.setLocale("ja");
        license.setTrial(true);
        license.setUpgradeInfo(new LicenseInfo(LicenseInfo.PRODUCT_CODE_11, 2));
        break;
      case 1855090:
        license.setKeyVersion(2);
        license.setLocale("en");
        license.setTrial(true);
        // The literal 33 equals EDITION_CODE_33 and becomes the upgrade target's major version,
        // with key version 1.
        license.setUpgradeInfo(new LicenseInfo(33, 1));
        break;
      case 1855089:
        license.setKeyVersion(2);
        license.setLocale("ja");
        license.setTrial(true);
        license.setUpgradeInfo(new LicenseInfo(33, 1));
        break;
      case 1875056:
        license.setKeyVersion(1);
        break;
      case 1875055:
        license.setKeyVersion(1);
        break;
      case 1875034:
        license.setKeyVersion(1);
        license.setLocale("en");
        break;
      case 1875031:
        license.setKeyVersion(1);
        license.setLocale("ja");
        break;
      case 1875030:
        license.setKeyVersion(1);
        license.setLocale("en");
        license.setTrial(true);
        license.setUpgradeInfo(
                new LicenseInfo(LicenseInfo.PRODUCT_CODE_11, 1));
        break;
      case 1875029:
        license.setKeyVersion(1);
        license.setLocale("ja");
        license.setTrial(true);
        license.setUpgradeInfo(
                new LicenseInfo(LicenseInfo.PRODUCT_CODE_11, 1));
        break;
      case 1875028:
        license.setKeyVersion(1);
        license.setLocale("en");
        license.setTrial(true);
        license.setUpgradeInfo(
                new LicenseInfo(LicenseInfo.PRODUCT_CODE_10, 1));
        break;
      case 1875027:
        license.setKeyVersion(1);
        license.setLocale("ja");
        license.setTrial(true);
        license.setUpgradeInfo(
                new LicenseInfo(LicenseInfo.PRODUCT_CODE_10, 1));
        break;
      case 1875023:
        license.setKeyVersion(1);
        license.setLocale("ja");
        break;
      case 1875026:
        license.setKeyVersion(1);
        license.setLocale("en");
        break;
      case 1875021:
        license.setKeyVersion(1);
        license.setRenewable(true);
        break;
    }
    // Every decoded key, whatever its edition code, ends with standard support and the
    // multi-platform id.
    license.setSupportLevel(LicenseInfo.LEVEL_STANDARD);
    license.setPlatformId(LicenseInfo.PLATFORM_MULTI);
    licenseB = license;
    return licenseB;
  }

  // Tries the enterprise license data first and falls back to the standard one.
  private void loadLicenseFile(String key) throws IOException, KeyDecodeException {
    // Dashes are removed first, so "AB-CD" and "ABCD" decode alike; readEditionData also sees the
    // stripped key.
    key = stripDashes(key);
    // A null key, or one that is empty after stripping, fails at once with KeyDecodeException.
    if (key != null && key.length() != 0) {
      byte[] enterpriseBuf;
      // readLicenseData runs outside the try, so any exception it throws skips the standard
      // fallback.
      enterpriseBuf = readLicenseData(key, "coldfusion11_ent.sif");
      SerialKeyDecoder decoder = new SerialKeyDecoder(ENTERPRISE_FILE_ID);
      try {
        DecodedLicense enterpriseLicInfo = decoder.decode(key, enterpriseBuf);
        userCount = enterpriseLicInfo.productCode;
        version = enterpriseLicInfo.version;
        editionType = (int) decoder.readEditionData(key).editionCode;
        // Only version 11000000 is accepted; any other version becomes a decode failure, so the
        // standard data gets tried. The fields are assigned before this check, and the standard
        // attempt overwrites them.
        if (enterpriseLicInfo.version != 11000000) {
          throw new KeyDecodeException(0);
        }
      } catch (KeyDecodeException enterpriseEx) {
        byte[] standardBuf = readLicenseData(key, "coldfusion11_std.sif");
        SerialKeyDecoder standardDecoder = new SerialKeyDecoder(STANDARD_FILE_ID);
        try {
          DecodedLicense standardLicInfo = standardDecoder.decode(key, standardBuf);
          userCount = standardLicInfo.productCode;
          version = standardLicInfo.version;
          editionType = (int) standardDecoder.readEditionData(key).editionCode;
          if (standardLicInfo.version != 11000000) {
            throw new KeyDecodeException(0);
          }
        } catch (KeyDecodeException standardEx) {
          // Both attempts failed, so this logs the invalid-license message for version 11 and
          // rethrows; buildLicenseInfo then returns an invalid license.
          CFLogs.SERVER_LOG.info(RB.getString(this, "LicenseService.message.decode.invalid-license",
                  String.valueOf(11)));
          throw standardEx;
        }
      }
    } else {
      throw new KeyDecodeException(0);
    }
  }

  /**
   * Returns null for null input; otherwise it returns a copy without '-' characters, and other
   * separators such as spaces are kept.
   */
  private String stripDashes(String in) {
    if (in == null) {
      return in;
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < in.length(); i++) {
      char c = in.charAt(i);
      if (c != '-') {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
