package coldfusion.filter;

import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceListener;
import coldfusion.util.MemorySemaphore;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This class implements the filter for setting up the throttles.
 * In default configuration each request can allocate 2MB max.
 * Absolute max (ram) across all requests is 200 MB by default.
 *
 * This class returns exception to the requestors.
 */

public class RequestThrottleFilter extends FusionFilter {



    /**
     * Defaults are in megabytes and are used only by init.
     */
    private static int DEFAULT_THROTTLE = 2; // 2M
    private static int DEFAULT_TOTAL_MEM = 200;  // 200M

    /**
     * For example, a threshold of 2 gives 2 * 1024 * 1024 = 2097152 bytes.
     */
    private static long requestThrottleThreshold;  //in bytes - requests at or above this size are throttled
    private static long allowedTotalMemory;

    private static final String THROTTLE_THRESHOLD = "throttle-threshold";
    public static final String TOTAL_THROTTLE_MEMORY = "total-throttle-memory";

    private static MemorySemaphore semaphore = MemorySemaphore.getInstance(RequestThrottleFilter.class.getName());

    // inits the parameters from the service settings when the class is loaded
    static {
        // Runs once when the class loads, so the runtime service must already be available.
        init();
    }


    // this is called after the service settings are changed.
    public static void reInitialize()
    {
        RuntimeService runtimeService = ServiceFactory.getRuntimeService();
        Map requestThrottleSettings = runtimeService.getRequestThrottleSettings();

        // read if any changes in the service settings and update accordingly, else ignore
        Number threshold = (Number) requestThrottleSettings.get(THROTTLE_THRESHOLD);
        Number totalMem  = (Number) requestThrottleSettings.get(TOTAL_THROTTLE_MEMORY);
        // If either value is missing, the previous limits stay. Unlike init, no defaults or checks
        // are applied here.
        if(threshold == null || totalMem == null)
            return;

        // longValue is taken before multiplying, so the result is computed in long. For example,
        // 200 gives 209715200.
        requestThrottleThreshold = threshold.longValue() * 1024 * 1024;    //In Mega Bytes
        allowedTotalMemory  = totalMem.longValue() * 1024 * 1024;       //In Mega Bytes

        semaphore.setMaxAllowedMemory(allowedTotalMemory);

    }


    private static void init()
    {
        // pick the serviceSettings and look for specific values:
        // throttle-threshold  - RequestThrottleThreshold,
        // total-throttle-memory - allowedTotalMemory

        RuntimeService runtimeService = ServiceFactory.getRuntimeService();
        Map requestThrottleSettings = runtimeService.getRequestThrottleSettings();

		Number threshold = (Number) requestThrottleSettings.get(THROTTLE_THRESHOLD);

		// A missing or non-positive threshold is replaced by the default and written back into the
		// settings map.
		if(threshold == null || threshold.intValue() <= 0)
		{
			threshold = new Integer(DEFAULT_THROTTLE);
			requestThrottleSettings.put(THROTTLE_THRESHOLD, threshold);
		}

		requestThrottleThreshold = threshold.longValue() * 1024 * 1024;	//In Mega Bytes

		Number totalMem = (Number) requestThrottleSettings.get(TOTAL_THROTTLE_MEMORY);

		// A total below the threshold is also replaced by the 200 MB default.
		if(totalMem == null || totalMem.intValue() <= 0 || totalMem.intValue() < threshold.intValue())
		{
			totalMem = new Integer(DEFAULT_TOTAL_MEM);
			requestThrottleSettings.put(TOTAL_THROTTLE_MEMORY, totalMem);
		}

        allowedTotalMemory  = totalMem.longValue() * 1024 * 1024;       //In Mega Bytes

        semaphore.setMaxAllowedMemory(allowedTotalMemory);

        // Registered once from the static initializer. Every change to the service settings
        // re-reads the limits.
        runtimeService.addServiceListener(new ServiceListener()
        {
            public void serviceModified() {
                // whenever we get a notification, reinitialize.
                reInitialize();
            }
        });


    }


    public RequestThrottleFilter(FusionFilter next)
    {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable 
    {
        int contentLength;

        RuntimeService runtimeService = ServiceFactory.getRuntimeService();

        HttpServletRequest request = context.getRequest();

        // getContentLength is -1 when the length is unknown. The threshold is always positive
        // after init, so such requests are never throttled. The post limit is in MB, for example
        // 100 gives 104857600 bytes.
        contentLength = request.getContentLength();

        /* get postSizeLimit Upload setting and check for it with content-length*/
        if (contentLength > runtimeService.getPostSizeLimit() * 1024.0F * 1024.0F)
        {
            throw new PostSizeLimitExceededException(contentLength);
        }

        boolean lockAcquired = false;
        try
        {
            // Only requests at or above the threshold take their byte count from the shared
            // semaphore.
            if(contentLength >= requestThrottleThreshold)
            {
                semaphore.acquire(contentLength);
                // Set only after acquire returns, so release is called only for memory that was
                // acquired.
                lockAcquired = true;
                RequestMonitorEventProcessor.onThrottle(contentLength);
            }
            next.invoke(context);
        }
        finally
        {
            if(lockAcquired)
            {
                semaphore.release(contentLength);
            }
        }
    }


    /**
     * Carries the posted byte count taken from the Content-Length header.
     */
    public static class PostSizeLimitExceededException extends ApplicationException
    {
        private int sizeOfPost = 0 ;
        public PostSizeLimitExceededException(int sizePosted)
        {
            sizeOfPost = sizePosted;
        }

        public int getPostSize()
        {
            return sizeOfPost;
        }
    }

}
