/*
 * Starts and stops one embedded Jetty server built from jetty.xml in the runtime lib directory,
 * and reads or rewrites the port and protocol stored in that file. The lazily created singleton
 * holds the Server, the last known port and an XML handler bound to the same file. startServer
 * builds a fresh Server through configureServer, which probes the first connector's port by
 * briefly binding it before start is called. updatePort only rewrites the file and the cached
 * port, so a running server keeps its old port until startServer builds it again from the file.
 */
package coldfusion.monitor.jetty.server;

import coldfusion.log.CFLogs;
import coldfusion.monitor.jetty.xml.JettyXmlHandler;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.apache.axis.i18n.RB;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.xml.XmlConfiguration;

/**
 * <p>Title: MonitoringServer.java</p>
 * <p>Description: 
 * This class starts/stops the Jetty Server.
 */

public class MonitoringServer {
	
	/**
	 * Created by the first getInstance call and returned by every later call.
	 */
	private static MonitoringServer instance = null;
	/**
	 * Port of the first connector after configuration, or the value last set by updatePort or read
	 * by getPort; zero until one of these runs.
	 */
	private int serverPort;
	private String protocol;
	private Server server;
	/**
	 * Fixed when the instance is created as jetty.xml inside the runtime lib directory;
	 * configureServer and the XML handler both work on this one file.
	 */
	private File jettyFile = new File(
			ServiceFactory.getRuntimeService().getLibDir(),
			MonitoringServerSettings.JETTY_XML);
	private JettyXmlHandler xmlHandler;
	
	public static MonitoringServer getInstance() {
		if (instance == null) {
			instance = new MonitoringServer();
		}
		return instance;
	}
	
	private MonitoringServer() {
		if (xmlHandler == null) {
			xmlHandler = JettyXmlHandler.getInstance(jettyFile);
		}
	}

	public void startServer() throws Exception {
		
		// A call while the server is starting or running does nothing, so start is never invoked
		// twice on the same Server.
		if (isRunning()) {
			return;
		}
		
		CFLogs.MONITOR_LOG.info(RB.getString(this, "startServerMsg"));
		// configureServer returns null when jetty.xml is missing, and that case is turned into a
		// logged exception below rather than a NullPointerException at start.
		server = configureServer();
		try {
			if(server==null)
			{
			    String error = RB.getString(this, "errorServerStart");
			    CFLogs.SERVER_LOG.error(error);
			    throw new Exception(error);
			}
			server.start();
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
			throw e;
		}
	}

	private Server configureServer() throws Exception{
		Server server = null;
		try {
			if (jettyFile != null && jettyFile.exists()) {
				XmlConfiguration configuration = new XmlConfiguration(
						jettyFile.toURI().toURL());
				if (configuration != null) {
					// configure() builds the Server described by the XML; only the first
					// connector's port is recorded and probed, and other connectors are not
					// checked.
					server = (Server) configuration.configure();
					Connector[] connectors = server.getConnectors();
					if(connectors != null && connectors.length > 0) {
						serverPort = connectors[0].getPort();
						// Throws if the port is taken, which aborts startServer before
						// server.start runs.
						checkIfPortFree(serverPort);
					}
				} else {
					CFLogs.SERVER_LOG.error(RB.getString(this,"noConfgiFoundError"));

				} 
			}
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
			throw e;

		}
		return server;
	}

	private synchronized void checkIfPortFree(final int portToTry)
			throws Exception {
		// With a security manager the socket is opened inside doPrivileged, so callers further up
		// the stack need no socket permission, and the wrapped checked exception is unwrapped and
		// rethrown.
		if (System.getSecurityManager() == null) { // If no security manager,
													// just create
			portCheck(portToTry);
		} else {
			try {
				AccessController.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						portCheck(portToTry);
						return new Integer(0);
					}
				});
			} catch (PrivilegedActionException ex) {
				throw ex.getException();
			}
		}
	}

	private void portCheck(int portToTry) throws IOException {
		// Binding and closing at once shows the port was free at that moment; an IOException here
		// means it is in use.
		ServerSocket soc = new ServerSocket(portToTry);
		soc.close();
	}

	public boolean isRunning() {
		// A server that is still starting counts as running, which keeps startServer and
		// stopServer consistent during startup.
		if (server != null && (server.isRunning() || server.isStarted() || server.isStarting())) {
			return true;
		}
		return false;
	}

	public void stopServer() {
		try {
			if (isRunning()) {
				CFLogs.MONITOR_LOG.info(RB.getString(this, "stopServerMsg"));
				server.stop();
			}
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
		}
	}
	public boolean updatePort(int newPort) throws Exception{
		boolean isChanged = false;
		// The same port returns false without touching the file; a new port must bind freely
		// first, and only then are jetty.xml and the cached value updated.
		if(serverPort != newPort){
			checkIfPortFree(newPort);
			isChanged = true;
			String portStr = Integer.toString(newPort);
			xmlHandler.updatePort(portStr);
			serverPort = newPort;
		}
		return isChanged;
	}
	public int getPort(){
		// Rereads the port from the XML handler on every call and overwrites whatever
		// configureServer or updatePort stored; a non-numeric value throws NumberFormatException.
		serverPort = new Integer(xmlHandler.getPortValue());
		return serverPort;
	}
	public String getProtocol(){
		protocol= xmlHandler.getProtocol();
		return protocol;
	}
}
