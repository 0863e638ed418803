/*
 * Called only when load did not throw; a failed reload notifies no one.
 */
package coldfusion.server;

/**
 * Told when a watched service has loaded its changed settings again.
 */
public interface ServiceListener {

    void serviceModified();
}
