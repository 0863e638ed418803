/*
 * Loads the server's runtime properties and answers typed settings from them, with a default for
 * each absent key. The constructor fixes the file under the root's lib folder and starts the
 * inherited watcher but does not load, so the owner calls load first and later edits reload
 * through the watcher, which then notifies listeners. Each load swaps in a fresh Properties,
 * pushes the memory file system limit to VFSUtil and rebuilds the throttle map.
 */
package coldfusion.runtime;

import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.vfs.VFSUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * Reads the runtime settings file (lib/runtime.properties under the server root) and loads it again
 * when it changes while watched.
 */
public class RuntimeServiceImpl extends ServiceBase implements RuntimeService {

    public static final String SETTINGS_FILE = "runtime.properties";

    private final File rootDir;
    private final File settingsFile;
    /**
     * Volatile and replaced whole, so readers on other threads see either the old settings or the
     * new ones.
     */
    private volatile Properties settings = new Properties();
    private final Map requestThrottleSettings = new HashMap();
    private final ProtectedScope serverScope = new ProtectedScope();

    public RuntimeServiceImpl(File rootDir) {
        this.rootDir = rootDir.getAbsoluteFile();
        this.settingsFile = new File(this.rootDir, "lib/" + SETTINGS_FILE);
        serverScope.put("coldfusion", new ProtectedScope());
        setWatchFile(settingsFile);
        setEnableWatch(true);
    }

    public void load() throws ServiceException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(settingsFile)) {
            p.load(in);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        // Assigned only after a successful read, so a failed load keeps the previous settings; it
        // must come before the next lines, which read the new values.
        settings = p;
        VFSUtil.setRAMMaxSize(getInMemoryFileSystemLimit());
        // Keys are removed before being added again so that a key deleted from the file also
        // leaves the map; the lock keeps anyone who locks on the map from seeing it half rebuilt.
        synchronized (requestThrottleSettings) {
            requestThrottleSettings.remove("throttle-threshold");
            requestThrottleSettings.remove("total-throttle-memory");
            putNumber("throttle-threshold");
            putNumber("total-throttle-memory");
        }
    }

    private void putNumber(String name) {
        String value = settings.getProperty(name);
        if (value != null) {
            // The value is trimmed and stored as an Integer, so " 5 " becomes 5.
            requestThrottleSettings.put(name, Integer.valueOf(value.trim()));
        }
    }

    private int getInt(String name, int defaultValue) {
        String value = settings.getProperty(name);
        // A missing key gives the default; a present value must be a whole number, or
        // Integer.parseInt throws.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public boolean isInMemoryFileSystemEnabled() {
        return Boolean.parseBoolean(settings.getProperty("inmemoryfilesystem.enabled", "true"));
    }

    public int getInMemoryFileSystemLimit() {
        return getInt("inmemoryfilesystem.limit", VFSUtil.INMEMORYFILESYSTEMLIMIT_DEFAULT);
    }

    public Map getRequestThrottleSettings() {
        return requestThrottleSettings;
    }

    public float getPostSizeLimit() {
        return Float.parseFloat(settings.getProperty("postsize.limit", "100"));
    }

    public boolean isFileLockEnabled() {
        return Boolean.parseBoolean(settings.getProperty("filelock.enabled", "false"));
    }

    public int getWebPort() {
        return getInt("web.port", 0);
    }

    public int getLicenseScanPort() {
        return getInt("license.scan.port", 0);
    }

    public String getLibDir() {
        return new File(rootDir, "lib").getPath();
    }

    public String getRootDir() {
        return rootDir.getPath();
    }

    public String getRealPath(ServletContext context, String path) {
        return context.getRealPath(path);
    }

    public ProtectedScope getServerScope() {
        return serverScope;
    }
}
