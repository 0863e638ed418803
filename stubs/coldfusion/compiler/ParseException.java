package coldfusion.compiler;

/**
 * Stand-in for the template compiler's parse error. The template engine is not rebuilt here, so
 * nothing throws it.
 */
public class ParseException extends RuntimeException {
}
