/*
 * Boots the server from one root folder. It sets up logging, then registers the runtime, security,
 * licence, scheduler and cron services in ServiceFactory. It then serves wwwroot with Jetty and
 * starts the monitoring server. Order matters because later steps read earlier services; for
 * example, the web port comes from the runtime service.
 */
package coldfusion.bootstrap;

import coldfusion.flex.ColdFusionMessageBrokerServlet;
import coldfusion.license.LicenseServiceImpl;
import coldfusion.log.LoggingService;
import coldfusion.monitor.jetty.server.MonitoringServer;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.scheduling.CronServiceImpl;
import coldfusion.server.SchedulerServiceImpl;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The start of the server: args[0] is the server root folder.
 */
public class ServerMain {

    public static void main(String[] args) throws Exception {
        // Blocks until the Jetty server stops. A missing args[0] throws
        // ArrayIndexOutOfBoundsException.
        start(new File(args[0])).join();
    }

    /** Creates, registers and loads the services, then starts the web server and the monitoring server. */
    public static Server start(File root) throws Exception {
        // Resolved once against the working directory, so the logs, lib and wwwroot paths built
        // below are absolute.
        root = root.getAbsoluteFile();
        LoggingService logging = new LoggingService(new File(root, "logs"));
        ServiceFactory.setLoggingService(logging);
        // Asking for each name once opens its NAME.log file. Java loggers are shared by name, so
        // the static CFLogs loggers of these names write to the same files.
        logging.getLogger("server");
        logging.getLogger("monitor");
        logging.getLogger("application");

        RuntimeServiceImpl runtime = new RuntimeServiceImpl(root);
        // Loaded before the web server is built, since the port read below comes from it.
        runtime.load();
        ServiceFactory.setRuntimeService(runtime);
        ServiceFactory.setSecurityService(new SecurityService());
        LicenseServiceImpl license = new LicenseServiceImpl(new File(root, "lib/license.properties"));
        ServiceFactory.setLicenseService(license);
        license.load();
        ServiceFactory.setSchedulerService(new SchedulerServiceImpl());
        File schedulerFile = new File(root, "lib/scheduler.dat");
        CronServiceImpl cron = new CronServiceImpl(schedulerFile);
        // On first start there is no scheduler file, so the new instance is stored first and the
        // following load finds a file to read.
        if (!schedulerFile.exists()) {
            cron.store();
        }
        cron.load();
        ServiceFactory.setCronService(cron);

        Server web = new Server(runtime.getWebPort());
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.setResourceBase(new File(root, "wwwroot").getPath());
        // Jetty refuses requests for these folders instead of serving them from wwwroot.
        context.setProtectedTargets(new String[] {"/WEB-INF", "/META-INF"});
        context.addServlet(CfmServlet.class, "*.cfm");
        context.addServlet(CfmServlet.class, "*.cfc");
        ServletHolder broker = context.addServlet(ColdFusionMessageBrokerServlet.class, "/flex2gateway/*");
        broker.setInitParameter("services.configuration.file", "/WEB-INF/flex/services-config.xml");
        // A non-negative init order makes Jetty start the broker with the context rather than on
        // its first request. This means its static instance and context are set before other code
        // asks for them.
        broker.setInitOrder(1);
        // Requests that no more specific mapping matches fall through to static files under the
        // resource base.
        context.addServlet(DefaultServlet.class, "/");
        web.setHandler(context);
        web.start();
        // Started after web.start, so the broker servlet is already initialised by then.
        MonitoringServer.getInstance().startServer();
        return web;
    }
}
