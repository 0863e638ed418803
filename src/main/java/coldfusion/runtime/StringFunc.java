/*
 * Performs the page language's regular-expression replace with Java Pattern syntax, so
 * replacements follow Matcher rules such as $1 for a group.
 */
package coldfusion.runtime;

import java.util.regex.Pattern;

/**
 * The string functions of the page language.
 */
public class StringFunc {

    /** Replaces the first match of the regular expression, or every match when scope is "ALL". */
    public static String REReplace(String text, String regex, String replacement, String scope, boolean caseSensitive) {
        Pattern pattern = Pattern.compile(regex, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
        // Any other scope, including null, replaces the first match only; "aXbx" with x, "-", ALL
        // and no case sensitivity gives "a-b-".
        return "ALL".equalsIgnoreCase(scope) ? pattern.matcher(text).replaceAll(replacement)
                : pattern.matcher(text).replaceFirst(replacement);
    }
}
