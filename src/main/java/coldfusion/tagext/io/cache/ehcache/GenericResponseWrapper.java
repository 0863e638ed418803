/*
 * Wraps a servlet response so that its output stream is a CachedBufferedOutputStream over the real
 * stream. The stream is created on the first call and returned on every later call.
 */
package coldfusion.tagext.io.cache.ehcache;

import coldfusion.runtime.CachedBufferedOutputStream;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response whose body is kept for the cache as it is written.
 */
public class GenericResponseWrapper extends HttpServletResponseWrapper {

    private CachedBufferedOutputStream out;

    public GenericResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    public ServletOutputStream getOutputStream() throws IOException {
        // Creating it lazily gives one wrapping stream per response, so repeated calls share its
        // buffer.
        if (out == null) {
            out = new CachedBufferedOutputStream(getResponse().getOutputStream());
        }
        return out;
    }
}
