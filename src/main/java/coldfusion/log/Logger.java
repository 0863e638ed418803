/*
 * Wraps the Java logger named "coldfusion." plus the name. All Logger objects of one name share
 * it, so a handler attached through one applies to all. Throwables are logged with their stack
 * trace, and other messages as their string form.
 */
package coldfusion.log;

import java.util.logging.Level;

/**
 * A named log. Its lines go to the Java logger of the same name, and to the log file that the
 * LoggingService set up for that name.
 */
public class Logger {

    private final java.util.logging.Logger log;

    public Logger(String name) {
        log = java.util.logging.Logger.getLogger("coldfusion." + name);
    }

    java.util.logging.Logger getJavaLogger() {
        return log;
    }

    public void info(Object message) {
        write(Level.INFO, message);
    }

    public void warn(Object message) {
        write(Level.WARNING, message);
    }

    public void error(Object message) {
        write(Level.SEVERE, message);
    }

    public void fatal(Object message) {
        // Has no level of its own and logs at SEVERE, like error.
        write(Level.SEVERE, message);
    }

    private void write(Level level, Object message) {
        if (message instanceof Throwable) {
            Throwable t = (Throwable) message;
            // The throwable's toString is the message, and the throwable is passed too so its
            // stack trace is printed.
            log.log(level, String.valueOf(t), t);
        } else {
            log.log(level, String.valueOf(message));
        }
    }
}
