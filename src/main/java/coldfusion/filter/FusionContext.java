/*
 * Holds one request's state: the servlet objects, the application name and scope, the page path
 * and flags. A thread-local slot makes one context current per thread. setCurrent returns the
 * context it replaces so a caller can restore it. The static setApplicationScope works on
 * whichever context is current. getRealPath resolves web paths, first through the application's
 * mappings when these are switched on.
 */
package coldfusion.filter;

import coldfusion.runtime.ApplicationScope;

import java.io.File;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The context of the request that the current thread serves.
 */
public class FusionContext {

    /**
     * One slot per thread. A context left here stays until replaced, which matters on pooled
     * threads.
     */
    private static final ThreadLocal<FusionContext> current = new ThreadLocal<FusionContext>();

    public HttpServletRequest request;
    public HttpServletResponse response;
    private ServletContext servletContext;
    private String applicationName;
    private ApplicationScope applicationScope;
    private String pagePath;
    private boolean missingTemplate;
    private boolean useMappings;

    public FusionContext(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
        this.request = request;
        this.response = response;
        this.servletContext = servletContext;
    }

    public static FusionContext getCurrent() {
        return current.get();
    }

    /** Makes the context current for this thread and returns the one it replaces. */
    public static FusionContext setCurrent(FusionContext context) {
        FusionContext old = current.get();
        current.set(context);
        return old;
    }

    /** Sets the application scope of the current request. */
    public static void setApplicationScope(ApplicationScope scope) {
        // Throws NullPointerException when no context is current on this thread.
        getCurrent().applicationScope = scope;
    }

    public ApplicationScope getApplicationScope() {
        return applicationScope;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getPagePath() {
        return pagePath;
    }

    public void setPagePath(String pagePath) {
        this.pagePath = pagePath;
    }

    public boolean isMissingTemplate() {
        return missingTemplate;
    }

    public void setMissingTemplate(boolean missingTemplate) {
        this.missingTemplate = missingTemplate;
    }

    /** Returns the previous setting. */
    public boolean setUseMappings(boolean useMappings) {
        // Returning the old value lets a caller turn mappings on for one step and restore the
        // earlier setting afterwards.
        boolean old = this.useMappings;
        this.useMappings = useMappings;
        return old;
    }

    /**
     * The file of a path of the web root; with mappings on, a path under a logical path of the
     * application's "mappings" setting is taken from the folder it maps to.
     */
    public String getRealPath(String path) {
        // Mappings apply only when switched on and an application scope is set. The setting must
        // be a Map of logical path strings to folder strings, or the casts throw
        // ClassCastException.
        Map mappings = useMappings && applicationScope != null
                ? (Map) applicationScope.getApplicationSettings().get("mappings") : null;
        if (mappings != null) {
            for (Object logical : mappings.keySet()) {
                // The added slash keeps "/lib" from matching "/library/x", and a path equal to the
                // logical path does not match. Map iteration order decides between overlapping
                // prefixes. Example: "/lib" mapped to "/opt/lib" turns "/lib/a.cfm" into
                // "/opt/lib/a.cfm".
                if (path.startsWith(logical + "/")) {
                    return new File((String) mappings.get(logical), path.substring(((String) logical).length())).getPath();
                }
            }
        }
        // Unmapped paths use the container's own mapping, which can return null when the path has
        // no file.
        return servletContext.getRealPath(path);
    }
}
