/*
 * Answers a single question about the licence: whether it is standard.
 */
package coldfusion.server;

/**
 * The licence of the running server.
 */
public interface LicenseService {

    boolean isStandard();
}
