/*
 * Orders keys with String.CASE_INSENSITIVE_ORDER, so "Name" and "NAME" are one key; putting a key
 * that is not a string throws ClassCastException.
 */
package coldfusion.util;

import java.util.TreeMap;

/**
 * A map whose text keys match whatever their case.
 */
public class CaseInsensitiveMap extends TreeMap {

    public CaseInsensitiveMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
