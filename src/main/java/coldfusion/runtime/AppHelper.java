/*
 * Finds the settings map of the current request's application, first from the request context's
 * own scope and, when that is not set, from the tracker by application name.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import java.util.Map;

public class AppHelper {

    /** The settings of the current request's application, or null when it has none. */
    public static Map getApplicationSetting() {
        FusionContext fc = FusionContext.getCurrent();
        ApplicationScope scope = fc == null ? null : fc.getApplicationScope();
        if (scope == null && fc != null) {
            scope = ApplicationScopeTracker.getApplicationScope(fc.getApplicationName());
        }
        return scope == null ? null : scope.getApplicationSettings();
    }
}
