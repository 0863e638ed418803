/*
 * Checks nothing, throws nothing.
 */
package coldfusion.server;

/**
 * Stand-in for the administrator sign-in service, which is not rebuilt here: it lets every caller
 * through.
 */
public class SecurityService {

    public void authenticateAdmin() {
    }
}
