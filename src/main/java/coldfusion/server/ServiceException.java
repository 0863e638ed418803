/*
 * Checked exception for service failures, built either from a cause or from a message.
 */
package coldfusion.server;

/**
 * A checked failure of a service's load, store or other operation.
 */
public class ServiceException extends Exception {

    public ServiceException(Throwable cause) {
        super(cause);
    }

    public ServiceException(String message) {
        super(message);
    }
}
