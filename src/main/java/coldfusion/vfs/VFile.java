/*
 * Adapts a commons-vfs FileObject to java.io.File so that virtual paths can pass through code
 * written for File. The constructor resolves the path with options from
 * VFSFileSystemOptionFactory. Streams, names, the parent and existence checks go to the
 * FileObject, while File methods not overridden here still act on the plain path in the local file
 * system.
 */
package coldfusion.vfs;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileSystemManager;
import org.apache.commons.vfs.VFS;

/**
 * A File over a commons-vfs file object, for paths of a virtual file system such as ram://.
 */
public class VFile extends File {

    private final FileObject fileObject;

    public VFile(String path) throws FileSystemException {
        super(path);
        // If the path can't be resolved, the constructor throws FileSystemException.
        fileObject = getManager().resolveFile(path, VFSFileSystemOptionFactory.getFileSystemOptions(path));
    }

    private static FileSystemManager getManager() throws FileSystemException {
        return VFS.getManager();
    }

    public static boolean isSchemeSupported(String scheme) {
        try {
            // If the manager can't be obtained, no scheme counts as supported.
            return Arrays.asList(getManager().getSchemes()).contains(scheme);
        } catch (FileSystemException e) {
            return false;
        }
    }

    public InputStream getInputStream() throws FileSystemException {
        return fileObject.getContent().getInputStream();
    }

    public OutputStream getOutputStream(boolean append) throws FileSystemException {
        return fileObject.getContent().getOutputStream(append);
    }

    public String getFriendlyName() {
        return fileObject.getName().getFriendlyURI();
    }

    public String getPath() {
        // The path is the full URI with its scheme, and getAbsolutePath returns the same text.
        return fileObject.getName().getURI();
    }

    public String getAbsolutePath() {
        return getPath();
    }

    public File getParentFile() {
        try {
            FileObject parent = fileObject.getParent();
            // The parent is built from its URI, so it is resolved again through the constructor
            // with its own options.
            return parent == null ? null : new VFile(parent.getName().getURI());
        } catch (FileSystemException e) {
            // File's signatures declare no exceptions here, so a failure becomes null.
            return null;
        }
    }

    public boolean exists() {
        try {
            return fileObject.exists();
        } catch (FileSystemException e) {
            // A failure to check existence counts as not existing.
            return false;
        }
    }
}
