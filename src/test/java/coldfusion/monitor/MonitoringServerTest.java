/*
 * Starts the main test server and reaches the monitoring server on its own port. The tests check
 * that it serves launch pages, monitor resources and crossdomain.xml, and that it answers 400 to
 * unknown paths, unknown file types and ".." escapes. They also check that it redirects help to
 * the main server using the request's host, and that it answers an AMF ping as the main server
 * does. Further tests cover port updates, which rewrite jetty.xml and refuse a busy port, and the
 * message shown to a Standard edition. The monitoring server is stopped before the web server at
 * the end.
 */
package coldfusion.monitor;

import static org.junit.Assert.*;

import coldfusion.TestServer;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.monitor.jetty.server.MonitoringServer;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;

import flex.messaging.io.MessageIOConstants;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.CommandMessage;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MonitoringServerTest {

    /**
     * Base URL of the monitoring server, built from the port it reports after the main server has
     * started.
     */
    static String monitor;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start("");
        monitor = "http://localhost:" + MonitoringServer.getInstance().getPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        MonitoringServer.getInstance().stopServer();
        // Stopping must leave the singleton reporting not running before the main server goes
        // down.
        assertFalse(MonitoringServer.getInstance().isRunning());
        TestServer.web.stop();
    }

    static HttpURLConnection get(String path) throws Exception {
        return TestServer.open(monitor + path);
    }

    @Test
    public void servesLaunchPagesMonitorFilesAndCrossDomain() throws Exception {
        assertTrue(MonitoringServer.getInstance().isRunning());
        assertEquals("http", MonitoringServer.getInstance().getProtocol());
        HttpURLConnection launch = get("/CFIDE/administrator/monitor/launch-monitor.cfm");
        assertEquals(200, launch.getResponseCode());
        assertTrue(launch.getContentType().startsWith("text/html"));
        HttpURLConnection xml = get("/CFIDE/administrator/monitor/localisedvariables.cfm");
        assertEquals(200, xml.getResponseCode());
        // The body is trimmed so surrounding whitespace does not affect the comparison.
        assertEquals("<resources/>", TestServer.body(xml).trim());
        HttpURLConnection cross = get("/crossdomain.xml");
        assertTrue(TestServer.body(cross).contains("cross-domain-policy"));
    }

    @Test
    public void refusesUnknownPathsTypesAndEscapes() throws Exception {
        // These cover a path outside the monitor folder, a file type that is not served, and a
        // ".." segment that would leave the folder. All three get 400 rather than 404.
        assertEquals(400, get("/other").getResponseCode());
        assertEquals(400, get("/CFIDE/administrator/monitor/tool.exe").getResponseCode());
        assertEquals(400, get("/CFIDE/administrator/monitor/../secret.html").getResponseCode());
    }

    @Test
    public void helpRedirectsToTheMainServerWithTheRequestHost() throws Exception {
        HttpURLConnection help = TestServer.open(monitor.replace("localhost", "127.0.0.1") + "/CFIDE/administrator/help/index.html?a=1");
        assertEquals(302, help.getResponseCode());
        assertEquals(TestServer.base.replace("localhost", "127.0.0.1") + "/CFIDE/administrator/help/index.html?a=1",
                help.getHeaderField("Location"));
    }

    @Test
    public void amfPingIsAnsweredThroughBothServers() throws Exception {
        // The same AMF3 client ping goes to both servers, and each must answer with an
        // AcknowledgeMessage.
        for (String base : new String[] {monitor, TestServer.base}) {
            AMFConnection amf = new AMFConnection();
            amf.setObjectEncoding(MessageIOConstants.AMF3);
            amf.connect(base + "/flex2gateway/");
            CommandMessage ping = new CommandMessage(CommandMessage.CLIENT_PING_OPERATION);
            // nanoTime keeps the message id different on each call.
            ping.setMessageId("ping-" + System.nanoTime());
            Object answer = amf.call("null", ping);
            amf.close();
            assertTrue(String.valueOf(answer), answer instanceof AcknowledgeMessage);
        }
    }

    @Test
    public void updatePortRewritesJettyXmlAndRefusesAPortInUse() throws Exception {
        MonitoringServer server = MonitoringServer.getInstance();
        int free = TestServer.freePort();
        // A free port is accepted and written into lib/jetty.xml as the port setting.
        assertTrue(server.updatePort(free));
        String xml = new String(Files.readAllBytes(new File(TestServer.root, "lib/jetty.xml").toPath()));
        assertTrue(xml.contains("<Set name=\"port\">" + free + "</Set>"));
        // The ServerSocket holds an OS-chosen port open during the call, so updatePort must throw
        // IOException and leave getPort at the previously accepted value.
        try (ServerSocket busy = new ServerSocket(0)) {
            try {
                server.updatePort(busy.getLocalPort());
                fail();
            } catch (java.io.IOException expected) {
            }
        }
        assertEquals(free, server.getPort());
    }

    @Test
    public void aStandardEditionGetsTheEditionMessage() throws Exception {
        LicenseService real = ServiceFactory.getLicenseService();
        // An anonymous LicenseService that reports Standard replaces the real one.
        // onEditionChanged lets the router see the change before the page is requested.
        ServiceFactory.setLicenseService(new LicenseService() {
            public boolean isStandard() {
                return true;
            }
        });
        FeatureRouter.getInstance().onEditionChanged();
        try {
            assertTrue(TestServer.body(get("/CFIDE/administrator/monitor/launch-monitor.cfm"))
                    .contains("Server monitoring is not available in this edition."));
        } finally {
            // The real service is restored and the router notified again in finally, so later
            // tests run against the real edition.
            ServiceFactory.setLicenseService(real);
            FeatureRouter.getInstance().onEditionChanged();
        }
    }
}
