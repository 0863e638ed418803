/*
 * Keeps named byte budgets shared across threads. getInstance returns one semaphore per name,
 * acquire blocks while a request would exceed the maximum, and release gives bytes back and wakes
 * the waiters. Each caller releases exactly the bytes it acquired.
 */
package coldfusion.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Shares a number of bytes among the threads that hold them: acquire waits until the bytes it asks
 * for are free within the maximum (or nothing else is held).
 */
public class MemorySemaphore {

    private static final Map<String, MemorySemaphore> instances = new HashMap<String, MemorySemaphore>();

    /**
     * Starts at 0, and at 0 each acquire waits until nothing is held, so holders take turns one at
     * a time.
     */
    private long maxAllowedMemory;
    private long used;

    public static synchronized MemorySemaphore getInstance(String name) {
        MemorySemaphore semaphore = instances.get(name);
        if (semaphore == null) {
            semaphore = new MemorySemaphore();
            instances.put(name, semaphore);
        }
        return semaphore;
    }

    public synchronized void setMaxAllowedMemory(long bytes) {
        maxAllowedMemory = bytes;
        // notifyAll lets the waiting threads check again against the new maximum.
        notifyAll();
    }

    public synchronized void acquire(long bytes) throws InterruptedException {
        // A request is always let through when nothing is held, so one larger than the maximum
        // still runs alone. With a maximum of 100, a request for 150 passes when 0 is held, but a
        // request for 10 waits while 95 is held.
        while (used > 0 && used + bytes > maxAllowedMemory) {
            wait();
        }
        used += bytes;
    }

    public synchronized void release(long bytes) {
        used -= bytes;
        notifyAll();
    }
}
