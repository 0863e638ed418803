/*
 * Builds a temporary server root for tests. It writes the given settings to lib/runtime.properties
 * in a temp folder, loads a runtime service from that folder, and adds a logging service that
 * writes to its logs folder; both services are registered in ServiceFactory.
 */
package coldfusion;

import coldfusion.log.LoggingService;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** A server root in a temporary folder, with the runtime service registered on its settings. */
public class TestRoot {

    public static File create(String settings) throws Exception {
        File root = Files.createTempDirectory("cfroot").toFile();
        new File(root, "lib").mkdirs();
        write(new File(root, "lib/runtime.properties"), settings);
        RuntimeServiceImpl runtime = new RuntimeServiceImpl(root);
        runtime.load();
        // The registration is static, so later code sees this root's services until another create
        // replaces them.
        ServiceFactory.setRuntimeService(runtime);
        ServiceFactory.setLoggingService(new LoggingService(new File(root, "logs")));
        return root;
    }

    public static void write(File file, String text) throws IOException {
        // Parent folders are created first, so a nested path can be written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
