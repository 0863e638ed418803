/*
 * Unchecked service failure built from a cause or a message, and the base of
 * ServiceNotAvailableException.
 */
package coldfusion.server;

public class ServiceRuntimeException extends RuntimeException {

    public ServiceRuntimeException(Throwable cause) {
        super(cause);
    }

    public ServiceRuntimeException(String message) {
        super(message);
    }
}
