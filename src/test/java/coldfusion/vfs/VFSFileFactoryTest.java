/*
 * Exercises VFSFileFactory on a RAM file system and on plain paths: resolving files, streams that
 * write, append and read, separator and permission rules, the RAM size limit, and S3 options taken
 * from application settings. setUp writes one test root whose runtime properties enable the
 * in-memory file system with a limit of 3. RAM files live in the global VFS manager, so they
 * outlast a test. The limit test rewrites the properties and reloads the runtime service, which
 * changes the limit for tests run after it.
 */
package coldfusion.vfs;

import static org.junit.Assert.*;

import coldfusion.TestRoot;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.FileTag;
import coldfusion.vfs.s3.S3FileSystemConfigBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.vfs.FileSystemOptions;
import org.junit.BeforeClass;
import org.junit.Test;

public class VFSFileFactoryTest {

    static File root;

    @BeforeClass
    public static void setUp() throws Exception {
        root = TestRoot.create("inmemoryfilesystem.enabled=true\ninmemoryfilesystem.limit=3\n");
    }

    @Test
    public void ramAndPlainPathsGiveFilesAndStreams() throws Exception {
        // The folder is made first through the VFS manager with the RAM options, because a RAM
        // output stream needs an existing parent.
        org.apache.commons.vfs.VFS.getManager().resolveFile("ram:///docs", VFSFileSystemOptionFactory.getRAMFileSystemOptions()).createFolder();
        File ramDir = VFSFileFactory.getFileObject("ram:///docs");
        assertTrue(ramDir instanceof VFile);
        File ram = VFSFileFactory.getFileObject(ramDir, "a.txt");
        assertEquals("ram:///docs/a.txt", ram.getPath());
        try (OutputStream os = VFSFileFactory.getOutputStream(ram)) {
            os.write("hello".getBytes());
        }
        // The true flag appends, so the read below sees hello followed by space world.
        try (OutputStream os = VFSFileFactory.getOutputStream("ram:///docs/a.txt", true)) {
            os.write(" world".getBytes());
        }
        try (InputStream in = VFSFileFactory.getInputStream("ram:///docs/a.txt")) {
            assertEquals("hello world", new String(in.readAllBytes()));
        }
        assertEquals('/', VFSFileFactory.getSeperatorChar("ram:///docs/a.txt"));
        assertTrue(VFSFileFactory.needsPermissionCheck("ram:///docs/a.txt"));
        assertTrue(VFSFileFactory.needsPermissionCheck("/tmp/a.txt"));
        assertFalse(VFSFileFactory.needsPermissionCheck("file:///tmp/a.txt"));

        File plain = VFSFileFactory.getFileObject("/tmp", "b.txt");
        assertFalse(plain instanceof VFile);
        assertEquals(File.separatorChar, VFSFileFactory.getSeperatorChar("/tmp/b.txt"));
    }

    @Test(expected = FileNotFoundException.class)
    public void ramOutputNeedsAnExistingParent() throws Exception {
        VFSFileFactory.getOutputStream("ram:///nowhere/x.txt");
    }

    @Test(expected = FileNotFoundException.class)
    public void missingRamFileHasNoInput() throws Exception {
        VFSFileFactory.getInputStream("ram:///none.txt");
    }

    @Test
    public void reloadedSettingsRaiseTheRamLimit() throws Exception {
        // 4 * 1024 * 1024 bytes must make the stream throw an IOException under the limit of 3,
        // then fit once the limit is 10.
        byte[] data = new byte[4 * 1024 * 1024];
        try (OutputStream os = VFSFileFactory.getOutputStream("ram:///one.bin")) {
            os.write(data);
            fail();
        } catch (java.io.IOException expected) {
        }
        // The new limit of 10 takes effect when load rereads the properties file under root.
        TestRoot.write(new File(root, "lib/runtime.properties"), "inmemoryfilesystem.limit=10\n");
        ((coldfusion.runtime.RuntimeServiceImpl) ServiceFactory.getRuntimeService()).load();
        try (OutputStream os = VFSFileFactory.getOutputStream("ram:///two.bin")) {
            os.write(data);
        }
    }

    @Test
    public void s3OptionsComeFromTheApplicationSettings() {
        ApplicationScope app = new ApplicationScope("s3app");
        Map s3 = new HashMap();
        s3.put("accessKeyId", "AK");
        s3.put("awsSecretKey", "SK");
        s3.put("location", "EU");
        app.getApplicationSettings().put("s3", s3);
        ApplicationScopeTracker.putApplicationScope(app);
        FusionContext fc = new FusionContext(null, null, null);
        fc.setApplicationName("s3app");
        // setCurrent hands back the previous context, which finally restores so later tests do not
        // run as s3app.
        FusionContext old = FusionContext.setCurrent(fc);
        try {
            FileSystemOptions expected = new FileSystemOptions();
            S3FileSystemConfigBuilder builder = S3FileSystemConfigBuilder.getInstance();
            builder.setAccessKeyID(expected, "AK");
            builder.setSecretAccessKey(expected, "SK");
            builder.setDefaultLocation(expected, "EU");
            FileSystemOptions options = VFSFileSystemOptionFactory.getFileSystemOptions("s3://bucket/key");
            // A compareTo of 0 means the options built from the app's s3 map match those set by
            // hand; switching the location to US must break the match.
            assertEquals(0, expected.compareTo(options));
            builder.setDefaultLocation(expected, "US");
            assertNotEquals(0, expected.compareTo(options));
        } finally {
            FusionContext.setCurrent(old);
        }
    }
}
