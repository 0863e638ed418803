/*
 * Edits the connector port in a jetty.xml with a regular expression rather than an XML parser.
 * Each call reads the file again, so nothing is cached. Only the first port setting is read or
 * changed.
 */
package coldfusion.monitor.jetty.xml;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and rewrites the connector's port in the monitoring server's jetty.xml.
 */
public class JettyXmlHandler {

    /**
     * Matches a port Set element whose value is digits with optional whitespace around them.
     * Groups 1 and 3 keep the tags, so a rewrite changes only the number.
     */
    private static final Pattern PORT = Pattern.compile("(<Set\\s+name=\"port\">)\\s*(\\d+)\\s*(</Set>)");

    private final File file;

    private JettyXmlHandler(File file) {
        this.file = file;
    }

    public static JettyXmlHandler getInstance(File file) {
        return new JettyXmlHandler(file);
    }

    private String read() throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public String getPortValue() {
        try {
            Matcher m = PORT.matcher(read());
            return m.find() ? m.group(2) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public void updatePort(String port) throws IOException {
        Matcher m = PORT.matcher(read());
        if (!m.find()) {
            throw new IOException("No connector port in " + file);
        }
        // parseInt throws NumberFormatException for non-numeric input and drops spaces and leading
        // zeros, so " 08500 " is written as 8500; the range is not checked.
        String text = m.replaceFirst("$1" + Integer.parseInt(port.trim()) + "$3");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** https for an SSL connector, else http. */
    public String getProtocol() {
        try {
            // "Ssl" anywhere in the file, even inside a comment, counts as SSL; a read failure
            // gives http.
            return read().contains("Ssl") ? "https" : "http";
        } catch (IOException e) {
            return "http";
        }
    }
}
