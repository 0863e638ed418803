/*
 * Keeps scheduled tasks in memory, keyed by task name, and mirrors them to a file that holds a
 * serialized Vector of the task map followed by the log flag. Every change cancels or activates
 * entries with the scheduler service and then calls store, so each successful update rewrites the
 * file. load reads the file, moves old passwords to the install's seed when no seed file exists,
 * cancels what is currently scheduled and rebuilds all entries through updateTasks. The log flag
 * is static, so every instance shares it, and each entry receives it when built.
 */
package coldfusion.scheduling;

import coldfusion.log.Logger;
import coldfusion.runtime.CFPage;
import coldfusion.server.ConfigMap;
import coldfusion.server.CronService;
import coldfusion.server.SchedulerService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.util.PasswordUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CronServiceImpl extends ServiceBase
        implements CronService
{
    protected Logger _schlogger = null;
    protected File _file;
    /**
     * Task name to CronTabEntry; this is the map store serializes and every lookup reads.
     */
    protected ConfigMap _main = null;
    protected ConfigMap _props = null;
    protected SchedulerService _sscheduler = null;

    /**
     * Static, so setting it through one instance changes it for all; entries receive its value
     * when constructed.
     */
    protected static boolean _logFlag = false;

    /** The fixed seed that task passwords were encrypted with before the install had its own. */
    private static final String LEGACY_SEED = "4p0L@r1$4p0L@r1$4p0L@r1$";

    /**
     * Starts with empty maps and hands the task file to the base class's watch settings.
     */
    public CronServiceImpl(File file)
    {
        this._file = file;
        this._main = new ConfigMap();
        this._props = new ConfigMap();
        this._schlogger = ServiceFactory.getLoggingService().getLogger("coldfusion.scheduler");
        this._sscheduler = ServiceFactory.getSchedulerService();
        setEnableWatch(true);
        setWatchFile(this._file);
    }

    /**
     * Changes the shared flag and persists it at once; entries already in the map aren't touched
     * here. A failed store is printed and rethrown as ServiceException, with the flag already
     * changed.
     */
    public void setLogFlag(boolean b)
            throws ServiceException
    {
        _logFlag = b;
        try
        {
            store();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new ServiceException(ex);
        }
    }

    public boolean getLogFlag()
    {
        return _logFlag;
    }

    /**
     * Expects element 0 to be the task map, each value usable as a Map with a password key, and
     * element 1 the log flag, in the order store writes them.
     */
    public void load()
            throws ServiceException
    {
        try
        {
            Vector v = (Vector)deserialize(this._file);

            ConfigMap map = (ConfigMap)v.elementAt(0);
            String libDir = ServiceFactory.getRuntimeService().getLibDir();
            // Without the seed file, every stored password is decrypted with the legacy seed and
            // encrypted with the current one, before the entries are rebuilt and stored again.
            if (!new File(libDir, PasswordUtils.SEEDFILE).exists())
            {
                // saved before the install had its own seed: move the passwords to it
                String seed = PasswordUtils.getSeed(libDir);
                for (Object tmap : map.values())
                {
                    ((Map)tmap).put("password", PasswordUtils.reEncryptPasswordWithNewSeed((String)((Map)tmap).get("password"), LEGACY_SEED, seed));
                }
            }

            // cancel all the tasks
            deleteTasks();

            // Tasks were cancelled just above while _main still held the old entries; replacing
            // _main first would leave them scheduled with nothing left to cancel them through. A
            // null flag reads as false.
            Boolean flag = (Boolean)v.elementAt(1);
            _logFlag = flag == null ? false : flag.booleanValue();

            // updateTasks adds into _main without clearing it, so load needs a fresh map to
            // replace the tasks rather than merge them.
            this._main = new ConfigMap();
            updateTasks(map);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ServiceException(e);
        }
    }

    /**
     * Builds, activates and adds one entry per map value under the entry's task name, then stores
     * once at the end; an exception stops the loop, leaving earlier entries active but unstored,
     * and is rethrown as ServiceException.
     */
    public void updateTasks(ConfigMap map)
            throws ServiceException
    {
        try
        {
            Enumeration enu = map.elements();
            CronTabEntry cte = null;
            Map tmap;
            while (enu.hasMoreElements())
            {
                tmap = (Map)enu.nextElement();
                cte = new CronTabEntry(tmap, _logFlag);
                cte.activate();
                this._main.put(cte.getTask(), cte);
            }
            store();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new ServiceException(ex);
        }
    }

    /**
     * Element order must match what load reads: the task map first, then the log flag as a
     * Boolean.
     */
    public void store()
            throws ServiceException
    {
        Vector v = new Vector();
        v.addElement(_main);
        v.addElement(_logFlag ? Boolean.TRUE : Boolean.FALSE);
        serialize(v, this._file);
    }

    /**
     * Like store, but a failure is logged to the scheduler logger instead of thrown.
     */
    public void saveCronEntries()
    {
        try
        {
            store();
        }
        catch (ServiceException e)
        {
            _schlogger.error(e);
        }
    }

    /**
     * Replaces any entry with this name: the old one gets a modified time, is cancelled and
     * removed, then a new entry is built, given its paused and disabled state before activation,
     * added and stored.
     */
    public void updateTask(String task, String operation, String url, String file, String path, Date startdate, Date enddate, Date starttime, Date endtime, String interval, boolean publish, String requesttimeout, String password, String username, String proxyserver, String proxyUser, String proxyPassword, boolean resolveurl, String httpport, String httpproxyport, boolean paused, boolean disabled)
            throws ServiceException
    {
        try
        {
            CronTabEntry cte = null;
            Object obj = this._main.get(task);
            if ((obj instanceof CronTabEntry))
            {
                cte = (CronTabEntry)obj;
                cte.setModifiedTime(new Date());
                this._sscheduler.cancel(cte);
                this._main.remove(task);
            }

            // A non-empty password is encrypted with a DESede key derived from the install's seed;
            // an empty string is kept unchanged and null passes through.
            if (password != null)
            {
                String seedval = PasswordUtils.getSeed(ServiceFactory.getRuntimeService().getLibDir());
                String secretkey = CFPage.generate3DesKey(seedval);
                if (password.length() != 0)
                {
                    password = CFPage.Encrypt(password, secretkey, "DESede");
                }
            }
            cte = new CronTabEntry(task, operation, url, file, path, startdate, enddate, starttime, endtime, interval, publish, requesttimeout, password, username, proxyserver, proxyUser, proxyPassword, resolveurl, httpport, httpproxyport, false, _logFlag);
            cte.setPaused(paused);
            cte.setDisabled(disabled);
            cte.activate();
            this._main.put(task, cte);
            store();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new ServiceException(ex);
        }
    }

    /**
     * Returns a new list of the current entries, so later changes to the tasks don't alter it.
     */
    public List listAll()
    {
        ArrayList list = new ArrayList();
        Enumeration enu = this._main.elements();
        while (enu.hasMoreElements())
        {
            list.add(enu.nextElement());
        }
        return list;
    }

    public String list()
    {
        return this._main.toString();
    }

    /**
     * Null when no task has this name.
     */
    public CronTabEntry findTask(String taskname)
    {
        return (CronTabEntry)this._main.get(taskname);
    }

    /**
     * Cancels the entry if one exists, then removes the name and stores; an unknown name still
     * rewrites the file.
     */
    public void deleteTask(String taskname)
            throws ServiceException
    {
        try
        {
            CronTabEntry cte = (CronTabEntry)this._main.get(taskname);
            if (cte != null)
            {
                cte.setModifiedTime(new Date());
                this._sscheduler.cancel(cte);
            }
            this._main.remove(taskname);
            store();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new ServiceException(ex);
        }
    }

    /**
     * A missing task raises SchedulingNoSuchTaskException, which, like anything else thrown here,
     * reaches the caller wrapped in ServiceException. The paused check only picks the log text;
     * cte.runCall is invoked in both cases.
     */
    public void runCall(String task)
            throws ServiceException
    {
        CronTabEntry cte = (CronTabEntry)this._main.get(task);
        try
        {
            if (cte == null) {
                throw new SchedulingNoSuchTaskException(task);
            }
            if (_logFlag)
            {
                if (!cte.isPaused())
                {
                    this._schlogger.info("[" + task + "] Executing because of user request at " + new Date());
                }
                else
                {
                    this._schlogger.info("[" + task + "] Will not execute paused task because of user request at " + new Date());
                }

            }

            cte.runCall();
        }
        catch (Throwable e)
        {
            throw new ServiceException(e);
        }
    }

    /**
     * Cancels every entry with the scheduler but leaves them in _main and doesn't store; load
     * replaces the map right after calling this.
     */
    public void deleteTasks()
            throws ServiceException
    {
        if (this._main != null)
        {
            Iterator itr = this._main.keySet().iterator();
            String taskName = "";
            while (itr.hasNext())
            {
                taskName = (String)itr.next();
                if (taskName != null)
                {
                    CronTabEntry cte = (CronTabEntry)this._main.get(taskName);
                    if (cte != null)
                        this._sscheduler.cancel(cte);
                }
            }
        }
    }

    /**
     * Only the entry's paused flag changes and is stored; the entry isn't cancelled with the
     * scheduler. An unknown task raises ServiceException wrapping SchedulingNoSuchTaskException.
     */
    public void pauseTask(String task)
            throws ServiceException
    {
        CronTabEntry cte = (CronTabEntry)this._main.get(task);
        try
        {
            if (cte == null) {
                throw new SchedulingNoSuchTaskException(task);
            }
            if (_logFlag)
            {
                this._schlogger.info("[" + task + "] Pausing the task because of user request at " + new Date());

            }

            cte.setPaused(true);
            store();
        }
        catch (Exception e)
        {
            throw new ServiceException(e);
        }
    }

    /**
     * Same steps as pauseTask, but clears the paused flag before storing.
     */
    public void resumeTask(String task)
            throws ServiceException
    {
        CronTabEntry cte = (CronTabEntry)this._main.get(task);
        try
        {
            if (cte == null) {
                throw new SchedulingNoSuchTaskException(task);
            }
            if (_logFlag)
            {
                this._schlogger.info("[" + task + "] Resuming the task because of user request at " + new Date());

            }

            cte.setPaused(false);
            store();
        }
        catch (Exception e)
        {
            throw new ServiceException(e);
        }
    }

    /**
     * Reads the entry's flag without storing; an unknown task raises ServiceException as in
     * pauseTask.
     */
    public boolean isTaskPaused(String task)
            throws ServiceException
    {
        CronTabEntry cte = (CronTabEntry)this._main.get(task);
        try
        {
            if (cte == null) {
                throw new SchedulingNoSuchTaskException(task);
            }
            return cte.isPaused();
        }
        catch (Exception e)
        {
            throw new ServiceException(e);
        }
    }
}
