/*
 * Keeps the server's license state and answers edition and feature questions from it. load reads
 * the license properties file, decrypts the stored vendor and application-server values, reads the
 * install code from a separate code file, and then calls init. init parses the active key, works
 * out evaluation, expiry and edition, and picks the licenseEdition object that most query methods
 * delegate to. Evaluation tracking pairs the install code, an encoded date, with a marker jar in
 * the license file's directory; the jar's random name is kept encrypted in the properties and
 * checked through LicenseStateChecker. setLicenseKey and setPrevLicenseKey validate a key, update
 * the properties and re-run init; store writes the state back, and a background thread runs a
 * multicast compliance check.
 */
package coldfusion.license;

import coldfusion.bootstrap.AppServerUtils;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Encryptor;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.OEMLicense;
import coldfusion.runtime.ProtectedScope;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.StructBean;
import coldfusion.server.GraphingService;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.server.SystemInfo;
import coldfusion.sql.CFDataSource;
import coldfusion.tools.MulticastSender;
import coldfusion.util.FileLock;
import coldfusion.util.RB;

import com.obtenex.adojni.DllInit;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import org.apache.bcel.classfile.ClassFormatException;

public class LicenseServiceImpl extends ServiceBase
implements LicenseService {

    /**
     * Evaluation length in days; init sets it to 30 plus a value taken from a trial key, or to the
     * day count until a fixed date in legacy mode.
     */
    private int evalDays = 30;
    /**
     * Days until an expiring key's end date, computed by daysUntil; zero or below marks the
     * license expired.
     */
    private int snDaysLeft = 0;
    /**
     * The license properties file. Its parent directory also holds the marker jar, and the
     * constructor registers it as the watched file.
     */
    private File licenseFile = null;
    /**
     * Assigned only in load when not in legacy mode. storeWithoutLock writes the install code
     * here; if that write fails, the code goes into the properties instead.
     */
    private File codeFile = null;
    /**
     * Holds the install code read from the code file; load prefers it over the copy in the main
     * properties.
     */
    private Properties codeProperties = null;
    private Properties properties = null;
    private String licenseKey = null;
    private String previousKey = null;
    private String trialKey = null;
    /**
     * Decimal text of a long from LicenseDateUtil.encodeDate; decoding it gives the install date
     * that evaluation expiry counts from.
     */
    private String installCode = null;
    private String appServerType = "standalone";
    private String vendor = "standalone";
    /**
     * 1 when the installtype property equals "standalone", otherwise 2; a missing property also
     * yields 1.
     */
    private int serverType = 1;
    /**
     * Edition chosen by init; the allow and is query methods delegate to it.
     */
    private LicenseDateUtil licenseEdition = null;
    private boolean evalActive;
    private boolean snExpiring;
    private boolean expired;
    private boolean extended;
    /**
     * Used only as the minimum key length in isValidOldKey and isValidKeyPair: a trimmed key
     * shorter than 18 characters is rejected.
     */
    private static int defaultEvalDays = 18;
    private String allowedIpsText;
    /**
     * Two slots for remote hosts accepted by isValidIP; once both are filled, further new hosts
     * are refused until removeIp frees a slot.
     */
    private String allowedIps[] =  new String[2];
    private InetAddress localAddress;
    private Calendar installCalendar;
    private Calendar expirationCalendar;
    private Calendar snExpirationCalendar;
    private boolean jadoZoomLoaded;
    private boolean devNet;
    /**
     * When true, init uses a fixed expiration date and the install code file is neither read nor
     * written.
     */
    private static boolean legacyMode = false;
    private boolean commandLineCompile;
    /**
     * Monitor threads started once by ComplianceCheckThread; stop shuts each one down.
     */
    private LicenseMonitorThread complianceThreads[];
    /**
     * Seed for Encryptor.generate3DesKey; every encrypted property (vendor, appserver, marker jar
     * name) uses the key derived from it, so changing it makes stored values unreadable.
     */
    private String secretSeed;
    private boolean listenEnabled;
    /**
     * Together with loading, decides whether init persists its results: only a reload of an
     * already initialized service skips the store.
     */
    private boolean initialized;
    private boolean loading;
    /**
     * Modification time of the license file, taken right after the stream written by
     * storeWithoutLock closes.
     */
    private long lastModifiedTime;
    /**
     * File name prefix of the marker jar. The fallback search accepts any file in the directory
     * whose name contains it.
     */
    private String jarPrefix;
    private static final String emptyString = "";
    private static final int multicastTimeout = 4000;
    private static final byte multicastTtl = 1;

    /**
     * Sets every flag to its default, starts both calendars at the current time and creates empty
     * property sets; nothing is read until load runs.
     */
    public LicenseServiceImpl(File licenseFile){
        evalActive = false;
        snExpiring = false;
        expired = false;
        extended = false;
        allowedIpsText = null;
        installCalendar = null;
        expirationCalendar = null;
        snExpirationCalendar = null;
        jadoZoomLoaded = false;
        devNet = false;
        commandLineCompile = false;
        complianceThreads = null;
        secretSeed = "";
        listenEnabled = true;
        initialized = false;
        loading = false;
        lastModifiedTime = 0L;
        jarPrefix = "cf-lib";
        this.licenseFile = licenseFile;
        installCalendar = Calendar.getInstance();
        expirationCalendar = Calendar.getInstance();
        properties = new Properties();
        codeProperties = new Properties();
        setWatchFile(this.licenseFile);
    }

    /**
     * Order: read properties, reconcile the marker jar for permanent keys, decrypt vendor and app
     * server, read the install code, then run init with loading set. An exception in the first
     * block is only logged, and processing goes on with whatever properties were read.
     */
    public void load() throws ServiceException {
        try {
            DataInputStream inStream = new DataInputStream(new FileInputStream(licenseFile));
            properties.load(inStream);
            licenseKey = properties.getProperty("");
            LicenseKeyParser keyParser = new LicenseKeyParser();
            int keyVersion = keyParser.parse(licenseKey).getKeyVersion();
            boolean isExpiringSn = isExpiringSN(licenseKey);
            boolean isTrial = isTrial(licenseKey);
            boolean isTrialExt = isTrialExt(licenseKey);
            // Marker reconciliation applies only to keys that are neither expiring, trial nor
            // trial-extension.
            if (!isExpiringSn && !isTrial && !isTrialExt) {
                String trialSn = properties.getProperty("");
                String key = Encryptor.generate3DesKey(secretSeed);
                String jarPath;
                jarPath = licenseFile.getParent();
                // The marker jar name is stored encrypted; without it, look for a jar with the prefix
                if (null == trialSn) {
                    // Fallback when no encrypted name is stored: the first directory entry
                    // containing jarPrefix. File.listFiles gives no fixed order, so with several
                    // matches the choice can vary.
                    File files[] = new File(jarPath).listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            if (name.contains(jarPrefix))
                                return true;
                            else
                                return false;
                        }
                    });
                    if (null != files && files.length > 0)
                        trialSn = files[0].toString();
                } else {
                    String sv = "";
                    try {
                        // The stored value decrypts to a number that is joined into
                        // <dir>/<prefix><number>.jar. If decryption throws, trialSn keeps the
                        // encrypted text.
                        sv = Encryptor.decrypt(trialSn, key, "DESede");
                        if (null != sv)
                            sv = jarPath + "/" + jarPrefix + sv + ".jar";
                        trialSn = sv;
                    } catch (Encryptor.InvalidParamsForEncryptionException e) {
                    } catch (RuntimeException rte) {
                    }
                }
                LicenseStateChecker checker = new LicenseStateChecker();
                // The returned edition number is compared with key versions 1 and 2, the values
                // isStdKey and isEntKey test for.
                int currEdition = checker.checkInstalledEdition(licenseFile.getParent(), trialSn);
                // && binds tighter than ||, so the else branch runs only when no marker is known,
                // no edition 1 or 2 is recorded, and the key version is 1 or 2.
                if (null != trialSn || (currEdition == 2 || currEdition == 1) || keyVersion != 2 && keyVersion != 1) {
                    // An upsell key with an existing marker jar moves a recorded edition 1 to 2.
                    // If trialSn is null here, new File throws NullPointerException and the outer
                    // catch logs the file-error message.
                    if (isUpsellKey(licenseKey) && new File(trialSn).exists()) {
                        if (currEdition == 1) {
                            LicenseFileWriter.writeEdition(2, licenseFile, trialSn);
                        }
                    } else {
                        try {
                            // When the key version no longer matches the recorded edition, a
                            // stored property is overwritten and both flags are cleared, so init
                            // treats the run as a first run and stores the result.
                            if (keyVersion != currEdition) {
                                properties.setProperty("", "");
                                initialized = false;
                                loading = false;
                            }
                        }
                        catch (ClassFormatException e) {
                       }                        
                        catch (Exception e) {
                        }
                    }
                } else {
                    // No marker jar yet: create one under a random name and remember it encrypted
                    String sv = "";
                    // nextInt(0x7fffffff) gives 0 to 2147483646; for 12345 the jar path becomes
                    // <dir>/cf-lib12345.jar and only the encrypted form of "12345" is kept in the
                    // properties.
                    Random rand = new Random();
                    int rannum = rand.nextInt(0x7fffffff);
                    sv = rannum + "";
                    String encrypted = "";
                    try {
                        encrypted = Encryptor.encrypt(sv, key, "DESede");
                        properties.setProperty("", encrypted);
                    } catch (Encryptor.InvalidParamsForEncryptionException e) {
                    } catch (RuntimeException rte) {
                    }
                    // Runs even when encryption failed; the name is then not stored, and later
                    // calls fall back to the prefix search.
                    LicenseFileWriter.writeEdition(keyVersion, licenseFile, jarPath + "/" + jarPrefix + sv + ".jar");
                }
            }
        }
        catch (Exception e) {
            CFLogs.SERVER_LOG.info(RB.getString(this, "LicenseService.message.file-error"));
        }
        // Read again because the block above may have changed the properties.
        licenseKey = properties.getProperty("");
        previousKey = properties.getProperty("previous_sn");
        // listen=false, in any letter case, stops startComplianceCheck from starting the multicast
        // check.
        if (properties.containsKey("listen")) {
            String pr = properties.getProperty("listen");
            if (pr != null && pr.equalsIgnoreCase("false"))
                listenEnabled = false;
        }
        // A value that fails 3DES with invalid parameters is taken as the older encoded form: it
        // is decoded with LicenseBase.decode and replaced by its encrypted form, which the next
        // store writes.
        String pr = properties.getProperty("vendor");
        if (pr != null) {
            try {
                String key = Encryptor.generate3DesKey(secretSeed);
                try {
                    vendor = Encryptor.decrypt(pr, key, "DESede");
                } catch (Encryptor.InvalidParamsForEncryptionException e) {
                    vendor = LicenseBase.decode(pr);
                    String encrypted = Encryptor.encrypt(vendor, key, "DESede");
                    properties.put("vendor", encrypted);
                }
            } catch (RuntimeException rte) {
                CFLogs.SERVER_LOG.warn("Failed to decrypt vendor, "
                        + "this will result in a developer license");
                vendor = "unknown";
            }
        } else {
            vendor = "standalone";
            String key = Encryptor.generate3DesKey(secretSeed);
            String encrypted = Encryptor.encrypt(vendor, key, "DESede");
            properties.put("vendor", encrypted);
        }
        String pa = properties.getProperty("appserver");
        if (pa != null) {
            try {
                String key = Encryptor.generate3DesKey(secretSeed);
                try {
                    appServerType = Encryptor.decrypt(pa, key, "DESede");
                } catch (Encryptor.InvalidParamsForEncryptionException e) {
                    appServerType = LicenseBase.decode(pa);
                    String encrypted = Encryptor.encrypt(appServerType, key, "DESede");
                    properties.put("appserver", encrypted);
                }
            } catch (RuntimeException rte) {
                CFLogs.SERVER_LOG.warn("Failed to decrypt application server");
                appServerType = "unknown";
            }
        } else {
            appServerType = "standalone";
            String key = Encryptor.generate3DesKey(secretSeed);
            String encrypted = Encryptor.encrypt(appServerType, key, "DESede");
            properties.put("appserver", encrypted);
        }
        // Only the first line of the platform-specific code file is used. An empty line, a missing
        // file or any read error leaves codeProperties unchanged.
        if (!legacyMode) {
            try {
                if (SystemInfo.isWindows())
                    codeFile = new File("");
                else
                    codeFile = new File("");
                BufferedReader reader = new BufferedReader(new FileReader(codeFile));
                String codeValue = reader.readLine();
                if (!isNullOrEmpty(codeValue))
                    codeProperties.setProperty("code", codeValue);
                reader.close();
            } catch (FileNotFoundException fnf) {
            } catch (Exception e) {
            }
            // The code-file value wins; the properties copy is the fallback that storeWithoutLock
            // writes when the code file cannot be written.
            installCode = codeProperties.getProperty("code");
            if (installCode == null)
                installCode = properties.getProperty("code");
        }
        try {
            // Set before init so that a reload of an initialized service does not call store; init
            // clears it again.
            loading = true;
            init();
        }
        catch (Exception e) {
            CFLogs.SERVER_LOG.fatal(e);
            throw new ServiceException(e);
        }
    }

    /**
     * Asks the runtime service whether file locking is enabled; if that query throws, the file is
     * written without a lock.
     */
    public void store() throws ServiceException {
        boolean fileLock = false;
        try {
            fileLock = ServiceFactory.getRuntimeService().isFileLockEnabled();
        }
        catch (Exception e) {
            fileLock = false;
        }
        if (!fileLock)
            storeWithoutLock();
        else
            storeWithLock();
    }

    public void storeWithLock() {
        // The lock is named after the license file in its own directory and is released in finally
        // even when the write fails; every failure is rethrown as ServiceRuntimeException.
        FileLock lock = new FileLock(licenseFile.getParent(), licenseFile.getName());
        try {
            lock.obtain();
            storeWithoutLock();
        }
        catch (Exception e) {
            throw new ServiceRuntimeException(e);
        }
        finally {
            lock.release();
        }
    }

    public void storeWithoutLock() {
        if (!legacyMode) {
            try {
                // Writes the install code as a single line. On Windows, attrib +H then sets the
                // hidden attribute, and the call waits for that process to end.
                PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(codeFile))));
                writer.println(installCode);
                writer.close();
                if (SystemInfo.isWindows()) {
                    String cmd = "attrib +H " + codeFile.getPath();
                    Process p = Runtime.getRuntime().exec(cmd);
                    p.waitFor();
                }
            }
            catch (Exception e) {
                // Any failure while writing the code file moves the install code into the
                // properties, where load's fallback finds it.
                properties.setProperty("code", installCode);
            }
        }
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(licenseFile);
            // A failed write becomes UnableToStoreLicenseException. lastModifiedTime is updated
            // whenever the stream closes cleanly, even after a failed write.
            properties.store(os, "CF License File");
        }
        catch (Exception e) {
            throw new UnableToStoreLicenseException(e);
        }
        finally {
            if (os != null) {
                try {
                    os.close();
                    lastModifiedTime = licenseFile.lastModified();
                }
                catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * Validation includes isValidKey's one-second delay and locale check. A rejected key is only
     * logged, and init still runs on the current state.
     */
    public void setLicenseKey(String newKey) {
        String trimKey = trimIfPresent(newKey);
        if (isValidKey(trimKey)) {
            licenseKey = trimKey;
            properties.setProperty("", trimKey);
            isEntKey(trimKey);
            isStdKey(trimKey);
            // isExpiringSN fills snExpirationCalendar as a side effect, and the next line reads
            // it, so this call must come first.
            if (isExpiringSN(licenseKey))
                properties.setProperty("lte", snExpirationCalendar.getTimeInMillis() + "");
            else
                properties.setProperty("lte", "");
            if (isTrial(licenseKey)) {
                // For a trial key, lte takes the evaluation expiry from the previous init, and the
                // key is remembered in trial_sn. A trial-extension key keeps the stored trial_sn,
                // which init reads to add its server-type days.
                properties.setProperty("lte", expirationCalendar.getTimeInMillis() + "");
                trialKey = trimKey;
                properties.setProperty("trial_sn", trimKey);
            } else
            if (!isTrialExt(licenseKey))
                properties.setProperty("trial_sn", "");
        } else {
            CFLogs.SERVER_LOG.info(RB.getString(this, "LicenseService.message.invalid", RB.getString(this, "License.Edition-d")));
        }
        try {
            // Cleared so init chooses the edition afresh from the new key.
            licenseEdition = null;
            init();
            try {
                // Copies the new edition name and expiration into the server scope struct; if the
                // scope or struct is unavailable, the update is skipped without error.
                ProtectedScope s = (ProtectedScope) (Object) ((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).getServerScope();
                ProtectedScope cf = (ProtectedScope)s.get("coldfusion");
                cf.put("productlevel", getEdition());
                cf.put("expiration", getExpirationDate());
                s.put("coldfusion", cf);
            }
            catch (Exception e) {
            }
        }
        catch (Exception e) {
            CFLogs.SERVER_LOG.fatal(e);
        }
    }

    public String getLicenseKey() {
        // Asks the security service to authenticate an administrator before returning the key.
        ServiceFactory.getSecurityService().authenticateAdmin();
        return licenseKey;
    }

    public void setPrevLicenseKey(String newKey) {
        String trimKey = trimIfPresent(newKey);
        // Accepts an old-format key or one valid under the evaluation rules, which skip the
        // server-type check; init runs either way.
        if (isValidOldKey(trimKey) || isValidKey(trimKey, true)) {
            previousKey = trimKey;
            properties.setProperty("previous_sn", trimKey);
        }
        try {
            licenseEdition = null;
            init();
        }
        catch (Exception e) {
            CFLogs.SERVER_LOG.fatal(e);
        }
    }

    public String getPrevLicenseKey() {
        return previousKey;
    }

    /**
     * Null or empty keys are not trials; otherwise the parser's isRenewable flag decides.
     */
    public boolean isTrial(String key) {
        if (!isNullOrEmpty(key)) {
            String trimKey = trimIfPresent(key);
            LicenseKeyParser lp = new LicenseKeyParser();
            LicenseInfo li = lp.parse(trimKey);
            return li.isRenewable();
        } else {
            return false;
        }
    }

    /**
     * No null check; a null key is passed to the parser as is.
     */
    public boolean isTrialExt(String key) {
        String trimKey = trimIfPresent(key);
        LicenseKeyParser lp = new LicenseKeyParser();
        LicenseInfo li = lp.parse(trimKey);
        return li.isLocked();
    }

    public boolean isExpiringSN(String key) {
        if (!isNullOrEmpty(key)) {
            String trimKey = trimIfPresent(key);
            LicenseKeyParser lp = new LicenseKeyParser();
            LicenseInfo li = lp.parse(trimKey);
            // Each call replaces snExpirationCalendar with the parsed key's expiration date, and
            // init reads it right after calling.
            snExpirationCalendar = li.getExpirationDate();
            return li.isAllowed();
        } else {
            return false;
        }
    }

    public boolean isEntKey(String key) {
        String trimKey = trimIfPresent(key);
        LicenseKeyParser lp = new LicenseKeyParser();
        LicenseInfo li = lp.parse(trimKey);
        if (li.getKeyVersion() == 2)
            return true;
        else
            return false;
    }

    public boolean isStdKey(String key) {
        String trimKey = trimIfPresent(key);
        LicenseKeyParser lp = new LicenseKeyParser();
        LicenseInfo li = lp.parse(trimKey);
        if (li.getKeyVersion() == 1)
            return true;
        else
            return false;
    }

    /**
     * Resolves the marker jar as load does, then returns true only when an edition 1 or 2 is
     * recorded and differs from the given key's version. Each call waits one second.
     */
    public boolean isNotAllowedPath(String edition) {
        boolean notAllowedPath = false;
        String sv = "";
        String jarPath = licenseFile.getParent();
        String trialSn = properties.getProperty("");
        String key = Encryptor.generate3DesKey(secretSeed);
        if (null != trialSn) {
            try {
                sv = Encryptor.decrypt(trialSn, key, "DESede");
                if (null != sv)
                    sv = jarPath + "/" + jarPrefix + sv + ".jar";
                trialSn = sv;
            } catch (Encryptor.InvalidParamsForEncryptionException e) {
            } catch (RuntimeException rte) {
            }
        } else {
            File files[] = new File(jarPath).listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    if (name.contains(jarPrefix))
                        return true;
                    else
                        return false;
                }

            });
            if (null != files && files.length > 0)
                trialSn = files[0].toString();
        }
        LicenseStateChecker checker = new LicenseStateChecker();
        int currEdition = checker.checkInstalledEdition(licenseFile.getParent(), trialSn);
        String trimKey = trimIfPresent(edition);
        try {
            Thread.sleep(1000L);
        }
        catch (InterruptedException e) {
        }
        LicenseKeyParser lp = new LicenseKeyParser();
        LicenseInfo li = lp.parse(trimKey.trim());
        if ((currEdition == 2 || currEdition == 1) && currEdition != li.getKeyVersion())
            notAllowedPath = true;
        return notAllowedPath;
    }

    /**
     * True when the stored name decrypts to a jar path that no longer exists, or when the stored
     * name is an empty string. A decryption failure leaves pwd null, so only the empty case can
     * then report true.
     */
    public boolean isModified() {
        boolean result = false;
        String jarPath = licenseFile.getParent();
        String trialSn = properties.getProperty("");
        String key = Encryptor.generate3DesKey(secretSeed);
        String pwd = null;
        if (null != trialSn) {
            try {
                pwd = Encryptor.decrypt(trialSn, key, "DESede");
                if (pwd != null)
                    pwd = jarPath + "/" + jarPrefix + pwd + ".jar";
            } catch (Encryptor.InvalidParamsForEncryptionException e) {
            } catch (RuntimeException rte) {
            }
        }
        if ((null != trialSn && pwd != null && !new File(pwd).exists()) || (null != trialSn && trialSn.equals("")))
            result = true;
        return result;
    }

    /**
     * Checks in order after a one-second delay: locale, renewable keys, server type, validity.
     * Locale must match user.language unless it is "universal" or either value is null; for
     * example, "en" against a key locale "de" returns false.
     */
    public boolean isValidKey(String key) {
        String trimKey = trimIfPresent(key);
        try {
            Thread.sleep(1000L);
        }
        catch (InterruptedException e) {
        }
        LicenseKeyParser lp = new LicenseKeyParser();
        LicenseInfo li = lp.parse(trimKey.trim());
        String sysLang = System.getProperty("user.language");
        String licLang = li.getLocale();
        if (sysLang != null && licLang != null) {
            if (!licLang.equals("universal")) {
                if (!licLang.equals(sysLang))
                    return false;
            }
        }
        // Renewable keys of any version other than 1 are accepted without the isValid check.
        if (li.isRenewable() && li.getKeyVersion() != 1)
            return true;
        // A non-standalone server (type 2) accepts only version 2 keys.
        if (getServerType() == 2 && li.getKeyVersion() != 2)
            return false;
        else
            return li.isValid();
    }

    /**
     * Same checks as isValidKey, except that evalKey=true skips the server-type rule.
     */
    public boolean isValidKey(String key, boolean evalKey) {
        String trimKey = trimIfPresent(key);
        try {
            Thread.sleep(1000L);
        }
        catch (InterruptedException e) {
        }
        LicenseKeyParser lp = new LicenseKeyParser();
        LicenseInfo li = lp.parse(trimKey.trim());
        String sysLang = System.getProperty("user.language");
        String licLang = li.getLocale();
        if (sysLang != null && licLang != null) {
            if (!licLang.equals("universal")) {
                if (!licLang.equals(sysLang))
                    return false;
            }
        }
        if (li.isRenewable() && li.getKeyVersion() != 1)
            return true;
        if (!evalKey) {
            if (getServerType() == 2 && li.getKeyVersion() != 2)
                return false;
        }
        return li.isValid();
    }

    /**
     * Tries the legacy parser first, then LicenseDecoder; either reporting valid accepts the key.
     */
    public boolean isValidOldKey(String key) {
        String trimKey = trimIfPresent(key);
        if (trimKey.length() < defaultEvalDays)
            return false;
        LegacyKeyParser kd5lp = new LegacyKeyParser();
        LicenseInfo li = kd5lp.parse(trimKey);
        if (li.isValid())
            return true;
        LicenseDecoder decoder = new LicenseDecoder();
        li = decoder.decodeLicense(trimKey);
        if (li.isValid())
            return true;
        else
            return false;
    }

    /**
     * init calls this with the previous key first. That key is read by the legacy parser; major
     * version 10 keeps the legacy result, and anything else is decoded again, with
     * LicenseKeyParser as the last resort.
     */
    public boolean isValidKeyPair(String newKey, String oldKey) {
        String newTrimKey = trimIfPresent(newKey);
        String oldTrimKey = trimIfPresent(oldKey);
        if (newTrimKey.length() < defaultEvalDays)
            return false;
        boolean unix = false;
        LicenseInfo li = null;
        LegacyKeyParser kd5lp = new LegacyKeyParser();
        li = kd5lp.parse(newTrimKey);
        if (li != null) {
            if (10 == li.getMajorVersion())
                unix = true;
            else
                unix = false;
        }
        if (li != null && !unix) {
            LicenseDecoder decoder = new LicenseDecoder();
            li = decoder.decodeLicense(newTrimKey);
            if (!li.isValid()) {
                LicenseKeyParser lp = new LicenseKeyParser();
                li = lp.parse(newTrimKey);
            }
        }
        LicenseKeyParser lp = new LicenseKeyParser();
        LicenseInfo oli = lp.parse(oldTrimKey);
        // The old key always goes through LicenseKeyParser, and CFMXInstallSupport.checkKeyPair
        // makes the final decision.
        if (!CFMXInstallSupport.checkKeyPair(li, oli))
            return false;
        else
            return true;
    }

    /**
     * Returns the parsed key's isTrial flag, the same flag init uses to demand a matching previous
     * key.
     */
    public boolean isUpgradeKey(String key) {
        String trimKey = trimIfPresent(key);
        LicenseKeyParser lp = new LicenseKeyParser();
        LicenseInfo li = lp.parse(trimKey);
        return li.isTrial();
    }

    /**
     * True only when the key has upgrade info with major version 33 and is itself version 2.
     */
    public boolean isUpsellKey(String newKey) {
        String trimKey = trimIfPresent(newKey);
        LicenseKeyParser lp = new LicenseKeyParser();
        LicenseInfo li = lp.parse(trimKey);
        LicenseInfo upgrade = li.getUpgradeInfo();
        if (upgrade != null)
            if (upgrade.getMajorVersion() == 33 && li.getKeyVersion() == 2)
                return true;
        return false;
    }

    /**
     * Returns version and edition from the key's upgrade info in a Hashtable; the map is empty
     * when parsing returns null.
     */
    public Map getRequiredKeyInfo(String newKey) {
        String trimKey = trimIfPresent(newKey);
        LicenseKeyParser lp = new LicenseKeyParser();
        LicenseInfo li = lp.parse(trimKey);
        Map m = new Hashtable();
        if (li != null) {
            m.put("version", new Integer(li.getUpgradeInfo().getMajorVersion()));
            m.put("edition", new Integer(li.getUpgradeInfo().getKeyVersion()));
        }
        return m;
    }

    public void init()
    throws Exception {
        // firstRun is false only when load calls init on an already initialized service; in that
        // case store is skipped near the end.
        boolean firstRun = true;
        if (loading && initialized)
            firstRun = false;
        String sv = "";
        String jarPath = licenseFile.getParent();
        String trialSn = properties.getProperty("");
        String key = Encryptor.generate3DesKey(secretSeed);
        String pwd = null;
        // Same marker resolution as in load, except that a decryption failure leaves pwd null here
        // instead of the encrypted text.
        if (null != trialSn) {
            try {
                sv = Encryptor.decrypt(trialSn, key, "DESede");
                if (null != sv)
                    sv = jarPath + "/" + jarPrefix + sv + ".jar";
                pwd = sv;
            } catch (Encryptor.InvalidParamsForEncryptionException e) {
            } catch (RuntimeException rte) {
            }
        } else {
            File files[] = new File(jarPath).listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    if (name.contains(jarPrefix))
                        return true;
                    else
                        return false;
                }

            });
            if (null != files && files.length > 0)
                pwd = files[0].toString();
        }
        LicenseKeyParser lp = new LicenseKeyParser();
        int keyVersion = lp.parse(licenseKey).getKeyVersion();
        boolean isExpiringSn = isExpiringSN(licenseKey);
        boolean isTrial = isTrial(licenseKey);
        boolean isTrialExt = isTrialExt(licenseKey);
        if (!isExpiringSn && !isTrial && !isTrialExt) {
            LicenseStateChecker checker = new LicenseStateChecker();
            int currEdition = checker.checkInstalledEdition(licenseFile.getParent(), pwd);
            if (null != pwd || (currEdition == 2 || currEdition == 1) || keyVersion != 2 && keyVersion != 1) {
                if (isUpsellKey(licenseKey) && new File(pwd).exists() && currEdition == 1)
                    LicenseFileWriter.writeEdition(2, licenseFile, pwd);
            } else {
                // Unlike load, the property is set even when encryption failed. It then holds an
                // empty string, which isModified reports as modified.
                sv = "";
                Random rand = new Random();
                int rannum = rand.nextInt(0x7fffffff);
                sv = rannum + "";
                String encrypted = "";
                try {
                    encrypted = Encryptor.encrypt(sv, key, "DESede");
                } catch (Encryptor.InvalidParamsForEncryptionException e) {
                } catch (RuntimeException rte) {
                }
                properties.setProperty("", encrypted);
                LicenseFileWriter.writeEdition(keyVersion, licenseFile, jarPath + "/" + jarPrefix + sv + ".jar");
            }
        }
        loading = false;
        Date currentDate = new Date();
        Calendar currCal = Calendar.getInstance();
        currCal.setTime(currentDate);
        // Re-read after reconciliation. An OEMUtils class found by reflection then replaces the
        // key; if it is missing or fails, the stored key stays.
        licenseKey = properties.getProperty("");
        try {
            // The local address lets isValidIP accept this machine; a lookup failure is logged and
            // the old value stays.
            localAddress = InetAddress.getLocalHost();
        }
        catch (UnknownHostException e) {
            CFLogs.SERVER_LOG.fatal(RB.getString(this, "LicenseService.message.invalidlocalhost") + e.getMessage());
        }
        // An OEM build may supply its own license key
        try {
            Class cls = Class.forName("coldfusion.runtime.OEMUtils");
            OEMLicense obj = (OEMLicense)cls.newInstance();
            licenseKey = obj.get();
        }
        catch (Exception e) {
        }
        previousKey = properties.getProperty("previous_sn");
        lp = new LicenseKeyParser();
        LicenseInfo li = lp.parse(licenseKey);
        // A missing installtype property makes equals throw NullPointerException, which falls back
        // to standalone.
        try {
            if (properties.getProperty("installtype").equals("standalone"))
                serverType = 1;
            else
                serverType = 2;
        }
        catch (Exception e) {
            serverType = 1;
        }
        // Legacy mode measures evaluation days up to a fixed date; zero or fewer days marks the
        // license expired.
        if (legacyMode) {
            expirationCalendar.set(2016, 2, 1);
            evalDays = daysUntil(expirationCalendar);
            if (evalDays <= 0)
                expired = true;
        }
        if (isExpiringSN(licenseKey)) {
            snDaysLeft = daysUntil(snExpirationCalendar);
            // expired is cleared only in the trial branch and the permanent-key branch below, so a
            // true value from an earlier run carries over everywhere else.
            if (snDaysLeft <= 0) {
                expired = true;
                snExpiring = true;
            }
        } else {
            snExpiring = false;
        }
        // No key means evaluation. A trial key with a positive server-type value runs for 30 plus
        // that value days; a trial key with value 0 leaves evalActive unchanged.
        if (isNullOrEmpty(licenseKey)) {
            evalActive = true;
            extended = false;
        } else
        if (isTrial(licenseKey)) {
            int pserverType = li.getServerType();
            if (pserverType > 0) {
                evalActive = true;
                if (!legacyMode)
                    evalDays = 30 + pserverType;
            }
        } else
        if (li.isLocked() && li.getUserLimit() > 0) {
            int pserverType = li.getUserLimit();
            trialKey = properties.getProperty("trial_sn");
            LicenseKeyParser keyTypeLp = new LicenseKeyParser();
            pserverType += keyTypeLp.parse(trialKey).getServerType();
            evalActive = true;
            extended = true;
            if (!legacyMode)
                evalDays = 30 + pserverType;
        } else {
            evalActive = false;
            extended = false;
        }
        if (evalActive) {
            if (!legacyMode)
                if (isNullOrEmpty(installCode)) {
                    installCode = (new Long(LicenseDateUtil.encodeDate(currentDate.getTime()))).toString();
                    codeProperties.setProperty("code", installCode);
                    installCalendar = currCal;
                } else {
                    try {
                        installCalendar.setTime(LicenseDateUtil.decodeDate(Long.parseLong(installCode)));
                    }
                    catch (Exception e) {
                        expired = true;
                    }
                }
            try {
                if (!legacyMode) {
                    // Field 5 is Calendar.DATE, so expiry is the install date plus evalDays days;
                    // installing on the 1st with 30 days gives the 31st. A clock earlier than the
                    // install date is logged and expires the evaluation.
                    expirationCalendar.setTime(installCalendar.getTime());
                    expirationCalendar.add(5, evalDays);
                    properties.setProperty("lte", expirationCalendar.getTimeInMillis() + "");
                    if (currCal.before(installCalendar)) {
                        CFLogs.SERVER_LOG.info(new LicenseInconsistentDateException());
                        expired = true;
                    }
                }
                // A trial or extension key strictly between install and expiry gets an enterprise
                // edition built from the key. A keyless evaluation still in date gets a default
                // enterprise edition; anything else falls to developer and is marked expired.
                if ((isTrial(licenseKey) || isTrialExt(licenseKey)) && currCal.before(expirationCalendar) && currCal.after(installCalendar)) {
                    licenseEdition = new EnterpriseEdition(li);
                    expired = false;
                } else
                if (!expired && !currCal.after(expirationCalendar))
                    licenseEdition = new EnterpriseEdition();
                else {
                    licenseEdition = new DeveloperLicense();
                    expired = true;
                }
            }
            catch (Exception e) {
                CFLogs.SERVER_LOG.fatal(e);
                throw new ServiceException(e);
            }
        } else
        if (snExpiring) {
            licenseEdition = new DeveloperLicense();
            expired = true;
        } else {
            // Permanent keys clear expired and get an install code if none exists. installCalendar
            // is not updated here.
            if (!legacyMode) {
                expired = false;
                if (isNullOrEmpty(installCode)) {
                    installCode = (new Long(LicenseDateUtil.encodeDate(currentDate.getTime()))).toString();
                    codeProperties.setProperty("code", installCode);
                }
            }
            // Keys whose isTrial flag is set are accepted only with a valid previous-key pair.
            // Version 1 becomes professional unless the server type is 2, and version 2 becomes
            // enterprise.
            if (li.isTrial()) {
                if (isValidKeyPair(previousKey, licenseKey)) {
                    if (li.getKeyVersion() == 1 && getServerType() != 2)
                        licenseEdition = new ProfessionalEdition(li);
                    else
                    if (li.getKeyVersion() == 2)
                        licenseEdition = new EnterpriseEdition(li);
                }
            } else
            if (li.isValid())
                if (li.getKeyVersion() == 1 && getServerType() != 2)
                    licenseEdition = new ProfessionalEdition(li);
                else
                if (li.getKeyVersion() == 2)
                    licenseEdition = new EnterpriseEdition(li);
                else
                if (li.getKeyVersion() == 4)
                    licenseEdition = new DeveloperLicense(li);
            // A professional edition is dropped for a non-standalone app server type and on
            // Solaris or AIX, where the drop is logged.
            if (licenseEdition instanceof ProfessionalEdition) {
                if (!appServerType.equals("standalone"))
                    licenseEdition = null;
                if (SystemInfo.isSolaris() || SystemInfo.isAIX()) {
                    licenseEdition = null;
                    CFLogs.SERVER_LOG.info(RB.getString(this, "LicenseService.message.invalid.64bit", "Developer"));
                }
            }
            if (licenseEdition == null)
                licenseEdition = new DeveloperLicense();
        }
        CFLogs.SERVER_LOG.info(RB.getString(this, "LicenseService.License", getEdition()));
        // Persists the install code, lte and the encrypted vendor and app server values unless
        // this is a reload.
        if (firstRun)
            store();
        // Command-line compiles skip loading the native library.
        if (!commandLineCompile)
            jadoZoomLoaded = allowJadoZoomOEM();
        else
            jadoZoomLoaded = false;
        // Enterprise and developer editions use the enterprise OEM-id reset, all others the
        // standard one; NoSuchMethodError is ignored so drivers without these setters do not stop
        // init.
        try {
            if (!isEnterprise() && !isDeveloper())
                clearDbOemIdsStandard();
            else
                clearDbOemIdsEnterprise();
        }
        catch (NoSuchMethodError e) {
        }
        try {
            GraphingService graphingService = ServiceFactory.getNewGraphingService();
            if (graphingService != null)
                graphingService.setUpWatermark();
        }
        catch (Exception e) {
        }
        // Editions changing after the first successful init are reported to the FeatureRouter.
        if (initialized)
            FeatureRouter.getInstance().onEditionChanged();
        // Each qualifying init call starts a new compliance check thread.
        startComplianceCheck();
        initialized = true;
    }

    public void stop()
    throws ServiceException {
        // Each monitor gets shutdown before interrupt, then the base service stops.
        if (complianceThreads != null) {
            for (int i = 0; i < complianceThreads.length; i++) {
                complianceThreads[i].shutdown();
                complianceThreads[i].interrupt();
            }
        }
        super.stop();
    }

    private void startComplianceCheck() {
        // Runs only when listening is enabled, the license is not an evaluation or developer
        // edition, and this is not a command-line compile.
        if (listenEnabled && !evalActive && !isDeveloper() && !commandLineCompile) {
            (new ComplianceCheckThread()).start();
        }
    }

    public boolean isValid() {
        return licenseEdition.isValid();
    }

    public int getMajorVersion() {
        return licenseEdition.getEditionId();
    }

    /**
     * Parses installCode as a long, so a non-numeric code throws NumberFormatException.
     */
    public Date getInstallDate() {
        Date installDate = LicenseDateUtil.decodeDate(Long.parseLong(installCode));
        return installDate;
    }

    /**
     * Legacy and evaluation modes return the computed expiry; permanent keys report the current
     * date.
     */
    public Date getExpirationDate() {
        if (legacyMode)
            return expirationCalendar.getTime();
        if (evalActive) {
            try {
                return expirationCalendar.getTime();
            }
            catch (Exception e) {
                return new Date();
            }
        } else {
            return new Date();
        }
    }

    /**
     * Returns the calendar that init mutates, not a copy, so changes by callers affect later
     * computations.
     */
    public Calendar get_expDate() {
        return expirationCalendar;
    }

    public void set_expDate(Calendar expCalendar) {
        expirationCalendar = expCalendar;
    }

    public int getEvalDays() {
        return evalDays;
    }

    /**
     * Legacy mode counts days to the fixed expiry, clamped at zero; otherwise remaining evaluation
     * days are counted from the install date.
     */
    public long getEvalDaysLeft() {
        if (legacyMode)
            return daysUntilExpiry();
        else
            return elapsedEvalDays();
    }

    /**
     * Remaining days are evalDays minus whole days since install, floored at zero; installing 10.5
     * days ago with evalDays 30 gives 30 - 10 = 20.
     */
    private long elapsedEvalDays() {
        Date today = new Date();
        long currentTime = today.getTime();
        long time1 = installCalendar.getTime().getTime();
        long timeDeltaMillis = currentTime - time1;
        long aMillisPerDay = 86400000L;
        long timeDeltaDays = timeDeltaMillis / aMillisPerDay;
        if (timeDeltaDays < evalDays)
            return (long)evalDays - timeDeltaDays;
        else
            return 0L;
    }

    /**
     * Calendar fields 1 and 6 are YEAR and DAY_OF_YEAR; each year of difference counts 365 days.
     * Day 10 next year against day 360 today gives 10 - 360 + 365 = 15, and past dates give
     * negative values.
     */
    private int daysUntil(Calendar end) {
        Date today = new Date();
        Calendar currDate = Calendar.getInstance();
        currDate.setTime(today);
        int currYear = currDate.get(1);
        int eyear = end.get(1);
        int yearDiff = eyear - currYear;
        int diff = (end.get(6) - currDate.get(6)) + yearDiff * 365;
        return diff;
    }

    private long daysUntilExpiry() {
        int diff = daysUntil(expirationCalendar);
        if (diff < 0)
            diff = 0;
        return diff;
    }

    private long daysUntilSnExpiry() {
        int diff = daysUntil(snExpirationCalendar);
        if (diff < 0)
            diff = 0;
        return diff;
    }

    public boolean isExpired() {
        return expired;
    }

    /**
     * A running evaluation shows the localized evaluation name; otherwise the name comes from the
     * edition object.
     */
    public String getEdition() {
        if (evalActive && !expired)
            return RB.getString(this, "License.Edition-eval");
        else
            return licenseEdition.getEditionName();
    }

    public boolean isEnterprise() {
        if (licenseEdition instanceof EnterpriseEdition)
            return true;
        else
            return false;
    }

    public boolean isStandard() {
        if (licenseEdition instanceof ProfessionalEdition)
            return true;
        else
            return false;
    }

    public boolean isDeveloper() {
        if (licenseEdition instanceof DeveloperLicense)
            return true;
        else
            return false;
    }

    public boolean isUpgrade() {
        return licenseEdition.isPermanent();
    }

    public boolean isEducational() {
        return licenseEdition.isFlagged();
    }

    public boolean isExt() {
        return extended;
    }

    public boolean isDevNet() {
        return devNet;
    }

    public boolean isVolume() {
        return licenseEdition.isVolume();
    }

    public Map getProperties() {
        return properties;
    }

    public String getOSPlatform() {
        return licenseEdition.getPlatformName();
    }

    /**
     * Server type 1 reports "default"; any other type asks AppServerUtils for its name.
     */
    public String getAppServerPlatform() {
        if (getServerType() == 1)
            return "default";
        else
            return AppServerUtils.getAppServerTypeName();
    }

    public String getVendor() {
        return vendor;
    }

    public long getVerityLimit() {
        return licenseEdition.getPrice();
    }

    public int getServerType() {
        return serverType;
    }

    /**
     * This and the following allow methods each return an edition method with a different name;
     * check the edition classes before changing either side.
     */
    public boolean allowJSP() {
        return licenseEdition.allowsClustering();
    }

    public boolean allowCFImport() {
        return licenseEdition.isInternal();
    }

    public boolean allowSandboxSecurity() {
        return licenseEdition.allowSandboxSecurity();
    }

    public int getCPUNumber() {
        return licenseEdition.getMaxCpus();
    }

    public boolean isSingleIP() {
        return licenseEdition.isOem();
    }

    public boolean allowAdvMgmt() {
        return licenseEdition.isUnlimitedUsers();
    }

    public boolean allowOracleOEM() {
        return licenseEdition.isRemoteDeployable();
    }

    public boolean allowSybaseOEM() {
        return licenseEdition.isSupported();
    }

    public boolean allowInformixOEM() {
        return licenseEdition.isSupported();
    }

    public boolean allowDB2OEM() {
        return licenseEdition.isUpgradeBlocked();
    }

    public boolean allowFastMail() {
        return licenseEdition.isLegacyPlatform();
    }

    public boolean allowEventService() {
        return licenseEdition.allowEventService();
    }

    /**
     * On Windows, loads the native library through DllInit when it is not loaded yet and reports
     * whether loading took. Other platforms, and any Throwable including linkage errors, give
     * false.
     */
    public boolean allowJadoZoomOEM() {
        try {
            if (SystemInfo.isWindows()) {
                if (!DllInit.isLoaded()) {
                    try {
                        DllInit.runRoyaltyFree(643323962L);
                    }
                    catch (Exception e) {
                        return false;
                    }
                    return DllInit.isLoaded();
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }
        catch (Throwable e) {
            return false;
        }
    }

    private boolean isNullOrEmpty(String test) {
        if (test == null || test.length() == 0)
            return true;
        else
            return false;
    }

    /**
     * Checks in order: the local address, any address of localhost, registration into a free slot,
     * then the filled slots. An unresolvable entry leaves address null; the exception that follows
     * is caught and returns false.
     */
    public boolean isValidIP(String ipEntry) {
        try {
            InetAddress address = null;
            try {
                address = InetAddress.getByName(ipEntry);
            }
            catch (UnknownHostException e) {
                CFLogs.SERVER_LOG.fatal(RB.getString(this, "LicenseService.message.invalidip") + e.getMessage());
            }
            if (address.equals(localAddress))
                return true;
            if (matchesHost(address, "localhost"))
                return true;
            // The first two distinct remote hosts are registered; with slots holding A and B, host
            // A is still accepted and host C is refused.
            if (canAddIp(address)) {
                addAllowedIp(ipEntry);
                return true;
            }
            for (int i = 0; i < allowedIps.length; i++) {
                if (allowedIps[i] != null && matchesHost(address, allowedIps[i]))
                    return true;
            }
            return false;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Joins the filled slots with commas into allowedIpsText and returns that field.
     */
    public String getAllowedIp() {
        for (int i = 0; i < allowedIps.length; i++)
            if (allowedIps[i] != null && i == 0)
                allowedIpsText = allowedIps[i];
            else
            if (allowedIps[i] != null && i > 0)
                allowedIpsText = allowedIpsText + "," + allowedIps[i];
        return allowedIpsText;
    }

    private void addAllowedIp(String addIp) {
        for (int i = 0; i < allowedIps.length; i++)
            if (allowedIps[i] == null) {
                allowedIps[i] = addIp;
                break;
            }
    }

    private boolean canAddIp(InetAddress address) {
        for (int i = 0; i < allowedIps.length; i++)
            if (allowedIps[i] != null && matchesHost(address, allowedIps[i]))
                return false;
        for (int i = 0; i < allowedIps.length; i++)
            if (allowedIps[i] == null)
                return true;
        return false;
    }

    /**
     * Frees only the first slot whose entry resolves to the address.
     */
    public void removeIp(InetAddress address) {
        for (int i = 0; i < allowedIps.length; i++)
            if (allowedIps[i] != null && matchesHost(address, allowedIps[i])) {
                allowedIps[i] = null;
                break;
            }
    }

    /**
     * Resolves the entry to all its addresses and matches any of them; a name that does not
     * resolve is logged and counts as no match.
     */
    private boolean matchesHost(InetAddress address, String ipEntry) {
        try {
            InetAddress aliases[] = InetAddress.getAllByName(ipEntry);
            for (int j = 0; j < aliases.length; j++) {
                if (address.equals(aliases[j]))
                    return true;
            }
            return false;
        }
        catch (UnknownHostException e) {
            CFLogs.SERVER_LOG.fatal(RB.getString(this, "LicenseService.message.invalidip") + e.getMessage());
        }
        return false;
    }

    /**
     * Resets the OEM identifier of each database driver family and of CFDataSource.
     */
    private void clearDbOemIdsEnterprise() {
        macromedia.jdbc.MacromediaDriver.setSybaseID("");
        macromedia.jdbc.MacromediaDriver.setOracleID("");
        macromedia.jdbc.MacromediaDriver.setInformixID("");
        macromedia.jdbc.MacromediaDriver.setDB2ID("");
        macromedia.jdbc.MacromediaDriver.setSQLServerID("");
        macromedia.jdbc.MacromediaDriver.setSequeLinkID("");
        CFDataSource.setOEMID("");
        macromedia.jdbc.MacromediaDriver.setMySQLID("");
    }

    /**
     * Sets the same driver and CFDataSource identifiers as the enterprise variant.
     */
    private void clearDbOemIdsStandard() {
        macromedia.jdbc.MacromediaDriver.setSybaseID("");
        macromedia.jdbc.MacromediaDriver.setOracleID("");
        macromedia.jdbc.MacromediaDriver.setInformixID("");
        macromedia.jdbc.MacromediaDriver.setDB2ID("");
        macromedia.jdbc.MacromediaDriver.setSQLServerID("");
        macromedia.jdbc.MacromediaDriver.setSequeLinkID("");
        CFDataSource.setOEMID("");
        macromedia.jdbc.MacromediaDriver.setMySQLID("");
    }

    public boolean isJadoZoomLoaded() {
        return jadoZoomLoaded;
    }

    /**
     * Must be set before init runs to keep the native library, the compliance check and the
     * monitors from starting.
     */
    public void runAsCommandLineCompile(boolean isCommandLineCompile) {
        commandLineCompile = isCommandLineCompile;
    }

    /**
     * Multicasts for other servers and groups the answering machines per license entry. Each group
     * is wrapped as StructBeans, sorted by machine name and stored under "1", "2" and so on in
     * iteration order.
     */
    public static Map runScan()
    throws IOException {
        MulticastSender.SnifferResults results = MulticastSender.findServers("", 4000, (byte)1);
        Map resultMap = new HashMap();
        int counter = 1;
        for (Iterator serials = results.keys(); serials.hasNext();) {
            Object key = serials.next();
            HashSet machines = results.getMachinesForLicense((String) key);
            Vector machinesList = new Vector();
            StructBean beanVal;
            // The loop's update clause adds the bean that the body has just built.
            for (Iterator array = machines.iterator(); array.hasNext(); machinesList.add(beanVal)) {
                MulticastSender.MachineInfo machineInfo = (MulticastSender.MachineInfo)array.next();
                beanVal = new StructBean(machineInfo);
            }
            Collections.sort(machinesList, new MachineNameComparator());
            resultMap.put(String.valueOf(counter++), machinesList);
        }
        return resultMap;
    }

    public void sortMachinesList(List unsorted) {
        Collections.sort(unsorted, new MachineNameComparator());
    }

    public long getLastModified() {
        return lastModifiedTime;
    }

    private String trimIfPresent(String s) {
        if (s != null)
            return s.trim();
        else
            return s;
    }

        /**
         * Orders machines by their MachineName entry, ignoring case; an object that is not a Map
         * is wrapped in a StructBean first.
         */
        static class MachineNameComparator
        implements Comparator

        {

        public int compare(Object m1, Object m2) {
            Map map1 = null;
            Map map2 = null;
            if (m1 instanceof Map)
                map1 = (Map)m1;
            else
                map1 = (Map) new StructBean(m1);
            if (m2 instanceof Map)
                map2 = (Map)m2;
            else
                map2 = (Map) new StructBean(m2);
            return Cast._String(map1.get("MachineName")).compareToIgnoreCase(Cast._String(map2.get("MachineName")));
        }
    }

    /**
     * Thrown by storeWithoutLock when the properties cannot be written.
     */
    public static class UnableToStoreLicenseException extends NeoException {

        UnableToStoreLicenseException(Throwable ex) {
            super(ex);
        }
    }

    /**
     * Logged, not thrown, by init when the clock is earlier than the install date.
     */
    public static class LicenseInconsistentDateException extends NeoException {

        LicenseInconsistentDateException() {
        }
    }

    /**
     * Unless the license is a volume license, multicasts for servers and logs a compliance warning
     * when the results hold machines for this key's digest. Any Throwable is ignored, and the
     * finally block starts the monitor threads once.
     */
    class ComplianceCheckThread extends Thread {

        public void run() {
            try {
                if (!isVolume()) {
                    MulticastSender.SnifferResults results = MulticastSender.findServers("", 4000, (byte)1);
                    HashSet machines = results.getMachinesForLicense(DigestUtil.digest(licenseKey, ""));
                    if (machines != null)
                        CFLogs.SERVER_LOG.info(RB.getString(this, "LicenseService.message.licenseComplianceWarning"));
                }
            }
            catch (Throwable t) {
            }
            finally {
                if (complianceThreads == null && !commandLineCompile) {
                    complianceThreads = LicenseMonitorThread.startMonitors("", "");
                }
            }
        }

        ComplianceCheckThread() {
        }
    }
}
