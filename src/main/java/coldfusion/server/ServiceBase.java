/*
 * Gives services a shared lifecycle: load and store do nothing unless overridden, and stop turns
 * off file watching. Watching runs a daemon Timer every second that compares the watched file's
 * modification time with the last one seen and, on a change, calls load and then each listener.
 * serialize and deserialize write and read a whole object with Java serialization, wrapping
 * failures in ServiceException.
 */
package coldfusion.server;

import coldfusion.log.CFLogs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the services: load and store of the service's file, and, while watching is on, a check
 * of the watched file that loads it again and tells the listeners when it changes.
 */
public abstract class ServiceBase {

    static final long WATCH_INTERVAL = 1000L;

    private final List<ServiceListener> listeners = new CopyOnWriteArrayList<ServiceListener>();
    private File watchFile;
    /**
     * Set from the file when it is chosen, so the file as it already exists does not count as a
     * change.
     */
    private long watchedTime;
    private boolean enableWatch;
    private Timer watcher;

    public void load() throws ServiceException {
    }

    public void store() throws ServiceException {
    }

    public void stop() throws ServiceException {
        setEnableWatch(false);
    }

    public void addServiceListener(ServiceListener listener) {
        listeners.add(listener);
    }

    public void setWatchFile(File file) {
        watchFile = file;
        watchedTime = file.lastModified();
    }

    public synchronized void setEnableWatch(boolean enable) {
        enableWatch = enable;
        // Only one timer is ever made however often watching is turned on; turning it off cancels
        // that timer.
        if (enable && watcher == null) {
            watcher = new Timer(getClass().getSimpleName() + "-watch", true);
            watcher.schedule(new TimerTask() {
                public void run() {
                    checkWatchFile();
                }
            }, WATCH_INTERVAL, WATCH_INTERVAL);
        } else if (!enable && watcher != null) {
            watcher.cancel();
            watcher = null;
        }
    }

    void checkWatchFile() {
        // A missing file reports 0, so deleting the file also counts as a change.
        if (!enableWatch || watchFile == null || watchFile.lastModified() == watchedTime) {
            return;
        }
        // Recorded before loading, so a failing load is not retried every second until the file
        // changes again.
        watchedTime = watchFile.lastModified();
        try {
            load();
            for (ServiceListener listener : listeners) {
                listener.serviceModified();
            }
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
        }
    }

    protected void serialize(Object object, File file) throws ServiceException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        if (file.equals(watchFile)) {
            // Taking the new time after the service's own write keeps the watcher from reloading
            // what was just stored.
            watchedTime = file.lastModified();
        }
    }

    protected Object deserialize(File file) throws ServiceException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
