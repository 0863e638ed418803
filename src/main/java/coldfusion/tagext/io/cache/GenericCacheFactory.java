/*
 * Creates one GenericEhcache on the first call and returns that instance to every later caller;
 * synchronizing the method makes concurrent first calls share it.
 */
package coldfusion.tagext.io.cache;

import coldfusion.tagext.io.cache.ehcache.GenericEhcache;

/**
 * Hands out the one cache of the server.
 */
public class GenericCacheFactory {

    private static GenericCache cache;

    public static synchronized GenericCache getCache() {
        if (cache == null) {
            cache = new GenericEhcache();
        }
        return cache;
    }
}
