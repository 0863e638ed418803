/*
 * Opens one appending file per log name in the log folder and returns a Logger for that name. A
 * name's file handler is attached only the first time the name is asked for. Later calls return
 * new Logger objects over the same shared Java logger.
 */
package coldfusion.log;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

/**
 * Hands out the named logs, each writing to NAME.log in the log folder.
 */
public class LoggingService {

    private final File logDir;
    private final Set<String> opened = new HashSet<String>();

    public LoggingService(File logDir) {
        this.logDir = logDir;
        // The result of mkdirs is ignored; if the folder can't be made, opening the file handler
        // fails and is logged.
        logDir.mkdirs();
    }

    public synchronized Logger getLogger(String name) {
        Logger logger = new Logger(name);
        if (opened.add(name)) {
            try {
                FileHandler handler = new FileHandler(new File(logDir, name + ".log").getPath(), true);
                handler.setFormatter(new SimpleFormatter());
                logger.getJavaLogger().addHandler(handler);
            } catch (IOException e) {
                // The name stays marked as opened, so a later call does not try to open the file
                // again.
                CFLogs.SERVER_LOG.error(e);
            }
        }
        return logger;
    }
}
