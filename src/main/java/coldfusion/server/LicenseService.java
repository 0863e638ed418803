package coldfusion.server;

/**
 * The licence of the running server.
 */
public interface LicenseService {

    String getEdition();

    boolean isStandard();

    boolean isEnterprise();

    boolean isDeveloper();

    boolean isValidIP(String ipEntry);
}
