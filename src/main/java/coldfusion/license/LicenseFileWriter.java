/*
 * Writes the edition number as UTF-8 text into a marker file. A relative marker path is resolved
 * against the licence file's folder. Write failures are logged, not thrown.
 */
package coldfusion.license;

import coldfusion.log.CFLogs;

import java.io.File;
import java.nio.file.Files;

/**
 * Records the installed edition in the marker file beside the licence file.
 */
final class LicenseFileWriter {

    static void writeEdition(int edition, File licenseFile, String markerPath) {
        File marker = new File(markerPath);
        if (!marker.isAbsolute()) {
            marker = new File(licenseFile.getParentFile(), markerPath);
        }
        try {
            // Replaces any earlier content; LicenseStateChecker reads the same text back.
            Files.write(marker.toPath(), String.valueOf(edition).getBytes("UTF-8"));
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
        }
    }
}
