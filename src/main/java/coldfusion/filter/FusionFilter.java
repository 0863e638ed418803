/*
 * Base of the request chain links. Each link holds its successor, fixed at construction, and its
 * invoke decides whether to pass the context on.
 */
package coldfusion.filter;

/**
 * A link of the request chain: does its part and hands the context on to the next link.
 */
public abstract class FusionFilter {

    protected FusionFilter next;

    public FusionFilter(FusionFilter next) {
        this.next = next;
    }

    public abstract void invoke(FusionContext context) throws Throwable;
}
