/*
 * Logs throttled requests to the monitor log, for example "Request throttled: 2048 bytes".
 */
package coldfusion.monitor.event;

import coldfusion.log.CFLogs;

public class RequestMonitorEventProcessor {

    /** Records a request that was throttled for its size. */
    public static void onThrottle(int contentLength) {
        CFLogs.MONITOR_LOG.info("Request throttled: " + contentLength + " bytes");
    }
}
