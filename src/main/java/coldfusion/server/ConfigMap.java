package coldfusion.server;

import java.util.Hashtable;

/**
 * A map of a service's settings, saved with the service.
 */
public class ConfigMap extends Hashtable {
}
