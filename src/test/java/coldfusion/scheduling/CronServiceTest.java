/*
 * Runs ServiceFactory's CronService against the test server. Tasks fetch index.cfm and save it as
 * "<name>.html" in a shared folder, and the tests watch for that file to appear. They cover
 * scheduled publishing, pause and resume, a restart from the saved scheduler.dat, immediate runs
 * with logging, and errors for unknown tasks. The last test checks that task passwords are
 * encrypted under the install's seed, and that a file saved under the fixed seed is moved to the
 * install seed when loaded with no seed file present.
 */
package coldfusion.scheduling;

import static org.junit.Assert.*;

import coldfusion.TestServer;
import coldfusion.server.ConfigMap;
import coldfusion.server.CronService;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.util.PasswordUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CronServiceTest {

    /**
     * Folder the tasks publish into. Tests delete the page and wait to see whether a run writes it
     * again.
     */
    static File out;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start("");
        out = new File(TestServer.root, "published");
        out.mkdirs();
    }

    @AfterClass
    public static void stop() throws Exception {
        TestServer.web.stop();
    }

    /**
     * The task fetches index.cfm from the running server and saves it as <name>.html under out.
     * The password "pw" is the value the seed test later decrypts.
     */
    static void add(CronService cron, String name, String interval) throws Exception {
        cron.updateTask(name, "HTTPRequest", TestServer.base + "/index.cfm", name + ".html", out.getPath(),
                new Date(), null, new Date(System.currentTimeMillis() + 500), null, interval, true, "10",
                "pw", "admin", null, null, null, false, null, null, false, false);
    }

    /**
     * Polls every 100 ms until the deadline, then checks once more so a file that appeared during
     * the last sleep still counts. A false result always costs the full wait.
     */
    static boolean waitFor(File file, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (file.exists()) {
                return true;
            }
        }
        return file.exists();
    }

    @Test
    public void aTaskPublishesOnScheduleAndComesBackAfterARestart() throws Exception {
        CronService cron = ServiceFactory.getCronService();
        add(cron, "publish", "2");
        File page = new File(out, "publish.html");
        // The interval is "2", so a 3 s wait allows for at least one scheduled run.
        assertTrue(waitFor(page, 3000));
        assertTrue(new String(Files.readAllBytes(page.toPath())).contains("The server is running."));
        assertNotNull(cron.findTask("publish"));
        assertEquals(1, cron.listAll().size());
        assertTrue(cron.list().contains("publish"));

        cron.pauseTask("publish");
        assertTrue(cron.isTaskPaused("publish"));
        // The short sleep lets any run already under way finish writing before the page is
        // deleted, so a late write is not taken for a run after the pause.
        Thread.sleep(300);
        page.delete();
        // 2.5 s is longer than the interval, so the page staying absent shows the paused task did
        // not run.
        assertFalse(waitFor(page, 2500));
        cron.resumeTask("publish");
        assertTrue(waitFor(page, 2500));

        // A restart: a new service on the same file runs the saved task again.
        ((CronServiceImpl) cron).deleteTasks();
        // The restarted service reads the same scheduler.dat. The page coming back shows the task
        // was saved there and is scheduled again on load.
        CronServiceImpl restarted = new CronServiceImpl(new File(TestServer.root, "lib/scheduler.dat"));
        restarted.load();
        Thread.sleep(300);
        page.delete();
        assertTrue(waitFor(page, 2500));
        restarted.deleteTask("publish");
        assertNull(restarted.findTask("publish"));
        Thread.sleep(300);
        page.delete();
        // After deleteTask the page stays absent for longer than one interval, so the deleted task
        // no longer runs.
        assertFalse(waitFor(page, 2500));
    }

    @Test
    public void runCallRunsAtOnceAndLogsWhenTheFlagIsSet() throws Exception {
        CronService cron = ServiceFactory.getCronService();
        cron.setLogFlag(true);
        add(cron, "now", "once");
        cron.runCall("now");
        // The page is checked without waiting, so runCall has finished the fetch by the time it
        // returns.
        assertTrue(new File(out, "now.html").exists());
        String log = new String(Files.readAllBytes(new File(TestServer.root, "logs/coldfusion.scheduler.log").toPath()));
        assertTrue(log, log.contains("[now] Executing because of user request"));
        cron.deleteTask("now");
        cron.setLogFlag(false);
    }

    @Test
    public void unknownTasksFail() {
        CronService cron = ServiceFactory.getCronService();
        // Each loop pass tries one operation on a task that does not exist. Each must throw
        // ServiceException caused by SchedulingNoSuchTaskException.
        for (int i = 0; i < 4; i++) {
            try {
                if (i == 0) cron.runCall("none");
                if (i == 1) cron.pauseTask("none");
                if (i == 2) cron.resumeTask("none");
                if (i == 3) cron.isTaskPaused("none");
                fail();
            } catch (ServiceException e) {
                assertTrue(e.getCause() instanceof SchedulingNoSuchTaskException);
            }
        }
    }

    @Test
    public void passwordsAreKeptUnderTheInstallsOwnSeedAndOldFilesMoveToIt() throws Exception {
        String fixed = "4p0L@r1$4p0L@r1$4p0L@r1$";
        File lib = new File(TestServer.root, "lib");
        CronService cron = ServiceFactory.getCronService();
        add(cron, "seeded", "once");
        String enc = (String) cron.findTask("seeded").get("password");
        cron.deleteTask("seeded");
        // Under the seed read from lib the password decrypts to "pw". Under the fixed seed it
        // either yields something else or throws, and both outcomes pass.
        assertEquals("pw", PasswordUtils.decryptPassword(enc, PasswordUtils.getSeed(lib.getPath())));
        try {
            assertNotEquals("pw", PasswordUtils.decryptPassword(enc, fixed));
        } catch (RuntimeException expected) {
        }

        // A file saved under the fixed seed, before the install had a seed file.
        Map old = new HashMap();
        old.put("task", "old");
        old.put("password", PasswordUtils.encryptPassword("pw", fixed));
        ConfigMap tasks = new ConfigMap();
        tasks.put("old", new CronTabEntry(old, false));
        Vector saved = new Vector();
        saved.add(tasks);
        saved.add(Boolean.FALSE);
        File file = new File(lib, "old-scheduler.dat");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(saved);
        }
        // With the seed file gone, loading has to handle a password written under the fixed seed.
        // The moved value must decrypt to "pw" under the seed the install has afterwards.
        new File(lib, PasswordUtils.SEEDFILE).delete();
        CronServiceImpl upgraded = new CronServiceImpl(file);
        upgraded.load();
        String moved = (String) upgraded.findTask("old").get("password");
        assertEquals("pw", PasswordUtils.decryptPassword(moved, PasswordUtils.getSeed(lib.getPath())));
        upgraded.stop();
    }
}
