/*
 * Reads back the edition number that LicenseFileWriter records. A relative marker path is resolved
 * against the given folder.
 */
package coldfusion.license;

import java.io.File;
import java.nio.file.Files;

/**
 * Reads the edition recorded in the install's marker file.
 */
final class LicenseStateChecker {

    /** The recorded edition, or 0 when there is none. */
    int checkInstalledEdition(String dir, String markerPath) {
        if (markerPath == null) {
            return 0;
        }
        File marker = new File(markerPath);
        if (!marker.isAbsolute()) {
            marker = new File(dir, markerPath);
        }
        try {
            // Surrounding whitespace is trimmed. A missing file, unreadable file or non-numeric
            // text gives 0, the same as a null path.
            return Integer.parseInt(new String(Files.readAllBytes(marker.toPath()), "UTF-8").trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
