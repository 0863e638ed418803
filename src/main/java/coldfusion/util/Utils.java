/*
 * Path helpers for requests. getServletPath joins the servlet path and the path info,
 * canonicalizeURI resolves dot segments, and getFileFullPath turns a path given by a page into a
 * File, resolved against the current page when asked.
 */
package coldfusion.util;

import coldfusion.filter.FusionContext;
import coldfusion.vfs.VFSFileFactory;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class Utils {

    /** The path of the requested page within the web application. */
    public static String getServletPath(HttpServletRequest request) {
        String path = request.getServletPath();
        // For servlet path /app and path info /x/y the result is /app/x/y; without path info it is
        // the servlet path alone.
        return request.getPathInfo() == null ? path : path + request.getPathInfo();
    }

    /** Resolves "." and ".." segments, so "/a/../WEB-INF/x" becomes "/WEB-INF/x". */
    public static String canonicalizeURI(String path) {
        if (path == null) {
            return null;
        }
        Deque<String> parts = new ArrayDeque<String>();
        // Backslashes count as separators, and empty and "." segments are dropped, so "a//./b"
        // gives "/a/b".
        for (String part : path.replace('\\', '/').split("/")) {
            if (part.equals("..")) {
                // pollLast returns null on an empty deque, so a ".." above the root is ignored:
                // "/../x" gives "/x".
                parts.pollLast();
            } else if (part.length() > 0 && !part.equals(".")) {
                parts.addLast(part);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append('/').append(part);
        }
        // A trailing slash is kept only when segments remain, so "/a/" stays "/a/" but "/./"
        // becomes "/".
        if (path.endsWith("/") && parts.size() > 0) {
            sb.append('/');
        }
        // The result always starts with "/", even for relative input such as "a/b".
        return sb.length() == 0 ? "/" : sb.toString();
    }

    /**
     * The file of a path as given by a page: a virtual or absolute path as it is; a relative one,
     * when resolveRelative is set, against the folder of the current page.
     */
    public static File getFileFullPath(String path, ServletContext context, boolean resolveRelative) {
        File file = VFSFileFactory.getFileObject(path);
        // Virtual file paths are also returned as they are, since they carry their own scheme.
        if (!resolveRelative || file.isAbsolute() || VFSFileFactory.checkIfVFile(path)) {
            return file;
        }
        FusionContext fc = FusionContext.getCurrent();
        if (fc != null && fc.getPagePath() != null) {
            // The base is the folder of the page, so page /site/a/page.cfm and path img/x.png give
            // /site/a/img/x.png.
            return new File(new File(fc.getPagePath()).getParentFile(), path);
        }
        // Without a current page the file is returned unresolved.
        return file;
    }
}
