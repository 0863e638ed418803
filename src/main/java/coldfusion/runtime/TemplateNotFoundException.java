/*
 * Application error whose message is the path of the missing template.
 */
package coldfusion.runtime;

/**
 * No template exists for the requested path.
 */
public class TemplateNotFoundException extends ApplicationException {

    public TemplateNotFoundException(String path) {
        super(path);
    }
}
