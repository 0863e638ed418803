/*
 * Unchecked error type for faults caused by the page or a function's caller; it adds nothing
 * beyond NeoException.
 */
package coldfusion.runtime;

/**
 * An error that the page or the caller of a function caused.
 */
public class ApplicationException extends NeoException {

    public ApplicationException() {
    }

    public ApplicationException(String message) {
        super(message);
    }
}
