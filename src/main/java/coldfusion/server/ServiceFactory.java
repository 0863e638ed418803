/*
 * Keeps one static slot per service, filled by setters at start and read by getters that throw the
 * unchecked ServiceNotAvailableException while the slot is empty. The debugging slot has no
 * setter, so getDebuggingService always throws, while the graphing getter always returns null
 * instead of throwing.
 */
package coldfusion.server;

import coldfusion.log.LoggingService;

/**
 * The registry of the running services. The start registers each one; a getter for a service that
 * was not registered throws ServiceNotAvailableException.
 */
public class ServiceFactory {

    private static RuntimeService runtimeService;
    private static LoggingService loggingService;
    private static SchedulerService schedulerService;
    private static DebuggingService debuggingService;
    private static LicenseService licenseService;
    private static SecurityService securityService;
    private static CronService cronService;

    /**
     * Shared check behind every getter; the name becomes the message, for example "CronService is
     * not available".
     */
    private static <T> T available(T service, String name) {
        if (service == null) {
            throw new ServiceNotAvailableException(name);
        }
        return service;
    }

    public static RuntimeService getRuntimeService() {
        return available(runtimeService, "RuntimeService");
    }

    /**
     * A later call replaces the service; passing null makes the getter throw again.
     */
    public static void setRuntimeService(RuntimeService service) {
        runtimeService = service;
    }

    public static LoggingService getLoggingService() {
        return available(loggingService, "LoggingService");
    }

    public static void setLoggingService(LoggingService service) {
        loggingService = service;
    }

    public static SchedulerService getSchedulerService() {
        return available(schedulerService, "SchedulerService");
    }

    public static void setSchedulerService(SchedulerService service) {
        schedulerService = service;
    }

    public static DebuggingService getDebuggingService() {
        return available(debuggingService, "DebuggingService");
    }

    public static LicenseService getLicenseService() {
        return available(licenseService, "LicenseService");
    }

    public static void setLicenseService(LicenseService service) {
        licenseService = service;
    }

    public static SecurityService getSecurityService() {
        return available(securityService, "SecurityService");
    }

    public static void setSecurityService(SecurityService service) {
        securityService = service;
    }

    public static CronService getCronService() {
        return available(cronService, "CronService");
    }

    public static void setCronService(CronService service) {
        cronService = service;
    }

    /** No charting service runs in this server. */
    public static GraphingService getNewGraphingService() {
        // Callers must test for null here, since this getter never throws.
        return null;
    }

    /**
     * Unchecked, so callers of the getters need not declare it.
     */
    public static class ServiceNotAvailableException extends ServiceRuntimeException {

        public ServiceNotAvailableException(String name) {
            super(name + " is not available");
        }
    }
}
