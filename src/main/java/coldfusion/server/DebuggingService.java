/*
 * Declares a debug option check and a debugger that records each template's path with its start
 * and end times.
 */
package coldfusion.server;

/**
 * The page debugger's service. No implementation is registered in this server, so
 * ServiceFactory.getDebuggingService() throws ServiceNotAvailableException.
 */
public interface DebuggingService {

    Debugger getDebugger();

    boolean check(int option);

    interface Debugger {

        void template(String path, long startTime, long endTime);
    }
}
