/*
 * Encrypts and decrypts password strings with a key made by CFPage from a seed, using the DESede
 * algorithm and Base64 text. Re-encryption decrypts under the old seed and then encrypts under the
 * new one, so a stored password can move to another seed. getSeed supplies the seed from a
 * properties file in a given folder, creating a random one on first use.
 */
package coldfusion.util;

import coldfusion.runtime.CFPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

public class PasswordUtils {

    public static final String SEED = "seed";
    public static final String SEEDFILE = "seed.properties";
    
    public static String decryptPassword(String encryptedPassword, String seedval) {
    	// Null or empty input comes back unchanged before the seed is checked, so unset passwords
    	// need no seed.
    	if(encryptedPassword == null || encryptedPassword.equals("")) 
    		return encryptedPassword;
    	if(seedval == null) throw new RuntimeException("Seed passed for encryption in null.");
    	
    	// Uses the same key step, algorithm and encoding as encryptPassword, so reversal needs the
    	// same seed.
    	String secKey = CFPage.generate3DesKey(seedval);
    	String pwd = CFPage.Decrypt(encryptedPassword, secKey, "DESede", "Base64");
    	return pwd;
    }

    public static String encryptPassword(String p, String seedval) {
    	if(p == null || p.equals("")) return p;
    	if(seedval == null) throw new RuntimeException("Seed passed for encryption in null.");
    	
    	String secKey = CFPage.generate3DesKey(seedval);
    	return CFPage.Encrypt(p, secKey, "DESede", "Base64");
    }
    
    public static String reEncryptPasswordWithNewSeed(String encryptedPassword, String oldSeed,
                                                      String seed) {
        // A null or empty password passes through both steps unchanged.
        return PasswordUtils.encryptPassword(PasswordUtils.decryptPassword(encryptedPassword,
                                                                           oldSeed), seed);
    }
    
    /**
     * The install's own seed, kept under SEED in SEEDFILE in the lib folder; a random one is made
     * and saved there on first use.
     */
    public static synchronized String getSeed(String libDir) {
        // The lock keeps two first calls in this JVM from each writing a different seed.
        File file = new File(libDir, SEEDFILE);
        Properties props = new Properties();
        try {
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                }
            }
            if (props.getProperty(SEED) == null) {
                // 24 random bytes, kept as Base64 so Properties can hold them as text.
                byte[] random = new byte[24];
                new SecureRandom().nextBytes(random);
                props.setProperty(SEED, Base64.getEncoder().encodeToString(random));
                // Any other entries loaded from the file are written back with the new seed.
                try (OutputStream out = new FileOutputStream(file)) {
                    props.store(out, null);
                }
            }
        } catch (IOException e) {
            // If the file can't be read or written, no seed is returned.
            throw new RuntimeException(e);
        }
        return props.getProperty(SEED);
    }

    public static String reEncryptForSM(String encryptedPassword, String oldSeed,String seed) {
    	// Same steps as reEncryptPasswordWithNewSeed.
    	return PasswordUtils.encryptPassword(PasswordUtils.decryptPassword(encryptedPassword,oldSeed), seed);
    }
}
