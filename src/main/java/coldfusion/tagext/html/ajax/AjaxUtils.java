/*
 * Reads the application name from the current request's _cf_appname parameter and decrypts it with
 * a triple-DES key built from a fixed seed. No state is kept between calls.
 */
package coldfusion.tagext.html.ajax;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Encryptor;

/**
 * Helpers of the ajax proxy, whose requests carry their application's name encrypted.
 */
public class AjaxUtils {

    public static final String APPNAME_PARAM = "_cf_appname";
    public static final String APPNAME_SEED = "ajaxproxy";

    /** The application name that the current request carries, or null when it has none. */
    public static String decryptAppName() {
        FusionContext fc = FusionContext.getCurrent();
        // A missing request context and a missing parameter both give null rather than an error.
        String value = fc == null ? null : fc.getRequest().getParameter(APPNAME_PARAM);
        if (value == null) {
            return null;
        }
        // The key is rebuilt from the constant seed on every call, so the value must have been
        // encrypted with the key from that same seed.
        return Encryptor.decrypt(value, Encryptor.generate3DesKey(APPNAME_SEED), "DESede");
    }
}
