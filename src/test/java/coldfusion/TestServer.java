/*
 * Starts a full server for integration tests from a copy of the server folder, with its default
 * ports changed to free ones. start fills the static root, web and base fields, and open and body
 * then work against the base URL.
 */
package coldfusion;

import coldfusion.bootstrap.ServerMain;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;

/** The server started from a copy of server/ on free ports, as the start command runs it. */
public class TestServer {

    public static File root;
    public static Server web;
    public static String base;

    public static int freePort() throws Exception {
        // Binding to port 0 lets the operating system choose a free port, which is returned once
        // the socket closes.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static void start(String extraSettings) throws Exception {
        root = Files.createTempDirectory("cfserver").toFile();
        Path from = new File("server").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk visits a folder before its contents, so each directory exists before its
            // files are copied into it.
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = root.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        int webPort = freePort();
        File settings = new File(root, "lib/runtime.properties");
        // The replacements match only the stock lines web.port=8500 and license.scan.port=5510;
        // any other value in the copied file stays as it is.
        String text = new String(Files.readAllBytes(settings.toPath()), "UTF-8")
                .replace("web.port=8500", "web.port=" + webPort)
                .replace("license.scan.port=5510", "license.scan.port=" + freePort());
        // extraSettings is appended unchanged after the copied settings.
        TestRoot.write(settings, text + extraSettings);
        File jetty = new File(root, "lib/jetty.xml");
        if (jetty.exists()) {
            String xml = new String(Files.readAllBytes(jetty.toPath()), "UTF-8");
            // Every "5500" in jetty.xml is replaced by one free port.
            TestRoot.write(jetty, xml.replace("5500", String.valueOf(freePort())));
        }
        web = ServerMain.start(root);
        base = "http://localhost:" + webPort;
    }

    public static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a test can check a 3xx response itself.
        c.setInstanceFollowRedirects(false);
        return c;
    }

    public static String body(HttpURLConnection c) throws Exception {
        // Responses of 400 and above are read from the error stream, which may be null, and a null
        // stream gives an empty body.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), "UTF-8");
        }
    }
}
