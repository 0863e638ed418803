package coldfusion.filter;

import coldfusion.bootstrap.AppServerUtils;
import coldfusion.compiler.ParseException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.runtime.TemplateNotFoundException;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.html.ajax.AjaxUtils;
import coldfusion.util.Utils;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;

/**
 * Resolves the servlet path of a request to a real path and a compiled page class, then runs the
 * rest of the chain. The previous current FusionContext is always put back afterwards.
 */
public final class PathFilter extends FusionFilter {

    private ServletContext servletContext;

    public PathFilter(FusionFilter next, Servlet servlet) {
        super(next);
        servletContext = servlet.getServletConfig().getServletContext();
    }

    public void invoke(FusionContext context) throws Throwable {

        // Determine what page is being called.
        String calledPage = Utils.getServletPath(context.request);

        // The WEB-INF check below runs on this canonical form of the path.
        calledPage = Utils.canonicalizeURI(calledPage);

        // reject request for pages that are in the WEB-INF directory (rooturl/WEB-INF),
        // except on some app server types
        int appServerType = AppServerUtils.getAppServerType();
        // For app server types 0, 1, 2 and 7 the WEB-INF prefix is not rejected here. The match
        // ignores case and covers the 9 characters of "/WEB-INF/".
        if (appServerType != 0 && (appServerType != 1) && (appServerType != 2) && (appServerType != 7)) {
            if (calledPage.regionMatches(true, 0, "/WEB-INF/", 0, 9))
                throw new TemplateNotFoundException(calledPage);
        }

        // Determine it's real path
        String calledRealPath = servletContext.getRealPath(calledPage);
        // getRealPath gives null when the path cannot be mapped to a file, so the request is
        // reported as a missing template.
        if (calledRealPath == null)
            throw new TemplateNotFoundException(calledPage);

        // Made current before the class lookup so the lookup and the later filters see this
        // request. It is restored in the finally block.
        FusionContext oldContext = FusionContext.setCurrent(context);
        try {
            /*
            Establish the path for this request and look up its page class.
            If there is none, try to resolve the page as a CFC for an ajax proxy,
            which also establishes the CF application of that invocation.
            */

            context.setPagePath(calledRealPath);
            Class pageClass = TemplateClassLoader.findClass(context.getServletContext(), calledRealPath);

            if (pageClass == null) {
                pageClass = getCFCClassForAjaxProxy(calledPage, context);
                // A missing page does not stop the chain. The later filters still run, and the
                // exception is thrown after them only if the flag is still set.
                if (pageClass == null) context.setMissingTemplate(true);
                else calledRealPath = context.getPagePath();
            }

            next.invoke(context);

            if (context.isMissingTemplate()) throw new TemplateNotFoundException(calledPage);

        } catch (ParseException pex) {
            try{
                // record the failed template with the debugger
                DebuggingService debuggingService = ServiceFactory.getDebuggingService();
                if (debuggingService != null && debuggingService.getDebugger() != null && debuggingService.check(1)) {
                    // After an ajax proxy lookup this holds the CFC path, not the servlet path.
                    debuggingService.getDebugger().template(calledRealPath, System.currentTimeMillis(),System.currentTimeMillis());
                }
            }catch (ServiceFactory.ServiceNotAvailableException e) {
                // no debugging service available
            }
            throw pex;
        } finally {
            FusionContext.setCurrent(oldContext);
        }
    }

    /**
     * Returns null unless decryptAppName gives a name and the path ends in ".cfc". Otherwise it
     * sets the named application scope when one exists and sets the page path. Mappings are
     * switched on only while the path is resolved, then the previous setting is put back.
     */
    private Class getCFCClassForAjaxProxy(String calledPage, FusionContext context) throws IOException {

        String appName_url = AjaxUtils.decryptAppName();

        if (appName_url != null && calledPage.endsWith(".cfc")) {
            // Establish the application named by the request
            ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName_url);
            if (appScope != null) {
                FusionContext.setApplicationScope(appScope);
                context.setApplicationName(appScope.getName());
            }
            boolean oldUseMappings = context.setUseMappings(true);
            String calledRealPath = context.getRealPath(calledPage);
            context.setUseMappings(oldUseMappings);
            context.setPagePath(calledRealPath);
            return TemplateClassLoader.findClass(context.getServletContext(), calledRealPath);
        } else return null;
    }
}
