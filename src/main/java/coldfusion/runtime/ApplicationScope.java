/*
 * Holds one application's scope values as a Struct, together with its fixed name and a separate
 * mutable settings map.
 */
package coldfusion.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * The scope of one application, with the application's settings.
 */
public class ApplicationScope extends Struct {

    private final String name;
    /**
     * Returned by reference from getApplicationSettings, so holders change the settings in place.
     */
    private final Map applicationSettings = new HashMap();

    public ApplicationScope(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map getApplicationSettings() {
        return applicationSettings;
    }
}
