package coldfusion.vfs;

import org.apache.commons.vfs.FileSystemOptions;
import org.apache.commons.vfs.provider.ram.RamFileSystemConfigBuilder;

public class VFSUtil {

	public static final int INMEMORYFILESYSTEMLIMIT_DEFAULT = 100; /*Default 100 MB*/

    public static void setRAMMaxSize(int maxSize) {
        FileSystemOptions fso = VFSFileSystemOptionFactory.getRAMFileSystemOptions();
        // Changes the shared RAM options in place, converting megabytes to bytes as the factory
        // does; the builder takes an int, so the bytes stop at Integer.MAX_VALUE.
        RamFileSystemConfigBuilder.getInstance().setMaxSize(fso, (int) Math.min(maxSize * 1024L * 1024, Integer.MAX_VALUE));
    }

	
}
