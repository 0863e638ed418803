package coldfusion.tagext.io.cache;

/**
 * The kinds of cached entries.
 */
public interface CachingConstants {

    String OBJECT = "OBJECT";
    String TEMPLATE = "TEMPLATE";
}
