/*
 * Servlet for page and component requests. Each request gets a new FusionContext and goes through
 * one chain that init builds once. The chain runs the throttle link, then path handling, then the
 * page. Anything the chain throws is turned into an HTTP error rather than passed on.
 */
package coldfusion.bootstrap;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.filter.PathFilter;
import coldfusion.filter.RequestThrottleFilter;
import coldfusion.runtime.TemplateNotFoundException;
import coldfusion.runtime.TemplatePage;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs each page request through the request chain: throttle, path, page.
 */
public class CfmServlet extends HttpServlet {

    private FusionFilter chain;

    public void init() throws ServletException {
        // Built innermost first: the page is wrapped by the path link, which the throttle wraps,
        // so the throttle sees every request first. This one chain object serves every request
        // thread.
        chain = new RequestThrottleFilter(new PathFilter(new TemplatePage(), this));
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            chain.invoke(new FusionContext(request, response, getServletContext()));
        } catch (TemplateNotFoundException e) {
            // A missing template gives a 404 with the exception's message. Any other failure,
            // Errors included, gives a 500 carrying its toString.
            response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
        } catch (Throwable t) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t.toString());
        }
    }
}
