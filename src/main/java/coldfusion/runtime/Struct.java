package coldfusion.runtime;

import java.util.HashMap;

/**
 * A structure of the page language: a map of names to values.
 */
public class Struct extends HashMap {
}
