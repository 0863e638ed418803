/*
 * Supplies the Commons VFS FileSystemOptions that a virtual path is resolved with, chosen by its
 * URI scheme. ram paths share one lazily built options object whose size limit comes from the
 * runtime service. s3 paths get an options object per application name, built from that
 * application's s3 settings. Every other scheme gets one shared empty default. Both caches are
 * filled under the class lock and entries are never removed, so once an application has its s3
 * entry, that same object is returned from then on.
 */
package coldfusion.vfs;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.AppHelper;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.vfs.s3.S3FileSystemConfigBuilder;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.vfs.FileSystemOptions;
import org.apache.commons.vfs.provider.UriParser;
import org.apache.commons.vfs.provider.ram.RamFileSystemConfigBuilder;

public class VFSFileSystemOptionFactory {

    private static FileSystemOptions defaultFSO = new FileSystemOptions();

    private static FileSystemOptions ramFileSystemOptions;

    private static Map s3FileSystemOptions = new HashMap();

    public static FileSystemOptions getFileSystemOptions(String uri){
        String scheme = UriParser.extractScheme(uri);
        if(scheme.equalsIgnoreCase("ram")){
            return getRAMFileSystemOptions();
        }else if(scheme.equals("s3")){
            return getS3FileSystemOptions(uri);
        }
        return defaultFSO;
    }

    /**
     * Keyed by the current request's application name, so all requests of one application share
     * the same credentials and location. The synchronized lock keeps two first requests from both
     * building and storing an entry.
     */
    private static synchronized FileSystemOptions getS3FileSystemOptions(String uri){
        FusionContext fc = FusionContext.getCurrent();
        String appName = fc.getApplicationName();
        FileSystemOptions fso =(FileSystemOptions) s3FileSystemOptions.get(appName);
        // An application with no s3 settings still caches an empty options object, so its settings
        // are read at most once per application name.
        if(fso==null){
            fso = new FileSystemOptions();
            Map appSettings = AppHelper.getApplicationSetting();
            if(appSettings!=null){
                Map s3Settings = (Map)appSettings.get("s3");
                if(s3Settings!=null){
                    String accessKeyId = (String)s3Settings.get("accessKeyId");
                    // The id, secret and location come from the accessKeyId, awsSecretKey and
                    // location entries, so the settings struct must use exactly these key names.
                    String secretAccessKey = (String)s3Settings.get("awsSecretKey");
                    String defaultLocation = (String)s3Settings.get("location");
                    S3FileSystemConfigBuilder configBuilder = S3FileSystemConfigBuilder.getInstance();
                    configBuilder.setAccessKeyID(fso, accessKeyId);
                    configBuilder.setSecretAccessKey(fso, secretAccessKey);
                    configBuilder.setDefaultLocation(fso, defaultLocation);
                }
            }
            s3FileSystemOptions.put(appName, fso);
        }
        return fso;
    }

    public static synchronized FileSystemOptions getRAMFileSystemOptions() {
        // Built once and shared by all ram paths. The runtime service sets the limit again each
        // time it loads its settings.
        if(ramFileSystemOptions == null) {
            ramFileSystemOptions = new FileSystemOptions();
            RuntimeService runtime = null;
            try{
                runtime = ServiceFactory.getRuntimeService();
            }catch(Exception e){
               /**
                * Runtime service may be unavailable; the options are then
                * left without a size limit.
                */
            }
            // When the service was unavailable the options object is still cached without a limit,
            // so later calls here return it unchanged.
            if(runtime != null){
                int maxSize = runtime.getInMemoryFileSystemLimit();
                // The configured limit is in megabytes and the builder takes bytes, so 100 becomes
                // 104,857,600; as an int, the bytes stop at Integer.MAX_VALUE.
                RamFileSystemConfigBuilder.getInstance().setMaxSize(ramFileSystemOptions, (int) Math.min(maxSize * 1024L * 1024, Integer.MAX_VALUE));
            }
        }
        return ramFileSystemOptions;
    }
}
