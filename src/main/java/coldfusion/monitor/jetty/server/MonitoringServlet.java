/*
 * Answers every request on the monitoring Jetty port. After an edition check it forwards
 * /flex2gateway calls to the app server's message broker servlet, and serves monitor pages,
 * scripts, SWF and localized XML from the CFIDE monitor directory. service copies the broker's
 * context attributes into this context when it has none, then routes by URI prefix. File requests
 * pass extension, canonical-path and parent-folder checks in handleCFIDERequests and sendResponse
 * before bytes are streamed. Help pages and the snapshot page are redirected to the web server URL
 * with the host rewritten to the one the client used; failures end as status 400 or short HTML
 * messages.
 */
package coldfusion.monitor.jetty.server;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.flex.ColdFusionMessageBrokerServlet;
import coldfusion.log.CFLogs;
import coldfusion.monitor.MonitoringServiceImpl;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.i18n.RB;

/**
 * <p>Title: MonitoringServlet.java</p>
 * <p>Description: 
 * This class is assigned to service incoming requests on the port mentioned in jetty.xml for Monitoring Server.
 * Flash remoting requests are routed to the app server's broker servlet from this class. Apart from that this
 * class also serves the html, js, swf and xml files required by monitoring pages.
 */

public class MonitoringServlet extends HttpServlet{
	
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared by all requests; fetched on the first request that passes the edition check, and
	 * handleFlashRemotingReq sends a relaunch message while it is still null.
	 */
	private static ColdFusionMessageBrokerServlet brokerServletInstance = null;
	//Handling all requests 
	//from CFIDE/administrator/monitor and flex2gateway is routed to this base servlet
	@Override
	protected void service(HttpServletRequest request,HttpServletResponse response){
		//first check if the feature is allowed or not
		//if it is not allowed send the error msg to browser and return from here
		if(!FeatureRouter.getInstance().isFeatureAllowed(EFRConstants.server_monitoring_and_api)){
			// Requests in an edition without server monitoring get an HTML message with the
			// default status, not an error code.
			String errorMsg = RB.getString(this, "editionErrorMsg");
			CFLogs.MONITOR_LOG.error(errorMsg);
			handleHtmlResp(response, errorMsg);
			return ;
		}

		if(brokerServletInstance == null){
			//first request: log the port and get the broker servlet
			CFLogs.MONITOR_LOG.info(RB.getString(this, "firstReqMsg")+" "+MonitoringServer.getInstance().getPort());
			brokerServletInstance = ColdFusionMessageBrokerServlet.getInstance();
		}
		// getSession() creates a session if none exists, here only to reach the servlet context.
		ServletContext context = request.getSession().getServletContext();
		// An empty attribute set marks a fresh context; once any attribute exists the broker
		// attributes are not copied again.
		boolean attrPresent = context.getAttributeNames().hasMoreElements();

		if (!attrPresent) {
		    setupContext(context);
		}		
		String requestURI = request.getRequestURI();
		// Monitor, help and crossdomain paths go to the file or redirect handler, /flex2gateway
		// goes to the broker, and anything else gets 400.
		if (requestURI != null &&
			(requestURI.startsWith(MonitoringServerSettings.CFIDE_ADMINISTRATOR_MONITOR)
			|| requestURI.startsWith(MonitoringServerSettings.CFIDE_ADMINISTRATOR_HELP)
			|| requestURI.startsWith(MonitoringServerSettings.CROSSDOMAIN_XML))) {
			//The requests coming from /CFIDE/administrator/monitor are for monitor pages only
			String servername = request.getServerName();
			handleCFIDERequests(response, requestURI, request.getQueryString(),servername,request.getLocale());
		} else if(requestURI.startsWith(MonitoringServerSettings.FLEX2GATEWAY)){
			//these requests are for flash remoting
			handleFlashRemotingReq(request, response);
		}else{
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}		
	}
	
	private void handleCFIDERequests(HttpServletResponse response,
			String requestURI, String query,String servername,Locale clientLocale) {
		String fileName=requestURI;
		if(fileName==null){
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		String fileLowerName=fileName.toLowerCase();
		// The lower-cased name is used for the suffix tests so mixed-case names also match, while
		// the prefix tests below stay case-sensitive.
		if(fileLowerName.endsWith(MonitoringServerSettings.LOCALISEDVARIABLES_CFM)){
			// For example, localisedvariables.cfm requested from a French browser becomes
			// /CFIDE/administrator/monitor/smresource_jp.xml, served as text/xml.
			fileName = setLocalizationFileName(false,response,clientLocale);
		}else if(fileLowerName.endsWith(MonitoringServerSettings.LOCALISEDVARIABLES_MULTISERVER_CFM)){
			fileName = setLocalizationFileName(true, response,clientLocale);
		}else if(fileName.startsWith(MonitoringServerSettings.CROSSDOMAIN_XML)){
			handleCrossDomainReq(response);
			return;
		}else if(fileName.startsWith(MonitoringServerSettings.LAUNCH_MONITOR_FILENAME)){
			//map launch requests to their .html files
			fileName = MonitoringServerSettings.LAUNCH_MONITOR_FILENAME + MonitoringServerSettings.HTML;
		}else if(fileName.startsWith(MonitoringServerSettings.LAUNCH_MULTIMONITOR_FILENAME)){
			fileName = MonitoringServerSettings.LAUNCH_MULTIMONITOR_FILENAME + MonitoringServerSettings.HTML;
		}
		else if(fileName.startsWith(MonitoringServerSettings.CFIDE_ADMINISTRATOR_HELP) || 
				fileName.equalsIgnoreCase(MonitoringServerSettings.DISPALYSNAPSHOT_REQ)){
			handleRedirectReq(response,requestURI,query,servername);
			return;
		}else if(!(fileLowerName.endsWith("js")||fileLowerName.endsWith("htm")||fileLowerName.endsWith("html")||
				fileLowerName.endsWith("crossdomain.xml")||fileLowerName.endsWith("swf"))){
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		ServletContext brokerContext = ColdFusionMessageBrokerServlet.getContext();
		// Maps the URI to a file on disk through the broker servlet's context, not this Jetty
		// context.
		final String filePath = ServiceFactory.getRuntimeService().getRealPath(brokerContext, fileName);
		//Check for invalid extensions
		if(!(filePath.endsWith("js")||filePath.endsWith("htm")||filePath.endsWith("html")||filePath.endsWith("crossdomain.xml")
				||filePath.endsWith("swf")||filePath.endsWith("xml"))){
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}	
		// Canonical paths resolve dot segments and links, so a name that passed the tests above
		// but maps outside the monitor folder still gets 400.
		if(!isInMonitorDir(brokerContext, filePath)){
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		String mimeType=brokerContext.getMimeType(filePath);
		if(mimeType!=null){
			response.setContentType(mimeType);
		}
		sendResponse(response, filePath);		
	}

	private boolean isInMonitorDir(ServletContext context, String filePath) {
		try {
			String base = ServiceFactory.getRuntimeService().getRealPath(context, MonitoringServerSettings.CFIDE_ADMINISTRATOR_MONITOR);
			if (base == null || filePath == null) {
				return false;
			}
			String baseDir = new File(base).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			// Appending the separator keeps a sibling folder such as monitor2 from matching, and
			// the monitor directory itself never matches.
			return target.startsWith(baseDir + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	private void handleRedirectReq(HttpServletResponse response,String requestURI,String query,String servername) {
		String serverurl = MonitoringServiceImpl.getBaseWebServerURL();
		// With an empty base URL there is nowhere to redirect, so an HTML message is sent instead.
		if(serverurl.length()>0){
			//replace the host in the url with the requested server name
			serverurl=checkServerName(servername,serverurl);
			if(query==null){
				 query="";
			}else{
				query="?"+query;
			}
			final String reqURL = serverurl+requestURI+query;
			try {
				response.sendRedirect(reqURL);
			} catch (IOException e) {
				handleError(response, e);
			} 
		}else{
			handleHtmlResp(response,RB.getString(this, "cannotserveMsg"));
		}
	}
	
	/**
	 * This method searches serverurl string for hostname and replaces that with servername
	 * @param servername servername
	 * @param serverurl url containing hostname in it
	 * @return serverurl string with hostname replaced by servername
	 */
	private String checkServerName(String servername, String serverurl) {
		//end of the scheme part
		int beginIndex=serverurl.indexOf("//");
		//last : indicates start of port; with no port the host ends at the next / or the end
		int endIndex=serverurl.lastIndexOf(":");
		if(endIndex<beginIndex){
			endIndex=serverurl.indexOf("/", beginIndex+2);
			if(endIndex==-1)
				endIndex=serverurl.length();
		}
		if(beginIndex!=-1&&endIndex!=-1){
			//host is between // and the end found above
			String host=serverurl.substring(beginIndex+2, endIndex);
			// The URL is left unchanged when its host already equals the requested name, ignoring
			// case.
			if(servername!=null&&host!=null){
				if(!host.equalsIgnoreCase(servername)){
					serverurl=serverurl.replace(host,servername);
				}
			}
		}
		return serverurl;
	}

	private void handleCrossDomainReq(HttpServletResponse response) {
		//To get from the MonitoringServer directory directly from root
		final String fileName=ServiceFactory.getRuntimeService().getRootDir()+MonitoringServerSettings.JETTYCROSSDOMAIN_XML;
		response.setContentType("text/xml");
		
		sendResponse(response,fileName);
	}

	private void sendResponse(HttpServletResponse response, final String filePath){
        FileInputStream in = null;
        OutputStream out = null;
        try {
        	int count = 0;
        	File file =  new File(filePath);
        	//check if parent folder contains any of these names
        	String parent=file.getParent();
        	// Only files whose immediate parent folder name ends in monitor or MonitoringServer
        	// are streamed; all others get 400.
        	if(parent.endsWith("monitor")||parent.endsWith("MonitoringServer")){
	        	// The file size is cast to int for the header, and the copy runs in 1 KB chunks
	        	// until read returns -1.
	        	response.setContentLength((int)file.length());
				in = new FileInputStream(file);
				out = response.getOutputStream();
				byte[] buf = new byte[1024];
				while ((count = in.read(buf)) >= 0) {
					out.write(buf, 0, count);
				}
        	}else{
        		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        	}
		} catch (IOException e) {
			handleError(response, e);
		} finally {
			// Both streams are closed here after success or error, and failures while closing are
			// ignored.
			try {
				if(in!=null)
					in.close();
				if(out!=null)
					out.close();
			} catch (IOException e) {}
		}
	}

	private void handleError(HttpServletResponse response, Exception e) {
		try {
			CFLogs.MONITOR_LOG.error(e);
			// After logging, the exception message is written as the response body.
			response.getWriter().println(e.getMessage());
		} catch (IOException e1) {}
	}


	private void handleFlashRemotingReq(HttpServletRequest request,
			HttpServletResponse response) {
		//set this attribute
		//see ColdFusionMessageBrokerServlet for further details
		request.setAttribute("callfromjetty", "true");
		//call the service method of broker servlet of app server
		if(brokerServletInstance!=null)
			brokerServletInstance.service(request, response);
		else{
			// Reached only while the broker lookup in service has left the instance null.
			handleHtmlResp(response, RB.getString(this, "relaunchMsg"));
		}
		
	}

	

	private void handleHtmlResp(HttpServletResponse response, String msg) {
		String resp = MonitoringServerSettings.HTML_RESP_STARTSTR+msg+RB.getString(this, "copyrightMsg")+MonitoringServerSettings.HTML_RESP_ENDSTR;
		response.setContentType("text/html");		
		response.setContentLength(resp.length());
		try {
			response.getWriter().print(resp);
		} catch (IOException e) {
			CFLogs.MONITOR_LOG.error(e);
		}

	}

	
	private String setLocalizationFileName(boolean isMultiServer,HttpServletResponse response,Locale clientLocale) {
	    String fileName;
	    // The English name of the client's language decides the file, so any language other than
	    // English gets the _jp resource.
	    String locale = clientLocale.getDisplayLanguage(Locale.ENGLISH);
		if (locale.equalsIgnoreCase("english")) {
			if(isMultiServer)
				fileName=MonitoringServerSettings.EN_MULTISERVER_RESOURCE_FILE;
			else
				fileName=MonitoringServerSettings.EN_RESOURCE_FILE;
		} else{
			if(isMultiServer)
				fileName=MonitoringServerSettings.JA_MULTISERVER_RESOURCE_FILE;
			else
				fileName=MonitoringServerSettings.JA_RESOURCE_FILE;
		}
		// Set here for the XML result; a MIME type found later in handleCFIDERequests replaces it.
		response.setContentType("text/xml");
		return fileName;
	}
	
	private void setupContext(ServletContext context) {
		// Copies every entry of the broker servlet's attribute map into this context, overwriting
		// attributes with the same name.
		Map<String, Object> contextAttrs = ColdFusionMessageBrokerServlet
				.getContextAttributes();
		Set<String> attrNames = contextAttrs.keySet();
		for (String attrName : attrNames) {
			context.setAttribute(attrName, contextAttrs.get(attrName));
		}
	}

}
