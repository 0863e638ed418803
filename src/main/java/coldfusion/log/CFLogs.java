/*
 * Static loggers for the three standard names. They share their Java loggers with the ones
 * LoggingService opens, so they write to the same files.
 */
package coldfusion.log;

public class CFLogs {

    public static final Logger SERVER_LOG = new Logger("server");
    public static final Logger MONITOR_LOG = new Logger("monitor");
    public static final Logger APPLICATION_LOG = new Logger("application");
}
