/*
 * Remembers the last initialised broker servlet in a static field, so code without a servlet
 * reference can reach it and its context. Until init has run, getInstance and getContext return
 * null and getContextAttributes returns an empty map.
 */
package coldfusion.flex;

import flex.messaging.MessageBrokerServlet;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * The message broker servlet of the main web server. The monitoring server hands its
 * flex2gateway requests to this instance, marked with the "callfromjetty" request attribute, and
 * copies this servlet's context attributes into its own context.
 */
public class ColdFusionMessageBrokerServlet extends MessageBrokerServlet {

    private static ColdFusionMessageBrokerServlet instance;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Set only after super.init returns, so a failed init leaves any earlier instance in
        // place.
        instance = this;
    }

    public static ColdFusionMessageBrokerServlet getInstance() {
        return instance;
    }

    public static ServletContext getContext() {
        return instance == null ? null : instance.getServletContext();
    }

    public static Map<String, Object> getContextAttributes() {
        // A new map on every call, holding the names present at that moment; later context changes
        // don't show in it, but the values are the same objects.
        Map<String, Object> attributes = new HashMap<String, Object>();
        ServletContext context = getContext();
        if (context != null) {
            for (Enumeration<String> names = context.getAttributeNames(); names.hasMoreElements();) {
                String name = names.nextElement();
                attributes.put(name, context.getAttribute(name));
            }
        }
        return attributes;
    }
}
