/*
 * Encrypts and decrypts text with a cipher chosen by name, taking keys as Base64 and carrying
 * ciphertext as Base64. generate3DesKey derives such a key from a seed; encrypt and decrypt check
 * the encoding first, then share run for the cipher work, and every cipher or decoding failure
 * surfaces as InvalidParamsForEncryptionException.
 */
package coldfusion.runtime;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of text with a key made from a seed.
 */
public class Encryptor {

    /** A Base64 key of 24 bytes, the same for the same seed. */
    public static String generate3DesKey(String seed) {
        try {
            // SHA-256 gives 32 bytes and only the first 24 are kept, which Base64 turns into 32
            // characters; a null seed fails here and comes out wrapped in NeoException.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            byte[] key = new byte[24];
            System.arraycopy(hash, 0, key, 0, key.length);
            return Base64.getEncoder().encodeToString(key);
        } catch (Exception e) {
            throw new NeoException(e);
        }
    }

    public static String encrypt(String text, String key, String algorithm) {
        return encrypt(text, key, algorithm, "Base64");
    }

    public static String decrypt(String text, String key, String algorithm) {
        return decrypt(text, key, algorithm, "Base64");
    }

    public static String encrypt(String text, String key, String algorithm, String encoding) {
        checkEncoding(encoding);
        // Text becomes UTF-8 bytes before encryption, and decrypt undoes the same steps in reverse
        // order.
        return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), key, algorithm));
    }

    public static String decrypt(String text, String key, String algorithm, String encoding) {
        checkEncoding(encoding);
        byte[] in;
        // Text that is not valid Base64 fails here, before any cipher is made.
        try {
            in = Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new InvalidParamsForEncryptionException(e);
        }
        return new String(run(Cipher.DECRYPT_MODE, in, key, algorithm), StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, byte[] data, String key, String algorithm) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            // The key text is itself Base64-decoded, so a key from generate3DesKey passes straight
            // in; the algorithm name serves both the cipher and the key spec.
            cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(key), algorithm));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new InvalidParamsForEncryptionException(e);
        }
    }

    private static void checkEncoding(String encoding) {
        // Only Base64 in any letter case passes; a null encoding fails too.
        if (!"Base64".equalsIgnoreCase(encoding)) {
            throw new InvalidParamsForEncryptionException(new IllegalArgumentException(encoding));
        }
    }

    /** The text is not ciphertext of that key, or the key or algorithm does not fit. */
    public static class InvalidParamsForEncryptionException extends NeoException {

        public InvalidParamsForEncryptionException(Throwable cause) {
            super(cause);
        }
    }
}
