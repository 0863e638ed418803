/*
 * Holds a captured response's status, content type, headers and body. They are set once in the
 * constructor and only read after that, and Serializable lets a cache that serializes its entries
 * store the page.
 */
package coldfusion.tagext.io.cache.ehcache;

import java.io.Serializable;
import java.util.List;

/**
 * A whole cached response: status, content type, {name, value} headers and body.
 */
public class EHcachePageInfo implements Serializable {

    private final int statusCode;
    private final String contentType;
    private final List headers;
    private final byte[] body;

    public EHcachePageInfo(int statusCode, String contentType, List headers, byte[] body) {
        this.statusCode = statusCode;
        this.contentType = contentType;
        this.headers = headers;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getContentType() {
        return contentType;
    }

    public List getHeaders() {
        return headers;
    }

    public byte[] getUngzippedBody() {
        // Returns the stored array itself, unchanged, so a caller who writes to it also changes
        // the cached page.
        return body;
    }
}
