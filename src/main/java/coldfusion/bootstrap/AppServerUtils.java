/*
 * Detects the host server by trying to load Jetty's server class from the class path. The answer
 * is worked out again on every call and never cached.
 */
package coldfusion.bootstrap;

/**
 * The kind of host application server that runs the code.
 */
public class AppServerUtils {

    public static final int UNKNOWN = 0;
    public static final int JETTY = 3;

    public static int getAppServerType() {
        try {
            Class.forName("org.eclipse.jetty.server.Server");
            return JETTY;
        } catch (ClassNotFoundException e) {
            return UNKNOWN;
        }
    }

    public static String getAppServerTypeName() {
        return getAppServerType() == JETTY ? "Jetty" : "unknown";
    }
}
