/*
 * Feature ids checked through FeatureRouter.isFeatureAllowed; server monitoring is the only one
 * defined.
 */
package coldfusion.featurerouter;

/**
 * The features whose use depends on the edition.
 */
public interface EFRConstants {

    int server_monitoring_and_api = 1;
}
