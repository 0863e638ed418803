package coldfusion.util;

import coldfusion.runtime.CFPage;

public class PasswordUtils {

    public static final String SEED = "seed";
    public static final String SEEDFILE = "seed.properties";
    
    public static String decryptPassword(String encryptedPassword, String seedval) {
    	if(encryptedPassword == null || encryptedPassword.equals("")) 
    		return encryptedPassword;
    	if(seedval == null) throw new RuntimeException("Seed passed for encryption in null.");
    	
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
        return PasswordUtils.encryptPassword(PasswordUtils.decryptPassword(encryptedPassword,
                                                                           oldSeed), seed);
    }
    
    public static String reEncryptForSM(String encryptedPassword, String oldSeed,String seed) {
    	return PasswordUtils.encryptPassword(PasswordUtils.decryptPassword(encryptedPassword,oldSeed), seed);
    }
}
