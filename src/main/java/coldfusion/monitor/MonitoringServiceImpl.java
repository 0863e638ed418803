package coldfusion.monitor;

import coldfusion.server.ServiceFactory;

/**
 * The server monitor's view of the main web server.
 */
public class MonitoringServiceImpl {

    /** The main web server's base URL, or "" when it is not known. */
    public static String getBaseWebServerURL() {
        try {
            int port = ServiceFactory.getRuntimeService().getWebPort();
            return port > 0 ? "http://localhost:" + port : "";
        } catch (ServiceFactory.ServiceNotAvailableException e) {
            return "";
        }
    }
}
