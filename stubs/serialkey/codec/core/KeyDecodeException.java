/*
 * Message embeds the given code.
 */
package serialkey.codec.core;

/**
 * Stand-in for the outside decoder's error for a key it does not take.
 */
public class KeyDecodeException extends Exception {

    public KeyDecodeException(int code) {
        super("Key not decoded (" + code + ")");
    }
}
