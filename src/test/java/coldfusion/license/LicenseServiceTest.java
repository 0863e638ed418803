/*
 * Each test builds a fresh root, optionally writes lib/license.properties, creates a
 * LicenseServiceImpl on that file, registers it with ServiceFactory and calls load(). The tests
 * cover the first-start evaluation, an expired Developer edition derived from an old install code,
 * an invalid key that is logged, the Developer address allowance, storing with and without the
 * file lock, a network scan that finds a local monitor, the install-support command line and the
 * rules for key pairs.
 */
package coldfusion.license;

import static org.junit.Assert.*;

import coldfusion.TestRoot;
import coldfusion.util.FileLock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class LicenseServiceTest {

    /**
     * The service is registered with ServiceFactory before load(), so the factory hands out this
     * instance rather than one left over from an earlier test.
     */
    static LicenseServiceImpl start(String settings, String licenseText) throws Exception {
        File root = TestRoot.create(settings);
        File file = new File(root, "lib/license.properties");
        // A null text means no file exists, so load() runs the first-start path, which writes the
        // file with a "code" entry.
        if (licenseText != null) {
            TestRoot.write(file, licenseText);
        }
        LicenseServiceImpl service = new LicenseServiceImpl(file);
        coldfusion.server.ServiceFactory.setLicenseService(service);
        service.load();
        return service;
    }

    static LicenseServiceImpl developer() throws Exception {
        // 40 days is 40 * 24 * 3600 * 1000 = 3,456,000,000 ms, which is more than the int maximum
        // of 2,147,483,647, hence the long literal. An install code that old is past the 30-day
        // evaluation.
        long old = System.currentTimeMillis() - 40L * 24 * 3600 * 1000;
        return start("", "code=" + LicenseDateUtil.encodeDate(old) + "\n");
    }

    @Test
    public void firstStartWritesTheFileAndRunsTheEvaluation() throws Exception {
        LicenseServiceImpl service = start("", null);
        assertEquals("Enterprise Evaluation", service.getEdition());
        assertTrue(service.isEnterprise());
        assertFalse(service.isExpired());
        assertEquals(30, service.getEvalDaysLeft());
        assertTrue(service.getProperties().containsKey("code"));
    }

    @Test
    public void anInstallCodeOlderThanTheEvaluationGivesExpiredDeveloper() throws Exception {
        LicenseServiceImpl service = developer();
        assertTrue(service.isDeveloper());
        assertTrue(service.isExpired());
        assertEquals("Developer", service.getEdition());
        assertEquals(0, service.getEvalDaysLeft());
    }

    @Test
    public void aKeyThatDoesNotDecodeKeepsTheEditionAndIsLogged() throws Exception {
        LicenseServiceImpl service = start("", null);
        final List<String> log = new ArrayList<String>();
        Logger.getLogger("coldfusion.server").addHandler(new Handler() {
            public void publish(LogRecord r) {
                log.add(r.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        });
        // The same key is then set anyway. The edition must stay unchanged and the first message
        // on "coldfusion.server" must report the key as invalid.
        assertFalse(service.isValidKey("1234-5678-9012-3456-7890-1234"));
        service.setLicenseKey("1234-5678-9012-3456-7890-1234");
        assertEquals("Enterprise Evaluation", service.getEdition());
        // Passing the whole captured log as the failure message shows every logged line if the
        // check fails.
        assertTrue(log.toString(), log.get(0).startsWith("The licence key is not valid"));
    }

    @Test
    public void developerAllowsThisMachineAndTwoMoreAddresses() throws Exception {
        LicenseServiceImpl service = developer();
        assertTrue(service.isValidIP("localhost"));
        assertTrue(service.isValidIP(InetAddress.getLocalHost().getHostName()));
        assertTrue(service.isValidIP("127.0.0.2"));
        assertTrue(service.isValidIP("127.0.0.3"));
        assertTrue(service.isValidIP("127.0.0.2"));
        assertFalse(service.isValidIP("127.0.0.4"));
        assertEquals("127.0.0.2,127.0.0.3", service.getAllowedIp());
    }

    @Test
    public void storesWithAndWithoutTheFileLock() throws Exception {
        // Both runs write through store(). A FileLock that can be obtained and released afterwards
        // shows that store() left no lock held on the file.
        for (String lock : new String[] {"false", "true"}) {
            LicenseServiceImpl service = start("filelock.enabled=" + lock + "\n", null);
            service.getProperties().put("listen", "false");
            service.store();
            File lib = new File(coldfusion.server.ServiceFactory.getRuntimeService().getLibDir());
            String text = new String(java.nio.file.Files.readAllBytes(new File(lib, "license.properties").toPath()));
            assertTrue(text.contains("listen=false"));
            FileLock again = new FileLock(lib.getPath(), "license.properties");
            again.obtain();
            again.release();
        }
    }

    @Test
    public void scanFindsAMonitorOnThisMachine() throws Exception {
        // A free port keeps the scan from colliding with anything else listening on the machine.
        TestRoot.create("license.scan.port=" + coldfusion.TestServer.freePort() + "\n");
        LicenseMonitorThread[] monitors = LicenseMonitorThread.startMonitors("lic-1", "");
        try {
            // The result maps a key to a list of machine maps. One monitor on this host gives a
            // single entry under "1" whose MachineName is the local host name.
            Map found = LicenseServiceImpl.runScan();
            assertEquals(1, found.size());
            List machines = (List) found.get("1");
            assertEquals(InetAddress.getLocalHost().getHostName(), ((Map) machines.get(0)).get("MachineName"));
        } finally {
            // The monitor thread is shut down in finally so it does not outlive the test even if
            // an assertion fails.
            monitors[0].shutdown();
        }
    }

    @Test
    public void installSupportPrintsItsTwoLines() throws Exception {
        // System.out is swapped for a buffer and restored in finally, so the rest of the run
        // prints normally even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            CFMXInstallSupport.main(new String[] {"ABCD-EFGH", "WXYZ-1234"});
        } finally {
            System.setOut(out);
        }
        // Carriage returns are removed so the expected text matches on platforms that end lines
        // with CRLF.
        assertEquals("ABCD-EFGH WXYZ-1234\nSerialGood: false PrevSerialGood: false Enterprise: false Upgrade:false\n",
                captured.toString().replace("\r", ""));
    }

    @Test
    public void keyPairRules() {
        // Version 1 keys pass with upgrade info (11, 1) and fail with (10, 1). A version 2 pair
        // passes with (33, 2), until the old key is made renewable. A LicenseInfo built from false
        // never pairs.
        LicenseInfo oldKey = new LicenseInfo("o", 11000000, 0);
        oldKey.setKeyVersion(1);
        LicenseInfo newKey = new LicenseInfo("n", 12000000, 0);
        newKey.setKeyVersion(1);
        newKey.setTrial(true);
        newKey.setUpgradeInfo(new LicenseInfo(11, 1));
        assertTrue(CFMXInstallSupport.checkKeyPair(oldKey, newKey));
        newKey.setUpgradeInfo(new LicenseInfo(10, 1));
        assertFalse(CFMXInstallSupport.checkKeyPair(oldKey, newKey));
        newKey.setUpgradeInfo(new LicenseInfo(33, 2));
        newKey.setKeyVersion(2);
        oldKey.setKeyVersion(2);
        assertTrue(CFMXInstallSupport.checkKeyPair(oldKey, newKey));
        oldKey.setRenewable(true);
        assertFalse(CFMXInstallSupport.checkKeyPair(oldKey, newKey));
        assertFalse(CFMXInstallSupport.checkKeyPair(new LicenseInfo(false), newKey));
    }
}
