/*
 * Shared key decoding for the parsers. The named licence data is read from the runtime's lib
 * folder if the file exists there, otherwise as a class-path resource beside this class. The data
 * and the key then go to the decoder. Every failure, missing data included, becomes an invalid
 * LicenseInfo instead of an exception.
 */
package coldfusion.license;

import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import serialkey.codec.core.DecodedLicense;
import serialkey.codec.core.SerialKeyDecoder;

/**
 * The base of the key decoders: the licence data that a key is decoded against.
 */
abstract class LicenseBase {

    /** The named licence data, from the lib folder or else the class path. */
    byte[] readLicenseData(String key, String name) throws IOException {
        try {
            // A file in the lib folder takes precedence over a class-path resource of the same
            // name.
            File file = new File(ServiceFactory.getRuntimeService().getLibDir(), name);
            if (file.isFile()) {
                return Files.readAllBytes(file.toPath());
            }
        } catch (ServiceFactory.ServiceNotAvailableException e) {
            // no lib folder: only the class path is looked at
        }
        // A bare resource name resolves relative to this class's package folder.
        try (InputStream in = LicenseBase.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new FileNotFoundException(name);
            }
            return in.readAllBytes();
        }
    }

    /** Decodes a key against the named licence data; a null, empty or undecodable key is invalid. */
    LicenseInfo parseKey(String key, int fileId, String dataName) {
        // Keys of only whitespace count as empty.
        if (key == null || key.trim().length() == 0) {
            return new LicenseInfo(false);
        }
        try {
            SerialKeyDecoder decoder = new SerialKeyDecoder(fileId);
            DecodedLicense decoded = decoder.decode(key, readLicenseData(key, dataName));
            LicenseInfo info = new LicenseInfo(key, decoded.version, decoded.productCode);
            // A second decoder pass reads the edition code, which is stored as the key version.
            info.setKeyVersion((int) decoder.readEditionData(key).editionCode);
            return info;
        } catch (Exception e) {
            return new LicenseInfo(false);
        }
    }

    /** A stored field in its older form, which is taken as it was stored. */
    static String decode(String stored) {
        return stored;
    }
}
