/*
 * Exposes the page language's encryption functions as static methods that forward unchanged to
 * Encryptor.
 */
package coldfusion.runtime;

/**
 * The functions of the page language that the server's Java code calls.
 */
public class CFPage {

    public static String generate3DesKey(String seed) {
        return Encryptor.generate3DesKey(seed);
    }

    /**
     * Without an encoding argument the ciphertext is Base64, because Encryptor fills in that
     * encoding.
     */
    public static String Encrypt(String text, String key, String algorithm) {
        return Encryptor.encrypt(text, key, algorithm);
    }

    /**
     * Any encoding other than Base64, in any letter case, fails with
     * InvalidParamsForEncryptionException.
     */
    public static String Encrypt(String text, String key, String algorithm, String encoding) {
        return Encryptor.encrypt(text, key, algorithm, encoding);
    }

    public static String Decrypt(String text, String key, String algorithm) {
        return Encryptor.decrypt(text, key, algorithm);
    }

    public static String Decrypt(String text, String key, String algorithm, String encoding) {
        return Encryptor.decrypt(text, key, algorithm, encoding);
    }
}
