/*
 * Implements GenericCache on one Ehcache CacheManager and creates caches by name when first
 * needed. Each operation finds its cache through a CacheTO: a non-null key names the cache
 * directly, otherwise the application name plus the upper-cased object type does, so application
 * "shop" uses "shopOBJECT" and "shopTEMPLATE". Puts, gets and removes act on that cache, the
 * metadata methods read Ehcache statistics and element data, and the property methods read or
 * change the configuration of the current application's caches.
 */
package coldfusion.tagext.io.cache.ehcache;

import coldfusion.filter.FusionContext;
import coldfusion.tagext.io.cache.CacheTO;
import coldfusion.tagext.io.cache.GenericCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.Statistics;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

/**
 * The cache on Ehcache: one cache for each application and kind of entry ("OBJECT", "TEMPLATE"),
 * or the cache named by the key. Time spans and idle times are in seconds.
 */
public class GenericEhcache extends GenericCache {

    /**
     * The capacity of every cache created here; setCacheProperties can later change it for each
     * cache.
     */
    private static final int DEFAULT_MAX_ELEMENTS = 10000;

    /**
     * Each instance has its own manager named cfcache, and the factory shares a single instance.
     * updateCheck(false) turns off Ehcache's online update check.
     */
    private final CacheManager manager = new CacheManager(new Configuration().name("cfcache").updateCheck(false));

    public Object createCache(String name, String profileName) {
        // Locking the manager makes the check and the add one step, so two threads asking for the
        // same new name don't both add it.
        synchronized (manager) {
            if (!manager.cacheExists(name)) {
                manager.addCache(new Cache(new CacheConfiguration(name, DEFAULT_MAX_ELEMENTS)));
                // Statistics are turned on at creation because getMetadata and metadataList read
                // hit and miss counts from them.
                manager.getCache(name).setStatisticsEnabled(true);
            }
            return manager.getCache(name);
        }
    }

    private Cache cache(String appName, String objectType, String key) {
        if (key != null) {
            return (Cache) createCache(key, null);
        }
        // A null type means OBJECT, and the case is folded, so "template" and "TEMPLATE" share one
        // cache.
        String type = objectType == null ? "OBJECT" : objectType.toUpperCase();
        // A null application name gives the bare type, such as "OBJECT".
        return (Cache) createCache((appName == null ? "" : appName) + type, null);
    }

    private Cache cache(CacheTO to) {
        return cache(to.appname, to.objecttype, to.key);
    }

    public Object getCache(String name, String objectType, String key) {
        return cache(name, objectType, key);
    }

    public void put(CacheTO to) {
        Element element = new Element(to.id, to.value);
        // Only positive values set a limit on the element; 0 or a negative value leaves the
        // cache's own settings. The cast to int truncates values beyond int range.
        if (to.timespan > 0) {
            element.setTimeToLive((int) to.timespan);
        }
        if (to.idletime > 0) {
            element.setTimeToIdle((int) to.idletime);
        }
        cache(to).put(element);
    }

    public Object get(CacheTO to) {
        // Cache.get counts a hit or a miss in the statistics and updates the element's access
        // data, unlike getQuiet.
        Element element = cache(to).get(to.id);
        return element == null ? null : element.getObjectValue();
    }

    public Map getMetadata(CacheTO to) {
        Cache cache = cache(to);
        Map meta = new HashMap();
        Statistics stats = cache.getStatistics();
        meta.put(STR_CACHEHITCOUNT, stats.getCacheHits());
        meta.put(STR_CACHEMISSCOUNT, stats.getCacheMisses());
        // getQuiet reads the element without counting a hit, so asking for metadata doesn't change
        // the counts it reports. A null id gives only the cache-wide counts.
        Element element = to.id == null ? null : cache.getQuiet(to.id);
        if (element != null) {
            meta.put(STR_CREATETIME, element.getCreationTime());
            meta.put(STR_LASTHIT, element.getLastAccessTime());
            meta.put(STR_LASTUPDATED, element.getLastUpdateTime());
            meta.put(STR_TIMESPAN, element.getTimeToLive());
            meta.put(STR_IDLETIME, element.getTimeToIdle());
            meta.put(STR_HITCOUNT, element.getHitCount());
            meta.put(STR_SIZE, element.getSerializedSize());
        }
        return meta;
    }

    public List getObjectCacheMetadata(String appName) {
        return metadataList(cache(appName, "OBJECT", null), appName);
    }

    public List getTemplateCacheMetadata(String appName) {
        return metadataList(cache(appName, "TEMPLATE", null), appName);
    }

    private List metadataList(Cache cache, String appName) {
        List objects = new ArrayList();
        long size = 0;
        // getKeysWithExpiryCheck leaves out expired entries. getQuiet can still return null if an
        // entry goes away in the meantime, which is why the result is checked.
        for (Object id : cache.getKeysWithExpiryCheck()) {
            Element element = cache.getQuiet(id);
            if (element != null) {
                Map object = new HashMap();
                object.put(META_ID, id);
                object.put(META_SIZE, element.getSerializedSize());
                object.put(META_HITCOUNT, element.getHitCount());
                objects.add(object);
                // The cache size is the sum of the entries' serialized sizes.
                size += element.getSerializedSize();
            }
        }
        Statistics stats = cache.getStatistics();
        long lookups = stats.getCacheHits() + stats.getCacheMisses();
        Map meta = new HashMap();
        meta.put(META_APPNAME, appName);
        meta.put(META_CACHESIZE, size);
        // The hit ratio is hits over all lookups, so 30 hits and 10 misses give 0.75. With no
        // lookups it is 0.0 instead of a division by zero.
        meta.put(META_HITRATIO, lookups == 0 ? 0.0 : (double) stats.getCacheHits() / lookups);
        meta.put(META_NUMBER, objects.size());
        meta.put(META_OBJECTS, objects);
        List list = new ArrayList();
        // The single summary map is returned inside a one-element list.
        list.add(meta);
        return list;
    }

    public List getAllCacheIds(CacheTO to) {
        return new ArrayList(cache(to).getKeysWithExpiryCheck());
    }

    /**
     * An exact remove takes the one id; a null id empties the cache. An inexact id, such as an
     * expire URL, removes every id that contains it, with "*" matching any text.
     */
    public boolean remove(CacheTO to) {
        Cache cache = cache(to);
        // A null id clears the whole cache and always reports success.
        if (to.id == null) {
            cache.removeAll();
            return true;
        }
        if (to.exact) {
            return cache.remove(to.id);
        }
        // The id becomes a pattern that matches it anywhere in a key. "/a*b" splits into "/a" and
        // "b" and becomes .*\Q/a\E.*\Qb\E.*, matching any key with "/a" followed somewhere by "b".
        // Quoting each part keeps other regex characters literal, and the -1 limit keeps an empty
        // trailing part, which only adds another .*.
        StringBuilder regex = new StringBuilder(".*");
        for (String part : to.id.split("\\*", -1)) {
            regex.append(Pattern.quote(part)).append(".*");
        }
        boolean removed = false;
        for (Object id : cache.getKeys()) {
            // Keys are compared in their string form, so ids that are not strings can match too.
            if (String.valueOf(id).matches(regex.toString())) {
                // Once any key is removed the result stays true; it is false only when nothing
                // matched or nothing was removed.
                removed |= cache.remove(id);
            }
        }
        return removed;
    }

    private List<String> types(String objectType) {
        List<String> types = new ArrayList<String>();
        // null and ALL pick both types, and OBJECT or TEMPLATE in any case pick one. Any other
        // text gives an empty list, so the property methods then do nothing.
        if (objectType == null || STR_ALL.equalsIgnoreCase(objectType) || "OBJECT".equalsIgnoreCase(objectType)) {
            types.add("OBJECT");
        }
        if (objectType == null || STR_ALL.equalsIgnoreCase(objectType) || "TEMPLATE".equalsIgnoreCase(objectType)) {
            types.add("TEMPLATE");
        }
        return types;
    }

    private static String currentAppName() {
        FusionContext fc = FusionContext.getCurrent();
        // With no current request context the application name is null, which resolves to the bare
        // type caches.
        return fc == null ? null : fc.getApplicationName();
    }

    public List getCacheProperties(String objectType) {
        List list = new ArrayList();
        for (String type : types(objectType)) {
            // Looking up the cache creates it when missing, so reading the properties of an unused
            // type makes its cache exist.
            CacheConfiguration conf = cache(currentAppName(), type, null).getCacheConfiguration();
            Map prop = new HashMap();
            prop.put(PROP_OBJECTTYPE, type);
            prop.put(PROP_MAXELEMENTSINMEMORY, conf.getMaxEntriesLocalHeap());
            prop.put(PROP_MAXELEMENTSONDISK, conf.getMaxElementsOnDisk());
            prop.put(PROP_ETERNAL, conf.isEternal());
            prop.put(PROP_TIMETOIDLESECONDS, conf.getTimeToIdleSeconds());
            prop.put(PROP_TIMETOLIVESECONDS, conf.getTimeToLiveSeconds());
            prop.put(PROP_OVERFLOWTODISK, conf.isOverflowToDisk());
            prop.put(PROP_DISKPERSISTENT, conf.isDiskPersistent());
            prop.put(PROP_MEMORYEVICTIONPOLICY, conf.getMemoryStoreEvictionPolicy().toString());
            prop.put(PROP_DISKSPOOLBUFFERSIZE, conf.getDiskSpoolBufferSizeMB());
            prop.put(PROP_DISKEXPIRYTHREADINTERVALSECONDS, conf.getDiskExpiryThreadIntervalSeconds());
            prop.put(PROP_CLEARONFLUSH, conf.isClearOnFlush());
            list.add(prop);
        }
        return list;
    }

    /**
     * Sets the sizes, lifetimes and eternal flag of the current application's caches of the
     * OBJECTTYPE given (both when it is absent or "ALL"); the others can't change on a live cache.
     */
    public void setCacheProperties(Map prop) {
        // A map without OBJECTTYPE is treated as ALL.
        for (String type : types(toStringValue(prop, PROP_OBJECTTYPE, STR_ALL))) {
            CacheConfiguration conf = cache(currentAppName(), type, null).getCacheConfiguration();
            // Each setting passes the cache's current value as the default for its key. The int
            // casts truncate long values beyond int range.
            conf.setMaxEntriesLocalHeap(toIntValue(prop, PROP_MAXELEMENTSINMEMORY, (int) conf.getMaxEntriesLocalHeap()));
            conf.setMaxElementsOnDisk(toIntValue(prop, PROP_MAXELEMENTSONDISK, conf.getMaxElementsOnDisk()));
            conf.setEternal(toBooleanValue(prop, PROP_ETERNAL, conf.isEternal()));
            conf.setTimeToIdleSeconds(toIntValue(prop, PROP_TIMETOIDLESECONDS, (int) conf.getTimeToIdleSeconds()));
            conf.setTimeToLiveSeconds(toIntValue(prop, PROP_TIMETOLIVESECONDS, (int) conf.getTimeToLiveSeconds()));
        }
    }
}
