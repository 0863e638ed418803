/*
 * Keeps a process-wide registry of application scopes by name, shared across threads through a
 * concurrent map.
 */
package coldfusion.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running applications, by name.
 */
public class ApplicationScopeTracker {

    private static final Map<String, ApplicationScope> scopes = new ConcurrentHashMap<String, ApplicationScope>();

    public static ApplicationScope getApplicationScope(String name) {
        // ConcurrentHashMap rejects null keys, so a null name answers null instead of throwing.
        return name == null ? null : scopes.get(name);
    }

    public static void putApplicationScope(ApplicationScope scope) {
        // A scope with a name already present replaces the earlier one.
        scopes.put(scope.getName(), scope);
    }
}
