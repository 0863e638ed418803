package coldfusion.tagext.io.cache;

/**
 * The constants of the cache tag and functions.
 */
public interface CachingConstants {
}
