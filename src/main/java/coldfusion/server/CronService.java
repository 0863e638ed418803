/*
 * Manages the server's scheduled tasks by name: creating or updating, running at once, pausing,
 * resuming, deleting, listing and looking up, plus whether runs are logged. Task operations report
 * failure as the checked ServiceException.
 */
package coldfusion.server;

import coldfusion.scheduling.CronTabEntry;

import java.util.Date;
import java.util.List;

/**
 * The scheduled tasks of the server.
 */
public interface CronService {

    /**
     * Parameters follow the long CronTabEntry constructor, with disabled in place of the log flag.
     */
    void updateTask(String task, String operation, String url, String file, String path, Date startdate, Date enddate,
            Date starttime, Date endtime, String interval, boolean publish, String requesttimeout, String password,
            String username, String proxyserver, String proxyUser, String proxyPassword, boolean resolveurl,
            String httpport, String httpproxyport, boolean paused, boolean disabled) throws ServiceException;

    void runCall(String task) throws ServiceException;

    void pauseTask(String task) throws ServiceException;

    void resumeTask(String task) throws ServiceException;

    boolean isTaskPaused(String task) throws ServiceException;

    void deleteTask(String task) throws ServiceException;

    List listAll();

    String list();

    CronTabEntry findTask(String task);

    void setLogFlag(boolean b) throws ServiceException;
}
