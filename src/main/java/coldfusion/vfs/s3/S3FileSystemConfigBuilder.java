/*
 * Stores the s3 account keys and the default bucket location as named parameters in a
 * FileSystemOptions, through one shared builder. getConfigClass keys the parameters to this class,
 * which keeps them apart from other schemes' options.
 */
package coldfusion.vfs.s3;

import org.apache.commons.vfs.FileSystemConfigBuilder;
import org.apache.commons.vfs.FileSystemOptions;

/**
 * The options of an s3 file system: the account's keys and the default location of new buckets.
 */
public class S3FileSystemConfigBuilder extends FileSystemConfigBuilder {

    /**
     * One instance serves every caller, because the values live in each FileSystemOptions and not
     * in the builder.
     */
    private static final S3FileSystemConfigBuilder instance = new S3FileSystemConfigBuilder();

    public static S3FileSystemConfigBuilder getInstance() {
        return instance;
    }

    protected Class getConfigClass() {
        return S3FileSystemConfigBuilder.class;
    }

    public void setAccessKeyID(FileSystemOptions opts, String accessKeyId) {
        setParam(opts, "accessKeyId", accessKeyId);
    }

    public void setSecretAccessKey(FileSystemOptions opts, String secretAccessKey) {
        setParam(opts, "secretAccessKey", secretAccessKey);
    }

    public void setDefaultLocation(FileSystemOptions opts, String location) {
        setParam(opts, "defaultLocation", location);
    }
}
