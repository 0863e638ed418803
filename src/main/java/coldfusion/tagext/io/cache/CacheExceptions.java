/*
 * Builds the error messages of the cache tag and functions and throws them as
 * ApplicationException, so none of these methods ever returns normally.
 */
package coldfusion.tagext.io.cache;

import coldfusion.runtime.ApplicationException;

/**
 * The errors of the cache tag and functions.
 */
public class CacheExceptions {

    public static void throwInvalidAttributeException(String attribute, String value, String caller) {
        // Both value and attribute go into the message as given, so a null prints as the text
        // null.
        throw new ApplicationException("The value '" + value + "' of " + attribute + " is not valid for the " + caller + ".");
    }

    public static void throwExpireUrlIdDefinedException(String action) {
        throw new ApplicationException("The " + action + " action takes either an expire URL or an id, not both.");
    }

    public static void throwNotRemovedIDException(String ids) {
        // ids goes into the message as one string, so several ids are joined before they are
        // passed.
        throw new ApplicationException("These ids were not in the cache and were not removed: " + ids + ".");
    }
}
