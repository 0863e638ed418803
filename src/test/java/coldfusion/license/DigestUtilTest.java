/*
 * Checks that DigestUtil.digest hashes the string with the named MessageDigest algorithm and
 * returns the digest bytes as a String built with the platform charset. An unknown algorithm name
 * must raise NoSuchAlgorithmException.
 */
package coldfusion.license;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.junit.Test;

public class DigestUtilTest {

    @Test
    public void digestsWithTheNamedAlgorithm() throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest("abc".getBytes());
        assertEquals(new String(md5), DigestUtil.digest("abc", "MD5"));
    }

    @Test(expected = NoSuchAlgorithmException.class)
    public void unknownAlgorithmThrows() throws Exception {
        DigestUtil.digest("abc", "NOPE");
    }
}
