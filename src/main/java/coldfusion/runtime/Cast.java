/*
 * Converts page values to text, turning null into the empty string.
 */
package coldfusion.runtime;

public class Cast {

    /** The text of a value; null is the empty text. */
    public static String _String(Object value) {
        return value == null ? "" : value.toString();
    }
}
