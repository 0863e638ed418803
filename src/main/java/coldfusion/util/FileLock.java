/*
 * Gives exclusive access across processes through an operating-system lock on a lock file. obtain
 * opens or creates the file and blocks on its channel lock, and release drops the lock and closes
 * the file. Calls pair as obtain, then release, on the same instance.
 */
package coldfusion.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A lock on a file shared with other processes, held on NAME.lock in the given folder.
 */
public class FileLock {

    private final File lockFile;
    private RandomAccessFile file;
    private java.nio.channels.FileLock lock;

    public FileLock(String dir, String name) {
        lockFile = new File(dir, name + ".lock");
    }

    /** Waits until the lock is had. */
    public void obtain() throws IOException {
        file = new RandomAccessFile(lockFile, "rw");
        // FileChannel.lock blocks while another process holds the lock. Within one JVM, a second
        // lock on the same file throws OverlappingFileLockException.
        lock = file.getChannel().lock();
    }

    public void release() {
        try {
            if (lock != null) {
                lock.release();
            }
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            // the lock goes with the closed file
        }
        // The fields are cleared even if closing fails, so a second release does nothing and a
        // later obtain starts afresh.
        lock = null;
        file = null;
    }
}
