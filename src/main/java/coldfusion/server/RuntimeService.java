/*
 * Typed read access to the runtime settings and server folders, plus registration of listeners
 * told when those settings reload.
 */
package coldfusion.server;

import java.util.Map;

import javax.servlet.ServletContext;

/**
 * The runtime settings of the server, read from the runtime settings file in the lib folder.
 */
public interface RuntimeService {

    boolean isInMemoryFileSystemEnabled();

    int getInMemoryFileSystemLimit();

    Map getRequestThrottleSettings();

    float getPostSizeLimit();

    boolean isFileLockEnabled();

    int getWebPort();

    /** The UDP port on which the licence monitors answer scans. */
    int getLicenseScanPort();

    String getLibDir();

    String getRootDir();

    String getRealPath(ServletContext context, String path);

    /**
     * In RuntimeServiceImpl this comes from ServiceBase, which calls listeners after each reload
     * of a changed file.
     */
    void addServiceListener(ServiceListener listener);
}
