package coldfusion.runtime;

/**
 * An instance of a component (CFC) of the page language, as handed to remoting.
 */
public class TemplateProxy extends Struct {
}
