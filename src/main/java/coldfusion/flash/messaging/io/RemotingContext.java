/*
 * Per-request remoting flags, with a thread-local slot for the current set. The setters only store
 * values. setCurrent binds a context to the calling thread. removeCurrent empties the slot so a
 * pooled thread's next request does not inherit these settings.
 */
package coldfusion.flash.messaging.io;

/**
 * The settings of one remoting request, from the endpoint's coldfusion configuration; the current
 * one belongs to the thread that serves the request.
 */
public class RemotingContext {

    private static final ThreadLocal<RemotingContext> current = new ThreadLocal<RemotingContext>();

    /**
     * Defaults to true, so a configuration that says nothing leaves mappings and remote access on;
     * the other flags default to false.
     */
    private boolean useMappings = true;
    private boolean remoteAccess = true;
    private boolean lcaseCFC;
    private boolean lcaseQUERY;
    private boolean lcaseSTRUCT;
    private boolean useGetSetMethods;
    private boolean useStructs;
    private boolean cfArraysToLists;
    private boolean callthroughCFSpecificEndPoint;

    public static RemotingContext getCurrent() {
        return current.get();
    }

    public static void setCurrent(RemotingContext context) {
        current.set(context);
    }

    public static void removeCurrent() {
        // remove drops the thread's entry entirely instead of storing null in it.
        current.remove();
    }

    public boolean isUseMappings() {
        return useMappings;
    }

    public void setUseMappings(boolean useMappings) {
        this.useMappings = useMappings;
    }

    public boolean isRemoteAccess() {
        return remoteAccess;
    }

    public void setRemoteAccess(boolean remoteAccess) {
        this.remoteAccess = remoteAccess;
    }

    public void setLcaseCFC(boolean lcaseCFC) {
        this.lcaseCFC = lcaseCFC;
    }

    public void setLcaseQUERY(boolean lcaseQUERY) {
        this.lcaseQUERY = lcaseQUERY;
    }

    public void setLcaseSTRUCT(boolean lcaseSTRUCT) {
        this.lcaseSTRUCT = lcaseSTRUCT;
    }

    public void setUseGetSetMethods(boolean useGetSetMethods) {
        this.useGetSetMethods = useGetSetMethods;
    }

    public void setUseStructs(boolean useStructs) {
        this.useStructs = useStructs;
    }

    public void setCfArraysToLists(boolean cfArraysToLists) {
        this.cfArraysToLists = cfArraysToLists;
    }

    public void setCallthroughCFSpecificEndPoint(boolean callthroughCFSpecificEndPoint) {
        this.callthroughCFSpecificEndPoint = callthroughCFSpecificEndPoint;
    }
}
