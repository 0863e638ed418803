/*
 * Scheduling contract in which each task reports its own next run time; the service runs it then
 * and cancels it on request.
 */
package coldfusion.server;

/**
 * Runs scheduled tasks at their times.
 */
public interface SchedulerService {

    /** Runs the task at its next time, and again at each later time it answers. */
    void schedule(ScheduledTask task);

    void cancel(ScheduledTask task);

    interface ScheduledTask {

        /** The next time to run after the given time, in milliseconds, or -1 for none. */
        long getNextRunTime(long after);

        void run();
    }
}
