/*
 * Checks that text PasswordUtils encrypts under one seed decrypts only under that seed, that
 * re-encryption moves it to a new seed, and that null or empty text passes through while real text
 * with a null seed throws.
 */
package coldfusion.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class PasswordUtilsTest {

    @Test
    public void encryptsDecryptsAndReEncrypts() {
        String enc = PasswordUtils.encryptPassword("s3cret", "seed-one");
        assertNotEquals("s3cret", enc);
        assertEquals("s3cret", PasswordUtils.decryptPassword(enc, "seed-one"));
        String again = PasswordUtils.reEncryptPasswordWithNewSeed(enc, "seed-one", "seed-two");
        assertEquals("s3cret", PasswordUtils.decryptPassword(again, "seed-two"));
    }

    @Test(expected = RuntimeException.class)
    public void wrongSeedFails() {
        PasswordUtils.decryptPassword(PasswordUtils.encryptPassword("s3cret", "seed-one"), "other");
    }

    @Test
    public void emptyPassesAndNullSeedThrows() {
        // Null text gives null even when the seed is null too, unlike the call below.
        assertNull(PasswordUtils.encryptPassword(null, null));
        assertEquals("", PasswordUtils.decryptPassword("", null));
        try {
            PasswordUtils.encryptPassword("x", null);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Seed passed for encryption in null.", e.getMessage());
        }
    }
}
