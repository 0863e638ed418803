/*
 * Hashes the text's default-charset bytes with the named MessageDigest algorithm and returns the
 * raw digest bytes wrapped in a String. An unknown algorithm name propagates as
 * NoSuchAlgorithmException.
 */
package coldfusion.license;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil {

  public static String digest(String plainText, String algorithm) throws NoSuchAlgorithmException {
    try {
      MessageDigest md = MessageDigest.getInstance(algorithm);
      byte[] digestBytes = md.digest(plainText.getBytes());
      return new String(digestBytes);
    } catch (NoSuchAlgorithmException algorithmEx) {
      throw algorithmEx;
    }
  }
}
