/*
 * Holds the string constants shared by the monitoring server and servlet: the jetty.xml file name,
 * the request path prefixes the servlet routes on, the per-language resource files it serves, and
 * the wrapper for its HTML messages.
 */
package coldfusion.monitor.jetty.server;

/**
 * <p>Title: MonitoringServerSettings.java</p>
 * <p>Description: Constants used in MonitoringServer.
 * Most of the constants are actual request/resource name coming as request
 * to this server from browser.
 * 
 */

public class MonitoringServerSettings {
	public static final String HTML = ".html";
	public static final String JETTY_XML = "jetty.xml";
	public static final String FLEX2GATEWAY = "/flex2gateway";
	public static final String CROSSDOMAIN_XML = "/crossdomain.xml";
	/**
	 * Resolved against the runtime root directory, not the web context, when answering
	 * /crossdomain.xml.
	 */
	public static final String JETTYCROSSDOMAIN_XML = "/MonitoringServer/crossdomain.xml";
	public static final String CFIDE_ADMINISTRATOR_HELP="/CFIDE/administrator/help";
	/**
	 * Matched exactly, ignoring case, and redirected to the web server instead of being served
	 * from disk.
	 */
	public static final String DISPALYSNAPSHOT_REQ = "/CFIDE/administrator/monitor/display_snapshot.cfm";
	public static final String CFIDE_ADMINISTRATOR_MONITOR="/CFIDE/administrator/monitor";
	public static final String SLASH="/";
	/**
	 * Served in place of localisedvariables.cfm; the _en files go to clients whose locale language
	 * is English and the _jp files to every other language.
	 */
	public static final String EN_RESOURCE_FILE="/CFIDE/administrator/monitor/smresource_en.xml";
	public static final String JA_RESOURCE_FILE="/CFIDE/administrator/monitor/smresource_jp.xml";
	public static final String EN_MULTISERVER_RESOURCE_FILE="/CFIDE/administrator/monitor/multiserver_resource_en.xml";
	public static final String JA_MULTISERVER_RESOURCE_FILE="/CFIDE/administrator/monitor/multiserver_resource_jp.xml";
	public static final String LOCALISEDVARIABLES_MULTISERVER_CFM="localisedvariables-multiserver.cfm";
	public static final String LOCALISEDVARIABLES_CFM="localisedvariables.cfm";
	/**
	 * Any request path starting with this prefix is answered with this prefix plus .html.
	 */
	public static final String LAUNCH_MONITOR_FILENAME = "/CFIDE/administrator/monitor/launch-monitor";
	public static final String LAUNCH_MULTIMONITOR_FILENAME = "/CFIDE/administrator/monitor/launch-multiservermonitor";
	//common
	public static final String TRUE ="true";
	//html constants
	public static final String HTML_RESP_STARTSTR = "<html><body><br/><br/> <b>";
	public static final String HTML_RESP_ENDSTR = "</b></body></html>";
}
