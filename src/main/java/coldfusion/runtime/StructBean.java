/*
 * Copies a bean's readable property values into the map once, at construction, so later changes to
 * the bean are not seen.
 */
package coldfusion.runtime;

import coldfusion.util.CaseInsensitiveMap;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;

/**
 * A map view of a bean's readable properties, keyed by property name in any case.
 */
public class StructBean extends CaseInsensitiveMap {

    public StructBean(Object bean) {
        try {
            // Stopping at Object leaves out the class property; any failure, such as a null bean
            // or a throwing getter, becomes NeoException.
            for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors()) {
                if (pd.getReadMethod() != null) {
                    put(pd.getName(), pd.getReadMethod().invoke(bean));
                }
            }
        } catch (Exception e) {
            throw new NeoException(e);
        }
    }
}
