/*
 * Runs tasks on a two-thread daemon executor, keeping one pending future per task. After each run
 * the task is asked for its next time after the time just run and is scheduled again, until it
 * answers -1 or is cancelled. The map of pending futures is how a finished run learns whether it
 * was cancelled.
 */
package coldfusion.server;

import coldfusion.log.CFLogs;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the scheduled tasks on a pool of timer threads.
 */
public class SchedulerServiceImpl implements SchedulerService {

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "Scheduler");
        t.setDaemon(true);
        return t;
    });
    /**
     * Keyed by identity because a task such as CronTabEntry is a map whose hash changes with its
     * contents.
     */
    private final Map<ScheduledTask, ScheduledFuture> scheduled =
            Collections.synchronizedMap(new IdentityHashMap<ScheduledTask, ScheduledFuture>());

    public void schedule(ScheduledTask task) {
        scheduleAfter(task, System.currentTimeMillis());
    }

    private void scheduleAfter(final ScheduledTask task, long after) {
        final long next = task.getNextRunTime(after);
        if (next < 0) {
            scheduled.remove(task);
            return;
        }
        scheduled.put(task, executor.schedule(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    CFLogs.SERVER_LOG.error(t);
                }
                if (scheduled.containsKey(task)) {
                    // Asking after next instead of now keeps the sequence on its own times even
                    // when a run starts late.
                    scheduleAfter(task, next);
                }
            }
        }, Math.max(0, next - System.currentTimeMillis()), TimeUnit.MILLISECONDS));
    }

    public void cancel(ScheduledTask task) {
        ScheduledFuture future = scheduled.remove(task);
        if (future != null) {
            future.cancel(false);
        }
    }
}
