/*
 * Keeps the set of edition-gated features the current licence allows, in one lazily created shared
 * instance. The licence service must be registered before the first getInstance call, or the build
 * fails. The set is not refreshed on its own: onEditionChanged must run again after the edition
 * changes.
 */
package coldfusion.featurerouter;

import coldfusion.server.ServiceFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Which features the running edition allows: server monitoring is allowed unless the licence
 * service runs a standard edition.
 */
public class FeatureRouter {

    private static FeatureRouter instance;

    private Set<Integer> allowed;

    public static synchronized FeatureRouter getInstance() {
        if (instance == null) {
            instance = new FeatureRouter();
            instance.onEditionChanged();
        }
        return instance;
    }

    public boolean isFeatureAllowed(int feature) {
        return allowed.contains(feature);
    }

    /** Works out the allowed features again for the edition now running. */
    public void onEditionChanged() {
        Set<Integer> features = new HashSet<Integer>();
        if (!ServiceFactory.getLicenseService().isStandard()) {
            features.add(EFRConstants.server_monitoring_and_api);
        }
        // The new set replaces the old one whole rather than the old one being cleared and
        // refilled.
        allowed = features;
    }
}
