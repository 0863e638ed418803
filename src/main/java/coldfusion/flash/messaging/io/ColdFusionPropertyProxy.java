/*
 * Serializes the server's map and component types for remoting through MapProxy. Its two static
 * calls set up and end the per-thread request context that a remoting call runs under.
 */
package coldfusion.flash.messaging.io;

import coldfusion.filter.FusionContext;
import coldfusion.flex.ColdFusionMessageBrokerServlet;

import flex.messaging.io.MapProxy;

/**
 * The property proxy of the server's map and component types: a map's entries, or else a bean's
 * properties, are what is serialized.
 */
public class ColdFusionPropertyProxy extends MapProxy {

    /** Makes a context of the main web application current for a remoting request. */
    public static FusionContext setUpFusionContext(String pagePath, boolean useMappings, boolean remoteAccess) {
        // A remoting call has no request or response, so both stay null. The servlet context is
        // also null until the broker servlet has been initialised.
        FusionContext context = new FusionContext(null, null, ColdFusionMessageBrokerServlet.getContext());
        context.setPagePath(pagePath);
        context.setUseMappings(useMappings);
        // Replaces any context already current on this thread. The replaced one is not returned,
        // so a caller that needs it must read getCurrent first.
        FusionContext.setCurrent(context);
        return context;
    }

    /**
     * Ends the request's page state. This server keeps none beyond the FusionContext itself, which
     * the endpoint's release puts back.
     */
    public static void finalizeSymbolTableAndPageContextForRequest(FusionContext context) {
    }
}
