/*
 * Decides for each path whether it names a virtual file-system location or a local file, and
 * returns either a VFile or a java.io.File with matching input and output streams. Each public
 * path-based entry point first runs the string through checkIfVFile. That method reads the URI
 * scheme and asks VFile whether it supports it; for ram it also asks whether the runtime service
 * has the in-memory file system switched on. A failure to build a VFile becomes
 * SingleFileOperationException. A failure to open a virtual stream is logged to the application
 * log and rethrown as FileNotFoundException, so callers see the same exception type as with local
 * files.
 */
package coldfusion.vfs;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.FileTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.commons.vfs.FileSystemException;

public class VFSFileFactory {

	private static final String RAM_PROTOCOL_PREFIX = "ram:/";
	/**
	 * Virtual paths are joined and reported with this separator whatever the host platform, since
	 * getSeperatorChar returns it for every virtual path.
	 */
	public static final String FORWARD_PATH_SEPERATOR = "/";
	public static final String BACKWARD_PATH_SEPERATOR = "\\";
	
	public static File getFileObject(String path) {
		if(path==null) throw new NullPointerException();
		if(checkIfVFile(path)) {
			try {
				return new VFile(path);
			} catch (FileSystemException e) {
				// The Commons VFS failure is wrapped with the operation name "create" and the path
				// that was being opened.
				throw new FileTag.SingleFileOperationException("create", e, path);
			}
		}
		return new File(path);		
	}
	
	public static File getFileObject(String parent, String child) {
		if(parent==null || child==null) throw new NullPointerException();
		if(checkIfVFile(parent)) {
			String finalPath = parent;
			if(!endsWithSeperator(finalPath)) {
				finalPath = finalPath.concat(FORWARD_PATH_SEPERATOR);
			}			
			finalPath = finalPath.concat(child);
			try {
				return new VFile(finalPath);
			} catch (FileSystemException e) {
				throw new FileTag.SingleFileOperationException("create", e, finalPath);
			}
		}
		return new File(parent, child);	
	}
	
	public static File getFileObject(File parent, String child) {
		if(parent==null || child==null) throw new NullPointerException();		
		// Both the scheme check and the join use the parent's absolute path rather than the string
		// it was built from.
		if(checkIfVFile(parent.getAbsolutePath())) {
			String finalPath = parent.getAbsolutePath();			
			if(!endsWithSeperator(parent.getAbsolutePath())) {
				finalPath = finalPath.concat(FORWARD_PATH_SEPERATOR);
			}			
			finalPath = finalPath.concat(child);
			try {
				return new VFile(finalPath);
			} catch (FileSystemException e) {
				throw new FileTag.SingleFileOperationException("create", e, finalPath);
			}
		}
		return new File(parent, child);
	}	
	
	public static File getFileObject(URI uri) {
		if(uri==null) throw new NullPointerException();
		// The whole URI string is tested, so a URI takes the VFile branch only if VFile supports
		// its scheme; otherwise File(URI) applies its own rules.
		if(checkIfVFile(uri.toString())) {
			try {
				return new VFile(uri.toString());
			} catch (FileSystemException e) {
				throw new FileTag.SingleFileOperationException("create", e, uri.toString());
			}
		}
		return new File(uri);		
	}	
	
	public static InputStream getInputStream(String url) throws FileNotFoundException{
		if(url==null) throw new NullPointerException();
		if(checkIfVFile(url)) {    		
			VFile file = null;    		
			try {        			
				file = new VFile(url);
				return file.getInputStream();
			}
			catch (final FileSystemException ex) {        			
				CFLogs.APPLICATION_LOG.error(ex);
				// file is still null when the VFile constructor itself threw, so the raw url goes
				// into the message instead of the friendly name.
				String path = file!=null?file.getFriendlyName():url;
				throw new FileNotFoundException(path);
			}
    	}
    	return new FileInputStream(url);
	}
	

	public static InputStream getInputStream(File file) throws FileNotFoundException{
		if(file==null) throw new NullPointerException();
		// Here the runtime type of the object picks the branch, not the scheme of its path as in
		// the String overload.
		if(file instanceof VFile){
			VFile vfile = (VFile)file;
	    	try {
	    		return vfile.getInputStream();
			} catch (final FileSystemException ex) {
				CFLogs.APPLICATION_LOG.error(ex);
				throw new FileNotFoundException(vfile.getFriendlyName());				
			}    	
		}
		// FileInputStream raises FileNotFoundException itself for a missing or unreadable local
		// file, matching the virtual branch.
		return new FileInputStream(file);
	}
		
		
	public static OutputStream	getOutputStream(String url) throws FileNotFoundException{
		if(url==null) throw new NullPointerException();
		return fetchOutputStream(url, false);
	}

	public static OutputStream	getOutputStream(File file) throws FileNotFoundException{
		if(file==null) throw new NullPointerException();
    	return fetchOutputStreamFromFile(file, false);
	}	
	
	public static OutputStream getOutputStream(String url, boolean append) throws FileNotFoundException{
		if(url==null) throw new NullPointerException();
		return fetchOutputStream(url, append);
	}

	public static OutputStream getOutputStream(File file, boolean append) throws FileNotFoundException{
		if(file==null) throw new NullPointerException();
    	return fetchOutputStreamFromFile(file, append);
	}
	
	/**
	 * Returns true for any scheme VFile supports except ram, which also needs the runtime
	 * service's in-memory switch. A path with no scheme, such as /tmp/x, gives a null scheme and
	 * returns false.
	 */
	public static boolean checkIfVFile(String url){
		String scheme = org.apache.commons.vfs.provider.UriParser.extractScheme(url);
        if(scheme!=null && VFile.isSchemeSupported(scheme)) {
	        if(scheme.equalsIgnoreCase("ram")){
	            /**
	             * The in-memory filesystem is optional, so check whether
	             * the runtime service has it enabled.
	             */
	            try {
	                if (ServiceFactory.getRuntimeService().isInMemoryFileSystemEnabled()) {
	                	return true;
	                }
	                return false;
	            } catch (ServiceFactory.ServiceNotAvailableException ex) {
	                /**
	                 * Runtime service is not available; treat ram as a virtual file.
	                 */
	                return true;
	            }
	        }else {
	        	return true;
	        }        	
        }
        return false;
	}
	
    /**
     * Returns false only for a supported scheme other than ram. ram paths, paths with no scheme
     * and paths with an unsupported scheme all return true.
     */
    public static boolean needsPermissionCheck(String url){
        String scheme = org.apache.commons.vfs.provider.UriParser.extractScheme(url);
        if(scheme!=null && VFile.isSchemeSupported(scheme)) {
        	if(scheme.equalsIgnoreCase("ram")){
        		return true;
        	}
        }else {
        	return true;
        }
        return false;
    }
    
	/**
	 * Virtual paths always get /, while local ones get the host separator, for example \ on
	 * Windows.
	 */
	public static char getSeperatorChar(String url) {
    	if(url==null) throw new NullPointerException();
		if(checkIfVFile(url)) {
			return FORWARD_PATH_SEPERATOR.charAt(0);
		}
		return File.separatorChar;
    }	
	
	private static OutputStream fetchOutputStream(String url, boolean append) throws FileNotFoundException{    	
    	if(checkIfVFile(url)) {    		          	
			VFile vfile = null;
			try {
				vfile = new VFile(url);
				// An output stream is opened only when the parent exists. A missing parent is
				// reported as FileNotFoundException with the friendly name, as FileOutputStream
				// does for a missing local directory.
				if(vfile.getParentFile()==null || !vfile.getParentFile().exists() ){
					throw new FileNotFoundException(vfile.getFriendlyName());
				}
		    	return new VFile(url).getOutputStream(append);
		    	
			}catch(final FileSystemException ex) {				
				CFLogs.APPLICATION_LOG.error(ex);
				String path = vfile!=null?vfile.getFriendlyName():url;
				throw new FileNotFoundException(path);				
			}    		
    	}
    	// A local file is created or truncated, or appended to when append is true.
    	return new FileOutputStream(url, append);
    }
	    
    
	private static OutputStream fetchOutputStreamFromFile(File file, boolean append) throws FileNotFoundException{
		if(file instanceof VFile) {
			VFile vfile = (VFile) file;
			try {				
				// The parent check matches the String variant, so both overloads refuse to create
				// a file in a missing virtual directory.
				if(vfile.getParentFile()==null || !vfile.getParentFile().exists() ){
					throw new FileNotFoundException(vfile.getFriendlyName());
				}
				return vfile.getOutputStream(append);
			}catch(final FileSystemException ex){
				CFLogs.APPLICATION_LOG.error(ex);
				throw new FileNotFoundException(vfile.getFriendlyName());				
			} 
		}
		return new FileOutputStream(file, append);
    }
	
	private static boolean endsWithSeperator(String path) {
		if(path==null) return false;
		// Both separators count, so a parent ending in \ is not given an extra slash by the
		// getFileObject joins.
		if(path.endsWith(FORWARD_PATH_SEPERATOR) || path.endsWith(BACKWARD_PATH_SEPERATOR)) {
			return true;
		}
		return false;
	}

}
