/*
 * A missing template sends nothing; any other file goes out as text/html.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the template engine's page runner, the last link of the request chain. The engine
 * is not rebuilt here: it sends the template file's text as it is.
 */
public class TemplatePage extends FusionFilter {

    public TemplatePage() {
        super(null);
    }

    public void invoke(FusionContext context) throws Throwable {
        if (context.isMissingTemplate()) {
            return;
        }
        context.response.setContentType("text/html");
        Files.copy(Paths.get(context.getPagePath()), context.response.getOutputStream());
    }
}
