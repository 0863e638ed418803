/*
 * Null or non-file paths give null.
 */
package coldfusion.runtime;

import java.io.File;

import javax.servlet.ServletContext;

/**
 * Stand-in for the template engine's class loader, which compiles templates to page classes. The
 * engine is not rebuilt here: a template file that exists is answered with TemplatePage.
 */
public class TemplateClassLoader {

    public static Class findClass(ServletContext context, String realPath) {
        return realPath != null && new File(realPath).isFile() ? TemplatePage.class : null;
    }
}
