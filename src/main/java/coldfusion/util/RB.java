/*
 * Hands message lookup to Apache Axis's RB and passes the caller along, with an optional single
 * argument for the message pattern.
 */
package coldfusion.util;

/**
 * Messages of a class, from the resource.properties file of the caller's package.
 */
public class RB {

    public static String getString(Object caller, String key) {
        return org.apache.axis.i18n.RB.getString(caller, key);
    }

    public static String getString(Object caller, String key, Object arg) {
        return org.apache.axis.i18n.RB.getString(caller, key, arg);
    }
}
