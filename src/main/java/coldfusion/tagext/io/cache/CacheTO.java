/*
 * Carries the arguments of one cache operation from the cache tag to the cache implementation in
 * public fields. The tag constructor fills them from a CacheTag's current attributes, the full
 * constructor sets each one directly, and the setters let a caller retarget an instance before
 * reusing it.
 */
package coldfusion.tagext.io.cache;

/**
 * What one cache call is about: the application and kind of entry (or a named cache, the key), the
 * entry's id and value, its time span and idle time in seconds, and whether the id matches exactly.
 */
public class CacheTO {

    public String appname;
    public String objecttype;
    public String id;
    public Object value;
    public long timespan;
    public long idletime;
    public String key;
    /**
     * Stays true for the no-argument constructor, but the tag constructor passes false, so
     * GenericEhcache.remove treats that id as a pattern.
     */
    public boolean exact = true;

    public CacheTO() {
    }

    public CacheTO(CacheTag tag, String objecttype, Object value) {
        // The id here is the request URI with its query, from getKey, not the tag's id attribute;
        // the tag's key attribute becomes the named cache.
        this(tag.getAppName(), objecttype, tag.getKey(), value, tag.getTimespanForCache(), tag.getIdleTime(),
                tag.getCacheKey(), false, tag);
    }

    public CacheTO(String appname, String objecttype, String id, Object value, long timespan, long idletime,
            String key, boolean exact, CacheTag tag) {
        this.appname = appname;
        this.objecttype = objecttype;
        this.id = id;
        this.value = value;
        this.timespan = timespan;
        this.idletime = idletime;
        this.key = key;
        this.exact = exact;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public void setObjecttype(String objecttype) {
        this.objecttype = objecttype;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setExact(boolean exact) {
        this.exact = exact;
    }
}
