package coldfusion.cfc;

import coldfusion.runtime.Struct;

/**
 * A component instance seen as a bean, as handed to remoting.
 */
public class CFCBeanProxy extends Struct {
}
