/*
 * Wraps any throwable in an unchecked exception and keeps the original as its cause.
 */
package coldfusion.util;

/**
 * Carries a checked failure through code that declares none.
 */
public class RuntimeWrapper extends RuntimeException {

    public RuntimeWrapper(Throwable cause) {
        super(cause);
    }
}
