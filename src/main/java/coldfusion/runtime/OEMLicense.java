/*
 * Single-method source of a licence key as text.
 */
package coldfusion.runtime;

/**
 * The licence key that an OEM build supplies.
 */
public interface OEMLicense {

    String get();
}
