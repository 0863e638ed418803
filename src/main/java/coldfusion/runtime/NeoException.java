/*
 * Root of the server's unchecked exceptions, with empty, message-only and cause-only constructors.
 */
package coldfusion.runtime;

/**
 * The base of the server's unchecked errors.
 */
public class NeoException extends RuntimeException {

    public NeoException() {
    }

    public NeoException(String message) {
        super(message);
    }

    public NeoException(Throwable cause) {
        super(cause);
    }
}
