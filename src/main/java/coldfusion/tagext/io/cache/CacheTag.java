/*
 * Implements the cache tag on the JSP body-tag life cycle and hands each action to CacheTagHelper.
 * doStartTag chooses the action: flush and put finish there and skip the body, while the default
 * asks the template cache whether the body must run, and buffers it if so. doEndTag then stores a
 * buffered body. The package-private getters expose the tag's attributes and page objects to the
 * helper and to CacheTO.
 */
package coldfusion.tagext.io.cache;

import coldfusion.filter.FusionContext;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * The cache tag. With action "cache" (the default) it prints the page part from the template cache
 * or runs its body and caches what the body printed; "put" caches its value under its id in the
 * object cache; "flush" removes entries: by id from the object cache, else by expire URL from the
 * template cache.
 */
public class CacheTag extends BodyTagSupport {

    /**
     * Compared case-insensitively. In doStartTag any value other than flush or put acts like
     * cache.
     */
    private String action = "cache";
    private String cacheid;
    private String key;
    private Object value;
    private String expireURL;
    private long timespan;
    private long idleTime;
    private boolean stripWhiteSpace;
    private boolean throwOnError;

    public void setAction(String action) {
        this.action = action;
    }

    public void setId(String id) {
        this.cacheid = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setExpireURL(String expireURL) {
        this.expireURL = expireURL;
    }

    /**
     * Seconds. The default 0 gives the entry no time-to-live of its own in GenericEhcache.put.
     */
    public void setTimespan(long seconds) {
        this.timespan = seconds;
    }

    public void setIdleTime(long seconds) {
        this.idleTime = seconds;
    }

    public void setStripWhiteSpace(boolean stripWhiteSpace) {
        this.stripWhiteSpace = stripWhiteSpace;
    }

    public void setThrowOnError(boolean throwOnError) {
        this.throwOnError = throwOnError;
    }

    public int doStartTag() {
        // Tag handlers can be reused, so body content from an earlier run is cleared and
        // doEndTag's null check reflects only this run.
        bodyContent = null;
        if ("flush".equalsIgnoreCase(action)) {
            CacheTagHelper.deleteFromCache(this);
            return SKIP_BODY;
        }
        if ("put".equalsIgnoreCase(action)) {
            CacheTagHelper.addToObjectCache(this);
            return SKIP_BODY;
        }
        // With EVAL_BODY_BUFFERED the container captures the body into bodyContent; SKIP_BODY
        // leaves it null, so doEndTag stores nothing.
        return CacheTagHelper.checkFromTemplateCache(this) ? EVAL_BODY_BUFFERED : SKIP_BODY;
    }

    public int doEndTag() {
        // An unrecognised action still runs the body in doStartTag, but only the cache action
        // stores it here.
        if ("cache".equalsIgnoreCase(action) && getBodyContent() != null) {
            CacheTagHelper.addToTemplateCache(this);
        }
        return EVAL_PAGE;
    }

    String getAppName() {
        return FusionContext.getCurrent().getApplicationName();
    }

    /** The cached page part's id: the request's URI and query. */
    String getKey() {
        HttpServletRequest request = getRequest();
        String query = request.getQueryString();
        // For /shop/list.cfm?page=2 the key is "/shop/list.cfm?page=2", and without a query it is
        // the bare URI, so different queries get separate entries.
        return query == null ? request.getRequestURI() : request.getRequestURI() + "?" + query;
    }

    /** The named cache to use, or null for the application's own. */
    String getCacheKey() {
        return key;
    }

    Writer getPageWriter() {
        return pageContext.getOut();
    }

    JspWriter getOut() {
        // Returns the same writer as getPageWriter, typed as a JspWriter.
        return pageContext.getOut();
    }

    HttpServletRequest getRequest() {
        return (HttpServletRequest) pageContext.getRequest();
    }

    HttpServletResponse getResponse() {
        return (HttpServletResponse) pageContext.getResponse();
    }

    boolean getStripWhiteSpace() {
        return stripWhiteSpace;
    }

    String getCacheid() {
        return cacheid;
    }

    Object getValue() {
        return value;
    }

    long getTimespanForCache() {
        return timespan;
    }

    long getIdleTime() {
        return idleTime;
    }

    String getExpireURL() {
        return expireURL;
    }

    boolean isThrowOnError() {
        return throwOnError;
    }
}
